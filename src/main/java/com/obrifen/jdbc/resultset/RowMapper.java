package com.obrifen.jdbc.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 结果集与对象映射
 */
public interface RowMapper<T> {
    /**
     * 行与对象映射，从ResultSet结果集中提取数据，将一行数据映射为一个对象返回
     * @param rs 结果集
     * @param rowNum 结果集合当前行标
     */
	T mapRow(ResultSet rs, int rowNum) throws SQLException;
}
