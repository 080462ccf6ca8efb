package com.obrifen.jdbc;

import com.obrifen.jdbc.config.ConfigurationManager;
import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.connection.ConnectionPoolManager;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.jdbc.util.LoadingCache;

import java.util.concurrent.ExecutionException;

/**
 * 连接池中心类，通过该类可以获得不同数据库连接池中的连接，也可以重新连接数据库， 将未使用连接放回连接池或者关闭等操作
 */
public final class DBFactory {

    private static final LoadingCache<String, JdbcHandler> JDBC_HANDLERS_CACHE = new LoadingCache<String, JdbcHandler>() {
        @Override
        public JdbcHandler load(String key) throws Exception {
            return new JdbcHandlerImpl(key);
        }
    };

    private DBFactory() {
    }

    /**
     * 根据数据源名称创建数据库实例，JDBC_HANDLERS_CACHE以realName为key，以JdbcHandler实例为value。当名称为<code>alias</code>的连接己存在， 则直接从JDBC_HANDLERS_CACHE中获取，否则创建连接池并将连接池管理类添加到JDBC_HANDLERS_CACHE中
     * @param dataSourceName 数据源名称，允许为 <code>alias</code>或<code>realName</code>
     * @return JdbcHandler 连接池管理类
     * @throws DBException －当dataSourceName为空、找不到对应数据源或创建失败
     */
    public static JdbcHandler create(String dataSourceName) throws DBException {
        if (JdbcUtils.isEmpty(dataSourceName)) {
            throw new DBException("The argument `dataSourceName` is required!");
        }
        String realName = ConfigurationManager.getManager().getRealDataSourceName(dataSourceName);
        if (JdbcUtils.isEmpty(realName)) {
            throw new DBException("Cannot find the datasource named <" + dataSourceName + ">, current link-mapping is: " + ConfigurationManager.getManager().getLinkMappings());
        }
        try {
            return JDBC_HANDLERS_CACHE.get(realName);
        } catch (ExecutionException e) {
            throw new DBException("Failed to create JdbcHandler for datasource<" + dataSourceName + ">.", e);
        }
    }

    /**
     * 根据数据源配置，重新创建{@link JdbcHandler}，并覆盖原来对应的数据源配置。
     * @param dbConfiguration 数据源的配置类
     * @return 可用的JdbcHandler实例
     * @throws DBException 当传入的DatabaseConfiguration为空或创建失败
     */
    public static JdbcHandler create(DatabaseConfiguration dbConfiguration) throws DBException {
        if (dbConfiguration == null) {
            throw new DBException("The argument `DatabaseConfiguration` is required.");
        }
        try {
            ConfigurationManager.getManager().registerDataSourceConfiguration(dbConfiguration);
            return create(dbConfiguration.getName());
        } catch (Exception e) {
            throw new DBException(e);
        }
    }

    /**
     * 根据数据源配置，重新创建{@link JdbcHandler}，并覆盖原来对应的数据源配置。
     * @param dataSourceName 数据源的名称
     * @param driverClass 数据库驱动类名称
     * @param driverUrl 数据库连接url
     * @param user 用户名
     * @param password 密码
     * @return 可用的JdbcHandler实例
     */
    public static JdbcHandler create(String dataSourceName, String driverClass, String driverUrl, String user, String password) throws DBException {
        return create(new DatabaseConfiguration(dataSourceName, driverClass, driverUrl, user, password));
    }

    /**
     * 根据数据源配置，重新创建{@link JdbcHandler}，并覆盖原来对应的数据源配置。注意：该方法需连接池支持SPI特性，且指定驱动Jar包在classpath中可用。
     * @param dataSourceName 数据源的名称
     * @param driverUrl 数据库连接url
     * @param user 用户名
     * @param password 密码
     * @return 可用的JdbcHandler实例
     */
    public static JdbcHandler create(String dataSourceName, String driverUrl, String user, String password) throws DBException {
        return create(new DatabaseConfiguration(dataSourceName, driverUrl, user, password));
    }

    /**
     * 根据数据源名称关闭该数据库连接池，以便重新连接.
     */
    public static void reconnect(String dataSourceName) throws DBException {
        if (JdbcUtils.isEmpty(dataSourceName)) {
            throw new DBException("The argument `dataSourceName` is required!");
        }
        ConnectionPoolManager.getManager().shutdown(dataSourceName);
    }

    /**
     * 根据数据源名称关闭连接池。
     */
    public static void shutdown(String dataSourceName) throws DBException {
        if (JdbcUtils.isEmpty(dataSourceName)) {
            throw new DBException("The argument `dataSourceName` is required!");
        }
        ConnectionPoolManager.getManager().shutdown(dataSourceName);
        JDBC_HANDLERS_CACHE.invalidate(dataSourceName);
    }

    /**
     * 销毁所有应用中的数据库连接池,以释放所有对数据库的资源引用.
     */
    public static void shutdownAll() {
        ConnectionPoolManager.getManager().shutdownAll();
        JDBC_HANDLERS_CACHE.invalidateAll();
    }

    /**
     * 销毁所有数据库连接池，请使用{@link #shutdownAll()}替代。
     */
    @Deprecated
    public static void destroy() {
       shutdownAll();
    }
}
