/*
 * Provides shared, stateless ResultSetHandler constants that turn a JDBC ResultSet into a single
 * value, a row array, a case-insensitive row map, or lists of these, plus a "#{...}" placeholder
 * helper for SQL text. Every handler reads each column through RowProcessor.nullCheckColumnValue.
 * The private toArray and toMap helpers read the row at the cursor's current position, so callers
 * must call next() first. The single-row handlers return null when there is no row, and the list
 * handlers return an empty list.
 */
package com.obrifen.jdbc;

import com.obrifen.jdbc.resultset.ResultSetHandler;
import com.obrifen.jdbc.resultset.wrapper.RowProcessor;
import com.obrifen.jdbc.util.CaseInsensitiveMap;
import com.obrifen.jdbc.util.PropertyPlaceholderHelper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * JdbcHandler实现共用的ResultSetHandler及工具
 */
public final class JdbcHandlerHelper {

    /**
     * Shared immutable empty list from Collections, exposed raw so it can be returned where any
     * element type is expected.
     */
    @SuppressWarnings("rawtypes")
    public static final List EMPTY_LIST = Collections.EMPTY_LIST;

    /**
     * 第一行第一列的值，无记录时返回null
     */
    public static final ResultSetHandler<Object> SINGLE_RS_HANDLER = new ResultSetHandler<Object>() {
        @Override
        public Object handle(ResultSet rs) throws SQLException {
            // Only the first row is read and any further rows are ignored; index 1 is the first
            // column because JDBC columns start at 1.
            return rs.next() ? RowProcessor.nullCheckColumnValue(rs, 1, rs.getMetaData()) : null;
        }
    };

    /**
     * 第一行记录，无记录时返回null
     */
    public static final ResultSetHandler<Object[]> ARRAY_RS_HANDLER = new ResultSetHandler<Object[]>() {
        @Override
        public Object[] handle(ResultSet rs) throws SQLException {
            return rs.next() ? toArray(rs, rs.getMetaData()) : null;
        }
    };

    /**
     * Collects every remaining row as an Object[]; the metadata is fetched once because the column
     * layout is the same for all rows.
     */
    public static final ResultSetHandler<List<Object[]>> LIST_ARRAY_RS_HANDLER = new ResultSetHandler<List<Object[]>>() {
        @Override
        public List<Object[]> handle(ResultSet rs) throws SQLException {
            List<Object[]> results = new ArrayList<>();
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                results.add(toArray(rs, rsmd));
            }
            return results;
        }
    };

    /**
     * 第一行记录（以列标签为键、忽略大小写的Map），无记录时返回null
     */
    public static final ResultSetHandler<Map<String, Object>> MAP_RS_HANDLER = new ResultSetHandler<Map<String, Object>>() {
        @Override
        public Map<String, Object> handle(ResultSet rs) throws SQLException {
            return rs.next() ? toMap(rs, rs.getMetaData()) : null;
        }
    };

    /**
     * Same loop as the array list handler, but each row becomes a case-insensitive map; a result
     * with no rows gives an empty list.
     */
    public static final ResultSetHandler<List<Map<String, Object>>> LIST_MAP_RS_HANDLER = new ResultSetHandler<List<Map<String, Object>>>() {
        @Override
        public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
            List<Map<String, Object>> results = new ArrayList<>();
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                results.add(toMap(rs, rsmd));
            }
            return results;
        }
    };

    /**
     * SQL中#{var}变量的替换
     */
    public static final PropertyPlaceholderHelper SQL_VARS_PARSER = new PropertyPlaceholderHelper("#{", "}");

    /**
     * Only static members, so instances are blocked.
     */
    private JdbcHandlerHelper() {
    }

    private static Object[] toArray(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
        // Array slot i holds JDBC column i + 1; for three columns, row[0..2] come from columns
        // 1..3.
        Object[] row = new Object[rsmd.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = RowProcessor.nullCheckColumnValue(rs, i + 1, rsmd);
        }
        return row;
    }

    private static Map<String, Object> toMap(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
        int cols = rsmd.getColumnCount();
        Map<String, Object> row = new CaseInsensitiveMap<>(cols);
        for (int i = 1; i <= cols; i++) {
            // The label (for example a SQL alias such as "AS user_id") is preferred; the column
            // name is used when the label is null or empty.
            String colName = rsmd.getColumnLabel(i);
            if (colName == null || colName.length() == 0) {
                colName = rsmd.getColumnName(i);
            }
            row.put(colName, RowProcessor.nullCheckColumnValue(rs, i, rsmd));
        }
        return row;
    }

}
