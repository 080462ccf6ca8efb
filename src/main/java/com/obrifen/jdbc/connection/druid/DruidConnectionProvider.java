/*
 * Wraps an Alibaba Druid DruidDataSource behind ConnectionProvider. init names the pool after the
 * configuration id, applies driver, credentials, sizes, second-based durations, validation and
 * connection-retry settings, then lets "druid."-prefixed customize entries override them, some of
 * which load classes by name. Unlike a lazily started pool, it then calls druid.init() so
 * connections are opened during startup, logging rather than throwing if that fails. getConnection
 * and getDataSource expose the pool, destroy closes it, and getName needs init to have run first.
 */
package com.obrifen.jdbc.connection.druid;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.pool.DruidDataSource;
import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.connection.ConnectionProvider;
import com.obrifen.jdbc.connection.ConnectionProviderException;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Alibaba Druid Database Connection implement class.
 *
 */
public class DruidConnectionProvider implements ConnectionProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DruidConnectionProvider.class);

    /**
     * Null until init runs; each init call assigns a new DruidDataSource.
     */
    private DruidDataSource druid;
    /**
     * Kept only so getName and the log messages can report the datasource id.
     */
    private DatabaseConfiguration dbConfig;

    public DruidConnectionProvider() {
    }

    @Override
    public void init(DatabaseConfiguration cfg) {
        Assert.notNull(cfg, "Argument `DatabaseConfiguration` is required.");
        dbConfig = cfg;
        druid = new DruidDataSource();

        // The pool gets the same id that getName returns, so Druid's own logs and statistics line
        // up with this provider's messages.
        druid.setName(cfg.getId());
        druid.setDriverClassName(cfg.getDriverClass());
        druid.setUrl(cfg.getDriverUrl());
        druid.setUsername(cfg.getUser());
        druid.setPassword(cfg.getPassword());

        druid.setInitialSize(cfg.getInitConnectionSize());
        druid.setMinIdle(cfg.getMinConnectionSize());
        druid.setMaxActive(cfg.getMaxConnectionSize());

        // The next two durations are scaled the same way; for example, a connection timeout of 10
        // seconds gives a maxWait of 10000 ms.
        druid.setMaxWait(cfg.getConnectionTimeout() * 1000); // seconds -> milliseconds
        druid.setMinEvictableIdleTimeMillis(cfg.getMaxConnectionIdletime() * 1000);
        druid.setTimeBetweenEvictionRunsMillis(cfg.getIdleConnectionTestPeriod() * 1000);

        druid.setValidationQuery(cfg.getTestSQL());
        druid.setTestOnBorrow(cfg.isTestConnectionCheckout());
        druid.setTestOnReturn(cfg.isTestConnectionCheckin());

        // The retry delay on the next line is passed through without the ×1000 scaling used above,
        // so Druid's setter receives getAcquireRetryDelay exactly as configured.
        druid.setConnectionErrorRetryAttempts(cfg.getAcquireRetryAttempts());
        druid.setTimeBetweenConnectErrorMillis(cfg.getAcquireRetryDelay());

        Map<String, String> customizeCfg = cfg.getCustomize();

        // A null or empty map skips every override, leaving only the settings derived above.
        if (customizeCfg != null && !customizeCfg.isEmpty()) {

            if (customizeCfg.containsKey("druid.accessToUnderlyingConnectionAllowed")) {
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // text silently gives false.
                druid.setAccessToUnderlyingConnectionAllowed(Boolean.parseBoolean(customizeCfg.get("druid.accessToUnderlyingConnectionAllowed")));
            }
            if (customizeCfg.containsKey("druid.asyncCloseConnectionEnable")) {
                druid.setAsyncCloseConnectionEnable(Boolean.parseBoolean(customizeCfg.get("druid.asyncCloseConnectionEnable")));
            }
            if (customizeCfg.containsKey("druid.breakAfterAcquireFailure")) {
                druid.setBreakAfterAcquireFailure(Boolean.parseBoolean(customizeCfg.get("druid.breakAfterAcquireFailure")));
            }
            if (customizeCfg.containsKey("druid.clearFiltersEnable")) {
                druid.setClearFiltersEnable(Boolean.parseBoolean(customizeCfg.get("druid.clearFiltersEnable")));
            }
            if (customizeCfg.containsKey("druid.connectionErrorRetryAttempts")) {
                druid.setConnectionErrorRetryAttempts(Integer.parseInt(customizeCfg.get("druid.connectionErrorRetryAttempts")));
            }
            if (customizeCfg.containsKey("druid.dbType")) {
                druid.setDbType(customizeCfg.get("druid.dbType"));
            }
            if (customizeCfg.containsKey("druid.defaultAutoCommit")) {
                druid.setDefaultAutoCommit(Boolean.parseBoolean(customizeCfg.get("druid.defaultAutoCommit")));
            }
            if (customizeCfg.containsKey("druid.defaultCatalog")) {
                druid.setDefaultCatalog(customizeCfg.get("druid.defaultCatalog"));
            }
            if (customizeCfg.containsKey("druid.defaultReadOnly")) {
                druid.setDefaultReadOnly(Boolean.parseBoolean(customizeCfg.get("druid.defaultReadOnly")));
            }
            if (customizeCfg.containsKey("druid.defaultTransactionIsolation")) {
                // Integer and Long parsing throw NumberFormatException on bad text, which is not
                // caught, so init stops before druid.init() and before any later key is applied.
                druid.setDefaultTransactionIsolation(Integer.parseInt(customizeCfg.get("druid.defaultTransactionIsolation")));
            }
            if (customizeCfg.containsKey("druid.dupCloseLogEnable")) {
                druid.setDupCloseLogEnable(Boolean.parseBoolean(customizeCfg.get("druid.dupCloseLogEnable")));
            }
            if (customizeCfg.containsKey("druid.enable")) {
                druid.setEnable(Boolean.parseBoolean(customizeCfg.get("druid.enable")));
            }
            if (customizeCfg.containsKey("druid.failFast")) {
                druid.setFailFast(Boolean.parseBoolean(customizeCfg.get("druid.failFast")));
            }
            if (customizeCfg.containsKey("druid.filters")) {
                try {
                    // setFilters parses the value and can throw SQLException; catching it here
                    // means a bad filter list is logged while the rest of the configuration still
                    // applies.
                    druid.setFilters(customizeCfg.get("druid.filters"));
                } catch (SQLException e) {
                    LOGGER.error("Failed to set filters: " + customizeCfg.get("druid.filters"), e);
                }
            }
            if (customizeCfg.containsKey("druid.maxOpenPreparedStatements")) {
                druid.setMaxOpenPreparedStatements(Integer.parseInt(customizeCfg.get("druid.maxOpenPreparedStatements")));
            }
            if (customizeCfg.containsKey("druid.maxPoolPreparedStatementPerConnectionSize")) {
                druid.setMaxPoolPreparedStatementPerConnectionSize(Integer.parseInt(customizeCfg.get("druid.maxPoolPreparedStatementPerConnectionSize")));
            }
            if (customizeCfg.containsKey("druid.minEvictableIdleTimeMillis")) {
                druid.setMinEvictableIdleTimeMillis(Long.parseLong(customizeCfg.get("druid.minEvictableIdleTimeMillis")));
            }
            if (customizeCfg.containsKey("druid.initialSize")) {
                // Replaces the initial size taken from getInitConnectionSize.
                druid.setInitialSize(Integer.parseInt(customizeCfg.get("druid.initialSize")));
            }
            if (customizeCfg.containsKey("druid.minIdle")) {
                druid.setMinIdle(Integer.parseInt(customizeCfg.get("druid.minIdle")));
            }
            if (customizeCfg.containsKey("druid.maxActive")) {
                druid.setMaxActive(Integer.parseInt(customizeCfg.get("druid.maxActive")));
            }
            if (customizeCfg.containsKey("druid.maxWait")) {
                druid.setMaxWait(Long.parseLong(customizeCfg.get("druid.maxWait")));
            }
            if (customizeCfg.containsKey("druid.maxEvictableIdleTimeMillis")) {
                // Upper idle limit with no counterpart in the base configuration; it is only set
                // through this key.
                druid.setMaxEvictableIdleTimeMillis(Long.parseLong(customizeCfg.get("druid.maxEvictableIdleTimeMillis")));
            }
            if (customizeCfg.containsKey("druid.poolPreparedStatements")) {
                druid.setPoolPreparedStatements(Boolean.parseBoolean(customizeCfg.get("druid.poolPreparedStatements")));
            }
            if (customizeCfg.containsKey("druid.queryTimeout")) {
                druid.setQueryTimeout(Integer.parseInt(customizeCfg.get("druid.queryTimeout")));
            }
            if (customizeCfg.containsKey("druid.removeAbandoned")) {
                druid.setRemoveAbandoned(Boolean.parseBoolean(customizeCfg.get("druid.removeAbandoned")));
            }
            if (customizeCfg.containsKey("druid.removeAbandonedTimeout")) {
                druid.setRemoveAbandonedTimeout(Integer.parseInt(customizeCfg.get("druid.removeAbandonedTimeout")));
            }
            if (customizeCfg.containsKey("druid.resetStatEnable")) {
                druid.setResetStatEnable(Boolean.parseBoolean(customizeCfg.get("druid.resetStatEnable")));
            }
            if (customizeCfg.containsKey("druid.sharePreparedStatements")) {
                druid.setSharePreparedStatements(Boolean.parseBoolean(customizeCfg.get("druid.sharePreparedStatements")));
            }
            if (customizeCfg.containsKey("druid.testWhileIdle")) {
                druid.setTestWhileIdle(Boolean.parseBoolean(customizeCfg.get("druid.testWhileIdle")));
            }
            if (customizeCfg.containsKey("druid.testOnBorrow")) {
                // Replaces the value taken from isTestConnectionCheckout.
                druid.setTestOnBorrow(Boolean.parseBoolean(customizeCfg.get("druid.testOnBorrow")));
            }
            if (customizeCfg.containsKey("druid.testOnReturn")) {
                druid.setTestOnReturn(Boolean.parseBoolean(customizeCfg.get("druid.testOnReturn")));
            }
            if (customizeCfg.containsKey("druid.timeBetweenConnectErrorMillis")) {
                // Replaces the unscaled retry delay taken from getAcquireRetryDelay.
                druid.setTimeBetweenConnectErrorMillis(Long.parseLong(customizeCfg.get("druid.timeBetweenConnectErrorMillis")));
            }
            if (customizeCfg.containsKey("druid.timeBetweenEvictionRunsMillis")) {
                druid.setTimeBetweenEvictionRunsMillis(Long.parseLong(customizeCfg.get("druid.timeBetweenEvictionRunsMillis")));
            }
            if (customizeCfg.containsKey("druid.timeBetweenLogStatsMillis")) {
                druid.setTimeBetweenLogStatsMillis(Long.parseLong(customizeCfg.get("druid.timeBetweenLogStatsMillis")));
            }
            if (customizeCfg.containsKey("druid.transactionQueryTimeout")) {
                druid.setTransactionQueryTimeout(Integer.parseInt(customizeCfg.get("druid.transactionQueryTimeout")));
            }
            if (customizeCfg.containsKey("druid.transactionThresholdMillis")) {
                druid.setTransactionThresholdMillis(Long.parseLong(customizeCfg.get("druid.transactionThresholdMillis")));
            }
            if (customizeCfg.containsKey("druid.validationQuery")) {
                druid.setValidationQuery(customizeCfg.get("druid.validationQuery"));
            }
            if (customizeCfg.containsKey("druid.validationQueryTimeout")) {
                druid.setValidationQueryTimeout(Integer.parseInt(customizeCfg.get("druid.validationQueryTimeout")));
            }
            if (customizeCfg.containsKey("druid.connectionErrorRetryAttempts")) {
                druid.setConnectionErrorRetryAttempts(Integer.parseInt(customizeCfg.get("druid.connectionErrorRetryAttempts")));
            }

            if (customizeCfg.containsKey("druid.passwordCallbackClassName")) {
                // Any failure in naming or loading the callback class is logged, and init goes on
                // without the callback.
                try {
                    druid.setPasswordCallbackClassName(customizeCfg.get("druid.passwordCallbackClassName"));
                } catch (Exception e) {
                    LOGGER.error("Failed to set Druid's PasswordCallbackClassName<" + customizeCfg.get("druid.passwordCallbackClassName") + ">.", e);
                }
            }
            if (customizeCfg.containsKey("druid.proxyFilters")) {
                // A value of only commas, such as ",,", splits into zero elements, and the length
                // check below then skips the block; other values may contain empty pieces, which
                // are filtered inside the loop.
                String[] proxyFiltersStr = customizeCfg.get("druid.proxyFilters").split(",");
                if (proxyFiltersStr.length > 0) {
                    // Entries rejected by JdbcUtils.isEmpty are skipped; the others are trimmed
                    // and instantiated through their no-argument constructor, then cast to Filter.
                    List<Filter> proxyFilters = new ArrayList<>();
                    // The try wraps the whole loop, so the first class that fails to load or cast
                    // stops it; filters created before that point remain in the list and are still
                    // applied.
                    try {
                        for (String filter : proxyFiltersStr) {
                            if (!JdbcUtils.isEmpty(filter)) {
                                proxyFilters.add((Filter) Class.forName(filter.trim()).newInstance());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("Failed to set Druid's ProxyFilters<" + customizeCfg.get("druid.proxyFilters") + ">.", e);
                    }
                    // If no filter was created, Druid's proxy filter setting is left as it was.
                    if (!proxyFilters.isEmpty()) {
                        druid.setProxyFilters(proxyFilters);
                    }
                }
            }
            if (customizeCfg.containsKey("druid.statLoggerClassName")) {
                druid.setStatLoggerClassName(customizeCfg.get("druid.statLoggerClassName"));
            }
            if (customizeCfg.containsKey("druid.validConnectionCheckerClassName")) {
                try {
                    // A checker class that cannot be set up is logged, and init continues with
                    // Druid's default connection checking.
                    druid.setValidConnectionCheckerClassName(customizeCfg.get("druid.validConnectionCheckerClassName"));
                } catch (Exception e) {
                    LOGGER.error("Failed to set Druid's ValidConnectionCheckerClassName<" + customizeCfg.get("druid.validConnectionCheckerClassName") + ">.", e);
                }
            }
        }

        // Logged before druid.init(), so the configuration is recorded even when pool startup
        // fails.
        LOGGER.info(">>>>>> DruidConnectionProvider startup initing with configuration: " + cfg.toString());
        try {
            // Opens the initial connections now; a failure is logged and swallowed, so init
            // returns normally and the problem surfaces at a later getConnection.
            druid.init();
        } catch (SQLException e) {
            LOGGER.error(">>>>>> DruidConnectionProvider$DruidDataSource#init() failed! Caused by: ", e);
        }
    }

    @Override
    public String getName() {
        // Before init, dbConfig is null and this call throws NullPointerException.
        return dbConfig.getId();
    }

    @Override
    public Connection getConnection() throws SQLException {

        if (druid == null) {
            throw new ConnectionProviderException("Not found any DruidDataSource instance from datasource<" + this.getName() + ">!");
        }

        // When all maxActive connections are in use, Druid waits up to maxWait milliseconds for
        // one to free up.
        return druid.getConnection();
    }

    @Override
    public DataSource getDataSource() {
        // Returns null if init has not run.
        return druid;
    }

    @Override
    public void destroy() {
        // Calling destroy before init does nothing; after close the field keeps the closed pool
        // instead of being reset to null.
        if (druid != null) {
            druid.close();
            LOGGER.info(">>>>>> DruidConnectionProvider shutdown datasource< " + this.getName() + " >.");
        }
    }
}
