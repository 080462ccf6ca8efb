/*
 * Builds and manages an Apache commons-dbcp BasicDataSource from a DatabaseConfiguration and hands
 * out pooled JDBC connections. init must run first: it stores the configuration, maps the standard
 * settings onto the pool (converting second-based timings to milliseconds), and then applies any
 * recognised "dbcp."-prefixed entries from the customize map, which override those settings.
 * getConnection and getDataSource serve from the resulting pool, getName reports the configuration
 * id, and destroy closes the pool. The two fields are written only by init.
 */
package com.obrifen.jdbc.connection.dbcp;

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

import org.apache.commons.dbcp.BasicDataSource;

public class DBCPConnectionProvider implements ConnectionProvider {
    private static final Logger    LOGGER = LoggerFactory.getLogger(DBCPConnectionProvider.class);

    /**
     * The pool built by init; it is null before that, and destroy closes it.
     */
    private BasicDataSource        dbcp;
    /**
     * Kept for getName and the messages that use it.
     */
    private DatabaseConfiguration    dbConfig;

    /*
     * (non-Javadoc)
     * @see com.obrifen.jdbc.connection.ConnectionProvider#init(com.obrifen.jdbc.config.DatabaseConfiguration)
     */
    @Override
    public void init(DatabaseConfiguration cfg) {
        // A null configuration is rejected before either field is set.
        Assert.notNull(cfg, "The DatabaseConfiguration parameter is null when invoking DBCPConnectionProvider#init() method!");
        this.dbConfig = cfg;

        this.dbcp = new BasicDataSource();
        this.dbcp.setDriverClassName(cfg.getDriverClass());
        this.dbcp.setUrl(cfg.getDriverUrl());

        this.dbcp.setUsername(cfg.getUser());
        this.dbcp.setPassword(cfg.getPassword());

        this.dbcp.setInitialSize(cfg.getInitConnectionSize());
        this.dbcp.setMinIdle(cfg.getMinConnectionSize());
        // The minimum connection size maps to dbcp's minimum idle count, and the maximum maps to
        // its active limit.
        this.dbcp.setMaxActive(cfg.getMaxConnectionSize());

        // dbcp takes milliseconds, so the configured timeout is multiplied by 1000: 30 becomes a
        // wait of 30000.
        this.dbcp.setMaxWait(cfg.getConnectionTimeout() * 1000);
        // The idle time uses the same conversion: 600 becomes 600000 ms before an idle connection
        // can be evicted.
        this.dbcp.setMinEvictableIdleTimeMillis(cfg.getMaxConnectionIdletime() * 1000);
        // The idle test period becomes the interval, in milliseconds, between eviction runs.
        this.dbcp.setTimeBetweenEvictionRunsMillis(cfg.getIdleConnectionTestPeriod() * 1000);

        // Unlike the c3p0 provider, this one passes the configuration's test SQL straight to the
        // pool as its validation query.
        this.dbcp.setValidationQuery(cfg.getTestSQL());
        this.dbcp.setTestOnBorrow(cfg.isTestConnectionCheckout());
        this.dbcp.setTestOnReturn(cfg.isTestConnectionCheckin());

        // init the additional Apache commons-dbcp DataSource configurations
        Map<String, String> customizeCfg = cfg.getCustomize();
        // Overrides are applied only for keys that are present, and each replaces the standard
        // value set above. For example, "dbcp.initialSize"=5 replaces the configured initial size.
        if (customizeCfg != null && !customizeCfg.isEmpty()) {
            if (customizeCfg.containsKey("dbcp.accessToUnderlyingConnectionAllowed")) {
                this.dbcp.setAccessToUnderlyingConnectionAllowed(Boolean.parseBoolean(customizeCfg.get("dbcp.accessToUnderlyingConnectionAllowed")));
            }

            if (customizeCfg.containsKey("dbcp.connectionProperties")) {
                this.dbcp.setConnectionProperties(customizeCfg.get("dbcp.connectionProperties"));
            }

            if (customizeCfg.containsKey("dbcp.defaultAutoCommit")) {
                this.dbcp.setDefaultAutoCommit(Boolean.parseBoolean(customizeCfg.get("dbcp.defaultAutoCommit")));
            }

            if (customizeCfg.containsKey("dbcp.defaultCatalog")) {
                this.dbcp.setDefaultCatalog(customizeCfg.get("dbcp.defaultCatalog"));
            }

            if (customizeCfg.containsKey("dbcp.defaultReadOnly")) {
                this.dbcp.setDefaultReadOnly(Boolean.parseBoolean(customizeCfg.get("dbcp.defaultReadOnly")));
            }

            if (customizeCfg.containsKey("dbcp.defaultTransactionIsolation")) {
                // Integer.parseInt throws NumberFormatException on non-numeric or null text. That
                // exception is unchecked, so it leaves init with the rest of the overrides
                // unapplied.
                this.dbcp.setDefaultTransactionIsolation(Integer.parseInt(customizeCfg.get("dbcp.defaultTransactionIsolation")));
            }

            if (customizeCfg.containsKey("dbcp.maxOpenPreparedStatements")) {
                this.dbcp.setMaxOpenPreparedStatements(Integer.parseInt(customizeCfg.get("dbcp.maxOpenPreparedStatements")));
            }

            // These "Millis" keys are taken as raw milliseconds, with no multiplication, unlike
            // the standard settings.
            if (customizeCfg.containsKey("dbcp.minEvictableIdleTimeMillis")) {
                this.dbcp.setMinEvictableIdleTimeMillis(Long.parseLong(customizeCfg.get("dbcp.minEvictableIdleTimeMillis")));
            }

            // These keys override the pool sizes already copied from the standard configuration.
            if (customizeCfg.containsKey("dbcp.initialSize")) {
                this.dbcp.setInitialSize(Integer.parseInt(customizeCfg.get("dbcp.initialSize")));
            }

            if (customizeCfg.containsKey("dbcp.minIdle")) {
                this.dbcp.setMinIdle(Integer.parseInt(customizeCfg.get("dbcp.minIdle")));
            }

            if (customizeCfg.containsKey("dbcp.maxActive")) {
                this.dbcp.setMaxActive(Integer.parseInt(customizeCfg.get("dbcp.maxActive")));
            }

            // The raw millisecond value replaces the converted connection timeout; "2000" gives a
            // 2 second wait.
            if (customizeCfg.containsKey("dbcp.maxWait")) {
                this.dbcp.setMaxWait(Long.parseLong(customizeCfg.get("dbcp.maxWait")));
            }

            if (customizeCfg.containsKey("dbcp.poolPreparedStatements")) {
                this.dbcp.setPoolPreparedStatements(Boolean.parseBoolean(customizeCfg.get("dbcp.poolPreparedStatements")));
            }

            if (customizeCfg.containsKey("dbcp.removeAbandoned")) {
                this.dbcp.setRemoveAbandoned(Boolean.parseBoolean(customizeCfg.get("dbcp.removeAbandoned")));
            }

            if (customizeCfg.containsKey("dbcp.removeAbandonedTimeout")) {
                this.dbcp.setRemoveAbandonedTimeout(Integer.parseInt(customizeCfg.get("dbcp.removeAbandonedTimeout")));
            }

            if (customizeCfg.containsKey("dbcp.testWhileIdle")) {
                this.dbcp.setTestWhileIdle(Boolean.parseBoolean(customizeCfg.get("dbcp.testWhileIdle")));
            }

            // This flag, and the return flag below, replace the checkout and checkin test flags
            // copied from the configuration.
            if (customizeCfg.containsKey("dbcp.testOnBorrow")) {
                this.dbcp.setTestOnBorrow(Boolean.parseBoolean(customizeCfg.get("dbcp.testOnBorrow")));
            }

            if (customizeCfg.containsKey("dbcp.testOnReturn")) {
                this.dbcp.setTestOnReturn(Boolean.parseBoolean(customizeCfg.get("dbcp.testOnReturn")));
            }

            if (customizeCfg.containsKey("dbcp.timeBetweenEvictionRunsMillis")) {
                this.dbcp.setTimeBetweenEvictionRunsMillis(Long.parseLong(customizeCfg.get("dbcp.timeBetweenEvictionRunsMillis")));
            }

            if (customizeCfg.containsKey("dbcp.validationQuery")) {
                this.dbcp.setValidationQuery(customizeCfg.get("dbcp.validationQuery"));
            }

            if (customizeCfg.containsKey("dbcp.validationQueryTimeout")) {
                this.dbcp.setValidationQueryTimeout(Integer.parseInt(customizeCfg.get("dbcp.validationQueryTimeout")));
            }

            if (customizeCfg.containsKey("dbcp.testWhileIdle")) {
                this.dbcp.setTestWhileIdle(Boolean.parseBoolean(customizeCfg.get("dbcp.testWhileIdle")));
            }
        }

        LOGGER.info(">>>>>> DBCPConnectionProvider<apache commons-dbcp> startup initing with configuration: " + cfg.toString());
    }

    /*
     * (non-Javadoc)
     * @see com.obrifen.jdbc.connection.ConnectionProvider#getName()
     */
    @Override
    public String getName() {
        // This dereferences the stored configuration, so init must have run first.
        return this.dbConfig.getId();
    }

    /*
     * (non-Javadoc)
     * @see com.obrifen.jdbc.connection.ConnectionProvider#getConnection()
     */
    @Override
    public Connection getConnection() throws SQLException {
        // This stops a request on a provider whose pool was never built and names the data source
        // in the error.
        if (dbcp == null) {
            throw new ConnectionProviderException("Not find any BasicDataSource<apache commons-dbcp> instance from DBCPConnectionProvider of datasource<"
                    + this.getName() + ">!");
        }

        // dbcp applies maxWait and validation from init to this call; any SQLException goes to the
        // caller.
        return dbcp.getConnection();
    }

    /*
     * (non-Javadoc)
     * @see com.obrifen.jdbc.connection.ConnectionProvider#getDataSource()
     */
    @Override
    public DataSource getDataSource() {
        // This returns null if init has not run.
        return this.dbcp;
    }

    /*
     * (non-Javadoc)
     * @see com.obrifen.jdbc.connection.ConnectionProvider#destroy()
     */
    @Override
    public void destroy() {
        // The method does nothing when no pool exists. The pool reference is kept after closing.
        if (dbcp != null) {
            try {
                dbcp.close();
                LOGGER.info(">>>>>> DBCPConnectionProvider shutdown datasource< " + this.getName() + " >.");
            } catch (SQLException e) {
                // A failed close is only logged, so destroy never throws SQLException to its
                // caller.
                LOGGER.warn(">>>>>> DBCPConnectionProvider#BasicDataSource<apache commons-dbcp>.close() failed of datasource<"
                        + this.getName() + ">! Caused by: ", e);
            }
        }
    }

}
