package com.obrifen.jdbc;

import com.obrifen.jdbc.config.ConfigurationManager;
import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.connection.ConnectionPoolManager;
import com.obrifen.jdbc.util.JdbcUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

/**
 * 
 * DBHandler Factory
 * 
 */
public final class DBFactory {

    /**
     * Pool of JdbcHandler.
     */
    private static final ConcurrentHashMap<String, FutureTask<JdbcHandler>> JDBC_HANDLERS_POOL = new ConcurrentHashMap<String, FutureTask<JdbcHandler>>();

    private DBFactory() {
    }

    /**
     * @param dataSourceName
     *            The dataSource name
     * @return JdbcHandler
     * @throws DBException
     */
    public static JdbcHandler create(String dataSourceName) throws DBException {
        if (JdbcUtils.isEmpty(dataSourceName)) {
            throw new DBException("The argument `dataSourceName` is required!");
        }
        FutureTask<JdbcHandler> jdbcHandlerTask = JDBC_HANDLERS_POOL.get(dataSourceName);
        if (jdbcHandlerTask != null) {
            try {
                return jdbcHandlerTask.get();
            } catch (Exception e) {
                throw new DBException(e);
            }
        }

        // check linkMapping
        final String realName = ConfigurationManager.getManager().getRealDataSourceName(dataSourceName);
        if (JdbcUtils.isEmpty(realName)) {
            throw new DBException("Can not find the datasource named <"
                                  + dataSourceName + ">, current link-mapping is: " + ConfigurationManager.getManager().getLinkMappings());
        }

        jdbcHandlerTask = JDBC_HANDLERS_POOL.get(realName);
        if (jdbcHandlerTask == null) {
            Callable<JdbcHandler> callable = new Callable<JdbcHandler>() {

                @Override
                public JdbcHandler call() throws Exception {
                    return new JdbcHandlerImpl(realName);
                }
            };
            FutureTask<JdbcHandler> newJdbcTask = new FutureTask<JdbcHandler>(callable);
            jdbcHandlerTask = JDBC_HANDLERS_POOL.putIfAbsent(realName, newJdbcTask);
            if (jdbcHandlerTask == null) {
                jdbcHandlerTask = newJdbcTask;
                jdbcHandlerTask.run();
            }
        }
        try {
            return jdbcHandlerTask.get();
        } catch (Exception e) {
            throw new DBException(e);
        }
    }

    /**
     * @param dbConfiguration
     *            The database Configuration
     * @return JdbcHandler
     * @throws DBException
     */
    public static JdbcHandler create(DatabaseConfiguration dbConfiguration) throws DBException {
        if (dbConfiguration == null) {
            throw new DBException("The argument `DatabaseConfiguration` is required.");
        }
        try {
            if (ConfigurationManager.getManager().getCompositeConfiguration(dbConfiguration.getName()) != null) {
                shutdown(dbConfiguration.getName());
            }
            ConfigurationManager.getManager().registerDataSourceConfiguration(dbConfiguration);
            return create(dbConfiguration.getName());
        } catch (Exception e) {
            throw new DBException(e);
        }
    }

    /**
     * @param dataSourceName
     *            The dataSource name
     * @param driverClass
     *            The jdbc driver
     * @param driverUrl
     *            The jdbc url
     * @param user
     *            The db user
     * @param password
     *            The db password
     * @return JdbcHandler
     * @throws DBException
     */
    public static JdbcHandler create(String dataSourceName, String driverClass, String driverUrl, String user, String password) throws DBException {
        return create(new DatabaseConfiguration(dataSourceName, driverClass, driverUrl, user, password));
    }

    /**
     * @param dataSourceName
     *            The dataSource name
     * @param driverUrl
     *            The jdbc url
     * @param user
     *            The db user
     * @param password
     *            The db password
     * @return JdbcHandler
     * @throws DBException
     */
    public static JdbcHandler create(String dataSourceName, String driverUrl, String user, String password) throws DBException {
        return create(new DatabaseConfiguration(dataSourceName, driverUrl, user, password));
    }

    /**
     * Shutdown the connection pool of the given dataSource.
     * 
     * @param dataSourceName
     *            The dataSource name
     * @throws DBException
     */
    public static void reconnect(String dataSourceName) throws DBException {
        if (JdbcUtils.isEmpty(dataSourceName)) {
            throw new DBException("The argument `dataSourceName` is required!");
        }
        try {
            ConnectionPoolManager.getManager().shutdown(dataSourceName);
        } catch (Exception e) {
            throw new DBException(e);
        }
    }

    /**
     * Shutdown the connection pool of the given dataSource and remove its JdbcHandler.
     * 
     * @param dataSourceName
     *            The dataSource name
     * @throws DBException
     */
    public static void shutdown(String dataSourceName) throws DBException {
        if (JdbcUtils.isEmpty(dataSourceName)) {
            throw new DBException("The argument `dataSourceName` is required!");
        }
        try {
            ConnectionPoolManager.getManager().shutdown(dataSourceName);
            JDBC_HANDLERS_POOL.remove(dataSourceName);
            String realName = ConfigurationManager.getManager().getRealDataSourceName(dataSourceName);
            if (realName != null) {
                JDBC_HANDLERS_POOL.remove(realName);
            }
        } catch (Exception e) {
            throw new DBException(e);
        }
    }

    /**
     * Close all of the database connection pool, and clear variables in DBFactory.
     * 
     * @throws DBException
     */
    public static void shutdownAll() throws DBException {
        try {
            ConnectionPoolManager.getManager().shutdownAll();
            JDBC_HANDLERS_POOL.clear();
        } catch (Exception e) {
            throw new DBException(e);
        }
    }

    /**
     * Destroy the environment.
     * 
     * @deprecated replaced by {@link #shutdownAll()};.
     * 
     * @throws DBException
     */
    @Deprecated
    public static void destroy() throws DBException {
        shutdownAll();
    }

}
