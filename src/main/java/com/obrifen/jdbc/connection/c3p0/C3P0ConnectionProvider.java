/*
 * Builds and manages a c3p0 ComboPooledDataSource from a DatabaseConfiguration and hands out
 * pooled JDBC connections. init must run first: it stores the configuration, copies the standard
 * pool settings onto a new pool, and then applies any recognised "c3p0."-prefixed entries from the
 * configuration's customize map, which override the standard values. getConnection and
 * getDataSource serve from that pool, getName reports the configuration id, and destroy shuts the
 * pool down. Both fields are written only by init and then read by the other methods.
 */
package com.obrifen.jdbc.connection.c3p0;

import com.obrifen.jdbc.config.ConfigurationException;
import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.connection.ConnectionProvider;
import com.obrifen.jdbc.connection.ConnectionProviderException;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

public class C3P0ConnectionProvider implements ConnectionProvider {
    private static final Logger       LOGGER           = LoggerFactory.getLogger(C3P0ConnectionProvider.class);

    /**
     * The pool created by init; it stays null until init runs, getDataSource returns it as is, and
     * destroy closes it.
     */
    private ComboPooledDataSource      c3p0;

    /**
     * Kept so that getName, and the messages built from it, can report the configuration id.
     */
    private DatabaseConfiguration    dbConfig;

    /*
     * (non-Javadoc)
     * @see com.obrifen.jdbc.connection.ConnectionProvider#init(com.obrifen.jdbc.config.DatabaseConfiguration)
     */
    @Override
    public void init(DatabaseConfiguration cfg) {
        // init the c3p0 datasource configuration
        Assert.notNull(cfg, "Argument `DatabaseConfiguration` is required.");
        // Stored before the pool is built, so the configuration is already kept if a later step in
        // init throws.
        this.dbConfig = cfg;

        // The configuration name goes to the constructor and the id becomes the data source name;
        // getName reports the id.
        c3p0 = new ComboPooledDataSource(cfg.getName());
        c3p0.setDataSourceName(cfg.getId());
        c3p0.setJdbcUrl(cfg.getDriverUrl());

        // setDriverClass declares the checked PropertyVetoException. init declares no checked
        // exceptions, so ConfigurationException must be unchecked, and a rejected driver class
        // aborts init with the bad value in the message.
        try {
            c3p0.setDriverClass(cfg.getDriverClass());
        } catch (PropertyVetoException e) {
            throw new ConfigurationException("Failed to setting C3P0 `driverClass`, invalid value: " + cfg.getDriverClass(), e);
        }

        c3p0.setUser(cfg.getUser());
        c3p0.setPassword(cfg.getPassword());

        c3p0.setInitialPoolSize(cfg.getInitConnectionSize());
        c3p0.setMinPoolSize(cfg.getMinConnectionSize());
        c3p0.setMaxPoolSize(cfg.getMaxConnectionSize());

        c3p0.setAcquireIncrement(cfg.getAcquireIncrementSize());
        c3p0.setAcquireRetryAttempts(cfg.getAcquireRetryAttempts());
        // c3p0 takes an int here, so the long from the configuration is narrowed. Values beyond
        // the int range do not keep their value.
        c3p0.setAcquireRetryDelay(Long.valueOf(cfg.getAcquireRetryDelay()).intValue());

        c3p0.setMaxIdleTime(cfg.getMaxConnectionIdletime());
        c3p0.setMaxConnectionAge(cfg.getMaxConnectionLifetime());
        // The configured timeout is multiplied by 1000 before it reaches c3p0's checkout timeout,
        // so a value of 30 becomes 30000. A "c3p0.checkoutTimeout" entry in the customize map
        // later replaces this value.
        c3p0.setCheckoutTimeout(cfg.getConnectionTimeout() * 1000);

        c3p0.setTestConnectionOnCheckin(cfg.isTestConnectionCheckin());
        c3p0.setTestConnectionOnCheckout(cfg.isTestConnectionCheckout());
        // The testing flags and the idle test period are copied as is. The configuration's test
        // SQL is not passed to c3p0 here; only a "c3p0.preferredTestQuery" entry sets a query.
        c3p0.setIdleConnectionTestPeriod(cfg.getIdleConnectionTestPeriod());

        // set the C3P0 helper thread size, default value is '1'
        c3p0.setNumHelperThreads(1);

        // set more C3P0 configurations
        Map<String, String> customizeCfg = cfg.getCustomize();
        // A null or empty map skips every override, leaving the standard values above. Otherwise
        // each key is applied only if present, and it replaces any value set earlier.
        if (customizeCfg != null && !customizeCfg.isEmpty()) {
            if (customizeCfg.containsKey("c3p0.numHelperThreads")) {
                // This replaces the helper thread count of 1 set just above, with 1 passed as the
                // second argument to JdbcUtils.toInt.
                c3p0.setNumHelperThreads(JdbcUtils.toInt(customizeCfg.get("c3p0.numHelperThreads"), 1));
            }

            if (customizeCfg.containsKey("c3p0.unreturnedConnectionTimeout")) {
                c3p0.setUnreturnedConnectionTimeout(JdbcUtils.toInt(customizeCfg.get("c3p0.unreturnedConnectionTimeout"), 0));
            }

            if (customizeCfg.containsKey("c3p0.preferredTestQuery")) {
                c3p0.setPreferredTestQuery(customizeCfg.get("c3p0.preferredTestQuery"));
            }

            if (customizeCfg.containsKey("c3p0.maxStatements")) {
                c3p0.setMaxStatements(JdbcUtils.toInt(customizeCfg.get("c3p0.maxStatements"), 0));
            }

            if (customizeCfg.containsKey("c3p0.maxStatementsPerConnection")) {
                c3p0.setMaxStatementsPerConnection(JdbcUtils.toInt(customizeCfg.get("c3p0.maxStatementsPerConnection"), 0));
            }

            if (customizeCfg.containsKey("c3p0.autoCommitOnClose")) {
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // text, including null, gives false.
                c3p0.setAutoCommitOnClose(Boolean.parseBoolean(customizeCfg.get("c3p0.autoCommitOnClose")));
            }

            if (customizeCfg.containsKey("c3p0.automaticTestTable")) {
                c3p0.setAutomaticTestTable(customizeCfg.get("c3p0.automaticTestTable"));
            }

            if (customizeCfg.containsKey("c3p0.breakAfterAcquireFailure")) {
                c3p0.setBreakAfterAcquireFailure(Boolean.parseBoolean(customizeCfg.get("c3p0.breakAfterAcquireFailure")));
            }

            // Unlike the standard timeout, this value is not multiplied by 1000. An entry of
            // "5000" gives c3p0 a checkout timeout of 5000, the same as a standard timeout of 5.
            if (customizeCfg.containsKey("c3p0.checkoutTimeout")) {
                c3p0.setCheckoutTimeout(JdbcUtils.toInt(customizeCfg.get("c3p0.checkoutTimeout"), 0));
            }

            if (customizeCfg.containsKey("c3p0.connectionCustomizerClassName")) {
                c3p0.setConnectionCustomizerClassName(customizeCfg.get("c3p0.connectionCustomizerClassName"));
            }

            // This setter can also throw PropertyVetoException. The rejected class name is
            // reported through ConfigurationException, as is done for the driver class.
            if (customizeCfg.containsKey("c3p0.connectionTesterClassName")) {
                try {
                    c3p0.setConnectionTesterClassName(customizeCfg.get("c3p0.connectionTesterClassName"));
                } catch (PropertyVetoException e) {
                    throw new ConfigurationException("Failed to setting C3P0 `connectionTesterClassName`, invalid value: "
                            + customizeCfg.get("c3p0.connectionTesterClassName"), e);
                }
            }

            if (customizeCfg.containsKey("c3p0.contextClassLoaderSource")) {
                try {
                    c3p0.setContextClassLoaderSource(customizeCfg.get("c3p0.contextClassLoaderSource"));
                } catch (PropertyVetoException e) {
                    throw new ConfigurationException("Failed to setting C3P0 `contextClassLoaderSource`, invalid value: "
                            + customizeCfg.get("c3p0.contextClassLoaderSource"), e);
                }
            }

            if (customizeCfg.containsKey("c3p0.debugUnreturnedConnectionStackTraces")) {
                c3p0.setDebugUnreturnedConnectionStackTraces(Boolean.parseBoolean(customizeCfg
                        .get("c3p0.debugUnreturnedConnectionStackTraces")));
            }

            if (customizeCfg.containsKey("c3p0.factoryClassLocation")) {
                c3p0.setFactoryClassLocation(customizeCfg.get("c3p0.factoryClassLocation"));
            }

            if (customizeCfg.containsKey("c3p0.forceIgnoreUnresolvedTransactions")) {
                c3p0.setForceIgnoreUnresolvedTransactions(Boolean.parseBoolean(customizeCfg
                        .get("c3p0.forceIgnoreUnresolvedTransactions")));
            }

            if (customizeCfg.containsKey("c3p0.forceUseNamedDriverClass")) {
                c3p0.setForceUseNamedDriverClass(Boolean.parseBoolean(customizeCfg.get("c3p0.forceUseNamedDriverClass")));
            }

            if (customizeCfg.containsKey("c3p0.maxAdministrativeTaskTime")) {
                c3p0.setMaxAdministrativeTaskTime(JdbcUtils.toInt(customizeCfg.get("c3p0.maxAdministrativeTaskTime"), 0));
            }

            if (customizeCfg.containsKey("c3p0.maxIdleTimeExcessConnections")) {
                c3p0.setMaxIdleTimeExcessConnections(JdbcUtils.toInt(customizeCfg.get("c3p0.maxIdleTimeExcessConnections"), 0));
            }

            // The override user and override password entries are passed to c3p0 as raw strings,
            // unchanged.
            if (customizeCfg.containsKey("c3p0.overrideDefaultUser")) {
                c3p0.setOverrideDefaultUser(customizeCfg.get("c3p0.overrideDefaultUser"));
            }

            if (customizeCfg.containsKey("c3p0.overrideDefaultPassword")) {
                c3p0.setOverrideDefaultPassword(customizeCfg.get("c3p0.overrideDefaultPassword"));
            }

            if (customizeCfg.containsKey("c3p0.privilegeSpawnedThreads")) {
                c3p0.setPrivilegeSpawnedThreads(Boolean.parseBoolean(customizeCfg.get("c3p0.privilegeSpawnedThreads")));
            }

            if (customizeCfg.containsKey("c3p0.propertyCycle")) {
                c3p0.setPropertyCycle(JdbcUtils.toInt(customizeCfg.get("c3p0.propertyCycle"), 0));
            }

            if (customizeCfg.containsKey("c3p0.statementCacheNumDeferredCloseThreads")) {
                c3p0.setStatementCacheNumDeferredCloseThreads(JdbcUtils.toInt(customizeCfg
                        .get("c3p0.statementCacheNumDeferredCloseThreads"), 0));
            }
        }

        LOGGER.info(">>>>>> C3P0ConnectionProvider startup initing with configuration: " + cfg.toString());
    }

    /* (non-Javadoc)
     * @see com.obrifen.jdbc.connection.ConnectionProvider#getName()
     */
    @Override
    public String getName() {
        // This reads the stored configuration, so init must have run first.
        return dbConfig.getId();
    }

    /*
     * (non-Javadoc)
     * @see com.obrifen.jdbc.connection.ConnectionProvider#getConnection()
     */
    @Override
    public Connection getConnection() throws SQLException {
        // This stops a request on a provider whose pool was never built and names the data source
        // in the error.
        if (c3p0 == null) {
            throw new ConnectionProviderException("Not found any C3P0 ComboPooledDataSource instance from datasource<" + this.getName()
                    + ">!");
        }

        // c3p0 applies the checkout timeout and testing settings from init to this call; any
        // SQLException goes to the caller.
        return c3p0.getConnection();
    }

    /*
     * (non-Javadoc)
     * @see com.obrifen.jdbc.connection.ConnectionProvider#getDataSource()
     */
    @Override
    public DataSource getDataSource() {
        // This returns null if init has not run.
        return this.c3p0;
    }

    /*
     * (non-Javadoc)
     * @see com.obrifen.jdbc.connection.ConnectionProvider#destroy()
     */
    @Override
    public void destroy() {
        // The method does nothing when no pool exists. Otherwise DataSources.destroy runs first
        // and close follows, and a successful shutdown is logged.
        if (c3p0 != null) {
            try {
                DataSources.destroy(c3p0);
                c3p0.close();
                LOGGER.info(">>>>>> C3P0ConnectionProvider shutdown datasource< " + this.getName() + " >.");
            } catch (SQLException e) {
                // If destroy throws, the pool is still closed and the failure is only logged, so
                // destroy itself never throws SQLException.
                c3p0.close();
                LOGGER.warn("Failed to destroy C3P0 ComboPooledDataSource of datasource<" + this.getName() + ">!", e);
            }
        }
    }

}
