/*
 * Wraps the master XA-capable DataSource that ConnectionPoolManager holds for one configured data
 * source name, and forwards every DataSource and Wrapper call to it unchanged. The constructor
 * does all the lookup work. It requires the name to have a configuration in ConfigurationManager
 * and a master XA source, and throws DBException otherwise, so a constructed instance always has a
 * non-null delegate. The slave source is looked up again on each request rather than stored.
 */
package com.obrifen.jdbc;

import com.obrifen.jdbc.config.ConfigurationManager;
import com.obrifen.jdbc.connection.ConnectionPoolManager;
import com.obrifen.jdbc.util.Assert;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * 简单实现{@link DataSource}接口，仅用于XA分布式事务使用的
 *
 *
 */
public class XADataSource implements DataSource {

    /**
     * Resolved once in the constructor and not reassigned anywhere in this class; every
     * pass-through method calls it.
     */
    private DataSource originalXADataSource;
    private String dataSourceName;

    /**
     * 使用数据源名称构建XA虚拟数据源
     * @param dataSourceName
     */
    public XADataSource(String dataSourceName) {
        Assert.notNull(dataSourceName, "Argument `dataSourceName` is required.");

        this.dataSourceName = dataSourceName;

        // Configuration is checked before the pool lookup, so an unknown name reports the
        // missing-configuration error rather than the XA-support one.
        if (ConfigurationManager.getManager().getCompositeConfiguration(this.dataSourceName) == null) {
            throw new DBException("Cannot find the configuration of datasource<" + this.dataSourceName + ">");
        }

        // Master dataSource
        originalXADataSource = ConnectionPoolManager.getManager().getMasterXADataSource(this.dataSourceName);
        if (originalXADataSource == null)
            throw new DBException("The datasource<" + dataSourceName + "> does not support obtain `XA javax.sql.DataSource`.");
    }


    /**
     * through.
     */
    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return originalXADataSource.getLogWriter();
    }

    /**
     * through.
     */
    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        originalXADataSource.setLogWriter(out);
    }

    /**
     * through.
     */
    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        originalXADataSource.setLoginTimeout(seconds);
    }

    /**
     * through.
     */
    @Override
    public int getLoginTimeout() throws SQLException {
        return originalXADataSource.getLoginTimeout();
    }

    /**
     * through.
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return originalXADataSource.getParentLogger();
    }

    /**
     * through.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return originalXADataSource.unwrap(iface);
    }

    /**
     * through.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return originalXADataSource.isWrapperFor(iface);
    }

    /**
     * through.
     */
    @Override
    public Connection getConnection() throws SQLException {
        // Connections, with or without credentials, come only from the master XA source; the slave
        // source is never used for them.
        return originalXADataSource.getConnection();
    }

    /**
     * through.
     */
    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return originalXADataSource.getConnection(username, password);
    }

    /**
     * 获取当前虚拟XA数据源中的数据源名称
     * @return
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * @return
     * @see ConnectionPoolManager#getSlaveDataSource(String)
     */
    public DataSource getSlaveBasicDataSource() {
        // Uses the stored name to ask the manager on every call, so the result is not cached in
        // this object.
        return ConnectionPoolManager.getManager().getSlaveDataSource(this.getDataSourceName());
    }
}
