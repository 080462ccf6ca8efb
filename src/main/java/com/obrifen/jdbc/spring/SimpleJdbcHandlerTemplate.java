/*
 * Runs SQL against a DataSource through Spring's DataSourceUtils, so each method joins a
 * transaction bound to the current thread and releases its connection the Spring way. Named-SQL
 * overloads first replace #{...} text variables, then parse the named parameters into positional
 * SQL and values with SQLMapper, and then call the matching Object[] overload. Paged overloads let
 * the dialect rewrite the SQL for the page before running it. Query timeout, fetch size and max
 * rows set through the setters are held per thread. The next query, stream or procedure call
 * applies them and then clears them. afterPropertiesSet has to run before any paged query, stream
 * or table check, because it sets the dialect.
 */
package com.obrifen.jdbc.spring;

import com.obrifen.jdbc.CallableStatementHandler;
import com.obrifen.jdbc.ConnectionHandler;
import com.obrifen.jdbc.DBException;
import com.obrifen.jdbc.JdbcHandlerHelper;
import com.obrifen.jdbc.PreparedStatementFiller;
import com.obrifen.jdbc.PreparedStatementHandler;
import com.obrifen.jdbc.StatementHandler;
import com.obrifen.jdbc.dialect.Dialect;
import com.obrifen.jdbc.dialect.MySQLDialect;
import com.obrifen.jdbc.dialect.OracleDialect;
import com.obrifen.jdbc.resultset.ResultSetHandler;
import com.obrifen.jdbc.resultset.RowMapper;
import com.obrifen.jdbc.resultset.StreamResultHandler;
import com.obrifen.jdbc.resultset.wrapper.RowProcessor;
import com.obrifen.jdbc.sqlmap.PreparedSQL;
import com.obrifen.jdbc.sqlmap.SQLMapper;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.CaseInsensitiveMap;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * `SimpleJdbcHandlerTemplate` is a default implementation of <code>JdbcHandlerTemplate</code>, which is based on {@code org.springframework.jdbc.datasource.DataSourceUtils}.
 *
 */
public class SimpleJdbcHandlerTemplate implements JdbcHandlerTemplate, InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJdbcHandlerTemplate.class);
    /**
     * [query_timeout, fetch_size, max_rows]
     */
    private static final ThreadLocal<Map<String, Integer>> STATEMENT_SETTINGS = new ThreadLocal<Map<String, Integer>>() {
        @Override
        protected Map<String, Integer> initialValue() {
            // Each thread gets its own map, so settings made on one thread never reach statements
            // run by another. Its keys are "query_timeout", "fetch_size" and "max_rows".
            return new HashMap<>(3);
        }
    };

    private DataSource dataSource;
    /**
     * Stays null until afterPropertiesSet runs. Paging, streaming and isTableExists all call
     * through it.
     */
    private Dialect dialect;
    private boolean showSQL = false;

    /**
     * Holds the JDBC URL read in afterPropertiesSet and is used only in the batch fallback
     * warnings.
     */
    private String _name;

    public SimpleJdbcHandlerTemplate() {
    }

    public SimpleJdbcHandlerTemplate(DataSource dataSource) {
        this.dataSource = dataSource;
        // Initialisation runs here at once. A failure is only logged, so the object is still built
        // but has no dialect.
        try {
            afterPropertiesSet();
        } catch (Exception e) {
            LOGGER.error("Failed to init SimpleJdbcHandlerTemplate with constructor(DataSource).", e);
        }
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        return executeUpdate(sql, (Object[]) null);
    }

    @Override
    public int executeUpdate(String sql, Object[] params) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        // printSQL writes the SQL only when showSQL is on. The one-argument overload passes null
        // params.
        printSQL(sql, params);
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            JdbcUtils.fillStatement(pstmt, params);
            return pstmt.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            // The statement is closed before the connection. close(conn) hands the connection back
            // through DataSourceUtils, so a connection bound to a transaction stays open for the
            // rest of that transaction.
            close(pstmt);
            close(conn);
        }
    }

    @Override
    public long executeUpdate(String sql, Object[] params, boolean returnGeneratedKey) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        printSQL(sql, params);
        // With no key wanted, the plain update runs and its row count is widened to long.
        if (!returnGeneratedKey) return this.executeUpdate(sql, params);

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // RETURN_GENERATED_KEYS asks the driver to expose the keys this update generates.
            pstmt = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
            JdbcUtils.fillStatement(pstmt, params);
            pstmt.executeUpdate();
            rs = pstmt.getGeneratedKeys();
            // Only the first column of the first key row is returned. If the driver gives no key
            // row, the result is -1.
            if (rs.next())
                return rs.getLong(1);
            else
                return -1L;
        } catch (SQLFeatureNotSupportedException ignore) {
            // ignore
        } catch (SQLException e) {
            throw e;
        } finally {
            close(rs);
            close(pstmt);
            close(conn);
        }

        // Reached only when the driver throws SQLFeatureNotSupportedException. That exception may
        // come from prepareStatement, before the update runs, or from getGeneratedKeys, after it
        // ran; either way the caller sees -1.
        return -1L;
    }

    private PreparedSQL parseNamedSql(String namedSql, Map<String, Object> paramsMap) {
        Assert.notEmpty(namedSql, "Argument `namedSql` is required!");
        printSQL(namedSql, paramsMap);

        // #{...} variables are replaced in the SQL text first; only then does SQLMapper turn named
        // parameters into positional "?" SQL plus an ordered array of values. The named SQL is
        // printed before either step.
        String newNamedSql = replaceSQLVars(namedSql, paramsMap);
        PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(newNamedSql, paramsMap);
        // Fails with the substituted SQL in the message when the mapper returns nothing.
        Assert.notNull(mappedSql, "Failed to parse named sql [" + newNamedSql + "]");

        return mappedSql;
    }

    @Override
    public int executeUpdate(String namedSql, Map<String, Object> paramsMap) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return executeUpdate(mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public long executeUpdate(String namedSql, Map<String, Object> paramsMap, boolean returnGeneratedKey) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return executeUpdate(mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues(), returnGeneratedKey);
    }

    @Override
    public int executeUpdate(String sql, PreparedStatementFiller preparedStatementFiller) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        printSQL(sql, (Object[]) null);

        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            // The filler is optional. Without it the statement runs with no parameters bound.
            if (preparedStatementFiller != null)
                preparedStatementFiller.fillParams(pstmt);
            return pstmt.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            close(pstmt);
            close(conn);
        }
    }

    @Override
    public <T> T execute(String sql, PreparedStatementHandler<T> preparedStatementHandler) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        Assert.notNull(preparedStatementHandler, "The PreparedStatementHandler is required!");
        printSQL(sql, (Object[]) null);

        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            // The handler gets a prepared statement that has not been executed and must run it
            // itself. The statement and the connection are released as soon as the handler
            // returns, so any ResultSet it opened must be fully read before then.
            return preparedStatementHandler.handle(pstmt);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(pstmt);
            close(conn);
        }
    }

    @Override
    public <T> T execute(StatementHandler<T> statementHandler) throws SQLException {
        Assert.notNull(statementHandler, "The StatementHandler is required!");

        Connection conn = null;
        Statement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.createStatement();
            // The handler owns the execution. No per-thread settings are applied to this
            // statement, and none are cleared.
            return statementHandler.handle(stmt);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(stmt);
            close(conn);
        }
    }

    @Override
    public <T> T execute(ConnectionHandler<T> connHandler) throws SQLException {
        Assert.notNull(connHandler, "The ConnectionHandler is required!");
        Connection conn = null;
        try {
            conn = getConnection();
            // The connection is released once the handler returns. The handler must finish its
            // work before returning.
            return connHandler.handle(conn);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(conn);
        }
    }

    @Override
    public int[] batchUpdate(String[] sqls, int perBatchSqlSize) throws SQLException {
        // Null or empty input returns an empty array without taking a connection.
        if (sqls == null || sqls.length == 0) return new int[0];

        Connection conn = null;
        Statement stmt = null;

        boolean isSupportsBatchUpdate = false;
        try {
            conn = getConnection();
            isSupportsBatchUpdate = JdbcUtils.supportsBatchUpdates(conn);
            // Auto-commit is switched off only when the driver can batch, so that each chunk can
            // be committed explicitly below.
            if (isSupportsBatchUpdate)
                conn.setAutoCommit(false);
            stmt = conn.createStatement();
        } catch (SQLException e) {
            // The setup failed before the try/finally further down was entered, so the connection
            // is released here.
            close(conn);
            throw e;
        }

        final int size = sqls.length;
        final int rowsAffected[] = new int[size];

        if (isSupportsBatchUpdate) {
            // This is ceil(size / perBatchSqlSize): 10 statements in chunks of 4 make 3 chunks.
            // perBatchSqlSize must be positive; 0 throws ArithmeticException here.
            final int totalBatchs = (size % perBatchSqlSize == 0) ? (size / perBatchSqlSize) : (size / perBatchSqlSize + 1);
            // When the connection takes part in a Spring transaction, committing is left to that
            // transaction. Otherwise each chunk is committed as soon as it has run.
            final boolean isInTransactionalContext = DataSourceUtils.isConnectionTransactional(conn, this.getDataSource());
            int batchIndx = 0;
            try {
                for (int i = 0; i < size; i++) {
                    stmt.addBatch(sqls[i]);
                    // A chunk is sent each time perBatchSqlSize statements have been added.
                    // batchIndx becomes the number of chunks done. With chunks of 4, i = 7 gives
                    // batchIndx 2, and the counts go to rowsAffected[4..7].
                    if ((i + 1) % perBatchSqlSize == 0) {
                        int batchRows[] = stmt.executeBatch();
                        if (!isInTransactionalContext) conn.commit();
                        batchIndx = (i + 1) / perBatchSqlSize;

                        // The copy takes perBatchSqlSize entries, so executeBatch must return
                        // exactly one count per statement in the chunk.
                        System.arraycopy(batchRows, 0, rowsAffected, (batchIndx - 1) * perBatchSqlSize, perBatchSqlSize);
                    }
                }
                // Sends the leftover partial chunk. For 10 statements in chunks of 4, batchIndx is
                // 2 after the loop and totalBatchs is 3, so the last 2 counts go to offset 8. When
                // size divides evenly, batchIndx already equals totalBatchs and nothing more runs.
                if (totalBatchs > batchIndx) {
                    int batchRows[] = stmt.executeBatch();
                    if (!isInTransactionalContext) conn.commit();
                    System.arraycopy(batchRows, 0, rowsAffected, (totalBatchs - 1) * perBatchSqlSize, batchRows.length);
                }
            } catch (BatchUpdateException ex) {
                // batchIndx still counts only the chunks that finished, so the failing chunk
                // starts at batchIndx * perBatchSqlSize. With chunks of 4 and one chunk done, a
                // failed entry 2 points to sqls[6]. If the driver marks no entry EXECUTE_FAILED,
                // the driver's own exception is rethrown.
                StringBuilder expSqls = new StringBuilder(1000);
                for (int i = 0; i < ex.getUpdateCounts().length; i++) {
                    if (ex.getUpdateCounts()[i] == Statement.EXECUTE_FAILED) {
                        expSqls.append(sqls[batchIndx * perBatchSqlSize + i]).append("\n");
                    }
                }
                if (expSqls.length() > 0)
                    throw new SQLException("\nFailed to batch update sqls: \n" + expSqls.toString(), ex);
                else
                    throw ex;
            } catch (SQLException e) {
                throw e;
            } finally {
                close(stmt);
                close(conn);
            }
        } else {/*! JDBC Driver does not support Batch updates.*/
            // In this path auto-commit is left as it was, so each statement commits, or not,
            // according to the connection's own setting.
            LOGGER.warn("!!! The DataSource<" + this._name + "> JDBC Driver does not support Batch updates; resorting to single statement execution!");
            String currSql = null;
            try {
                for (int i = 0, len = sqls.length; i < len; i++) {
                    currSql = sqls[i];
                    // execute returns true when a statement produced a result set. Such a
                    // statement is rejected, because every entry must be an update.
                    if (stmt.execute(currSql))
                        throw new SQLException("\nInvalid batch SQL statement: " + currSql);

                    rowsAffected[i] = stmt.getUpdateCount();
                }
            } catch (SQLException e) {
                // currSql names the statement that was running when the failure happened.
                throw new SQLException("\nInvalid batch SQL statement: " + currSql, e);
            } finally {
                close(stmt);
                close(conn);
            }
        }

        return rowsAffected;
    }

    @Override
    public int[] batchUpdate(String sql, List<Object[]> params, int perBatchSqlSize) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");

        Connection conn = null;
        PreparedStatement pstmt = null;

        boolean isSupportsBatchUpdate = false;
        try {
            conn = getConnection();
            isSupportsBatchUpdate = JdbcUtils.supportsBatchUpdates(conn);
            if (isSupportsBatchUpdate)
                conn.setAutoCommit(false);
            pstmt = conn.prepareStatement(sql);
        } catch (SQLException e) {
            close(conn);
            throw e;
        }

        // params must not be null. Each element holds the values for one execution, so the result
        // has one count per element.
        final int size = params.size();
        final int rowsAffected[] = new int[size];

        if (isSupportsBatchUpdate) {
            final int totalBatchs = (size % perBatchSqlSize == 0) ? (size / perBatchSqlSize) : (size / perBatchSqlSize + 1);
            final boolean isInTransactionalContext = DataSourceUtils.isConnectionTransactional(conn, this.getDataSource());
            int batchIndx = 0;
            try {
                for (int i = 0; i < size; i++) {
                    // This row's values are bound before addBatch adds them to the batch, and the
                    // next row binds over them.
                    JdbcUtils.fillStatement(pstmt, params.get(i));
                    pstmt.addBatch();

                    if ((i + 1) % perBatchSqlSize == 0) {
                        int batchRows[] = pstmt.executeBatch();
                        if (!isInTransactionalContext) conn.commit();
                        batchIndx = (i + 1) / perBatchSqlSize;

                        System.arraycopy(batchRows, 0, rowsAffected, (batchIndx - 1) * perBatchSqlSize, perBatchSqlSize);
                    }
                }

                // Same chunk arithmetic as the String[] overload: a final partial chunk runs only
                // when size is not a multiple of perBatchSqlSize.
                if (totalBatchs > batchIndx) {
                    int batchRows[] = pstmt.executeBatch();
                    if (!isInTransactionalContext) conn.commit();
                    System.arraycopy(batchRows, 0, rowsAffected, (totalBatchs - 1) * perBatchSqlSize, batchRows.length);
                }
            } catch (BatchUpdateException ex) {
                StringBuilder expSqls = new StringBuilder(1000);
                for (int i = 0; i < ex.getUpdateCounts().length; i++) {
                    if (ex.getUpdateCounts()[i] == Statement.EXECUTE_FAILED) {
                        // A failed row is reported as the SQL followed by that row's parameter
                        // array. It is found from the same offset: completed chunks times chunk
                        // size, plus the entry index.
                        expSqls.append(sql).append(Arrays.toString(params.get(batchIndx * perBatchSqlSize + i))).append("\n");
                    }
                }
                if (expSqls.length() > 0)
                    throw new SQLException("\nFailed to batch update sqls: \n" + expSqls.toString(), ex);
                else
                    throw ex;
            } catch (SQLException e) {
                throw e;
            } finally {
                close(pstmt);
                close(conn);
            }
        } else {/*! JDBC Driver does not support Batch updates.*/
            LOGGER.warn("!!! The DataSource<" + this._name + "> JDBC Driver does not support Batch updates; resorting to single statement execution!");
            int i = 0;
            try {
                for (; i < size; i++) {
                    JdbcUtils.fillStatement(pstmt, params.get(i));
                    // Rows already run are neither rolled back nor reported when a later row
                    // fails. The exception is rethrown as it is.
                    rowsAffected[i] = pstmt.executeUpdate();
                }
            } catch (SQLException e) {
                throw e;
            } finally {
                close(pstmt);
                close(conn);
            }
        }

        return rowsAffected;
    }

    /**
     * Shared by most read paths, with a connection owned by the caller, which also releases it.
     * The cursor is forward-only and read-only. Per-thread settings are applied before binding and
     * cleared in finally, so they affect this one statement only.
     */
    private <T> T query(Connection conn, String sql, ResultSetHandler<T> resultSetHandler, Object... params) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            applyStatementSettings(pstmt);
            JdbcUtils.fillStatement(pstmt, params);
            rs = pstmt.executeQuery();
            return resultSetHandler.handle(rs);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(rs);
            close(pstmt);
            clearStatementSettings();
        }
    }

    @Override
    public <T> T query(String sql, ResultSetHandler<T> resultSetHandler) throws SQLException {
        // Casting null to Object[] makes the call pick the positional overload, not the Map one.
        return query(sql, resultSetHandler, (Object[]) null);
    }

    @Override
    public <T> T query(String sql, ResultSetHandler<T> resultSetHandler, int page, int pagesize) throws SQLException {
        return query(sql, resultSetHandler, (Object[]) null, page, pagesize);
    }

    @Override
    public <T> T query(String sql, ResultSetHandler<T> resultSetHandler, Object[] params) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        Assert.notNull(resultSetHandler, "ResultSetExtractor<T> is required! You must implement interface: ResultSetExtractor<T>!");

        printSQL(sql, params);

        Connection conn = null;

        try {
            conn = getConnection();
            return query(conn, sql, resultSetHandler, params);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(conn);
        }
    }

    @Override
    public <T> T query(String sql, ResultSetHandler<T> resultSetHandler, Object[] params, int page, int pagesize) throws SQLException {
        // The dialect rewrites only the SQL for the page. The parameter values go through
        // unchanged.
        return query(dialect.getPaginationSQL(sql, page, pagesize), resultSetHandler, params);
    }

    @Override
    public <T> T query(String namedSql, ResultSetHandler<T> resultSetHandler, Map<String, Object> paramsMap) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return query(mappedSql.getPreparedStatementSQL(), resultSetHandler, mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public <T> T query(String namedSql, ResultSetHandler<T> resultSetHandler, Map<String, Object> paramsMap, int page, int pagesize) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        // Paging is applied after named parameters have become positional "?" SQL, so the dialect
        // sees plain JDBC SQL.
        return query(dialect.getPaginationSQL(mappedSql.getPreparedStatementSQL(), page, pagesize), resultSetHandler, mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public <T> List<T> query(String sql, RowMapper<T> rowMapper) throws SQLException {
        return query(sql, rowMapper, (Object[]) null);
    }

    @Override
    public <T> List<T> query(String sql, RowMapper<T> rowMapper, int page,int pagesize) throws SQLException {
        return query(sql, rowMapper, (Object[]) null, page, pagesize);
    }

    @Override
    public <T> List<T> query(final String sql, final RowMapper<T> rowMapper, Object[] params) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        Assert.notNull(rowMapper, "RowMapper<T> is required! You must implement interface: RowMapper<T>!");

        printSQL(sql, params);

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // This path builds its own statement instead of using the shared query helper, but it
            // applies and clears the per-thread settings in the same way.
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            applyStatementSettings(pstmt);
            JdbcUtils.fillStatement(pstmt, params);
            rs = pstmt.executeQuery();

            // No rows gives an empty list, not null.
            if (!rs.next()) return new ArrayList<>(0);

            List<T> results = new ArrayList<>(50);
            // Row numbers start at 1: the first row reaches the mapper as rowNum 1. The loop stops
            // once rs.next() reports no more rows.
            for (int rowNum = 0; ; ) {
                rowNum++;

                results.add(rowMapper.mapRow(rs, rowNum));

                if (rs.next())
                    continue;

                return results;
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            close(rs);
            close(pstmt);
            close(conn);
            clearStatementSettings();
        }
    }

    @Override
    public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object[] params, int page,int pagesize) throws SQLException {
        return query(dialect.getPaginationSQL(sql, page, pagesize), rowMapper, params);
    }

    @Override
    public <T> List<T> query(String namedSql, RowMapper<T> rowMapper, Map<String, Object> paramsMap) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return query(mappedSql.getPreparedStatementSQL(), rowMapper, mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public <T> List<T> query(String namedSql, RowMapper<T> rowMapper, Map<String, Object> paramsMap, int page,int pagesize) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return query(dialect.getPaginationSQL(mappedSql.getPreparedStatementSQL(), page, pagesize), rowMapper, mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public Object queryForObject(String sql) throws SQLException {
        return queryForObject(sql, (Object[]) null);
    }

    @Override
    public Object queryForObject(String sql, Object[] params) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        printSQL(sql, params);

        Connection conn = null;
        try {
            conn = getConnection();
            // Stores a fetch size and max rows of 1 for this thread. The inner query applies them
            // to its statement and then clears them, so the driver returns at most one row.
            setFetchSize(1);
            setMaxRows(1);
            return this.query(conn, sql, JdbcHandlerHelper.SINGLE_RS_HANDLER, params);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(conn);
        }
    }

    @Override
    public Object queryForObject(String namedSql, Map<String, Object> paramsMap) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return queryForObject(mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public Integer queryForInteger(String sql) throws SQLException {
        return queryForInteger(sql, (Object[]) null);
    }

    @Override
    public Integer queryForInteger(final String sql, Object[] params) throws SQLException {
        Object val = queryForObject(sql, params);
        if (val == null)
            return null;

        // The number goes through its decimal text, so only plain integers in int range convert. A
        // BigDecimal 5 converts, while 5.0 or a value above Integer.MAX_VALUE throws
        // NumberFormatException.
        if (val instanceof Number)
            return Integer.valueOf(String.valueOf(val));

        // A value that is not a Number, such as the String "5", is rejected even if it looks
        // numeric.
        throw new SQLException("Can not convert the value[" + val.toString() + "] to Integer!");
    }

    @Override
    public Integer queryForInteger(final String namedSql, Map<String, Object> paramsMap) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return queryForInteger(mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public Long queryForLong(String sql) throws SQLException {
        return queryForLong(sql, (Object[]) null);
    }

    @Override
    public Long queryForLong(final String sql, Object[] params) throws SQLException {
        Object val = queryForObject(sql, params);
        if (val == null)
            return null;

        // Same text conversion as queryForInteger, with long range: 5.0 still fails to parse.
        if (val instanceof Number)
            return Long.valueOf(String.valueOf(val));

        throw new SQLException("Can not convert the value[" + val.toString() + "] to Long!");
    }

    @Override
    public Long queryForLong(String namedSql, Map<String, Object> paramsMap) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return queryForLong(mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public Object[] queryForArray(String sql) throws SQLException {
        return queryForArray(sql, (Object[]) null);
    }

    @Override
    public Object[] queryForArray(String sql, Object[] params) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        printSQL(sql, params);
        Connection conn = null;
        try {
            conn = getConnection();
            // Limits the driver to one row, as in queryForObject. The settings are cleared once
            // the inner query finishes.
            setFetchSize(1);
            setMaxRows(1);
            return this.query(conn, sql, JdbcHandlerHelper.ARRAY_RS_HANDLER, params);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(conn);
        }
    }

    @Override
    public Object[] queryForArray(String namedSql, Map<String, Object> paramsMap) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return queryForArray(mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public List<Object[]> queryForListArray(String sql) throws SQLException {
        return queryForListArray(sql, (Object[]) null);
    }

    @Override
    public List<Object[]> queryForListArray(String sql, Object[] params) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        printSQL(sql, params);

        Connection conn = null;
        try {
            conn = getConnection();
            // No row limit is set, so every row comes back. Any per-thread settings left from
            // earlier calls are applied and then cleared.
            return this.query(conn, sql, JdbcHandlerHelper.LIST_ARRAY_RS_HANDLER, params);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(conn);
        }
    }

    @Override
    public List<Object[]> queryForListArray(String namedSql, Map<String, Object> paramsMap) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return queryForListArray(mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public <T> T queryForBean(final Class<T> beanClass, String sql) throws SQLException {
        return queryForBean(beanClass, sql, (Object[]) null);
    }

    @Override
    public <T> T queryForBean(final Class<T> beanClass, String sql, Object[] params) throws SQLException {
        Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        printSQL(sql, params);

        Connection conn = null;
        try {
            conn = getConnection();
            setFetchSize(1);
            setMaxRows(1);
            return this.query(conn, sql, new ResultSetHandler<T>() {
                @Override
                public T handle(final ResultSet rs) throws SQLException {
                    // No row gives null for every kind of target.
                    if (!rs.next()) return null;
                    // Scalar targets read only column 1, converted by processColumn. For a String
                    // target, SQL NULL becomes "".
                    if (JdbcUtils.isScalarType(beanClass)) {
                        // simple int, byte, string, long, etc. -  works for anything that resultset can do
                        return (T) RowProcessor.processColumn(rs, 1, beanClass);
                    } else if (beanClass.isEnum()) {
                        // The first column's text goes through the enum's static valueOf. SQL NULL
                        // becomes the text "null", and any text that is not a constant name ends
                        // in the SQLException below.
                        Object val = String.valueOf(rs.getObject(1));

                        try {
                            Method valueOf = beanClass.getMethod("valueOf", String.class);
                            val = valueOf.invoke(null, val);
                            return (T) val;
                        } catch (Exception e) {
                            throw new SQLException("Cannot convert to enum<" + beanClass.getName() + "> by value: " + val);
                        }
                    } else {
                        // Columns are matched to bean properties by label, or by name when the
                        // label is empty. For a Map target no column matches, so mapRow returns
                        // null. mapRow also returns null when no column matches any property, or
                        // when building the bean throws.
                        int[] columnToFieldsMapping = RowProcessor.mapColumnsToBeanFieldsIndex(rs.getMetaData(), beanClass);
                        return RowProcessor.mapRow(rs, beanClass, columnToFieldsMapping);
                    }
                }
            }, params);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(conn);
        }
    }

    @Override
    public <T> T queryForBean(Class<T> beanClass, String namedSql, Map<String, Object> paramsMap) throws SQLException {
        Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");

        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return queryForBean(beanClass, mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public <T> List<T> queryForList(final Class<T> beanClass, String sql) throws SQLException {
        return queryForList(beanClass, sql, (Object[]) null);
    }

    @Override
    public <T> List<T> queryForList(final Class<T> beanClass, String sql, final int page, final int pagesize) throws SQLException {
        return queryForList(beanClass, dialect.getPaginationSQL(sql, page, pagesize), (Object[]) null);
    }

    @Override
    public <T> List<T> queryForList(final Class<T> beanClass, String sql, Object[] params) throws SQLException {
        Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        printSQL(sql, params);

        Connection conn = null;
        try {
            conn = getConnection();
            return this.query(conn, sql, new ResultSetHandler<List<T>>() {
                @Override
                public List<T> handle(ResultSet rs) throws SQLException {
                    // An empty result gives an empty list.
                    if (!rs.next()) return new ArrayList<>(0);

                    List<T> results = new ArrayList<>(50);
                    if (JdbcUtils.isScalarType(beanClass)) {
                        // simple int, byte, string, long, etc.
                        do {
                            results.add((T) RowProcessor.processColumn(rs, 1, beanClass));
                        } while (rs.next());
                    } else if (beanClass.isEnum()) {
                        //支持枚举类型
                        do {
                            Object val = String.valueOf(rs.getObject(1));
                            try {
                                Method valueOf = beanClass.getMethod("valueOf", String.class);
                                val = valueOf.invoke(null, val);
                                results.add((T) val);
                            } catch (Exception e) {
                                throw new SQLException("Cannot convert to enum<" + beanClass.getName() + "> by value: " + val);
                            }
                        } while (rs.next());

                        return results;
                    } else if (!ResultSet.class.isAssignableFrom(beanClass)) {
                        // orm mapping
                        int[] columnToFieldsMapping = RowProcessor.mapColumnsToBeanFieldsIndex(rs.getMetaData(), beanClass);
                        do {
                            results.add(RowProcessor.mapRow(rs, beanClass, columnToFieldsMapping));
                        } while (rs.next());
                    } else {
                        do {
                            // Each entry is the same ResultSet object, which the inner query
                            // closes before the list is returned.
                            results.add((T) rs);
                        } while (rs.next());

                        return results;
                    }

                    return results;
                }
            }, params);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(conn);
        }
    }

    @Override
    public <T> List<T> queryForList(Class<T> beanClass, String sql, Object[] params, int page, int pagesize) throws SQLException {
        return queryForList(beanClass, dialect.getPaginationSQL(sql, page, pagesize), params);
    }

    @Override
    public <T> List<T> queryForList(Class<T> beanClass, String namedSql, Map<String, Object> paramsMap) throws SQLException {
        Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");

        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return queryForList(beanClass, mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public <T> List<T> queryForList(Class<T> beanClass, String namedSql, Map<String, Object> paramsMap, int page, int pagesize) throws SQLException {
        Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");

        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return queryForList(beanClass, dialect.getPaginationSQL(mappedSql.getPreparedStatementSQL(), page, pagesize), mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public Map<String, Object> queryForMap(String sql) throws SQLException {
        return queryForMap(sql, (Object[]) null);
    }

    @Override
    public Map<String, Object> queryForMap(String sql, Object[] params) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        printSQL(sql, params);

        Connection conn = null;
        try {
            conn = getConnection();
            // MAP_RS_HANDLER decides how rows are shaped. No fetch or max-row limit is set here.
            return this.query(conn, sql, JdbcHandlerHelper.MAP_RS_HANDLER, params);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(conn);
        }
    }

    @Override
    public Map<String, Object> queryForMap(String namedSql, Map<String, Object> paramsMap) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return queryForMap(mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public List<Map<String, Object>> queryForListMap(String sql) throws SQLException {
        return queryForListMap(sql, (Object[]) null);
    }

    @Override
    public List<Map<String, Object>> queryForListMap(String sql, int page, int pagesize) throws SQLException {
        return queryForListMap(dialect.getPaginationSQL(sql, page, pagesize), (Object[]) null);
    }

    @Override
    public List<Map<String, Object>> queryForListMap(String sql, Object[] params) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        printSQL(sql, params);

        Connection conn = null;
        try {
            conn = getConnection();
            return this.query(conn, sql, JdbcHandlerHelper.LIST_MAP_RS_HANDLER, params);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(conn);
        }
    }

    @Override
    public List<Map<String, Object>> queryForListMap(String sql, Object[] params, int page, int pagesize) throws SQLException {
        return queryForListMap(dialect.getPaginationSQL(sql, page, pagesize), params);
    }

    @Override
    public List<Map<String, Object>> queryForListMap(String namedSql, Map<String, Object> paramsMap) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return queryForListMap(mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public List<Map<String, Object>> queryForListMap(String namedSql, Map<String, Object> paramsMap, int page, int pagesize) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, paramsMap);
        return queryForListMap(dialect.getPaginationSQL(mappedSql.getPreparedStatementSQL(), page, pagesize), mappedSql.getPreparedStatementParameterValues());
    }

    @Override
    public <T> void streamQuery(Class<T> beanClass, String sql, StreamResultHandler<T> resultHandler, int batchFetchSize) throws SQLException {
        streamQuery(beanClass, sql, (Object[]) null, resultHandler, batchFetchSize);
    }

    @Override
    public <T> void streamQuery(final Class<T> beanClass, String sql, Object[] params, final StreamResultHandler<T> resultHandler, int batchFetchSize) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        Assert.notNull(resultHandler, "The interface<StreamResultHandler> parameter is required!");
        printSQL(sql, params);

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // A batchFetchSize of 0 or less becomes 1.
        int fetchSize = Math.max(1, batchFetchSize);

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            applyStatementSettings(pstmt);
            // Set after applyStatementSettings, so it replaces any per-thread fetch size. For
            // MySQL, Integer.MIN_VALUE tells Connector/J to stream rows one at a time instead of
            // loading the whole result. Every other dialect gets the clamped fetchSize.
            if (dialect instanceof MySQLDialect)
                pstmt.setFetchSize(Integer.MIN_VALUE);
            else if (dialect instanceof OracleDialect)
                pstmt.setFetchSize(fetchSize);
            else
                pstmt.setFetchSize(fetchSize);

            JdbcUtils.fillStatement(pstmt, params);
            rs = pstmt.executeQuery();

            int rowNum = 0;
            // An empty result still calls the handler once, with a null row, count 0 and the done
            // flag set.
            if (!rs.next()) {
                resultHandler.handle(null, 0, true);
                return;
            }

            final boolean isScalarType = JdbcUtils.isScalarType(beanClass);

            if (isScalarType) {
                // simple int, byte, string, long, etc.
                do {
                    // Rows are numbered from 1 with the done flag false. After the last row, one
                    // closing call passes null, the total count and true. Three rows give calls 1,
                    // 2, 3, then (null, 3, true).
                    resultHandler.handle((T) RowProcessor.processColumn(rs, 1, beanClass), ++rowNum, false);
                } while (rs.next());
            } else if (beanClass.isEnum()) {
                //支持枚举类型
                String val = null;
                try {
                    do {
                        // val keeps the text of the row being converted, so the error message
                        // names the value that failed. Any exception from the handler inside this
                        // loop is also turned into that conversion SQLException.
                        val = String.valueOf(rs.getObject(1));
                        Method valueOf = beanClass.getMethod("valueOf", String.class);
                        resultHandler.handle((T) valueOf.invoke(null, val), ++rowNum, false);
                    } while (rs.next());
                } catch (Exception e) {
                    throw new SQLException("Cannot convert to enum<" + beanClass.getName() + "> by value: " + val);
                }
            } else if (!ResultSet.class.isAssignableFrom(beanClass)) {
                // orm mapping
                int[] columnToFieldsMapping = RowProcessor.mapColumnsToBeanFieldsIndex(rs.getMetaData(), beanClass);
                do {
                    // The mapping is computed once for the stream, and each row is built into a
                    // new bean before the handler gets it.
                    resultHandler.handle(RowProcessor.mapRow(rs, beanClass, columnToFieldsMapping), ++rowNum, false);
                } while (rs.next());
            } else {
                do {
                    // The handler gets the live cursor positioned on each row. It must read the
                    // row before returning, because the loop then moves the cursor on.
                    resultHandler.handle((T) rs, ++rowNum, false);
                } while (rs.next());
            }

            resultHandler.handle(null, rowNum, true);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(rs);
            close(pstmt);
            close(conn);
            clearStatementSettings();
        }
    }

    @Override
    public <T> void streamQuery(final Class<T> beanClass, String namedSql, Map<String, Object> params, final StreamResultHandler<T> resultHandler, int batchFetchSize) throws SQLException {
        Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");

        PreparedSQL mappedSql = parseNamedSql(namedSql, params);

        streamQuery(beanClass, mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues(), resultHandler, batchFetchSize);
    }

    @Override
    public void streamQuery(String sql, StreamResultHandler<Map<String, Object>> resultHandler, int batchFetchSize) throws SQLException {
        streamQuery(sql, (Object[]) null, resultHandler, batchFetchSize);
    }

    @Override
    public void streamQuery(String sql, Object[] params, final StreamResultHandler<Map<String, Object>> resultHandler, int batchFetchSize) throws SQLException {
        Assert.notEmpty(sql, "The sql statement cannot be empty!");
        Assert.notNull(resultHandler, "The interface<StreamResultHandler> parameter is required!");
        printSQL(sql, params);


        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        int fetchSize = Math.max(1, batchFetchSize);
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            applyStatementSettings(pstmt);
            if (dialect instanceof MySQLDialect)
                pstmt.setFetchSize(Integer.MIN_VALUE);
            else if (dialect instanceof OracleDialect)
                pstmt.setFetchSize(fetchSize);
            else
                pstmt.setFetchSize(fetchSize);

            JdbcUtils.fillStatement(pstmt, params);
            rs = pstmt.executeQuery();

            int rowNum = 0;
            if (!rs.next()) {
                resultHandler.handle(null, 0, true);
                return;
            }

            // orm mapping
            final ResultSetMetaData rsmd = rs.getMetaData();
            // Column names are resolved once, preferring the label over the name. Index 0 is left
            // unused so that JDBC's 1-based column numbers can be used directly.
            final int cols = rsmd.getColumnCount();
            final String[] colnames = new String[cols + 1];
            for (int i = 1; i <= cols; i++) {
                String colName = rsmd.getColumnLabel(i);
                if (null == colName || colName.length() == 0) colName = rsmd.getColumnName(i);
                colnames[i] = colName;
            }

            Map<String, Object> result = null;
            do {
                // Each row gets a new case-insensitive map, so the handler may keep it.
                // nullCheckColumnValue turns SQL NULL into "" for character and CLOB types and
                // leaves other NULLs as null.
                result = new CaseInsensitiveMap<>(cols);
                for (int i = 1; i <= cols; i++) {
                    result.put(colnames[i], RowProcessor.nullCheckColumnValue(rs, i, rsmd));
                }

                resultHandler.handle(result, ++rowNum, false);
            } while (rs.next());

            resultHandler.handle(null, rowNum, true);
        } catch (SQLException e) {
            throw e;
        } finally {
            close(rs);
            close(pstmt);
            close(conn);
            clearStatementSettings();
        }
    }

    @Override
    public void streamQuery(String namedSql, Map<String, Object> params, StreamResultHandler<Map<String, Object>> resultHandler, int batchFetchSize) throws SQLException {
        PreparedSQL mappedSql = parseNamedSql(namedSql, params);

        streamQuery(mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues(), resultHandler, batchFetchSize);
    }

    @Override
    public <T> T callProcedure(String prepareCallSql, CallableStatementHandler<T> callableStatementHandler) throws SQLException {
        Assert.notEmpty(prepareCallSql, "The argument <prepareCallSql> is required, when invoke callProcedure(String prepareCallSql, CallableStatementHandler<T> callableStatementHandler)!");
        Assert.notNull(callableStatementHandler, "The argument <CallableStatementHandler> is required, when invoke callProcedure(String prepareCallSql, CallableStatementHandler<T> callableStatementHandler)");
        printSQL(prepareCallSql, (Object[]) null);

        Connection conn = null;
        CallableStatement cstmt = null;
        try {
            conn = getConnection();
            cstmt = conn.prepareCall(prepareCallSql);
            applyStatementSettings(cstmt);
            return callableStatementHandler.handle(cstmt);
        } catch (SQLException e) {
            // Any SQLException, including one thrown by the handler, is wrapped with the call text
            // attached.
            throw new SQLException("Failed to call procedure [ " + prepareCallSql + " ]", e);
        } finally {
            close(cstmt);
            close(conn);
            clearStatementSettings();
        }
    }

    @Override
    public boolean isTableExists(final String tableName) {
        if (tableName == null) {
            // Failures are turned into the unchecked DBException, so this method declares no
            // SQLException.
            throw new DBException("The argument `tableName` must not be null.");
        }
        boolean checkTableExists = false;

        Connection conn = null;
        try {
            conn = getConnection();
            // The dialect decides how existence is checked, using the open connection.
            checkTableExists = dialect.checkTableExists(tableName, conn);
        } catch (SQLException e) {
            throw new DBException(e);
        } finally {
            close(conn);
        }
        return checkTableExists;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Returns the connection bound to the current Spring transaction when there is one;
        // otherwise a new connection from the DataSource.
        return DataSourceUtils.getConnection(this.getDataSource());
    }

    @Override
    public void closeConnection(Connection connection) {
        close(connection);
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        // Negative values are ignored and keep any value already stored. A stored value stays for
        // this thread until a query, stream or procedure call applies and clears it; updates,
        // batches and the execute methods neither apply nor clear it.
        if (seconds >= 0)
            STATEMENT_SETTINGS.get().put("query_timeout", Integer.valueOf(seconds));
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        if (rows >= 0)
            STATEMENT_SETTINGS.get().put("fetch_size", Integer.valueOf(rows));
    }

    @Override
    public void setMaxRows(int maxRows) throws SQLException {
        if (maxRows >= 0)
            STATEMENT_SETTINGS.get().put("max_rows", Integer.valueOf(maxRows));
    }

    @Override
    public boolean isConnectReachable() {
        Connection conn = null;
        try {
            // Takes a connection straight from the DataSource, skipping DataSourceUtils, and
            // closes it directly. isValid(1) waits at most one second.
            conn = getDataSource().getConnection();
            return conn.isValid(1);
        } catch (SQLException e) {
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOGGER.error("Failed to close Connection after invoked `isConnectReachable()`.", e);
                }
            }
        }
    }

    //---------------------------------------------------------------------
    // Implementation of InitializingBean
    //---------------------------------------------------------------------

    @Override
    public void afterPropertiesSet() throws Exception {
        // Fails at startup when no DataSource is set.
        if (this.getDataSource() == null) {
            throw new BeanInitializationException("Property `dataSource` is required.");
        }
        Connection conn = null;
        try {
            conn = this.getDataSource().getConnection();
            DatabaseMetaData metaData = conn.getMetaData();
            this._name = metaData.getURL();
            // The dialect is picked from the lower-cased driver name and the URL. This connection
            // came from the DataSource directly, so it is closed directly below.
            this.dialect = Dialect.getDialect(metaData.getDriverName().toLowerCase(), metaData.getURL());
        } catch (SQLException e) {
            throw e;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOGGER.error("Failed to close Connection after invoked `afterPropertiesSet()`.", e);
                }
            }
        }
    }

    //---------------------------------------------------------------------
    // Getters and Setters
    //---------------------------------------------------------------------

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public boolean isShowSQL() {
        return showSQL;
    }

    public void setShowSQL(boolean showSQL) {
        this.showSQL = showSQL;
    }

    //---------------------------------------------------------------------
    // utils methods.
    //---------------------------------------------------------------------

    private void applyStatementSettings(Statement stmt) {
        // apply QueryTimeout
        Integer queryTimeout = STATEMENT_SETTINGS.get().get("query_timeout");
        if (queryTimeout != null) {
            try {
                stmt.setQueryTimeout(queryTimeout.intValue());
            } catch (SQLException e) {
                LOGGER.error("Failed to set Statement QueryTimeout by value<" + queryTimeout + ">!", e);
            }
        }
        // apply FetchSize
        Integer fetchSize = STATEMENT_SETTINGS.get().get("fetch_size");
        if (fetchSize != null) {
            try {
                stmt.setFetchSize(fetchSize.intValue());
            } catch (SQLException e) {
                LOGGER.error("Failed to set Statement FetchSize by value<" + fetchSize + ">!", e);
            }
        }
        // apply MaxRows
        Integer maxRows = STATEMENT_SETTINGS.get().get("max_rows");
        if (maxRows != null) {
            try {
                stmt.setMaxRows(maxRows.intValue());
            } catch (SQLException e) {
                LOGGER.error("Failed to set Statement MaxRows by value<" + maxRows + ">!", e);
            }
        }
    }

    private void clearStatementSettings() {
        // Clears all three settings at once, so the next statement starts from the driver
        // defaults.
        STATEMENT_SETTINGS.get().clear();
    }

    private void close(Connection conn) {
        if (conn == null) return;
        // Releasing through DataSourceUtils closes the connection unless it belongs to the current
        // Spring transaction, in which case it stays open for that transaction.
        DataSourceUtils.releaseConnection(conn, getDataSource());
    }

    private void close(Statement stmt) {
        if (stmt == null) return;
        try {
            stmt.close();
        } catch (SQLException e) {
            LOGGER.error("Failed to close java.sql.Statement!", e);
        }
    }

    private void close(ResultSet rs) {
        if (rs == null) return;
        try {
            rs.close();
        } catch (SQLException e) {
            LOGGER.error("Failed to close java.sql.ResultSet!", e);
        }
    }

    private String replaceSQLVars(String sqlWithVars, Map<String, Object> paramsMap) {
        // The SQL is returned unchanged when it has no "#{" or there are no parameters. Otherwise
        // the placeholders are replaced in the SQL text before the named-parameter parsing step.
        if (sqlWithVars == null || sqlWithVars.indexOf("#{") == -1 || (paramsMap == null || paramsMap.isEmpty()))
            return sqlWithVars;

        return JdbcHandlerHelper.SQL_VARS_PARSER.replacePlaceholders(sqlWithVars, paramsMap);
    }

    private void printSQL(String sql, Object[] params) {
        // Printing is skipped entirely unless showSQL is on.
        if (isShowSQL()) {
            JdbcUtils.printSQL(sql, params);
        }
    }

    private void printSQL(String sql, Map<String, Object> paramsMap) {
        if (isShowSQL()) {
            JdbcUtils.printSQL(sql, paramsMap);
        }
    }
}
