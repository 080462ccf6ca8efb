/*
 * Builds a HikariCP pool from a DatabaseConfiguration and serves connections from it. init must
 * run before the other methods. It maps the core settings onto a HikariConfig, converting timings
 * from seconds to milliseconds, then lets entries of the customize map, keyed by the
 * HikariConfigItems constants, override or add settings, and finally creates the pool. getName,
 * getConnection and getDataSource read the configuration and pool that init stores, and destroy
 * closes that pool.
 */
package com.obrifen.jdbc.connection.hikaricp;

import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.connection.ConnectionProvider;
import com.obrifen.jdbc.connection.ConnectionProviderException;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

public class HikariConnectionProvider implements ConnectionProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(HikariConnectionProvider.class);

    /**
     * Stays null until init finishes creating the pool; getConnection throws while it is still
     * null, and destroy then does nothing.
     */
    private HikariDataSource hikariDataSource = null;
    /**
     * Kept from init so getName can report the configuration id, which is also used as the pool
     * name.
     */
    private DatabaseConfiguration dbConfig;


    @Override
    public void init(DatabaseConfiguration cfg) {
        Assert.notNull(cfg, "Argument `DatabaseConfiguration` is required.");

        this.dbConfig = cfg;
        // The map is queried without a null check, so the configuration must supply one, even if
        // empty. Its values are strings and are parsed setting by setting below.
        Map<String, String> customizeCfg = cfg.getCustomize();
        HikariConfig config = new HikariConfig();
        config.setPoolName(cfg.getId());
        config.setJdbcUrl(cfg.getDriverUrl());
        // A data source class given in the customize map takes the place of the driver class,
        // which is then not set at all.
        if (customizeCfg.containsKey(HikariConfigItems.DATASOURCECLASS)) {
            config.setDataSourceClassName(customizeCfg.get(HikariConfigItems.DATASOURCECLASS));
        } else {
            config.setDriverClassName(cfg.getDriverClass());
        }
        config.setUsername(cfg.getUser());
        config.setPassword(cfg.getPassword());
        config.setMaximumPoolSize(cfg.getMaxConnectionSize());
        config.setMinimumIdle(cfg.getMinConnectionSize());

        // The configuration holds seconds and HikariCP expects milliseconds. The long literal
        // 1000L makes the product a long, so 1800 seconds becomes 1800000 ms, and very large
        // values do not overflow int.
        config.setMaxLifetime(1000L * cfg.getMaxConnectionLifetime());
        config.setIdleTimeout(1000L * cfg.getMaxConnectionIdletime());
        config.setConnectionTimeout(1000L * cfg.getConnectionTimeout());
        // A test query is set only when check-in testing is enabled; otherwise this step sets no
        // test query.
        if (cfg.isTestConnectionCheckin()) {
            config.setConnectionTestQuery(cfg.getTestSQL());
        }
        //autocommit default to true
        config.setAutoCommit(true);

        // These overrides run after the defaults above, so a customize value wins; for example,
        // hikari.autoCommit=false replaces the true set just before.
        if (!customizeCfg.isEmpty()) {
            if (customizeCfg.containsKey(HikariConfigItems.AUTOCOMMIT)) {
                // Boolean.parseBoolean yields true only for the text true in any letter case; any
                // other value, including a misspelling, sets false.
                config.setAutoCommit(Boolean.parseBoolean(customizeCfg.get(HikariConfigItems.AUTOCOMMIT)));
            }
            if (customizeCfg.containsKey(HikariConfigItems.CONNECTION_TIMEOUT)) {
                // Unlike the core timeout above, this value is taken as milliseconds with no
                // scaling, so hikari.connectionTimeout=30000 means 30 seconds. 0L is passed to
                // JdbcUtils.toLong as its fallback argument.
                config.setConnectionTimeout(JdbcUtils.toLong(customizeCfg.get(HikariConfigItems.CONNECTION_TIMEOUT), 0L));
            }
            // The custom test query depends on the same check-in flag, so without that flag this
            // key is ignored.
            if (customizeCfg.containsKey(HikariConfigItems.CONNECTION_TESTQUERY) && cfg.isTestConnectionCheckin()) {
                config.setConnectionTestQuery(customizeCfg.get(HikariConfigItems.CONNECTION_TESTQUERY));
            }
            if (customizeCfg.containsKey(HikariConfigItems.INITIALIZATION_FAILFAST)) {
                config.setInitializationFailFast(Boolean.parseBoolean(customizeCfg.get(HikariConfigItems.INITIALIZATION_FAILFAST)));
            }
            if (customizeCfg.containsKey(HikariConfigItems.INITIALIZATION_FAIL_TIMEOUT)) {
                // Long.parseLong throws NumberFormatException on non-numeric text, so a bad value
                // here aborts init before any pool is built.
                config.setInitializationFailTimeout(Long.parseLong(customizeCfg.get(HikariConfigItems.INITIALIZATION_FAIL_TIMEOUT)));
            }
            if (customizeCfg.containsKey(HikariConfigItems.ISOLATE_INTERNAL_QUERIES)) {
                config.setIsolateInternalQueries(Boolean.parseBoolean(customizeCfg.get(HikariConfigItems.ISOLATE_INTERNAL_QUERIES)));
            }
            if (customizeCfg.containsKey(HikariConfigItems.ALLOW_POOL_SUSPENSION)) {
                config.setAllowPoolSuspension(Boolean.parseBoolean(customizeCfg.get(HikariConfigItems.ALLOW_POOL_SUSPENSION)));
            }
            if (customizeCfg.containsKey(HikariConfigItems.READONLY)) {
                config.setReadOnly(Boolean.parseBoolean(customizeCfg.get(HikariConfigItems.READONLY)));
            }
            if (customizeCfg.containsKey(HikariConfigItems.REGISTER_MBEANS)) {
                config.setRegisterMbeans(Boolean.parseBoolean(customizeCfg.get(HikariConfigItems.REGISTER_MBEANS)));
            }
            if (customizeCfg.containsKey(HikariConfigItems.CATALOG)) {
                config.setCatalog(customizeCfg.get(HikariConfigItems.CATALOG));
            }
            if (customizeCfg.containsKey(HikariConfigItems.CONNECTION_INIT_SQL)) {
                config.setConnectionInitSql(customizeCfg.get(HikariConfigItems.CONNECTION_INIT_SQL));
            }
            if (customizeCfg.containsKey(HikariConfigItems.TRANSACTION_ISOLATION)) {
                config.setTransactionIsolation(customizeCfg.get(HikariConfigItems.TRANSACTION_ISOLATION));
            }
            if (customizeCfg.containsKey(HikariConfigItems.VALIDATION_TIMEOUT)) {
                // The validation timeout and the leak threshold are also read as raw milliseconds
                // through toLong, with 0L as the fallback argument.
                config.setValidationTimeout(JdbcUtils.toLong(customizeCfg.get(HikariConfigItems.VALIDATION_TIMEOUT), 0L));
            }
            if (customizeCfg.containsKey(HikariConfigItems.LEAK_DETECTION_THRESHOLD)) {
                config.setLeakDetectionThreshold(JdbcUtils.toLong(customizeCfg.get(HikariConfigItems.LEAK_DETECTION_THRESHOLD), 0L));
            }
            // These three settings go to the driver's own properties under their names without the
            // hikari. prefix, so hikari.prepStmtCacheSize=250 becomes the data source property
            // prepStmtCacheSize with the string value 250.
            if (customizeCfg.containsKey(HikariConfigItems.DATASOURCE_CACHEPREPSTMTS)) {
                config.addDataSourceProperty("cachePrepStmts", customizeCfg.get(HikariConfigItems.DATASOURCE_CACHEPREPSTMTS));
            }
            if (customizeCfg.containsKey(HikariConfigItems.DATASOURCE_PREPSTMTCACHESIZE)) {
                config.addDataSourceProperty("prepStmtCacheSize", customizeCfg.get(HikariConfigItems.DATASOURCE_PREPSTMTCACHESIZE));
            }
            if (customizeCfg.containsKey(HikariConfigItems.DATASOURCE_PREPSTMTCACHESQLLIMIT)) {
                config.addDataSourceProperty("prepStmtCacheSqlLimit", customizeCfg.get(HikariConfigItems.DATASOURCE_PREPSTMTCACHESQLLIMIT));
            }

        }

        // The HikariDataSource constructor that takes a config validates it and starts the pool at
        // once, so an invalid configuration throws here and the field stays null.
        hikariDataSource = new HikariDataSource(config);
        LOGGER.info(">>>>>> HikariConnectionProvider startup initing with configuration: " + cfg.toString());
    }

    @Override
    public String getName() {
        // Reads the configuration stored by init, so it has a value only after init has run.
        return dbConfig.getId();
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Guards against use before init, or after an init whose pool creation threw.
        if (hikariDataSource == null) {
            throw new ConnectionProviderException("Not found any HikariDataSource instance of datasource<" + this.getName() + ">!");
        }

        return hikariDataSource.getConnection();
    }

    @Override
    public DataSource getDataSource() {
        // Returns null when init has not created the pool.
        return hikariDataSource;
    }

    @Override
    public void destroy() {
        // Close failures are caught and only logged, so shutdown never passes them on. The field
        // is not cleared, so a later getConnection reaches the closed pool instead of the null
        // check.
        if (hikariDataSource != null) {
            try {
                hikariDataSource.close();
                LOGGER.info(">>>>>> HikariConnectionProvider shutdown datasource< " + this.getName() + " >.");
            } catch (Throwable e) {
                LOGGER.info(">>>>>> HikariConnectionProvider failed to shutdown datasource< " + this.getName() + " >.", e);
            }
        }

    }

    /**
     * Keys looked up in the configuration's customize map; each is a HikariCP setting or driver
     * property name with a hikari. prefix.
     */
    static class HikariConfigItems {
        static final String DATASOURCECLASS = "hikari.dataSourceClassName";
        static final String JDBCURL = "hikari.jdbcUrl";
        static final String USERNAME = "hikari.username";
        static final String PASSWORD = "hikari.password";
        static final String AUTOCOMMIT = "hikari.autoCommit";
        static final String CONNECTION_TIMEOUT = "hikari.connectionTimeout";
        static final String IDLETIMEOUT = "hikari.idleTimeout";
        static final String MAXLIFETIME = "hikari.maxLifetime";
        static final String CONNECTION_TESTQUERY = "hikari.connectionTestQuery";
        static final String MINIMUMIDLE = "hikari.minimumIdle";
        static final String MAXIMUMPOOLSIZE = "hikari.maximumPoolSize";
        static final String METRICREGISTRY = "hikari.metricRegistry";
        static final String HEALTHCHECKREGISTRY = "hikari.healthCheckRegistry";

        static final String POOLNAME = "hikari.poolName";

        static final String INITIALIZATION_FAILFAST = "hikari.initializationFailFast";

        static final String INITIALIZATION_FAIL_TIMEOUT = "hikari.initializationFailTimeout";

        static final String ISOLATE_INTERNAL_QUERIES = "hikari.isolateInternalQueries";

        static final String ALLOW_POOL_SUSPENSION = "hikari.allowPoolSuspension";

        static final String READONLY = "hikari.readOnly";

        static final String REGISTER_MBEANS = "hikari.registerMbeans";

        static final String CATALOG = "hikari.catalog";

        static final String CONNECTION_INIT_SQL = "hikari.connectionInitSql";

        /**
         * The name of the `driver class` that will be used to create a JDBC connection.
         */
        static final String DRIVERCLASSNAME = "hikari.driverClassName";
        /**
         * The transaction isolation level of the connections supplied by the pool.
         * Common values such as
         * <b>TRANSACTION_READ_COMMITTED</b> or <b>TRANSACTION_REPEATABLE_READ</b> can be found in java.sql.Connection.
         */
        static final String TRANSACTION_ISOLATION = "hikari.transactionIsolation";
        /**
         * The maximum number of milliseconds to wait for a connection to be validated as live.
         */
        static final String VALIDATION_TIMEOUT = "hikari.validationTimeout";
        /**
         * The amount of time that a connection can be out of the pool before a message is
         * logged indicating a possible connection leak.
         */
        static final String LEAK_DETECTION_THRESHOLD = "hikari.leakDetectionThreshold";

        static final String DATASOURCE = "hikari.dataSource";

        static final String THREADFACTORY = "hikari.threadFactory";

        /**
         * Properties passed on to the underlying data source.
         */
        static final String DATASOURCE_CACHEPREPSTMTS = "hikari.cachePrepStmts";

        static final String DATASOURCE_PREPSTMTCACHESIZE = "hikari.prepStmtCacheSize";

        static final String DATASOURCE_PREPSTMTCACHESQLLIMIT = "hikari.prepStmtCacheSqlLimit";
    }
}
