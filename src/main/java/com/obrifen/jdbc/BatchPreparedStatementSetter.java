package com.obrifen.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 批量kv类SQL的参数填充回调类。
 */
public interface BatchPreparedStatementSetter<T> {

    /**
     * 为PreparedStatement设置当前参数项的值。
     * 
     * @param ps PreparedStatement
     * @param item 参数项
     * @throws SQLException 当设置参数时抛出该异常类
     */
    void setValues(PreparedStatement ps, T item) throws SQLException;
}
