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
import com.obrifen.jdbc.util.ManagedThreadLocal;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * 连接池管理器
 */
public final class ConnectionPoolManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionPoolManager.class);

    private final AtomicBoolean isShutdownAll = new AtomicBoolean();

    private static final ConcurrentHashMap<String, FutureTask<ConnectionProvider>> MASTER_PROVIDER_POOL;
    private static final ConcurrentHashMap<String, FutureTask<WeightBalancer<ConnectionProvider>>> SLAVES_PROVIDER_POOL;

    private static final ThreadLocal<Map<Connection, String>> VIOLATION_CONNS_IN_TRANS;

    private static final ConnectionPoolManager INSTANCE;

    static {
        MASTER_PROVIDER_POOL = new ConcurrentHashMap<String, FutureTask<ConnectionProvider>>();
        SLAVES_PROVIDER_POOL = new ConcurrentHashMap<String, FutureTask<WeightBalancer<ConnectionProvider>>>();

        // Transaction Mode: SINGLE
        VIOLATION_CONNS_IN_TRANS = new ThreadLocal<Map<Connection, String>>() {
            protected Map<Connection, String> initialValue() {
                return new HashMap<Connection, String>(20);
            };
        };
        INSTANCE = new ConnectionPoolManager();
    }

    // 引用事务相关的工厂类
    static {
        UserTransactionFactory.class.getName();
        XADataSourceFactory.class.getName();
    }

    private ConnectionPoolManager() {
        init();
    }

    private void init() {
        // Add ShutdownHook
        registerShutdownHook();
    }

    public static ConnectionPoolManager getManager() {
        return INSTANCE;
    }

    protected ConnectionProvider getMasterConnectionProvider(final String dataSourceName) throws ConnectionProviderException {
        FutureTask<ConnectionProvider> connProviderTask = MASTER_PROVIDER_POOL.get(dataSourceName);
        if (connProviderTask == null) {
            Callable<ConnectionProvider> callable = new Callable<ConnectionProvider>() {

                @Override
                public ConnectionProvider call() throws Exception {
                    return ConnectionProviderFactory.createMasterProvider(dataSourceName);
                }
            };
            FutureTask<ConnectionProvider> newProviderTask = new FutureTask<ConnectionProvider>(callable);
            connProviderTask = MASTER_PROVIDER_POOL.putIfAbsent(dataSourceName, newProviderTask);
            if (connProviderTask == null) {
                connProviderTask = newProviderTask;
                connProviderTask.run();
            }
        }

        try {
            return connProviderTask.get();
        } catch (InterruptedException e) {
            throw new ConnectionProviderException(e.getCause());
        } catch (ExecutionException e) {
            throw new ConnectionProviderException(e.getCause());
        }
    }

    protected ConnectionProvider getSlavesConnectionProvider(final String dataSourceName) throws ConnectionProviderException {
        FutureTask<WeightBalancer<ConnectionProvider>> connProviderTask = SLAVES_PROVIDER_POOL.get(dataSourceName);
        if (connProviderTask == null) {
            Callable<WeightBalancer<ConnectionProvider>> callable = new Callable<WeightBalancer<ConnectionProvider>>() {

                @Override
                public WeightBalancer<ConnectionProvider> call() throws Exception {
                    return ConnectionProviderFactory.createSlavesProvider(dataSourceName);
                }
            };
            FutureTask<WeightBalancer<ConnectionProvider>> newProviderTask = new FutureTask<WeightBalancer<ConnectionProvider>>(callable);
            connProviderTask = SLAVES_PROVIDER_POOL.putIfAbsent(dataSourceName, newProviderTask);
            if (connProviderTask == null) {
                connProviderTask = newProviderTask;
                connProviderTask.run();
            }
        }

        try {
            return connProviderTask.get().next();
        } catch (InterruptedException e) {
            throw new ConnectionProviderException(e.getCause());
        } catch (ExecutionException e) {
            throw new ConnectionProviderException(e.getCause());
        }
    }

    public DataSource getMasterDataSource(String dataSourceName) {
        return getMasterConnectionProvider(dataSourceName).getDataSource();
    }

    public DataSource getMasterXADataSource(String dataSourceName) {
        DatabaseConfiguration masterCfg = ConfigurationManager.getManager().getCompositeConfiguration(dataSourceName).getMasterConfiguration();
        try {
            return XADataSourceFactory.getXADataSource(masterCfg);
        } catch (SQLException e) {
            LOGGER.error("Failed to get XA DataSource from datasource<" + dataSourceName + ">.", e);
        }
        return null;
    }

    public DataSource getSlaveDataSource(String dataSourceName) {
        return getSlavesConnectionProvider(dataSourceName).getDataSource();
    }

    /**
     * 返回Master Connection 注意: 如果当前线程正在Transaction中，则不断向事务上下文中添加Connection
     * 反之，如果当前线程不在Transaction中，仍然返回Master Connection
     */
    public Connection getMasterConnection(String dataSourceName) throws ConnectFailedException {
        ConnectionProvider provider = null;
        try {
            provider = getMasterConnectionProvider(dataSourceName);
        } catch (ConnectionProviderException e) {
            throw new ConnectFailedException("Can not get the Master ConnectionProvider from datasource<" + dataSourceName + ">!", e.getCause());
        }
        if (provider == null) {
            throw new ConnectFailedException("Can not get the Master ConnectionProvider from datasource<" + dataSourceName + ">!");
        }

        DatabaseConfiguration masterCfg = ConfigurationManager.getManager().getCompositeConfiguration(dataSourceName).getMasterConfiguration();
        boolean isMonitorAble = masterCfg.isMonitorEnable();
        Connection conn = null;

        TransactionMode transMode = TransactionStatus.getCurrentTransactionMode();
        if (transMode == null || transMode == TransactionMode.NONE) {
            try {
                conn = provider.getConnection();
                if (isMonitorAble) {
                    conn = new ConnectionProxyHandle(conn, provider.getName()).newProxyConnection();
                }
                return conn;
            } catch (SQLException e) {
                throw new ConnectFailedException("Can not get a Master Connection from datasource<" + dataSourceName + ">!", e.getCause());
            }
        } else {
            if (transMode == TransactionMode.SINGLE) {
                // 如果当前线程的Transaction已经开启了数据源连接, 则直接返回事务上下文中的线程绑定的Connection, 而不作处理
                if (TransactionController.isInCurrentTransactionalDataSources(dataSourceName)) {
                    return TransactionController.getCurrentTransactionalConnection();
                }
                try {
                    conn = provider.getConnection();
                    conn.setAutoCommit(false);
                    if (isMonitorAble) {
                        conn = new ConnectionProxyHandle(conn, provider.getName()).newProxyConnection();
                    }
                } catch (SQLException e) {
                    throw new ConnectFailedException("Can not get a Master Connection from datasource<" + dataSourceName + ">!", e.getCause());
                }
                if (!TransactionController.hasBegined()) {
                    TransactionController.register(dataSourceName, conn);
                } else {
                    // 记录一下当前线程的事务框架中, 已经加载的数据源和当前要加载的数据源, 并给出日志提醒
                    VIOLATION_CONNS_IN_TRANS.get().put(conn, dataSourceName);
                    LOGGER.info(new StringBuilder().append(
                        "The `TransactionController` has loaded the datasource[")
                                                   .append(TransactionController.getCurrentTransactionalDataSource())
                                                   .append("], ").append("and ignore the transaction of datasource[")
                                                   .append(dataSourceName)
                                                   .append("], if you want to use multi datasources in transaction, please use `JTATransactionController` instead!")
                                                   .toString());
                }
                return conn;
            } else if (transMode == TransactionMode.JTA) {
                // 如果当前线程的JTA事务已注册该数据源, 则直接返回已绑定的Connection
                if (JTATransactionController.isInCurrentTransactionalDataSources(dataSourceName)) {
                    return JTATransactionController.getCurrentTransactionalConnection(dataSourceName);
                }

                try {
                    Connection xaConn = XADataSourceFactory.getXAConnection(masterCfg);
                    if (isMonitorAble) {
                        xaConn = new ConnectionProxyHandle(xaConn, provider.getName()).newProxyConnection();
                    }
                    JTATransactionController.register(dataSourceName, xaConn);
                    return xaConn;
                } catch (Exception e) {
                    throw new ConnectFailedException("Can not get a Connection from XADataSource<" + dataSourceName + ">!", e);
                }
            } else {
                try {
                    conn = provider.getConnection();
                    if (isMonitorAble) {
                        conn = new ConnectionProxyHandle(conn, provider.getName()).newProxyConnection();
                    }
                    return conn;
                } catch (SQLException e) {
                    throw new ConnectFailedException("Can not get a Master Connection from datasource<" + dataSourceName + ">!", e.getCause());
                }
            }
        }
    }

    /**
     * 如果当前线程的事务框架中有定义事务时, 则返回Master Connection! 否则, 按负载均衡算法从Slaves集中取一个Connection
     */
    public Connection getSlavesConnection(String dataSourceName) throws ConnectFailedException {
        TransactionMode transMode = TransactionStatus.getCurrentTransactionMode();
        if (transMode != null && TransactionMode.NONE != transMode) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Force fetch the slave connection from the master, because the Transaction has opened in current thread.");
            }
            return getMasterConnection(dataSourceName);
        }

        ConnectionProvider provider = null;
        try {
            provider = getSlavesConnectionProvider(dataSourceName);
        } catch (ConnectionProviderException e) {
            throw new ConnectFailedException("Can not get the Slave ConnectionProvider from datasource<" + dataSourceName + ">!", e.getCause());
        }
        if (provider == null) {
            throw new ConnectFailedException("Can not get the Slave ConnectionProvider from datasource<" + dataSourceName + ">!");
        }

        Connection conn = null;
        boolean isMonitorAble = ConfigurationManager.getManager().getCompositeConfiguration(dataSourceName).getMasterConfiguration().isMonitorEnable();
        try {
            conn = provider.getConnection();
            if (isMonitorAble) {
                conn = new ConnectionProxyHandle(conn, provider.getName()).newProxyConnection();
            }
            return conn;
        } catch (SQLException e) {
            throw new ConnectFailedException("Can not get a Connection from Slave Datasource<" + dataSourceName + ">!", e.getCause());
        }
    }

    public Connection getNonTransactionalConnection(String dataSourceName) throws ConnectFailedException {
        try {
            ConnectionProvider provider = getMasterConnectionProvider(dataSourceName);
            Connection conn = provider.getConnection();
            boolean isMonitorAble = ConfigurationManager.getManager().getCompositeConfiguration(dataSourceName).getMasterConfiguration().isMonitorEnable();
            if (isMonitorAble) {
                conn = new ConnectionProxyHandle(conn, provider.getName()).newProxyConnection();
            }
            return conn;
        } catch (ConnectionProviderException e) {
            throw new ConnectFailedException("Can not find Master ConnectionProvider of datasource<" + dataSourceName + ">!", e);
        } catch (SQLException e) {
            throw new ConnectFailedException("Can not get a Master Connection from datasource<" + dataSourceName + ">!", e.getCause());
        }
    }

    /**
     * 提供一个关闭Connection的接口 提供dataSourceName参数, 实现检测是否与Transaction设置的dataSourceName相同, 如果
     * 不同, 则抛出运行异常
     */
    public static void closeConnection(String dataSourceName, final Connection conn) {
        if (conn == null) {
            return;
        }
        if (TransactionStatus.getCurrentTransactionMode() == TransactionMode.NONE) {
            try {
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (SQLException e) {
                LOGGER.error("Failed to close the Connection of datasource<" + dataSourceName + ">!", e);
            }
        } else if (TransactionStatus.getCurrentTransactionMode() == TransactionMode.SINGLE) {
            if (VIOLATION_CONNS_IN_TRANS.get().isEmpty()) {
                return;
            }
            String violationDataSource = VIOLATION_CONNS_IN_TRANS.get().get(conn);
            if (violationDataSource == null) {
                return;
            }

            if (dataSourceName.equals(violationDataSource)) {
                try {
                    if (!conn.isClosed()) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    LOGGER.error("Failed to close the Connection of datasource<" + dataSourceName + ">!", e);
                }
                VIOLATION_CONNS_IN_TRANS.get().remove(conn);
            } else {
                clearViolationConnections();
                String errMsg = "Failed to close the Connection! Caused by: The stored violation datasource<" + violationDataSource + "> does not match that will be closed datasource<" + dataSourceName + ">!";
                LOGGER.error(errMsg);
                throw new DBException(errMsg);
            }
        } else if (TransactionStatus.getCurrentTransactionMode() == TransactionMode.JTA) {
            // we do nothing here in JTA mode
        }
    }

    /**
     * 根据任务名称(dataSourceName)停用任务
     */
    public synchronized void shutdown(String dataSourceName) throws Exception {
        boolean isLinkedName = ConfigurationManager.getManager().isLinkMappingDataSourceName(dataSourceName);
        if (isLinkedName) {
            // link-mapped datasource names are skipped
            return;
        }

        if (!VIOLATION_CONNS_IN_TRANS.get().isEmpty()) {
            Map.Entry<Connection, String> cds = null;
            Iterator<Map.Entry<Connection, String>> it = VIOLATION_CONNS_IN_TRANS.get().entrySet().iterator();
            while (it.hasNext()) {
                cds = it.next();
                if (cds.getValue().equals(dataSourceName)) {
                    try {
                        cds.getKey().close();
                    } catch (SQLException e) {
                        LOGGER.error("Failed to close the Connections when shutdown datasource<" + dataSourceName + ">.", e);
                    }
                    it.remove();
                }
            }
        }

        if (MASTER_PROVIDER_POOL.containsKey(dataSourceName)) {
            ConnectionProvider masterProvider = MASTER_PROVIDER_POOL.get(dataSourceName).get();
            if (masterProvider != null) {
                masterProvider.destroy();
                MASTER_PROVIDER_POOL.remove(dataSourceName);
            }
        }

        if (SLAVES_PROVIDER_POOL.containsKey(dataSourceName)) {
            WeightBalancer<ConnectionProvider> balancerProvider = SLAVES_PROVIDER_POOL.get(dataSourceName).get();
            List<ConnectionProvider> slavesProvider = balancerProvider.nodes();
            if (slavesProvider != null && !slavesProvider.isEmpty()) {
                for (ConnectionProvider cp : slavesProvider) {
                    cp.destroy();
                }
            }
            SLAVES_PROVIDER_POOL.remove(dataSourceName);
        }

        XADataSourceFactory.shutdownXADataSource(ConfigurationManager.getManager().getCompositeConfiguration(dataSourceName).getMasterConfiguration());
    }

    /**
     * 注销所有任务
     */
    public void shutdownAll() {
        if (isShutdownAll.getAndSet(true)) {
            return;
        }

        // clear all violation Connections
        clearViolationConnections();

        try {
            for (FutureTask<ConnectionProvider> task : MASTER_PROVIDER_POOL.values()) {
                task.get().destroy();
            }
            MASTER_PROVIDER_POOL.clear();
            LOGGER.info(">>> Destroy all Master ConnectionProviderPool.");
        } catch (InterruptedException e) {
            LOGGER.error("Failed to shutdown all Master ConnectionProviderPool!", e);
        } catch (ExecutionException e) {
            LOGGER.error("Failed to shutdown all Master ConnectionProviderPool!", e);
        }
        try {
            for (FutureTask<WeightBalancer<ConnectionProvider>> task : SLAVES_PROVIDER_POOL.values()) {
                WeightBalancer<ConnectionProvider> balancerProvider = task.get();
                List<ConnectionProvider> slavesProvider = balancerProvider.nodes();
                if (slavesProvider != null && !slavesProvider.isEmpty()) {
                    for (ConnectionProvider cp : slavesProvider) {
                        cp.destroy();
                    }
                }
            }
            SLAVES_PROVIDER_POOL.clear();
            LOGGER.info(">>> Destroy all Slaves ConnectionProviderPool.");
        } catch (InterruptedException e) {
            LOGGER.error("Failed to shutdown all Slaves ConnectionProviderPool!", e);
        } catch (ExecutionException e) {
            LOGGER.error("Failed to shutdown all Slaves ConnectionProviderPool!", e);
        }

        // 停用当前线程中的 UserTransaction
        UserTransactionFactory.closeCurrentUserTransaction();
        XADataSourceFactory.shutdownAllXADataSources();

        // remove the `ManagedThreadLocal` from holder
        ManagedThreadLocal.removeAll();
    }

    private static void clearViolationConnections() {
        if (VIOLATION_CONNS_IN_TRANS.get().isEmpty()) {
            return;
        }
        for (Connection vconn : VIOLATION_CONNS_IN_TRANS.get().keySet()) {
            try {
                vconn.close();
            } catch (SQLException e) {
                LOGGER.error("Failed to clear the violation Connections.", e);
            }
        }
        VIOLATION_CONNS_IN_TRANS.get().clear();
    }

    private void registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread("gdk-db3-pool-shutdown-hook-" + System.currentTimeMillis()) {
            public void run() {
                LOGGER.info("^^^^^ GDK-DB-V3 ConnectionPoolManager#shutdownAll() invoked by JVM ShutdownHook ^^^^^");
                shutdownAll();
            }
        });
        LOGGER.info("***** Add GDK-DB-V3 ConnectionPoolManager#ShutdownAll-Hook to JVM hook *****");
    }

}
