/*
 * Supplies SQLite connections straight from DriverManager, without pooling. init loads the
 * configured driver class, maps the "sqlite."-prefixed entries of the configuration's customize
 * map onto an SQLiteConfig and snapshots the result as Properties. Every getConnection then opens
 * a connection with the configured URL and those properties. init must run before getName or
 * getConnection, since both read the configuration it stores, and getDataSource is not supported.
 */
package com.obrifen.jdbc.connection.sqlite;

import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.connection.ConnectionProvider;
import com.obrifen.jdbc.connection.ConnectionProviderException;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.sqlite.SQLiteConfig;

public class SQLiteConnectionProvider implements ConnectionProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLiteConnectionProvider.class);

    /**
     * Stored by init before the driver is loaded, so it is already set even if a later step of
     * init throws.
     */
    private DatabaseConfiguration dbConfig;
    /**
     * Properties derived from SQLiteConfig at the end of init and passed to every connection; null
     * until init completes.
     */
    private Properties sqliteCfgProps = null;

    @Override
    public void init(DatabaseConfiguration cfg) {
        Assert.notNull(cfg, "The DatabaseConfiguration parameter is null when invoking SQLiteConnectionProvider#init() method!");
        this.dbConfig = cfg;

        SQLiteConfig sqliteCfg = null;
        try {
            // Loading the driver class registers it with DriverManager; a missing class ends init
            // with a ConnectionProviderException that names the class.
            Class.forName(cfg.getDriverClass());
            sqliteCfg = new SQLiteConfig();
            Map<String, String> customizeCfg = cfg.getCustomize();
            // Each recognized key is applied only when present. Unlisted keys are ignored, and a
            // null or empty map leaves every SQLiteConfig default in place.
            if (customizeCfg != null && !customizeCfg.isEmpty()) {
                if (customizeCfg.containsKey("sqlite.busyTimeout")) {
                    sqliteCfg.setBusyTimeout(customizeCfg.get("sqlite.busyTimeout"));
                }
                if (customizeCfg.containsKey("sqlite.cacheSize")) {
                    // Numeric options go through JdbcUtils.toInt with 0 passed as its default
                    // argument.
                    sqliteCfg.setCacheSize(JdbcUtils.toInt(customizeCfg.get("sqlite.cacheSize"), 0));
                }
                if (customizeCfg.containsKey("sqlite.dateClass")) {
                    sqliteCfg.setDateClass(customizeCfg.get("sqlite.dateClass"));
                }
                if (customizeCfg.containsKey("sqlite.datePrecision")) {
                    // A rejected date precision is only logged; init goes on with the remaining
                    // options.
                    try {
                        sqliteCfg.setDatePrecision(customizeCfg.get("sqlite.datePrecision"));
                    } catch (SQLException e) {
                        LOGGER.error("Failed to set DatePrecision!", e);
                    }
                }
                if (customizeCfg.containsKey("sqlite.dateStringFormat")) {
                    sqliteCfg.setDateStringFormat(customizeCfg.get("sqlite.dateStringFormat"));
                }
                if (customizeCfg.containsKey("sqlite.defaultCacheSize")) {
                    sqliteCfg.setDefaultCacheSize(JdbcUtils.toInt(customizeCfg.get("sqlite.defaultCacheSize"), 0));
                }
                if (customizeCfg.containsKey("sqlite.encoding")) {
                    sqliteCfg.setEncoding(SQLiteConfig.Encoding.getEncoding(customizeCfg.get("sqlite.encoding")));
                }
                if (customizeCfg.containsKey("sqlite.jounalSizeLimit")) {
                    sqliteCfg.setJounalSizeLimit(JdbcUtils.toInt(customizeCfg.get("sqlite.jounalSizeLimit"), 0));
                }
                if (customizeCfg.containsKey("sqlite.journalMode")) {
                    // Enum options use valueOf, which accepts only the exact constant name, so
                    // "WAL" works but "wal" throws IllegalArgumentException. That exception is not
                    // caught here and escapes init.
                    sqliteCfg.setJournalMode(SQLiteConfig.JournalMode.valueOf(customizeCfg.get("sqlite.journalMode")));
                }
                if (customizeCfg.containsKey("sqlite.lockingMode")) {
                    sqliteCfg.setLockingMode(SQLiteConfig.LockingMode.valueOf(customizeCfg.get("sqlite.lockingMode")));
                }
                if (customizeCfg.containsKey("sqlite.maxPageCount")) {
                    sqliteCfg.setMaxPageCount(JdbcUtils.toInt(customizeCfg.get("sqlite.maxPageCount"), 0));
                }
                if (customizeCfg.containsKey("sqlite.openMode")) {
                }
                if (customizeCfg.containsKey("sqlite.pageSize")) {
                    sqliteCfg.setPageSize(JdbcUtils.toInt(customizeCfg.get("sqlite.pageSize"), 0));
                }
                if (customizeCfg.containsKey("sqlite.readOnly")) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text, such as "yes" or "1", sets false.
                    sqliteCfg.setReadOnly(Boolean.parseBoolean(customizeCfg.get("sqlite.readOnly")));
                }
                if (customizeCfg.containsKey("sqlite.readUncommited")) {
                    sqliteCfg.setReadUncommited(Boolean.parseBoolean(customizeCfg.get("sqlite.readUncommited")));
                }
                if (customizeCfg.containsKey("sqlite.sharedCache")) {
                    sqliteCfg.setSharedCache(Boolean.parseBoolean(customizeCfg.get("sqlite.sharedCache")));
                }
                if (customizeCfg.containsKey("sqlite.synchronous")) {
                    sqliteCfg.setSynchronous(SQLiteConfig.SynchronousMode.valueOf(customizeCfg.get("sqlite.synchronous")));
                }
                if (customizeCfg.containsKey("sqlite.tempStore")) {
                    sqliteCfg.setTempStore(SQLiteConfig.TempStore.valueOf(customizeCfg.get("sqlite.tempStore")));
                }
                if (customizeCfg.containsKey("sqlite.tempStoreDirectory")) {
                    sqliteCfg.setTempStoreDirectory(customizeCfg.get("sqlite.tempStoreDirectory"));
                }
                if (customizeCfg.containsKey("sqlite.userVersion")) {
                    sqliteCfg.setUserVersion(JdbcUtils.toInt(customizeCfg.get("sqlite.userVersion"), 0));
                }
                // Pragmas
                if (customizeCfg.containsKey("sqlite.enableCaseSensitiveLike")) {
                    sqliteCfg.enableCaseSensitiveLike(Boolean.parseBoolean(customizeCfg.get("sqlite.enableCaseSensitiveLike")));
                }
                if (customizeCfg.containsKey("sqlite.enableFullSync")) {
                    sqliteCfg.enableFullSync(Boolean.parseBoolean(customizeCfg.get("sqlite.enableFullSync")));
                }
                if (customizeCfg.containsKey("sqlite.enableLoadExtension")) {
                    sqliteCfg.enableLoadExtension(Boolean.parseBoolean(customizeCfg.get("sqlite.enableLoadExtension")));
                }
                if (customizeCfg.containsKey("sqlite.enableRecursiveTriggers")) {
                    sqliteCfg.enableRecursiveTriggers(Boolean.parseBoolean(customizeCfg.get("sqlite.enableRecursiveTriggers")));
                }
                if (customizeCfg.containsKey("sqlite.enableReverseUnorderedSelects")) {
                    sqliteCfg.enableReverseUnorderedSelects(Boolean.parseBoolean(customizeCfg.get("sqlite.enableReverseUnorderedSelects")));
                }
                if (customizeCfg.containsKey("sqlite.enableShortColumnNames")) {
                    sqliteCfg.enableShortColumnNames(Boolean.parseBoolean(customizeCfg.get("sqlite.enableShortColumnNames")));
                }
                if (customizeCfg.containsKey("sqlite.enforceForeignKeys")) {
                    sqliteCfg.enforceForeignKeys(Boolean.parseBoolean(customizeCfg.get("sqlite.enforceForeignKeys")));
                }
                if (customizeCfg.containsKey("sqlite.useLegacyFileFormat")) {
                    sqliteCfg.useLegacyFileFormat(Boolean.parseBoolean(customizeCfg.get("sqlite.useLegacyFileFormat")));
                }
            }
            // Snapshot taken after all options are applied; later edits to the customize map do
            // not reach new connections unless init runs again.
            sqliteCfgProps = sqliteCfg.toProperties();
        } catch (ClassNotFoundException e) {
            throw new ConnectionProviderException("Failed to load SQLite DriverClass[" + cfg.getDriverClass() + "]!", e);
        }
    }

    @Override
    public String getName() {
        return dbConfig.getId();
    }

    @Override
    public Connection getConnection() throws SQLException {
        // DriverManager.setLoginTimeout is JVM-wide, so a positive timeout here also governs
        // logins of other drivers. Zero or a negative value leaves whatever timeout was set
        // before.
        if (this.dbConfig.getConnectionTimeout() > 0) {
            DriverManager.setLoginTimeout(this.dbConfig.getConnectionTimeout());
        }
        // Opens a new physical connection on every call. Nothing here keeps track of it, so the
        // caller must close it.
        return DriverManager.getConnection(this.dbConfig.getDriverUrl(), sqliteCfgProps);
    }

    @Override
    public DataSource getDataSource() {
        throw new UnsupportedOperationException("`SQLiteConnectionProvider` do not support DataSource.");
    }

    /**
     * Only configuration is held between calls, so there is nothing to release. Connections
     * already handed out stay open until their callers close them.
     */
    @Override
    public void destroy() {

    }
}
