/*
 * Hands out JDBC connections for named datasources and decides, from the current thread's
 * transaction mode in TransactionStatus, whether a caller gets a plain pooled connection, the
 * connection already bound to a transaction, or a new connection that joins one. Master providers
 * are cached one per datasource name, and slave providers are cached as one weight balancer per
 * name. In SINGLE mode the first master connection is registered with TransactionController. Later
 * connections for other datasources are kept in a per-thread violation map until closeConnection
 * or a shutdown closes them. In JTA mode XA connections are registered per datasource with
 * JTATransactionController. shutdown and shutdownAll destroy providers, empty the caches and stop
 * XA data sources, and a JVM shutdown hook also triggers shutdownAll.
 */
package com.obrifen.jdbc.connection;

import com.obrifen.jdbc.DBException;
import com.obrifen.jdbc.balancer.WeightBalancer;
import com.obrifen.jdbc.config.ConfigurationManager;
import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.proxy.ConnectionProxyHandle;
import com.obrifen.jdbc.transaction.JTATransactionController;
import com.obrifen.jdbc.transaction.TransactionController;
import com.obrifen.jdbc.transaction.TransactionMode;
import com.obrifen.jdbc.transaction.TransactionStatus;
import com.obrifen.jdbc.transaction.jta.UserTransactionFactory;
import com.obrifen.jdbc.transaction.xa.XADataSourceFactory;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.jdbc.util.LoadingCache;
import com.obrifen.jdbc.util.ManagedThreadLocal;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * 连接管理器，负责创建和缓存(:WeightBalanced策略)两种数据源的{@link ConnectionProvider}，并从中获取{@link Connection}。
 * <ol>
 * <li>从{@link ConfigurationManager}中获取{@link CompositeConfiguration}</li>
 * <li>根据<CODE>datasourceName</CODE>从缓存中判定是否存在{@link ConnectionProvider}</li>
 * <li>若不存在则新建，并将该{@link ConnectionProvider}存入缓存中；若存在则跳过本步骤。</li>
 * <li>根据{@link DatabaseConfiguration}和当前事务模式从{@link ConnectionProvider}中获取连接；</li>
 * <li>检测{@link DatabaseConfiguration}返回连接对象或对象的动态代理。</li>
 * </ol>
 *
 */
public final class ConnectionPoolManager {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionPoolManager.class);
	
	/**
	 * Guards shutdownAll so its body runs at most once per instance: getAndSet(true) returns false
	 * only for the first caller, whether that is application code or the shutdown hook.
	 */
	private final AtomicBoolean isShutdownAll = new AtomicBoolean();
	
	// 缓存Master数据源的ConnectionProvider
	private static final LoadingCache<String, ConnectionProvider> MASTER_PROVIDER_CACHE = new LoadingCache<String, ConnectionProvider>(){
		// Called by the cache to build a master provider for a name it does not hold yet; callers
		// of get catch ExecutionException and rethrow it as ConnectionProviderException.
		@Override
		public ConnectionProvider load(String key) throws Exception {
			return ConnectionProviderFactory.createMasterProvider(key);
		}
	};
	
	// 缓存Slaves数据源的ConnectionProvider
	private static final LoadingCache<String, WeightBalancer<ConnectionProvider>> SLAVES_PROVIDER_CACHE = new LoadingCache<String, WeightBalancer<ConnectionProvider>>(){
		// Builds the whole balancer for a name once; getSlavesConnectionProvider then calls next()
		// on it each time, so successive slave connections can come from different slave
		// providers.
		@Override
		public WeightBalancer<ConnectionProvider> load(String key) throws Exception {
			return ConnectionProviderFactory.createSlavesProvider(key);
		}
	};
	
	/*
	 * { Connection : datasource }
	 * 
	 * 在事务(TransactionMode == TransactionMode.SINGLE)期间禁止切换数据源。
	 * 
	 */
	private static final ThreadLocal<Map<Connection, String>> VIOLATION_CONNS_IN_TRANS = new ThreadLocal<Map<Connection, String>>(){
		// Each thread has its own map, so a violation connection recorded in one thread can only
		// be found, closed or cleared from that same thread; the map starts with capacity 20.
		@Override
		protected Map<Connection, String> initialValue() {
			return new HashMap<Connection, String>(20);
		}
	};
	
	private ConnectionPoolManager(){
		super();
		// The constructor runs once, when INSTANCE is created during class initialization, so the
		// JVM hook is added once per loaded class.
		init();
	}
	private void init(){
		registerShutdownHook();
	}
	
	/**
	 * Declared after LOGGER and both caches, so static initialization has already assigned them
	 * when the constructor logs from registerShutdownHook.
	 */
	private static final ConnectionPoolManager INSTANCE = new ConnectionPoolManager();
	
	// 预先加载关闭时需要使用的类
	static{
		// Referencing the class literals makes the JVM load these classes now, so shutdownAll does
		// not have to load them while the JVM is exiting.
		ManagedThreadLocal.class.getName();
		UserTransactionFactory.class.getName();
		XADataSourceFactory.class.getName();
	}
	
	/**
	 * 返回单例模式的{@link ConnectionPoolManager}对象。
	 * @return
	 */
	public static ConnectionPoolManager getManager(){
		return INSTANCE;
	}
	
	/**
	 * 根据{@link DatabaseConfiguration}的 datasourceName 从缓存中获取 {@link ConnectionProvider}.<br>
	 * 若缓存中不存在该 datasourceName 的{@link ConnectionProvider},则创建并且缓存起来以备下次使用.
	 * @param dataSourceName
	 * @return
	 * @throws ConnectionProviderException
	 */
	protected ConnectionProvider getMasterConnectionProvider(String dataSourceName){
		try{
			// Returns the cached provider or loads a new one. A load failure becomes the unchecked
			// ConnectionProviderException, which the connection getters turn into
			// ConnectFailedException.
			return MASTER_PROVIDER_CACHE.get(dataSourceName);
		}catch(ExecutionException e){
			throw new ConnectionProviderException("Cannot create Master-ConnectionProvider for datasource <"+dataSourceName+">.", e);
		}
	}
	protected ConnectionProvider getSlavesConnectionProvider(String dataSourceName){
		try{
			// Each call asks the balancer for one node by weight, so this returns a single slave
			// provider, not the whole group.
			return SLAVES_PROVIDER_CACHE.get(dataSourceName).next();
		}catch(ExecutionException e){
			throw new ConnectionProviderException("Cannot create Slave-WeightBalancer-ConnectionProvider for datasource <"+dataSourceName+">.", e);
		}
	}
	
	public DataSource getMasterDataSource(String dataSourceName){
		return getMasterConnectionProvider(dataSourceName).getDataSource();
	}
	
	public DataSource getMasterXADataSource(String dataSourceName){
		// Not cached here: the XA data source is looked up by the master configuration. On
		// SQLException the error is logged and null is returned, so callers must handle null.
		DatabaseConfiguration masterCfg = ConfigurationManager.getManager().getCompositeConfiguration(dataSourceName).getMasterConfiguration();
		try {
			return XADataSourceFactory.getXADataSource(masterCfg);
		} catch (SQLException e) {
			LOGGER.error(JdbcUtils.fillExceptionMessages("Failed to get XA DataSource from datasource<"+dataSourceName+">.", e), e);
		}
		return null;
	}
	public DataSource getSlaveDataSource(String dataSourceName){
		return getSlavesConnectionProvider(dataSourceName).getDataSource();
	}
	
	
	/**
	 * 从 master 获取链接,由 {@link TransactionStatus} 决定连接的事务属性<br>
	 * 事务控制模式为{@link TransactionMode}.
	 * @return Connection
	 */
	public Connection getMasterConnection(String dataSourceName) throws ConnectFailedException{
		ConnectionProvider provider = null;
		try {
			provider = getMasterConnectionProvider(dataSourceName);
		} catch (ConnectionProviderException e) {
			throw new ConnectFailedException(JdbcUtils.fillExceptionMessages("Cannot get a Master Connection from datasource<"+dataSourceName+">!", e), e);
		}
		
		// The master configuration supplies the monitor flag for every branch below and the XA
		// settings for the JTA branch.
		DatabaseConfiguration masterCfg = ConfigurationManager.getManager().getCompositeConfiguration(dataSourceName).getMasterConfiguration(); 
		boolean isMonitorAble = masterCfg.isMonitorEnable();
		
		Connection conn = null;
		TransactionMode transMode = TransactionStatus.getCurrentTransactionMode();
		/**
		 * 当前线程没有在事务中时，直接从ConnectionProvider中获取连接返回即可。
		 */
		if(transMode == null || transMode == TransactionMode.NONE){
			// Outside any transaction (mode null or NONE) the caller owns a fresh connection and
			// returns it through closeConnection.
			try{
				conn = provider.getConnection();
				if(isMonitorAble){
					conn = new ConnectionProxyHandle(conn, provider.getName()).newProxyConnection();
				}
				return conn;
			}catch(Exception e){
				throw new ConnectFailedException(JdbcUtils.fillExceptionMessages("Cannot get a Master Connection from datasource<"+dataSourceName+">!", e), e);
			}
		}
		
		/**
		 * 当前线程在事务[SingleDataSource LocalTransaction]中时，
		 */
		if(transMode == TransactionMode.SINGLE){
			
			// 若为事务中数据源: 判断事务是否启动以及该数据是否本来就在Transaction中，如果是则直接返回事务连接，否则自动加入事务。
			if(TransactionController.isInCurrentTransactionalDataSources(dataSourceName)){
				// connection-now-in-transaction
				return TransactionController.getCurrentTransactionalConnection();
			}
			
			// Reached only when this datasource is not yet in the thread's transaction, so a new
			// connection is needed whichever case follows.
			try{
				// 从provider获取连接
				conn = provider.getConnection();
				if(isMonitorAble){
					conn = new ConnectionProxyHandle(conn, provider.getName()).newProxyConnection();
				}
			}catch(Exception e){
				throw new ConnectFailedException(JdbcUtils.fillExceptionMessages("Cannot get a Master Connection from datasource<"+dataSourceName+">!", e), e);
			}
			
			// When no transaction has begun yet, this connection becomes the transaction's
			// connection and fixes which datasource the SINGLE transaction uses.
			if(!TransactionController.hasBegined()){
				// 之前没有在事务中，使用TransactionController启动后返回连接
				TransactionController.register(dataSourceName, conn);
				return conn;
			}
			
			// Violation of SingleDataSource Transaction Mode, the non-transactional-connection will auto-commit.
			VIOLATION_CONNS_IN_TRANS.get().put(conn, dataSourceName);
			// A transaction already holds another datasource, so the new connection was just
			// recorded against this name and runs outside the transaction. closeConnection finds
			// it with containsKey/get on the object it is passed, so callers must hand back
			// exactly the object returned here, proxy included.
			LOGGER.info("The `TransactionController` has loaded the datasource["+TransactionController.getCurrentTransactionalDataSource()+"], and ignore the transaction of datasource["+dataSourceName+"], if you want to use multi datasources in transaction, please use `JTATransactionController` instead!");
			return conn;
			
		}
		/**
		 * 当前线程在JTA事务中时，若JTA未识别此数据源，返回{@link XAConnection}.
		 */
		else if(transMode == TransactionMode.JTA){
			// 若为JTA事务中数据源，判断事务是否启动以及该数据是否在本来就在Transaction中，如果是则直接返回，否则自动加入事务
			if(JTATransactionController.isInCurrentTransactionalDataSources(dataSourceName)){
				// Unlike SINGLE mode, JTA keeps one enlisted connection per datasource, so several
				// datasources can share the transaction and a repeat request returns the same
				// connection.
				return JTATransactionController.getCurrentTransactionalConnection(dataSourceName);
			}
			try{
				// The XA connection comes from XADataSourceFactory using the master configuration,
				// not from the pooled provider; the provider is used only for its name in the
				// monitoring proxy.
				Connection xaConn = XADataSourceFactory.getXAConnection(masterCfg);
				if(isMonitorAble){
					xaConn = new ConnectionProxyHandle(xaConn, provider.getName()).newProxyConnection();
				}
				JTATransactionController.register(dataSourceName, xaConn);
				return xaConn;
			}catch(Exception e){
				throw new ConnectFailedException(JdbcUtils.fillExceptionMessages("Cannot get a Master Connection from XA-Datasource<"+dataSourceName+">!", e), e);
			}
		}
		// 其他事务模式，直接从ConnectionProvider中获取连接
		else{
			// Any other mode is handled like no transaction: a fresh, possibly proxied, provider
			// connection.
			try{
				conn = provider.getConnection();
				if(isMonitorAble){
					conn = new ConnectionProxyHandle(conn, provider.getName()).newProxyConnection();
				}
				return conn;
			}catch(Exception e){
				throw new ConnectFailedException(JdbcUtils.fillExceptionMessages("Cannot get a Master Connection from datasource<"+dataSourceName+">!", e), e);
			}
		}
	}
	
	/**
	 * 从 slave 获取链接。
	 * <p>
	 * <strong>如果当前处在事务中，则强制从 master 获取链接。</strong>
	 * </p>
	 * @return Connection
	 */
	public Connection getSlavesConnection(String dataSourceName) throws ConnectFailedException {
		// Any mode other than null or NONE sends the request to getMasterConnection, so inside a
		// transaction a slave request gets master behaviour, including joining or reusing the
		// transaction connection.
		TransactionMode transMode = TransactionStatus.getCurrentTransactionMode();
		// 事务环境，强制从Master获取
		if(transMode != null && TransactionMode.NONE != transMode){
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("Force fetch the slave connection from the master, because the Transaction has opened in current thread.");
			}
			return getMasterConnection(dataSourceName);
		}
		
		ConnectionProvider provider = null;
		try{
			provider = getSlavesConnectionProvider(dataSourceName);
		}catch(ConnectionProviderException e){
			throw new ConnectFailedException(JdbcUtils.fillExceptionMessages("Can not get the Slave ConnectionProvider from datasource<"+dataSourceName+">!", e), e);
		}
		
		Connection conn = null;
		// The monitor flag is read from the master configuration even though the connection comes
		// from a slave provider.
		boolean isMonitorAble = ConfigurationManager.getManager().getCompositeConfiguration(dataSourceName).getMasterConfiguration().isMonitorEnable(); 
		// Only SQLException is wrapped here. Unlike getMasterConnection, other runtime exceptions
		// from the provider or proxy reach the caller unwrapped.
		try{
			conn = provider.getConnection();
			if(isMonitorAble){
				conn = new ConnectionProxyHandle(conn, provider.getName()).newProxyConnection();
			}
			return conn;
		}catch(SQLException e){
			throw new ConnectFailedException(JdbcUtils.fillExceptionMessages("Can not get a Connection from Slave Datasource<"+dataSourceName+">!", e), e);
		}
	}
	
	/**
	 * 获取非事务连接。
	 * <p>
	 * 非事务连接，基于Master连接。
	 * </p>
	 * @param dataSourceName
	 * @return
	 * @throws ConnectFailedException
	 */
	public Connection getNonTransactionalConnection(String dataSourceName) throws ConnectFailedException {
		// Ignores the transaction mode and always takes a new connection from the master provider.
		// In SINGLE mode closeConnection sees it as neither the transaction connection nor a
		// recorded violation and closes it directly.
		ConnectionProvider provider = null;
		try{
			provider = getMasterConnectionProvider(dataSourceName);
		}catch(ConnectionProviderException e){
			throw new ConnectFailedException(JdbcUtils.fillExceptionMessages("Can not find Master ConnectionProvider of datasource<"+dataSourceName+">!", e), e);
		}
		
		try{
			Connection conn = provider.getConnection();
			boolean isMonitorAble = ConfigurationManager.getManager().getCompositeConfiguration(dataSourceName).getMasterConfiguration().isMonitorEnable(); 
			if(isMonitorAble){
				conn = new ConnectionProxyHandle(conn, provider.getName()).newProxyConnection();
			}
			return conn;
		}catch(SQLException e){
			throw new ConnectFailedException(JdbcUtils.fillExceptionMessages("Can not get a NonTransactional Connection from datasource<"+dataSourceName+">!", e), e);
		}
	}
	
	
	
	/**
	 * 归还链接，此链接非事务连接和JTA连接。
	 * @param dataSourceName
	 * @param conn
	 */
	public static void closeConnection(String dataSourceName, Connection conn){
		// Passing null is a no-op.
		if(conn == null){
			return;
		}
		// 单数据源非事务环境
		if(TransactionStatus.getCurrentTransactionMode() == TransactionMode.NONE){
			// With mode NONE the connection is closed only if it is still open, so closing twice
			// is harmless.
			try{
				if(!conn.isClosed()){
					conn.close();
				}
			}catch(SQLException e){
				LOGGER.error("Failed to close the Connection of datasource<"+dataSourceName+">!", e);
			}
			return;
		}
		
		/**
		 * 单数据源事务开启环境
		 * <p>
		 * 此过程会记录在事务中非法(:TransactionMode=SINGLE，事务内从未加入事务中的数据源进行非事务操作，即自动提交操作。)
		 * 进行数据库操作的Connection，并产生此类Connection自动提交操作的监控日志。
		 * </p>
		 */
		if(TransactionStatus.getCurrentTransactionMode() == TransactionMode.SINGLE){
			// 既非事务连接也非违规连接（如非事务连接），直接关闭
			if(conn != TransactionController.getCurrentTransactionalConnection() && !VIOLATION_CONNS_IN_TRANS.get().containsKey(conn)){
				// A connection that is neither the transaction's connection nor a recorded
				// violation is an ordinary one and is closed right away.
				try{
					conn.close();
				}catch(SQLException e){
					LOGGER.error("Failed to close the Connection of datasource<"+dataSourceName+">!", e);
				}
				return;
			}
			// Only the transaction connection or a recorded violation gets this far. The
			// transaction connection is never closed here: it either returns on an empty map or
			// finds no entry below, leaving the transaction to end it.
			if(VIOLATION_CONNS_IN_TRANS.get().isEmpty()){
				return;
			}
			// 自动提交操作的Connection(非法进行数据库操作的Connection)
			String violationDataSource = VIOLATION_CONNS_IN_TRANS.get().get(conn);
			// 若自动提交操作Connection为空，则说明本次非事务操作与上面的非法操作无关，直接返回即可。
			if(violationDataSource == null){
				return;
			}
			// 数据源与记录一致，直接关闭该Connection
			if(dataSourceName.equals(violationDataSource)){
				// Example: a connection recorded as "b" and closed with "b" is closed and removed,
				// so a later close of the same object returns early at the null check.
				try{
					if(!conn.isClosed()){
						conn.close();
					}
				}catch(SQLException e){
					LOGGER.error("Failed to close the Connection of datasource<"+dataSourceName+">!", e);
				}
				VIOLATION_CONNS_IN_TRANS.get().remove(conn); // 清除该记录，防止下次误匹配。
				
				return;
			}
			
			// 数据源与记录不一致，关闭所有非法连接并抛出异常
			clearViolationConnections();
			String errMsg = "Failed to close the Connection! Caused by: The stored violation datasource<"+violationDataSource+"> does not match that will be closed datasource<"+dataSourceName+">!";
			LOGGER.error(errMsg);
			throw new DBException(errMsg);
		}
		/**
		 * JTA事务，并且该数据源非事务。
		 */
		if(TransactionStatus.getCurrentTransactionMode() == TransactionMode.JTA){
			// Only connections other than the one enlisted for this datasource are closed; the
			// enlisted connection is left for JTATransactionController.
			if(conn != JTATransactionController.getCurrentTransactionalConnection(dataSourceName)){
				try{
					conn.close();
				}catch(SQLException e){
					LOGGER.error("Failed to close the Connection of datasource<"+dataSourceName+">!", e);
				}
			}
		}
	}
	
	/**
	 * 关闭指定的数据源。
	 * @param dataSourceName
	 */
	public synchronized void shutdown(String dataSourceName){
		// Names that are link mappings return before anything is closed; any other name is
		// resolved to its real datasource name, and all lookups below use that name. The method is
		// synchronized on the singleton.
		if(ConfigurationManager.getManager().isLinkMappingDataSourceName(dataSourceName)){
			return;
		}
		dataSourceName = ConfigurationManager.getManager().getRealDataSourceName(dataSourceName);
		
		/*
		 * 释放自动提交操作Connection
		 */
		if(!VIOLATION_CONNS_IN_TRANS.get().isEmpty()){
			// Closes only the calling thread's violation connections recorded for the resolved
			// name. Removal goes through the iterator so the map can change while it is walked,
			// and an entry is removed even if its close fails.
			Iterator<Map.Entry<Connection, String>> it = VIOLATION_CONNS_IN_TRANS.get().entrySet().iterator();
			Map.Entry<Connection,String> cds = null;
			while(it.hasNext()){
				cds = it.next();
				if(cds.getValue().equals(dataSourceName)){
					try{
						cds.getKey().close();
					}catch(Throwable e){
						LOGGER.error("Failed to close the violation Connections when shutdown datasource<"+dataSourceName+">.", e);
					}
					
					it.remove();
				}
			}
		}
		/*
		 * Master 数据源
		 */
		if(MASTER_PROVIDER_CACHE.hasKey(dataSourceName)){
			try{
				// The provider is destroyed before its entry is invalidated; if destroy throws,
				// the entry stays cached.
				ConnectionProvider masterProvider = MASTER_PROVIDER_CACHE.get(dataSourceName);
				if(masterProvider != null){
					masterProvider.destroy();
					MASTER_PROVIDER_CACHE.invalidate(dataSourceName);
				}
			}catch(Throwable e){
				LOGGER.error("Failed to destroy master provider when shutdown datasource <"+dataSourceName+">.", e);
			}
		}
		/*
		 * Slaves 数据源
		 */
		if(SLAVES_PROVIDER_CACHE.hasKey(dataSourceName)){
			List<ConnectionProvider> slavesProvider = null;
			try{
				// If reading the balancer or its nodes fails, no slave is destroyed, but the entry
				// is still invalidated further down.
				WeightBalancer<ConnectionProvider> balancerProvider = SLAVES_PROVIDER_CACHE.get(dataSourceName);
				slavesProvider = balancerProvider.nodes();
			}catch(Throwable e){
				LOGGER.error("Failed to get WeightBalanced slaves provider when shutdown datasource <"+dataSourceName+">.", e);
			}

			if(slavesProvider != null && !slavesProvider.isEmpty()){
				
				for(ConnectionProvider cp :slavesProvider){
					try{
						cp.destroy();
					}catch(Throwable e){
						LOGGER.error("Failed to destroy slave provider when shutdown datasource <"+dataSourceName+">", e);
					}
				}
			}
			SLAVES_PROVIDER_CACHE.invalidate(dataSourceName);
		}
		
		// The XA data source for the master configuration is shut down whether or not any provider
		// was cached for this name.
		XADataSourceFactory.shutdownXADataSource(ConfigurationManager.getManager().getCompositeConfiguration(dataSourceName).getMasterConfiguration());
	}
	
	/**
	 * 关闭所有数据源的Master-Slave{@link ConnectionProvider},
	 * 并清除所有缓存。
	 */
	public void shutdownAll(){
		// Every call after the first returns at once.
		if(isShutdownAll.getAndSet(true)){
			return;
		}
		// Closes and clears the violation connections recorded in the calling thread's map.
		clearViolationConnections();
		
		// 所有Master数据源
		Collection<ConnectionProvider> allMasterProviders = MASTER_PROVIDER_CACHE.getAllPresent().values();
		// Each master provider is destroyed on its own, so one failure is logged and the rest
		// still go; the cache is then emptied as a whole.
		for(ConnectionProvider provider : allMasterProviders){
			try{
				provider.destroy();
			}catch(Throwable e){
				LOGGER.error("Failed to destroy the master-provider<"+provider.getName()+"> when shutdown all.", e);
			}
		}
		MASTER_PROVIDER_CACHE.invalidateAll();
		LOGGER.info(">>> Destroy all Master ConnectionProviders.");
		
		// 所有Slave数据源
		Collection<WeightBalancer<ConnectionProvider>> allSlaveProviders = SLAVES_PROVIDER_CACHE.getAllPresent().values();
		// Every node of every slave balancer is destroyed, and a failure is logged per node
		// without stopping the loop.
		for(WeightBalancer<ConnectionProvider> balancer : allSlaveProviders){
			List<ConnectionProvider> slavesProvider = balancer.nodes();
			if(slavesProvider != null && !slavesProvider.isEmpty()){
				for(ConnectionProvider cp :slavesProvider){
					try{
						cp.destroy();
					}catch(Throwable e){
						LOGGER.error("Failed to destroy the slave-provider<"+cp.getName()+"> when shutdown all.", e);
					}
				}
			}
		}
		SLAVES_PROVIDER_CACHE.invalidateAll();
		LOGGER.info(">>> Destroy all Slaves ConnectionProviders.");

		// XA-DataSource
		UserTransactionFactory.closeCurrentUserTransaction();
		XADataSourceFactory.shutdownAllXADataSources();
		
		// 清除所有受管理的ThreadLocal
		ManagedThreadLocal.removeAll();
	}
	
	/*
	 * 清除未释放的非法连接
	 */
	private static void clearViolationConnections(){
		// Closes every recorded connection, logging failures, and clears the map only after the
		// loop finishes walking the key set.
		if(VIOLATION_CONNS_IN_TRANS.get().isEmpty()){
			return;
		}
		for(Connection vconn : VIOLATION_CONNS_IN_TRANS.get().keySet()){
			try{
				vconn.close();
			}catch(Throwable e){
				LOGGER.error("Failed to clear the violation Connections.", e);
			}
		}
		VIOLATION_CONNS_IN_TRANS.get().clear();
	}
	
	private void registerShutdownHook() {

		// The thread name carries the current time in milliseconds. Because shutdownAll is guarded
		// by isShutdownAll, the hook does nothing if the application already shut everything down.
		Runtime.getRuntime().addShutdownHook(new Thread("gdk-db3-pool-shutdown-hook-"+System.currentTimeMillis()){
			@Override
			public void run(){
				LOGGER.info("^^^^^ GDK-DB-V3 ConnectionPoolManager#shutdownAll() invoked by JVM ShutdownHook ^^^^^");
				ConnectionPoolManager.this.shutdownAll();
			}
		});
		
		LOGGER.info("***** Add GDK-DB-V3 ConnectionPoolManager#ShutdownAll-Hook to JVM hook *****");
    }
}
