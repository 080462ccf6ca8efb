package com.obrifen.jdbc.connection.tomcatjdbc;

import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.connection.ConnectionProvider;
import com.obrifen.jdbc.connection.ConnectionProviderException;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.apache.tomcat.jdbc.pool.PoolProperties;

/**
 * <pre>
 * Description：Tomcat org.apache.tomcat.jdbc.pool.DataSource 数据源连接获取器
 * </pre>
 *
 */
public class TomcatJdbcPoolConnectionProvider implements ConnectionProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(TomcatJdbcPoolConnectionProvider.class);

	private DataSource tomcatPool;

	private DatabaseConfiguration dbConfig;

	@Override
	public void init(DatabaseConfiguration cfg) {
		Assert.notNull(cfg,
				"The DatabaseConfiguration parameter is null when invoking TomcatJdbcPoolConnectionProvider#init() method!");

		this.dbConfig = cfg;

		PoolConfiguration props = new PoolProperties();
		props.setUrl(cfg.getDriverUrl());
		props.setDriverClassName(cfg.getDriverClass());
		props.setUsername(cfg.getUser());
		props.setPassword(cfg.getPassword());

		props.setInitialSize(cfg.getInitConnectionSize());
		props.setMaxActive(cfg.getMaxConnectionSize());
		props.setMaxIdle(cfg.getInitConnectionSize());
		props.setMinIdle(cfg.getMinConnectionSize());
		props.setValidationQuery(cfg.getTestSQL());
		props.setTestOnBorrow(cfg.isTestConnectionCheckout());
		props.setTestOnReturn(cfg.isTestConnectionCheckin());
		props.setMaxWait(cfg.getConnectionTimeout() * 1000);

		Map<String, String> customizeCfg = cfg.getCustomize();
		if (customizeCfg != null && !customizeCfg.isEmpty()) {
			if (customizeCfg.containsKey("tomcat.maxActive")) {
				props.setMaxActive(JdbcUtils.toInt(customizeCfg.get("tomcat.maxActive"), 50));
			}
			if (customizeCfg.containsKey("tomcat.maxIdle")) {
				props.setMaxIdle(JdbcUtils.toInt(customizeCfg.get("tomcat.maxIdle"), 50));
			}
			if (customizeCfg.containsKey("tomcat.minIdle")) {
				props.setMinIdle(JdbcUtils.toInt(customizeCfg.get("tomcat.minIdle"), 2));
			}
			if (customizeCfg.containsKey("tomcat.initialSize")) {
				props.setInitialSize(JdbcUtils.toInt(customizeCfg.get("tomcat.initialSize"), 2));
			}
			if (customizeCfg.containsKey("tomcat.maxWait")) {
				props.setMaxWait(JdbcUtils.toInt(customizeCfg.get("tomcat.maxWait"), 30000));
			}
			if (customizeCfg.containsKey("tomcat.testOnBorrow")) {
				props.setTestOnBorrow(Boolean.valueOf(customizeCfg.get("tomcat.testOnBorrow")));
			}
			if (customizeCfg.containsKey("tomcat.testOnReturn")) {
				props.setTestOnReturn(Boolean.valueOf(customizeCfg.get("tomcat.testOnReturn")));
			}
			if (customizeCfg.containsKey("tomcat.testWhileIdle")) {
				props.setTestWhileIdle(Boolean.valueOf(customizeCfg.get("tomcat.testWhileIdle")));
			}
			if (customizeCfg.containsKey("tomcat.validationQuery")) {
				props.setValidationQuery(customizeCfg.get("tomcat.validationQuery"));
			}
			if (customizeCfg.containsKey("tomcat.validationQueryTimeout")) {
				props.setValidationQueryTimeout(JdbcUtils.toInt(customizeCfg.get("tomcat.validationQueryTimeout"), -1));
			}
			if (customizeCfg.containsKey("tomcat.validationInterval")) {
				props.setValidationInterval(JdbcUtils.toLong(customizeCfg.get("tomcat.validationInterval"), 30000L));
			}
			if (customizeCfg.containsKey("tomcat.timeBetweenEvictionRunsMillis")) {
				props.setTimeBetweenEvictionRunsMillis(JdbcUtils.toInt(customizeCfg.get("tomcat.timeBetweenEvictionRunsMillis"), 50000));
			}
			if (customizeCfg.containsKey("tomcat.minEvictableIdleTimeMillis")) {
				props.setMinEvictableIdleTimeMillis(JdbcUtils.toInt(customizeCfg.get("tomcat.minEvictableIdleTimeMillis"), 60000));
			}
			if (customizeCfg.containsKey("tomcat.accessToUnderlyingConnectionAllowed")) {
				props.setAccessToUnderlyingConnectionAllowed(Boolean.valueOf(customizeCfg.get("tomcat.accessToUnderlyingConnectionAllowed")));
			}
			if (customizeCfg.containsKey("tomcat.removeAbandoned")) {
				props.setRemoveAbandoned(Boolean.valueOf(customizeCfg.get("tomcat.removeAbandoned")));
			}
			if (customizeCfg.containsKey("tomcat.removeAbandonedTimeout")) {
				props.setRemoveAbandonedTimeout(JdbcUtils.toInt(customizeCfg.get("tomcat.removeAbandonedTimeout"), 60));
			}
			if (customizeCfg.containsKey("tomcat.logAbandoned")) {
				props.setLogAbandoned(Boolean.valueOf(customizeCfg.get("tomcat.logAbandoned")));
			}
			if (customizeCfg.containsKey("tomcat.jmxEnabled")) {
				props.setJmxEnabled(Boolean.valueOf(customizeCfg.get("tomcat.jmxEnabled")));
			}
			if (customizeCfg.containsKey("tomcat.jdbcInterceptors")) {
				props.setJdbcInterceptors(customizeCfg.get("tomcat.jdbcInterceptors"));
			}
			if (customizeCfg.containsKey("tomcat.initSQL")) {
				props.setInitSQL(customizeCfg.get("tomcat.initSQL"));
			}
			if (customizeCfg.containsKey("tomcat.validatorClassName")) {
				props.setValidatorClassName(customizeCfg.get("tomcat.validatorClassName"));
			}
			if (customizeCfg.containsKey("tomcat.fairQueue")) {
				props.setFairQueue(Boolean.valueOf(customizeCfg.get("tomcat.fairQueue")));
			}
			if (customizeCfg.containsKey("tomcat.abandonWhenPercentageFull")) {
				props.setAbandonWhenPercentageFull(JdbcUtils.toInt(customizeCfg.get("tomcat.abandonWhenPercentageFull"), 0));
			}
			if (customizeCfg.containsKey("tomcat.maxAge")) {
				props.setMaxAge(JdbcUtils.toLong(customizeCfg.get("tomcat.maxAge"), 0L));
			}
			if (customizeCfg.containsKey("tomcat.useEquals")) {
				props.setUseEquals(Boolean.valueOf(customizeCfg.get("tomcat.useEquals")));
			}
			if (customizeCfg.containsKey("tomcat.abandonWhenPercentageFull")) {
				props.setAbandonWhenPercentageFull(JdbcUtils.toInt(customizeCfg.get("tomcat.abandonWhenPercentageFull"), 0));
			}
			if (customizeCfg.containsKey("tomcat.suspectTimeout")) {
				props.setSuspectTimeout(JdbcUtils.toInt(customizeCfg.get("tomcat.suspectTimeout"), 0));
			}
			if (customizeCfg.containsKey("tomcat.alternateUsernameAllowed")) {
				props.setAlternateUsernameAllowed(Boolean.valueOf(customizeCfg.get("tomcat.alternateUsernameAllowed")));
			}
			if (customizeCfg.containsKey("tomcat.useDisposableConnectionFacade")) {
				props.setUseDisposableConnectionFacade(Boolean.valueOf(customizeCfg.get("tomcat.useDisposableConnectionFacade")));
			}
			if (customizeCfg.containsKey("tomcat.logValidationErrors")) {
				props.setLogValidationErrors(Boolean.valueOf(customizeCfg.get("tomcat.logValidationErrors")));
			}
			if (customizeCfg.containsKey("tomcat.propagateInterruptState")) {
				props.setPropagateInterruptState(Boolean.valueOf(customizeCfg.get("tomcat.propagateInterruptState")));
			}
			if (customizeCfg.containsKey("tomcat.ignoreExceptionOnPreLoad")) {
				props.setIgnoreExceptionOnPreLoad(Boolean.valueOf(customizeCfg.get("tomcat.ignoreExceptionOnPreLoad")));
			}
		}

		tomcatPool = new DataSource();
		tomcatPool.setPoolProperties(props);

		LOGGER.info(">>>>>> TomcatJdbcPoolConnectionProvider startup initing with configuration: " + cfg.toString());
	}

	@Override
	public String getName() {
		return dbConfig.getId();
	}

	@Override
	public Connection getConnection() throws SQLException {
		if (tomcatPool == null) {
			throw new ConnectionProviderException("Not found any org.apache.tomcat.jdbc.pool.DataSource instance from datasource<" + getName()
					+ ">!");
		} else {
			return tomcatPool.getConnection();
		}
	}

	@Override
	public DataSource getDataSource() {
		return tomcatPool;
	}

	@Override
	public void destroy() {
		if (tomcatPool != null) {
			try {
				tomcatPool.close();
				LOGGER.info(">>>>>> TomcatJdbcPoolConnectionProvider shutdown datasource< " + getName() + " >.");
			} catch (Throwable e) {
				LOGGER.info(">>>>>> TomcatJdbcPoolConnectionProvider failed to shutdown datasource< " + getName() + " >.", e);
			}
		}
	}

}
