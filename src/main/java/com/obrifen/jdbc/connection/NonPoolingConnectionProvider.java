/*
 * Opens a fresh JDBC Connection through DriverManager on every request, without pooling. init must
 * run first, because it stores the configuration that getName and getConnection read and loads the
 * driver class.
 */
package com.obrifen.jdbc.connection;

import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * JDBC原始Connection
 */
public class NonPoolingConnectionProvider implements ConnectionProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(NonPoolingConnectionProvider.class);

    private DatabaseConfiguration config;

    public void init(DatabaseConfiguration cfg) {
        Assert.notNull(cfg, "The DatabaseConfiguration parameter is null when invoking SQLiteConnectionProvider#init() method!");
        config = cfg;
        try {
            // Loading the class lets the driver register with DriverManager; a missing class is
            // only logged, so init returns normally.
            Class.forName(config.getDriverClass());
        } catch (ClassNotFoundException e) {
            LOGGER.error("Failed to load DB driver class<" + config.getDriverClass() + ">, caused by: ", e);
        }
    }

    public String getName() {
        return config.getId();
    }

    public Connection getConnection() throws SQLException {
        // A zero or negative timeout leaves DriverManager's login timeout unchanged; the setting
        // is global to DriverManager.
        if (config.getConnectionTimeout() > 0) {
            DriverManager.setLoginTimeout(config.getConnectionTimeout());
        }

        // Credentials are passed only when a user name is non-empty; otherwise the URL alone is
        // used.
        if (!JdbcUtils.isEmpty(config.getUser())) {
            return DriverManager.getConnection(config.getDriverUrl(), config.getUser(), config.getPassword());
        }
        return DriverManager.getConnection(config.getDriverUrl());
    }

    public DataSource getDataSource() {
        throw new UnsupportedOperationException("`NonPoolingConnectionProvider` do not support DataSource.");
    }

    public void destroy() {
        // nothing to do
    }

}
