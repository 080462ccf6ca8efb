package com.obrifen.jdbc.transaction.xa.jotm;

import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.transaction.jta.jotm.JotmService;
import com.obrifen.jdbc.transaction.xa.XADataSourceProvider;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.LoadingCache;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.jdbc.standard.StandardXADataSource;

/**
 * The XADataSourceProvider implemented by Jotm
 */
public class JotmXADataSourceProvider implements XADataSourceProvider{
	private final static Logger LOGGER = LoggerFactory.getLogger(JotmXADataSourceProvider.class);
	private static final LoadingCache<DatabaseConfiguration, StandardXADataSource> XA_POOL_CACHE = new LoadingCache<DatabaseConfiguration, StandardXADataSource>(){
		public StandardXADataSource load(DatabaseConfiguration cfg) throws Exception{
			return newStandardXADataSource(cfg);
		}
	};
	
	@Override
	public boolean isAvailable() {
		try {
			return StandardXADataSource.class.getName().equals("org.enhydra.jdbc.standard.StandardXADataSource");
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public Connection getXAConnection(DatabaseConfiguration cfg) throws SQLException {
		Connection conn = null;
		try {
			conn = getXADataSourceBean(cfg).getXAConnection().getConnection();
		} catch (SQLException e) {
			LOGGER.error("Cannot get a Jotm XA Connection of datasource<"+cfg.getName()+">.", e);
			throw e;
		}
		return conn;
	}

	@Override
	public DataSource getXADataSource(DatabaseConfiguration cfg) throws SQLException {
		DataSource dataSource=null;
        try {        		
            dataSource = getXADataSourceBean(cfg);
        } catch (SQLException e) {
        	LOGGER.error("Cannot get Jotm XA DataSource of datasource<"+cfg.getName()+">.", e);
			throw e;
        }
        return dataSource;
	}

	@Override
	public synchronized void shutdownXADataSource(DatabaseConfiguration cfg) {
		Assert.notNull(cfg, "The DatabaseConfiguration parameter is required!");
		if(XA_POOL_CACHE.hasKey(cfg)){
			try {
				XA_POOL_CACHE.get(cfg).shutdown(true);
				XA_POOL_CACHE.invalidate(cfg);
				LOGGER.info(">>> Shutdown Jotm XA DataSource<"+cfg.getName()+"> successfully.");
			} catch (Throwable t) {
				LOGGER.error("Failed to shutdown Jotm StandardXAPoolDataSource of datasource<"+cfg.getName()+">!",t);
			}
		}
	}

	@Override
	public synchronized void shutdownAllXADataSources() {
		Map<DatabaseConfiguration, StandardXADataSource> allXAs = XA_POOL_CACHE.getAllPresent();
		for(Map.Entry<DatabaseConfiguration, StandardXADataSource> en : allXAs.entrySet()){
			try {
				en.getValue().shutdown(true);
				LOGGER.info(">>> Shutdown Jotm-StandardXAPoolDataSource of datasource<"+en.getKey().getName()+"> successfully.");
			} catch (Throwable t) {
				LOGGER.error(">>> Failed to shutdown Jotm-StandardXAPoolDataSource of datasource<"+en.getKey().getName()+">.",t);
			}
		}
		XA_POOL_CACHE.invalidateAll();
	}
	
	private StandardXADataSource getXADataSourceBean(DatabaseConfiguration cfg) throws SQLException{
		try {
			return XA_POOL_CACHE.get(cfg);
		} catch (Throwable t) {
			throw new SQLException(">>> Failed to create Jotm-StandardXADataSource of datasource<"+cfg.getName()+">",t);
		}
	}
	
	private static StandardXADataSource newStandardXADataSource(DatabaseConfiguration cfg) throws SQLException{
		StandardXADataSource xa = new StandardXADataSource();  
        xa.setDriverName(cfg.getDriverClass());
        xa.setUrl(cfg.getDriverUrl());
        xa.setUser(cfg.getUser());
        xa.setPassword(cfg.getPassword());
        xa.setMinCon(cfg.getMinConnectionSize());
        xa.setMaxCon(cfg.getMaxConnectionSize());
        xa.setLoginTimeout(5);
		xa.setTransactionManager(JotmService.getService().getTransactionManager());
		return xa;
	}
}
