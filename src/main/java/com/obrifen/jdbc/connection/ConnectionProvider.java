package com.obrifen.jdbc.connection;

import com.obrifen.jdbc.config.DatabaseConfiguration;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Connection提供者接口
 */
public interface ConnectionProvider {

    /**
     * 初始化ConnectionProvider
     */
    void init(DatabaseConfiguration config);

    /**
     * 返回ConnectionProvider名称
     */
    String getName();

    /**
     * 返回设置给该Provider的Connection
     */
    Connection getConnection() throws SQLException;

    /**
     * 提供获取DataSource的方法!
     */
    DataSource getDataSource();

    /**
     * destroy the ConnectionProvider
     */
    void destroy();
}
