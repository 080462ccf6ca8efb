package com.obrifen.jdbc.transaction.xa.atomikos;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.atomikos.jdbc.AtomikosSQLException;
import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.transaction.xa.XADataSourceProvider;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.jdbc.util.LoadingCache;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.sql.DataSource;

/**
 * The XADataSourceProvider implemented by Atomikos
 */
public class AtomikosXADataSourceProvider implements XADataSourceProvider {
	private final static Logger LOGGER = LoggerFactory.getLogger(AtomikosXADataSourceProvider.class);
	private static final LoadingCache<DatabaseConfiguration, AtomikosDataSourceBean> XA_DS_CACHE = new LoadingCache<DatabaseConfiguration, AtomikosDataSourceBean>() {
		@Override
		public AtomikosDataSourceBean load(DatabaseConfiguration cfg) throws Exception {
			return newAtomikosDataSourceBean(cfg);
		}
	};

	private static final LoadingCache<DatabaseConfiguration, AtomikosNonXADataSourceBean> NON_XA_DS_CACHE = new LoadingCache<DatabaseConfiguration, AtomikosNonXADataSourceBean>() {
		@Override
		public AtomikosNonXADataSourceBean load(DatabaseConfiguration cfg) throws Exception {
			return newAtomikosNonXADataSourceBean(cfg);
		}
	};
	
	@Override
	public boolean isAvailable() {
		try {
			return AtomikosDataSourceBean.class.getName().equals("com.atomikos.jdbc.AtomikosDataSourceBean");
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public Connection getXAConnection(DatabaseConfiguration cfg) throws SQLException {
		Connection conn = null;
		try {
			if(!JdbcUtils.isEmpty(cfg.getXaDataSourceClassName())){
				conn = getXADataSource(cfg).getConnection();
			}			
		} catch (SQLException e) {
			LOGGER.error("Failed to get XA Connection from AtomikosDataSourceBean of datasource <"+cfg.getId()+">, and try get from AtomikosNonXADataSourceBean again...");
		}
		
		if(conn == null){
			try {
				conn = getNonXADataSourceBean(cfg).getConnection();
			} catch (SQLException e) {
				LOGGER.error("Failed to get XA Connection from AtomikosNonXADataSourceBean of datasource <"+cfg.getId()+">",e);
			}
		}
		
		if(conn == null){
			throw new SQLException("Cannot get a XA Connection from datasource<"+cfg.getId()+"> by AtomikosDataSourceBean or AtomikosNonXADataSourceBean!");
		}
		
		return conn;
	}

	@Override
	public DataSource getXADataSource(DatabaseConfiguration cfg) throws SQLException {
		Object o = null;
		if(!JdbcUtils.isEmpty(cfg.getXaDataSourceClassName())){
			try {
				o = getXADataSourceBean(cfg);
			} catch (SQLException e) {
				LOGGER.error("Failed to get XADataSource(AtomikosDataSourceBean) of datasource <"+cfg.getId()+">, and try get from AtomikosNonXADataSourceBean again...");
			}
		}		
		
		if(o == null){
			try {
				o = getNonXADataSourceBean(cfg);
			} catch (SQLException e) {
				LOGGER.error("Failed to get XADataSource(AtomikosNonXADataSourceBean) of datasource <"+cfg.getId()+">",e);
			}
		}
		
		if(o == null){
			throw new SQLException("Cannot get a XADataSource from datasource<"+cfg.getId()+"> by AtomikosDataSourceBean or AtomikosNonXADataSourceBean!");
		}
		
		return (DataSource)o;
	}

	@Override
	public synchronized void shutdownXADataSource(DatabaseConfiguration cfg) {
		Assert.notNull(cfg, "The DatabaseConfiguration parameter is required!");
		if(XA_DS_CACHE.hasKey(cfg)){
			try {
				XA_DS_CACHE.get(cfg).close();
				XA_DS_CACHE.invalidate(cfg);
				LOGGER.info(">>> Shutdown AtomikosXADataSource<"+cfg.getName()+"> successfully.");
			} catch (Throwable e) {
				LOGGER.error("Failed to close AtomikosDataSourceBean of datasource<"+cfg.getName()+">!",e);
			}
		}
		
		if(NON_XA_DS_CACHE.hasKey(cfg)){
			try {
				NON_XA_DS_CACHE.get(cfg).close();
				NON_XA_DS_CACHE.invalidate(cfg);
				LOGGER.info(">>> Shutdown AtomikosNonXADataSource<"+cfg.getName()+"> successfully.");
			} catch (Throwable e) {
				LOGGER.error("Failed to close AtomikosNonXADataSourceBean of datasource<"+cfg.getName()+">!",e);	
			} 
		}
	}

	@Override
	public synchronized void shutdownAllXADataSources() {
		@SuppressWarnings("unchecked")
		Map<DatabaseConfiguration,AtomikosDataSourceBean> allXAs = XA_DS_CACHE.getAllPresent();
		for(Map.Entry<DatabaseConfiguration, AtomikosDataSourceBean> entry : allXAs.entrySet()){
			try{
				entry.getValue().close();
				LOGGER.info(">>> Shutdown AtomikosXADataSource of datasource<"+entry.getKey().getName()+"> successfully.");
			} catch (Throwable e) {
				LOGGER.error("Failed to shutdown AtomikosDataSourceBean of datasource<"+entry.getKey().getName()+">!",e);
			}			
		}
		
		@SuppressWarnings("unchecked")
		Map<DatabaseConfiguration,AtomikosNonXADataSourceBean> allNonXAs = NON_XA_DS_CACHE.getAllPresent();
		for(Map.Entry<DatabaseConfiguration, AtomikosNonXADataSourceBean> entry : allNonXAs.entrySet()){
			try {
				entry.getValue().close();
				LOGGER.info(">>> Shutdown AtomikosNonXADataSource of datasource<"+entry.getKey().getName()+"> successfully.");
			} catch (Throwable e) {
				LOGGER.error("Failed to close AtomikosNonXADataSourceBean of datasource<"+entry.getKey().getName()+">!",e);
			}
		}
		
		XA_DS_CACHE.invalidateAll();
		NON_XA_DS_CACHE.invalidateAll();
	}
	
	private AtomikosDataSourceBean getXADataSourceBean(final DatabaseConfiguration cfg) throws SQLException{
		try {
			return XA_DS_CACHE.get(cfg);
		} catch (ExecutionException e) {
			throw new SQLException("Failed to create XADataSource<AtomikosDataSourceBean> for dataSource:<"+cfg.getName()+">.",e);
		} 
	}
	
	private AtomikosNonXADataSourceBean getNonXADataSourceBean(final DatabaseConfiguration cfg) throws SQLException{
		try {
			return NON_XA_DS_CACHE.get(cfg);
		} catch (ExecutionException e) {
			throw new SQLException("Failed to create XADataSource<AtomikosNonXADataSourceBean> for dataSource<"+cfg.getName()+">.",e);
		} 
	}	
		
	private static AtomikosDataSourceBean newAtomikosDataSourceBean(final DatabaseConfiguration cfg) throws AtomikosSQLException{
		AtomikosDataSourceBean  adsb = new AtomikosDataSourceBean();
		adsb.setUniqueResourceName(cfg.getId());
		adsb.setXaDataSourceClassName(cfg.getXaDataSourceClassName());
		Properties p=new Properties();
		p.setProperty("URL",cfg.getDriverUrl());
		p.setProperty("user", cfg.getUser());
		p.setProperty("password", cfg.getPassword());
		adsb.setXaProperties(p);
		adsb.setPoolSize(cfg.getInitConnectionSize());
		adsb.setMinPoolSize(cfg.getMinConnectionSize());
		adsb.setMaxPoolSize(cfg.getMaxConnectionSize());
		
		adsb.init();
		LOGGER.info(">>> Init AtomikosXADataSourceBean for datasource<"+cfg.getName()+"> successfully.");
		return adsb;
	}
	
	private static AtomikosNonXADataSourceBean newAtomikosNonXADataSourceBean(final DatabaseConfiguration cfg) throws AtomikosSQLException{
		AtomikosNonXADataSourceBean nonadsb = new AtomikosNonXADataSourceBean();
		nonadsb.setUniqueResourceName(cfg.getId());
		nonadsb.setDriverClassName(cfg.getDriverClass());
		nonadsb.setUrl(cfg.getDriverUrl());
		nonadsb.setUser(cfg.getUser());
		nonadsb.setPassword(cfg.getPassword());
		nonadsb.setPoolSize(cfg.getInitConnectionSize());
		nonadsb.setMinPoolSize(cfg.getMinConnectionSize());
		nonadsb.setMaxPoolSize(cfg.getMaxConnectionSize());
		
		nonadsb.init();
		LOGGER.info(">>> Init AtomikosNonXADataSourceBean for datasource<"+cfg.getName()+"> successfully.");
		return nonadsb;
	}
}
