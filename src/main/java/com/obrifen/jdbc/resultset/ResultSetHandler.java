package com.obrifen.jdbc.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 结果集操作助手
 */
public interface ResultSetHandler<T> {
    /**
     * 这将解析所有结果到<T>
     */
	T handle(ResultSet rs) throws SQLException;
}
