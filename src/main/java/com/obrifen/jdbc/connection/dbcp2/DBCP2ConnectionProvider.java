/*
 * Wraps an Apache commons-dbcp2 BasicDataSource behind ConnectionProvider. init builds the pool
 * from a DatabaseConfiguration in a fixed order: driver and credentials, pool sizes, durations
 * converted from seconds to milliseconds, validation settings, and finally any "dbcp2."-prefixed
 * entries of the customize map, which override what was set before them. getConnection and
 * getDataSource hand out the pool that init built, and destroy closes it. init must run before
 * getName, because getName reads the configuration that init stores.
 */
package com.obrifen.jdbc.connection.dbcp2;

import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.connection.ConnectionProvider;
import com.obrifen.jdbc.connection.ConnectionProviderException;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Apache commons-dbcp2 Database Connection implement class.
 *
 */
public class DBCP2ConnectionProvider implements ConnectionProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DBCP2ConnectionProvider.class);

    /**
     * Null until init runs; each init call assigns a fresh BasicDataSource.
     */
    private BasicDataSource  dbcp2;
    /**
     * Kept only so getName and the log messages can report the datasource id.
     */
    private DatabaseConfiguration dbConfig;

    public DBCP2ConnectionProvider() {
    }

    @Override
    public void init(DatabaseConfiguration cfg) {

        // Runs before either field is assigned, so a null cfg leaves the provider as it was.
        Assert.notNull(cfg, "The DatabaseConfiguration parameter is null when invoking DBCP2ConnectionProvider#init() method!");
        dbConfig = cfg;
        dbcp2 = new BasicDataSource();

        dbcp2.setDriverClassName(cfg.getDriverClass());
        dbcp2.setUrl(cfg.getDriverUrl());
        dbcp2.setUsername(cfg.getUser());
        dbcp2.setPassword(cfg.getPassword());

        // Base pool sizes; the customize entries below can replace any of these three.
        dbcp2.setInitialSize(cfg.getInitConnectionSize());
        dbcp2.setMinIdle(cfg.getMinConnectionSize());
        dbcp2.setMaxTotal(cfg.getMaxConnectionSize());

        // The same seconds-to-milliseconds scaling applies to the next three durations; for
        // example, an idle time of 30 seconds becomes 30000 ms.
        dbcp2.setMaxWaitMillis(cfg.getConnectionTimeout() * 1000); // seconds -> milliseconds
        dbcp2.setMinEvictableIdleTimeMillis(cfg.getMaxConnectionIdletime() * 1000);
        dbcp2.setTimeBetweenEvictionRunsMillis(cfg.getIdleConnectionTestPeriod() * 1000);
        dbcp2.setMaxConnLifetimeMillis(cfg.getMaxConnectionLifetime() * 1000);
        // Validation query used by the borrow and return tests enabled on the next two lines.
        dbcp2.setValidationQuery(cfg.getTestSQL());
        dbcp2.setTestOnBorrow(cfg.isTestConnectionCheckout());
        dbcp2.setTestOnReturn(cfg.isTestConnectionCheckin());

        // Values arrive as strings and are parsed per key; a key only takes effect if it matches
        // one of the exact "dbcp2." names below.
        Map<String, String> customizeCfg = cfg.getCustomize();

        // A null or empty map skips every override, leaving only the settings derived above.
        if (customizeCfg != null && !customizeCfg.isEmpty()) {

            if (customizeCfg.containsKey("dbcp2.accessToUnderlyingConnectionAllowed")) {
            	// Boolean.parseBoolean yields true only for "true" in any letter case; any other
            	// text, including a typo, silently gives false.
            	dbcp2.setAccessToUnderlyingConnectionAllowed(Boolean.parseBoolean(customizeCfg.get("dbcp2.accessToUnderlyingConnectionAllowed")));
            }
            if (customizeCfg.containsKey("dbcp2.connectionProperties")) {
            	dbcp2.setConnectionProperties(customizeCfg.get("dbcp2.connectionProperties"));
            }
            if (customizeCfg.containsKey("dbcp2.defaultAutoCommit")) {
            	dbcp2.setDefaultAutoCommit(Boolean.parseBoolean(customizeCfg.get("dbcp2.defaultAutoCommit")));
            }
            if (customizeCfg.containsKey("dbcp2.defaultCatalog")) {
            	dbcp2.setDefaultCatalog(customizeCfg.get("dbcp2.defaultCatalog"));
            }
            if (customizeCfg.containsKey("dbcp2.defaultReadOnly")) {
            	dbcp2.setDefaultReadOnly(Boolean.parseBoolean(customizeCfg.get("dbcp2.defaultReadOnly")));
            }
            if (customizeCfg.containsKey("dbcp2.defaultTransactionIsolation")) {
            	// Integer.parseInt throws NumberFormatException on non-numeric text, which is not
            	// caught here, so init stops with both fields already assigned and later keys
            	// never applied.
            	dbcp2.setDefaultTransactionIsolation(Integer.parseInt(customizeCfg.get("dbcp2.defaultTransactionIsolation")));
            }
            if (customizeCfg.containsKey("dbcp2.maxOpenPreparedStatements")) {
            	dbcp2.setMaxOpenPreparedStatements(Integer.parseInt(customizeCfg.get("dbcp2.maxOpenPreparedStatements")));
            }
            if (customizeCfg.containsKey("dbcp2.minEvictableIdleTimeMillis")) {
            	dbcp2.setMinEvictableIdleTimeMillis(Long.parseLong(customizeCfg.get("dbcp2.minEvictableIdleTimeMillis")));
            }
            // Replaces the initial size taken from getInitConnectionSize.
            if (customizeCfg.containsKey("dbcp2.initialSize")) {
            	dbcp2.setInitialSize(Integer.parseInt(customizeCfg.get("dbcp2.initialSize")));
            }
            if (customizeCfg.containsKey("dbcp2.minIdle")) {
            	dbcp2.setMinIdle(Integer.parseInt(customizeCfg.get("dbcp2.minIdle")));
            }
            if (customizeCfg.containsKey("dbcp2.maxIdle")) {
            	// maxIdle has no counterpart in the base configuration and is only set through
            	// this key.
            	dbcp2.setMaxIdle(Integer.parseInt(customizeCfg.get("dbcp2.maxIdle")));
            }
            if (customizeCfg.containsKey("dbcp2.maxTotal")) {
            	dbcp2.setMaxTotal(Integer.parseInt(customizeCfg.get("dbcp2.maxTotal")));
            }
            if (customizeCfg.containsKey("dbcp2.maxWaitMillis")) {
            	dbcp2.setMaxWaitMillis(Long.parseLong(customizeCfg.get("dbcp2.maxWaitMillis")));
            }
            if (customizeCfg.containsKey("dbcp2.poolPreparedStatements")) {
            	dbcp2.setPoolPreparedStatements(Boolean.parseBoolean(customizeCfg.get("dbcp2.poolPreparedStatements")));
            }
            if (customizeCfg.containsKey("dbcp2.removeAbandonedTimeout")) {
            	dbcp2.setRemoveAbandonedTimeout(Integer.parseInt(customizeCfg.get("dbcp2.removeAbandonedTimeout")));
            }
            if (customizeCfg.containsKey("dbcp2.testWhileIdle")) {
            	dbcp2.setTestWhileIdle(Boolean.parseBoolean(customizeCfg.get("dbcp2.testWhileIdle")));
            }
            if (customizeCfg.containsKey("dbcp2.testOnCreate")) {
            	dbcp2.setTestOnCreate(Boolean.parseBoolean(customizeCfg.get("dbcp2.testOnCreate")));
            }
            if (customizeCfg.containsKey("dbcp2.testOnBorrow")) {
            	// Replaces the value taken from isTestConnectionCheckout.
            	dbcp2.setTestOnBorrow(Boolean.parseBoolean(customizeCfg.get("dbcp2.testOnBorrow")));
            }
            if (customizeCfg.containsKey("dbcp2.testOnReturn")) {
            	dbcp2.setTestOnReturn(Boolean.parseBoolean(customizeCfg.get("dbcp2.testOnReturn")));
            }
            if (customizeCfg.containsKey("dbcp2.timeBetweenEvictionRunsMillis")) {
            	dbcp2.setTimeBetweenEvictionRunsMillis(Long.parseLong(customizeCfg.get("dbcp2.timeBetweenEvictionRunsMillis")));
            }
            if (customizeCfg.containsKey("dbcp2.validationQuery")) {
            	dbcp2.setValidationQuery(customizeCfg.get("dbcp2.validationQuery"));
            }
            if (customizeCfg.containsKey("dbcp2.validationQueryTimeout")) {
            	dbcp2.setValidationQueryTimeout(Integer.parseInt(customizeCfg.get("dbcp2.validationQueryTimeout")));
            }
            if (customizeCfg.containsKey("dbcp2.removeAbandonedOnBorrow")) {
            	dbcp2.setRemoveAbandonedOnBorrow(Boolean.parseBoolean(customizeCfg.get("dbcp2.removeAbandonedOnBorrow")));
            }
            if (customizeCfg.containsKey("dbcp2.removeAbandonedOnMaintenance")) {
            	dbcp2.setRemoveAbandonedOnMaintenance(Boolean.parseBoolean(customizeCfg.get("dbcp2.removeAbandonedOnMaintenance")));
            }
            if (customizeCfg.containsKey("dbcp2.removeAbandonedTimeout")) {
            	dbcp2.setRemoveAbandonedTimeout(Integer.parseInt(customizeCfg.get("dbcp2.removeAbandonedTimeout")));
            }
            if (customizeCfg.containsKey("dbcp2.validationQueryTimeout")) {
            	dbcp2.setValidationQueryTimeout(Integer.parseInt(customizeCfg.get("dbcp2.validationQueryTimeout")));
            }
            if (customizeCfg.containsKey("dbcp2.fastFailValidation")) {
            	dbcp2.setFastFailValidation(Boolean.parseBoolean(customizeCfg.get("dbcp2.fastFailValidation")));
            }
        }

        // BasicDataSource opens no connections here; the pool and its initial connections are
        // created on the first getConnection call.
        LOGGER.info(">>>>>> DBCP2ConnectionProvider<apache commons-dbcp2> startup initing with configuration: " + cfg.toString());
    }

    @Override
    public String getName() {
        // Before init, dbConfig is null and this call throws NullPointerException.
        return dbConfig.getId();
    }

    @Override
    public Connection getConnection() throws SQLException {

        if (dbcp2 == null) {
            throw new ConnectionProviderException("Not find any BasicDataSource<apache commons-dbcp2> instance from DBCP2ConnectionProvider of datasource<" + this.getName() + ">!");
        }

        // When all maxTotal connections are in use, BasicDataSource waits up to maxWaitMillis for
        // one to be returned before failing with SQLException.
        return dbcp2.getConnection();
    }

    @Override
    public DataSource getDataSource() {
        // Returns null if init has not run.
        return dbcp2;
    }

    @Override
    public void destroy() {

        // Calling destroy before init does nothing; after close the field keeps the closed pool
        // instead of being reset to null.
        if (dbcp2 != null) {
            try {
                dbcp2.close();
                LOGGER.info(">>>>>> DBCP2ConnectionProvider shutdown datasource< " + this.getName() + " >.");
            } catch (SQLException e) {
                // A close failure is logged rather than rethrown, so destroy never propagates
                // SQLException.
                LOGGER.warn(">>>>>> DBCP2ConnectionProvider#BasicDataSource<apache commons-dbcp2>.close() failed of datasource<" + this.getName() + ">! Caused by: ", e);
            }
        }
    }
}
