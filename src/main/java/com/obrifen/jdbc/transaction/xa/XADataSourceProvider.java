package com.obrifen.jdbc.transaction.xa;

import com.obrifen.jdbc.config.DatabaseConfiguration;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * XADataSource提供者。
 *
 */
public interface XADataSourceProvider {

    /** 该XDataSource实现是否可用。 */
    boolean isAvailable();

    /**
     * 得到数据源配置对应的XA Connection实例。
     *
     * @param cfg
     *            数据源配置
     * @return XA Connection实例
     * @throws SQLException
     */
    Connection getXAConnection(DatabaseConfiguration cfg) throws SQLException;

    /**
     * 得到数据源对应的XADataSource实例。
     *
     * @param cfg
     *            数据源配置
     * @return XADataSource实例
     * @throws SQLException
     */
    DataSource getXADataSource(DatabaseConfiguration cfg) throws SQLException;

    /**
     * 根据指定的数据源配置实例，关闭并移除内部已初始化的XADataSource。
     *
     * @param cfg
     *            数据源配置
     */
    void shutdownXADataSource(DatabaseConfiguration cfg);

    /**
     * 关闭并移除内部已初始化的所有XADataSource。
     */
    void shutdownAllXADataSources();
}
