/*
 * Wraps a Tomcat JDBC pool DataSource as a ConnectionProvider. init first fills PoolProperties
 * from the generic DatabaseConfiguration fields. It then lets "tomcat."-prefixed entries of the
 * customize map override or extend them, and finally binds the properties to a new DataSource.
 * getConnection and getDataSource hand out that pool, and destroy closes it. init must be called
 * before the other methods, which read the pool and configuration it stores.
 */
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
 * Tomcat JDBC pool connection provider.
 *
 */
public class TomcatJdbcPoolConnectionProvider implements ConnectionProvider {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(TomcatJdbcPoolConnectionProvider.class);

  /**
   * Null until init; getConnection refuses to run and destroy skips closing while it is null.
   */
  private DataSource tomcatPool;
  private DatabaseConfiguration dbConfig;

  @Override
  public void init(DatabaseConfiguration cfg) {
    Assert.notNull(cfg,
        "The DatabaseConfiguration parameter is null when invoking TomcatJdbcPoolConnectionProvider#init() method!");

    dbConfig = cfg;

    // Base settings come from the generic configuration. Any matching tomcat.* entry below
    // replaces them, because the customize block runs afterwards.
    PoolConfiguration props = new PoolProperties();
    props.setUrl(cfg.getDriverUrl());
    props.setDriverClassName(cfg.getDriverClass());
    props.setUsername(cfg.getUser());
    props.setPassword(cfg.getPassword());
    props.setInitialSize(cfg.getInitConnectionSize());
    props.setMaxActive(cfg.getMaxConnectionSize());
    // maxIdle is taken from the initial connection size, not the maximum. For example, an initial
    // size of 5 and a maximum of 20 keep at most 5 idle connections unless tomcat.maxIdle
    // overrides it.
    props.setMaxIdle(cfg.getInitConnectionSize());
    props.setMinIdle(cfg.getMinConnectionSize());
    props.setValidationQuery(cfg.getTestSQL());
    props.setTestOnBorrow(cfg.isTestConnectionCheckout());
    props.setTestOnReturn(cfg.isTestConnectionCheckin());
    // The configured timeout is in seconds while maxWait is in milliseconds, so a timeout of 30
    // becomes 30000; the multiplication is done in int arithmetic.
    props.setMaxWait(cfg.getConnectionTimeout() * 1000);
    // Auto-commit starts enabled. The ConnectionState interceptor caches state such as
    // auto-commit, so repeated setters with an unchanged value can skip a driver round trip.
    props.setDefaultAutoCommit(true);
    props.setJdbcInterceptors("ConnectionState");

    Map<String, String> customizeCfg = cfg.getCustomize();
    if (customizeCfg != null && !customizeCfg.isEmpty()) {
      // Get `maxActive` value, default value is `50`.
      if (customizeCfg.containsKey("tomcat.maxActive")) {
        // Replaces the maxActive taken from getMaxConnectionSize. The second argument is the
        // default handed to JdbcUtils.toInt, matching the value named in the comment above.
        props.setMaxActive(JdbcUtils.toInt(customizeCfg.get("tomcat.maxActive"), 50));
      }

      // Get `maxIdle` value, default value is `50`.
      if (customizeCfg.containsKey("tomcat.maxIdle")) {
        props.setMaxIdle(JdbcUtils.toInt(customizeCfg.get("tomcat.maxIdle"), 50));
      }

      // Get `minIdle` value, default value is `2`.
      if (customizeCfg.containsKey("tomcat.minIdle")) {
        props.setMinIdle(JdbcUtils.toInt(customizeCfg.get("tomcat.minIdle"), 2));
      }

      // Get `initialSize` value, default value is `2`.
      if (customizeCfg.containsKey("tomcat.initialSize")) {
        props.setInitialSize(JdbcUtils.toInt(customizeCfg.get("tomcat.initialSize"), 2));
      }

      // Get `maxWait` value, default value is `30000`.
      if (customizeCfg.containsKey("tomcat.maxWait")) {
        // Unlike the base connectionTimeout, tomcat.maxWait is taken directly as milliseconds, so
        // "5000" waits five seconds.
        props.setMaxWait(JdbcUtils.toInt(customizeCfg.get("tomcat.maxWait"), 30000));
      }

      // Get `testOnBorrow` value, default value is `false`.
      if (customizeCfg.containsKey("tomcat.testOnBorrow")) {
        // Boolean.valueOf yields true only for "true" in any letter case, so a misspelt value
        // switches the option off.
        props.setTestOnBorrow(Boolean.valueOf(customizeCfg.get("tomcat.testOnBorrow")));
      }

      // Get `testOnReturn` value, default value is `false`.
      if (customizeCfg.containsKey("tomcat.testOnReturn")) {
        props.setTestOnReturn(Boolean.valueOf(customizeCfg.get("tomcat.testOnReturn")));
      }

      // Get `testWhileIdle` value, default value is `false`.
      if (customizeCfg.containsKey("tomcat.testWhileIdle")) {
        props.setTestWhileIdle(Boolean.valueOf(customizeCfg.get("tomcat.testWhileIdle")));
      }

      // Get `validationQuery` value.
      if (customizeCfg.containsKey("tomcat.validationQuery")) {
        // Replaces the test SQL that was set from the generic configuration.
        props.setValidationQuery(customizeCfg.get("tomcat.validationQuery"));
      }

      // Get `validationQueryTimeout` value, default value is `-1`.
      if (customizeCfg.containsKey("tomcat.validationQueryTimeout")) {
        props.setValidationQueryTimeout(
            JdbcUtils.toInt(customizeCfg.get("tomcat.validationQueryTimeout"), -1));
      }

      // Get `validationInterval` value, default value is `30000`.
      if (customizeCfg.containsKey("tomcat.validationInterval")) {
        // Read as a long, unlike the int-valued timing options around it.
        props.setValidationInterval(
            JdbcUtils.toLong(customizeCfg.get("tomcat.validationInterval"), 30000L));
      }

      // Get `timeBetweenEvictionRunsMillis` value, default value is
      // `50000`.
      if (customizeCfg.containsKey("tomcat.timeBetweenEvictionRunsMillis")) {
        props.setTimeBetweenEvictionRunsMillis(
            JdbcUtils.toInt(customizeCfg.get("tomcat.timeBetweenEvictionRunsMillis"), 50000));
      }

      // Get `minEvictableIdleTimeMillis` value, default value is `60000`.
      if (customizeCfg.containsKey("tomcat.minEvictableIdleTimeMillis")) {
        props.setMinEvictableIdleTimeMillis(
            JdbcUtils.toInt(customizeCfg.get("tomcat.minEvictableIdleTimeMillis"), 60000));
      }

      // Get `accessToUnderlyingConnectionAllowed` value, default value
      // is `false`.
      if (customizeCfg.containsKey("tomcat.accessToUnderlyingConnectionAllowed")) {
        props.setAccessToUnderlyingConnectionAllowed(
            Boolean.valueOf(customizeCfg.get("tomcat.accessToUnderlyingConnectionAllowed")));
      }

      // Get `removeAbandoned` value, default value is `false`.
      if (customizeCfg.containsKey("tomcat.removeAbandoned")) {
        props.setRemoveAbandoned(Boolean.valueOf(customizeCfg.get("tomcat.removeAbandoned")));
      }

      // Get `removeAbandonedTimeout` value, default value is `60`.
      if (customizeCfg.containsKey("tomcat.removeAbandonedTimeout")) {
        props.setRemoveAbandonedTimeout(
            JdbcUtils.toInt(customizeCfg.get("tomcat.removeAbandonedTimeout"), 60));
      }

      // Get `logAbandoned` value, default value is `false`.
      if (customizeCfg.containsKey("tomcat.logAbandoned")) {
        props.setLogAbandoned(Boolean.valueOf(customizeCfg.get("tomcat.logAbandoned")));
      }

      // Get `jmxEnabled` value.
      if (customizeCfg.containsKey("tomcat.jmxEnabled")) {
        props.setJmxEnabled(Boolean.valueOf(customizeCfg.get("tomcat.jmxEnabled")));
      }

      // Get `jdbcInterceptors` value.
      if (customizeCfg.containsKey("tomcat.jdbcInterceptors")) {
        // Replaces the whole interceptor string. The ConnectionState default set earlier is
        // dropped unless it is listed again, e.g. "ConnectionState;StatementFinalizer".
        props.setJdbcInterceptors(customizeCfg.get("tomcat.jdbcInterceptors"));
      }

      // Get `initSQL` value.
      if (customizeCfg.containsKey("tomcat.initSQL")) {
        props.setInitSQL(customizeCfg.get("tomcat.initSQL"));
      }

      // Get `validatorClassName` value.
      if (customizeCfg.containsKey("tomcat.validatorClassName")) {
        props.setValidatorClassName(customizeCfg.get("tomcat.validatorClassName"));
      }

      // Get `fairQueue` value.
      if (customizeCfg.containsKey("tomcat.fairQueue")) {
        props.setFairQueue(Boolean.valueOf(customizeCfg.get("tomcat.fairQueue")));
      }

      // Get `abandonWhenPercentageFull` value, default value is `0`.
      if (customizeCfg.containsKey("tomcat.abandonWhenPercentageFull")) {
        props.setAbandonWhenPercentageFull(
            JdbcUtils.toInt(customizeCfg.get("tomcat.abandonWhenPercentageFull"), 0));
      }

      // Get `maxAge` value, default value is `0`.
      if (customizeCfg.containsKey("tomcat.maxAge")) {
        props.setMaxAge(JdbcUtils.toLong(customizeCfg.get("tomcat.maxAge"), 0L));
      }

      // Get `useEquals` value.
      if (customizeCfg.containsKey("tomcat.useEquals")) {
        props.setUseEquals(Boolean.valueOf(customizeCfg.get("tomcat.useEquals")));
      }

      // Get `abandonWhenPercentageFull` value, default value is `0`.
      if (customizeCfg.containsKey("tomcat.abandonWhenPercentageFull")) {
        props.setAbandonWhenPercentageFull(
            JdbcUtils.toInt(customizeCfg.get("tomcat.abandonWhenPercentageFull"), 0));
      }

      // Get `suspectTimeout` value, default value is `0`.
      if (customizeCfg.containsKey("tomcat.suspectTimeout")) {
        props.setSuspectTimeout(JdbcUtils.toInt(customizeCfg.get("tomcat.suspectTimeout"), 0));
      }

      // Get `alternateUsernameAllowed` value, default value is `false`.
      if (customizeCfg.containsKey("tomcat.alternateUsernameAllowed")) {
        props.setAlternateUsernameAllowed(
            Boolean.valueOf(customizeCfg.get("tomcat.alternateUsernameAllowed")));
      }

      // Get `useDisposableConnectionFacade` value.
      if (customizeCfg.containsKey("tomcat.useDisposableConnectionFacade")) {
        props.setUseDisposableConnectionFacade(
            Boolean.valueOf(customizeCfg.get("tomcat.useDisposableConnectionFacade")));
      }

      // Get `logValidationErrors` value, default value is `false`.
      if (customizeCfg.containsKey("tomcat.logValidationErrors")) {
        props.setLogValidationErrors(
            Boolean.valueOf(customizeCfg.get("tomcat.logValidationErrors")));
      }

      // Get `propagateInterruptState` value, default value is `false`.
      if (customizeCfg.containsKey("tomcat.propagateInterruptState")) {
        props.setPropagateInterruptState(
            Boolean.valueOf(customizeCfg.get("tomcat.propagateInterruptState")));
      }

      // Get `ignoreExceptionOnPreLoad` value, default value is `false`.
      if (customizeCfg.containsKey("tomcat.ignoreExceptionOnPreLoad")) {
        props.setIgnoreExceptionOnPreLoad(
            Boolean.valueOf(customizeCfg.get("tomcat.ignoreExceptionOnPreLoad")));
      }

    } // end (customizeCfg != null && !customizeCfg.isEmpty())

    // The pool is bound to the properties only after every override has been applied. init itself
    // requests no connection.
    tomcatPool = new DataSource();
    tomcatPool.setPoolProperties(props);

    LOGGER.info(
        ">>>>>> TomcatJdbcPoolConnectionProvider startup initing with configuration: "
            + cfg.toString());
  }

  @Override
  public String getName() {
    return dbConfig.getId();
  }

  @Override
  public Connection getConnection() throws SQLException {
    // Fails with ConnectionProviderException when init has not created the pool.
    if (tomcatPool == null) {
      throw new ConnectionProviderException(
          "Not found any org.apache.tomcat.jdbc.pool.DataSource instance from datasource<"
              + getName() + ">!");
    }

    return tomcatPool.getConnection();
  }

  @Override
  public DataSource getDataSource() {
    // Returns the same pool instance that getConnection draws from; it is null before init.
    return tomcatPool;
  }

  @Override
  public void destroy() {
    if (tomcatPool != null) {
      // Any Throwable from close is logged at info level and swallowed, so destroy never throws.
      // tomcatPool is not cleared, so a second destroy calls close again.
      try {
        tomcatPool.close();
        LOGGER.info(
            ">>>>>> TomcatJdbcPoolConnectionProvider shutdown datasource< " + getName() + " >.");
      } catch (Throwable e) {
        LOGGER.info(">>>>>> TomcatJdbcPoolConnectionProvider failed to shutdown datasource< " + getName() + " >.", e);
      }
    }
  }
}
