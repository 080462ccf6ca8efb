package com.obrifen.jdbc.spring;

import com.obrifen.jdbc.CallableStatementHandler;
import com.obrifen.jdbc.ConnectionHandler;
import com.obrifen.jdbc.PreparedStatementFiller;
import com.obrifen.jdbc.PreparedStatementHandler;
import com.obrifen.jdbc.StatementHandler;
import com.obrifen.jdbc.resultset.ResultSetHandler;
import com.obrifen.jdbc.resultset.RowMapper;
import com.obrifen.jdbc.resultset.StreamResultHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * jdbc handler template focus on database operation,
 * dispatch with all kinds of operations(update, query, call sp),
 * and provides automatically connection open and close.
 * <br/>
 *
 */
public interface JdbcHandlerTemplate {

    //----------------------------------update methods-------------------------------------

    /**
     * Execute update to sql statement.
     * <p>
     *     <li> Note: it should notice transaction boundary </p></li>
     *
     * @param sql sql statement
     * @return the number of rows affected
     */
    int executeUpdate(String sql) throws SQLException;

    /**
     * Execute update of prepared sql statement with parameters.
     * <p>
     *     <li> Note: it should notice transaction boundary </p></li>
     *
     * @param sql sql statement
     * @return the number of rows affected
     */
    int executeUpdate(String sql, Object[] params) throws SQLException;

    /**
     * Execute update of prepared sql statement with parameters,
     * if getGeneratedKey is true, then return the generated key
     * for a new row.
     * <p>
     *     <li> Note: it should notice transaction boundary </p></li>
     *
     * @param sql sql statement
     * @param getGeneratedKey if get the generated key for a new row
     *
     * @return the generated key or the row count
     */
    long executeUpdate(String sql, Object[] params, boolean getGeneratedKey) throws SQLException;

    /**
     * Execute update of prepared sql statement with parameters.
     * <p>
     *     <li> Note: it should notice transaction boundary </p></li>
     *
     * @param sql sql statement
     * @return the number of rows affected
     */
    int executeUpdate(String sql, Map<String, Object> params) throws SQLException;

    /**
     * Execute update of prepared sql statement with parameters,
     * if getGeneratedKey is true, then return the generated key
     * for a new row.
     * <p>
     *     <li> Note: in auto-commit false mode, it should notice transaction boundary </p></li>
     *
     * @param sql sql statement
     * @param getGeneratedKey if get the generated key for a new row
     *
     * @return the generated key or the row count
     */
    long executeUpdate(String sql, Map<String, Object> params, boolean getGeneratedKey) throws SQLException;

    /**
     * Execute update to a prepared sql statement with a parameter filler.
     * <p>
     *     <li> Note: it should notice transaction boundary </p></li>
     *
     * @param sql sql statement
     * @param filler parameter filler of PreparedStatement instance
     *
     * @return the number of rows affected
     */
    int executeUpdate(String sql, PreparedStatementFiller filler) throws SQLException;

    //------------------------------execute operation----------------------------------------

    /**
     * always use prepared statement to execute the sql.
     * <p>
     *     <li> Note: it should notice transaction boundary </p></li>
     *
     * @param sql given sql
     * @param psHandler given prepared statement handler
     *
     * @return the execute result of PreparedStatementHandler, if it has.
     */
    <T> T execute(String sql, PreparedStatementHandler<T> psHandler) throws SQLException;

    /**
     * execute operation to a single sql statement,
     * it will be notice transaction boundary.
     * <p>
     *     <li> Note: it should notice transaction boundary </p></li>
     *
     * @param statementHandler statement handler
     *
     * @return the operation result of StatementHandler, if it has.
     */
    <T> T execute(StatementHandler<T> statementHandler) throws SQLException;

    /**
     * execute connection operation,
     * it should be used in big operation,
     * it will be notice transaction boundary.
     * <p>
     *     <li> Note: it should notice transaction boundary </p></li>
     *
     * @param connHandler connection handler
     *
     * @return the operation result of ConnectionHandler, if it has.
     */
    <T> T execute(ConnectionHandler<T> connHandler) throws SQLException;

    //------------------------------batch operation----------------------------------------

    /**
     * jdbc batch operation of a set of sqls,
     * it's based on jdbc statement,
     * batchSize mean each batch job count,
     * user should manager transaction by self.
     * <p>
     *     <li> Note: it should notice transaction boundary </p></li>
     *
     * @param sqls the sql array
     * @param batchSize batch job count
     *
     * @return the operation result array of each batch, if it has.
     */
    int[] batchUpdate(String[] sqls, int batchSize) throws SQLException;

    /**
     * jdbc batch operation of a set of sqls,
     * it's based on jdbc prepared statement,
     * batchSize mean each batch job count,
     * user should manager transaction by self.
     * <p>
     *     <li> Note: it should notice transaction boundary </p></li>
     *
     * @param sql the sql statement
     * @param parasList the parameters list of sql
     * @param batchSize batch job count
     *
     * @return the operation result array of each batch, if it has.
     */
    int[] batchUpdate(String sql, List<Object[]> parasList, int batchSize) throws SQLException;

    //------------------------------query methods-------------------------------------

    /**
     *
     * @param sql sql statement for select
     * @param resultsetHandler result set handler
     *
     * @return the result of the result set handler.
     */
    <T> T query(String sql, ResultSetHandler<T> resultsetHandler) throws SQLException;

    /**
     * <p>
     *     <li> Note: it does not support streaming resultset handler </p></li>
     *
     * @param sql sql statement for select
     * @param resultsetHandler result set handler
     * @param page the number of the page to handle, from 1
     * @param pagesize the count of the rows in a page
     *
     * @return the result of the result set handler.
     */
    <T> T query(String sql, ResultSetHandler<T> resultsetHandler, int page, int pagesize) throws SQLException;

    /**
     *
     * @param sql sql statement for select
     * @param resultsetHandler result set handler
     *
     * @return the result of the result set handler.
     */
    <T> T query(String sql, ResultSetHandler<T> resultsetHandler, Object[] paras) throws SQLException;

    /**
     * <p>
     *     <li> Note: it does not support streaming resultset handler </p></li>
     *
     * @param sql sql statement for select
     * @param resultsetHandler result set handler
     * @param page the number of the page to handle, from 1
     * @param pagesize the count of the rows in a page
     *
     * @return the result of the result set handler.
     */
    <T> T query(String sql, ResultSetHandler<T> resultsetHandler, Object[] paras, int page, int pagesize) throws SQLException;

    /**
     *
     * @param sql sql statement for select
     * @param resultsetHandler result set handler
     *
     * @return the result of the result set handler.
     */
    <T> T query(String sql, ResultSetHandler<T> resultsetHandler, Map<String, Object> paras) throws SQLException;

    /**
     * <p>
     *     <li> Note: it does not support streaming resultset handler </p></li>
     *
     * @param sql sql statement for select
     * @param resultsetHandler result set handler
     * @param page the number of the page to handle, from 1
     * @param pagesize the count of the rows in a page
     *
     * @return the result of the result set handler.
     */
    <T> T query(String sql, ResultSetHandler<T> resultsetHandler, Map<String, Object> paras, int page, int pagesize) throws SQLException;

    //------------------------------query list of objects methods-----------------------------------

    /**
     *
     * @param sql sql statement for select
     * @param rowMapper row mapper
     *
     * @return Collection of query from database.
     */
    <T> List<T> query(String sql, RowMapper<T> rowMapper) throws SQLException;

    /**
     * <p>
     *     <li> Note: it does not support streaming resultset handler </p></li>
     *
     * @param sql sql statement for select
     * @param rowMapper row mapper
     * @param page the number of the page to handle, from 1
     * @param pagesize the count of the rows in a page
     *
     * @return Collection of query from database.
     */
    <T> List<T> query(String sql, RowMapper<T> rowMapper, int page, int pagesize) throws SQLException;

    /**
     *
     * @param sql sql statement for select
     * @param rowMapper row mapper
     *
     * @return Collection of query from database.
     */
    <T> List<T> query(String sql, RowMapper<T> rowMapper, Object[] paras) throws SQLException;

    /**
     * <p>
     *     <li> Note: it does not support streaming resultset handler </p></li>
     *
     * @param sql sql statement for select
     * @param rowMapper row mapper
     * @param page the number of the page to handle, from 1
     * @param pagesize the count of the rows in a page
     *
     * @return Collection of query from database.
     */
    <T> List<T> query(String sql, RowMapper<T> rowMapper, Object[] paras, int page, int pagesize) throws SQLException;

    /**
     *
     * @param sql sql statement for select
     * @param rowMapper row mapper
     *
     * @return Collection of query from database.
     */
    <T> List<T> query(String sql, RowMapper<T> rowMapper, Map<String, Object> paras) throws SQLException;

    /**
     * <p>
     *     <li> Note: it does not support streaming resultset handler </p></li>
     *
     * @param sql sql statement for select
     * @param rowMapper row mapper
     * @param page the number of the page to handle, from 1
     * @param pagesize the count of the rows in a page
     *
     * @return Collection of query from database.
     */
    <T> List<T> query(String sql, RowMapper<T> rowMapper, Map<String, Object> paras, int page, int pagesize) throws SQLException;

    //------------------------------short hand methods for query---------------------------------

    /**
     *
     * @param sql sql statement for select
     *
     * @return a value object from database,
     */
    Object queryForObject(String sql) throws SQLException;

    /**
     *
     * @param sql sql statement for select
     * @param paras prepared parameters
     *
     * @return a value object from database,
     */
    Object queryForObject(String sql, Object[] paras) throws SQLException;

    /**
     *
     * @param sql sql statement for select
     * @param paras prepared parameters
     *
     * @return a value object from database,
     */
    Object queryForObject(String sql, Map<String, Object> paras) throws SQLException;

    /**
     *
     * @param sql sql statement for select
     *
     * @return a value object from database,
     */
    Integer queryForInteger(String sql) throws SQLException;

    /**
     * helps get value of Integer type field
     *
     * @param sql sql statement for select
     * @param paras prepared parameters
     *
     * @return integer type value
     */
    Integer queryForInteger(String sql, Object[] paras) throws SQLException;

    /**
     * helps get value of Integer type field
     *
     * @param sql sql statement for select
     * @param paras prepared parameters
     *
     * @return integer type value
     */
    Integer queryForInteger(String sql, Map<String, Object> paras) throws SQLException;

    /**
     * helps get value of Long type field
     *
     * @param sql sql statement for query
     *
     * @return long type value
     */
    Long queryForLong(String sql) throws SQLException;

    /**
     * helps get value of Long type field
     *
     * @param sql sql statement for query
     * @param paras prepared parameters
     *
     * @return long type value
     */
    Long queryForLong(String sql, Object[] paras) throws SQLException;

    /**
     * helps get value of Long type field
     *
     * @param sql sql statement for query
     * @param paras prepared parameters
     *
     * @return long type value
     */
    Long queryForLong(String sql, Map<String, Object> paras) throws SQLException;

    /**
     * helps get value of Object[] type
     *
     * @param sql sql statement for query
     *
     * @return Object array
     */
    Object[] queryForArray(String sql) throws SQLException;

    /**
     * helps get value of Object[] type
     *
     * @param sql sql statement for query
     * @param paras prepared parameters
     *
     * @return Object array
     */
    Object[] queryForArray(String sql, Object[] paras) throws SQLException;

    /**
     * helps get value of Object[] type
     *
     * @param sql sql statement for query
     * @param paras prepared parameters
     *
     * @return Object array
     */
    Object[] queryForArray(String sql, Map<String, Object> paras) throws SQLException;

    /**
     *
     * @param sql sql statement
     * @return list of Object[]
     */
    List<Object[]> queryForListArray(String sql) throws SQLException;

    /**
     *
     * @param sql sql statement
     * @param paras prepared parameters
     *
     * @return list of Object[]
     */
    List<Object[]> queryForListArray(String sql, Object[] paras) throws SQLException;

    /**
     *
     * @param sql sql statement
     * @param paras prepared parameters
     *
     * @return list of Object[]
     */
    List<Object[]> queryForListArray(String sql, Map<String, Object> paras) throws SQLException;

    /**
     * helps get a bean instance without jdbc resources.
     *
     * @param beanCls bean class
     * @param sql sql statement
     *
     * @return bean instance
     */
    <T> T queryForBean(Class<T> beanCls, String sql) throws SQLException;

    /**
     * helps get a bean instance without jdbc resources.
     *
     * @param beanCls bean class
     * @param sql sql statement
     * @param paras prepared parameters
     *
     * @return bean instance
     */
    <T> T queryForBean(Class<T> beanCls, String sql, Object[] paras) throws SQLException;

    /**
     * helps get a bean instance without jdbc resources.
     *
     * @param beanCls bean class
     * @param sql sql statement
     * @param paras prepared parameters
     *
     * @return bean instance
     */
    <T> T queryForBean(Class<T> beanCls, String sql, Map<String, Object> paras) throws SQLException;

    /**
     *
     * @param beanCls bean class
     * @param sql sql statement for query
     *
     * @return bean list
     */
    <T> List<T> queryForList(Class<T> beanCls, String sql) throws SQLException;

    /**
     * <p>
     *     <li> Note: it does not support streaming resultset handler </p></li>
     *
     * @param beanCls bean class
     * @param sql sql statement for query
     * @param page the number of the page to handle, from 1
     * @param pagesize the count of the rows in a page
     *
     * @return bean list
     */
    <T> List<T> queryForList(Class<T> beanCls, String sql, int page, int pagesize) throws SQLException;

    /**
     *
     * @param beanCls bean class
     * @param sql sql statement for query
     * @param paras prepared parameters
     *
     * @return bean list
     */
    <T> List<T> queryForList(Class<T> beanCls, String sql, Object[] paras) throws SQLException;

    /**
     * <p>
     *     <li> Note: it does not support streaming resultset handler </p></li>
     *
     * @param beanCls bean class
     * @param sql sql statement for query
     * @param paras prepared parameters
     * @param page the number of the page to handle, from 1
     * @param pagesize the count of the rows in a page
     *
     * @return bean list
     */
    <T> List<T> queryForList(Class<T> beanCls, String sql, Object[] paras, int page, int pagesize) throws SQLException;

    /**
     *
     * @param beanCls bean class
     * @param sql sql statement for query
     * @param paras prepared parameters
     *
     * @return bean list
     */
    <T> List<T> queryForList(Class<T> beanCls, String sql, Map<String, Object> paras) throws SQLException;

    /**
     * <p>
     *     <li> Note: it does not support streaming resultset handler </p></li>
     *
     * @param beanCls bean class
     * @param sql sql statement for query
     * @param paras prepared parameters
     * @param page the number of the page to handle, from 1
     * @param pagesize the count of the rows in a page
     *
     * @return bean list
     */
    <T> List<T> queryForList(Class<T> beanCls, String sql, Map<String, Object> paras, int page, int pagesize) throws SQLException;

    /**
     * helps get a map instance without jdbc connection,
     * in this map, column name is key, column value is it's value
     *
     * @param sql sql statement
     *
     * @return result map
     */
    Map<String, Object> queryForMap(String sql) throws SQLException;

    /**
     * helps get a map instance without jdbc connection,
     * in this map, column name is key, column value is it's value
     *
     * @param sql sql statement
     * @param paras prepared parameters
     *
     * @return result map
     */
    Map<String, Object> queryForMap(String sql, Object[] paras) throws SQLException;

    /**
     * helps get a map instance without jdbc connection,
     * in this map, column name is key, column value is it's value
     *
     * @param sql sql statement
     * @param paras prepared parameters
     *
     * @return result map
     */
    Map<String, Object> queryForMap(String sql, Map<String, Object> paras) throws SQLException;

    /**
     * helps get list of maps without jdbc connection,
     * in a map, column name is key, column value is it's value
     *
     * @param sql sql statement for query
     *
     * @return result map list
     */
    List<Map<String, Object>> queryForListMap(String sql) throws SQLException;

    /**
     * helps get list of maps without jdbc connection,
     * in a map, column name is key, column value is it's value
     *
     * @param sql sql statement for query
     * @param page the number of the page to handle, from 1
     * @param pagesize the count of the rows in a page
     *
     * @return result map list
     */
    List<Map<String, Object>> queryForListMap(String sql, int page, int pagesize) throws SQLException;

    /**
     * helps get list of maps without jdbc connection,
     * in a map, column name is key, column value is it's value
     *
     * @param sql sql statement for query
     * @param paras prepared parameters
     *
     * @return result map list
     */
    List<Map<String, Object>> queryForListMap(String sql, Object[] paras) throws SQLException;

    /**
     * helps get list of maps without jdbc connection,
     * in a map, column name is key, column value is it's value
     *
     * @param sql sql statement for query
     * @param paras prepared parameters
     * @param page the number of the page to handle, from 1
     * @param pagesize the count of the rows in a page
     *
     * @return result map list
     */
    List<Map<String, Object>> queryForListMap(String sql, Object[] paras, int page, int pagesize) throws SQLException;

    /**
     * helps get list of maps without jdbc connection,
     * in a map, column name is key, column value is it's value
     *
     * @param sql sql statement for query
     * @param paras prepared parameters
     *
     * @return result map list
     */
    List<Map<String, Object>> queryForListMap(String sql, Map<String, Object> paras) throws SQLException;

    /**
     * helps get list of maps without jdbc connection,
     * in a map, column name is key, column value is it's value
     *
     * @param sql sql statement for query
     * @param paras prepared parameters
     * @param page the number of the page to handle, from 1
     * @param pagesize the count of the rows in a page
     *
     * @return result map list
     */
    List<Map<String, Object>> queryForListMap(String sql, Map<String, Object> paras, int page, int pagesize) throws SQLException;

    /**
     * helps streaming query the db to save larger result data
     *
     * @param beanCls row bean class
     * @param sql sql statement
     * @param streamRsHandler stream query result handler
     * @param fetchSize stream fetching size
     * @param <T> generic row bean
     */
    <T> void streamQuery(Class<T> beanCls, String sql, StreamResultHandler<T> streamRsHandler, int fetchSize) throws SQLException;

    /**
     * helps streaming query the db to save larger result data
     *
     * @param beanCls row bean class
     * @param sql sql statement
     * @param paras query parameters
     * @param streamRsHandler stream query result handler
     * @param fetchSize stream fetching size
     *
     * @param <T> generic row bean
     */
    <T> void streamQuery(Class<T> beanCls, String sql, Object[] paras, StreamResultHandler<T> streamRsHandler, int fetchSize) throws SQLException;

    /**
     * helps streaming query the db to save larger result data
     *
     * @param beanCls row bean class
     * @param sql sql statement
     * @param paras query parameters
     * @param streamRsHandler stream query result handler
     * @param fetchSize stream fetching size
     *
     * @param <T> generic row bean
     */
    <T> void streamQuery(Class<T> beanCls, String sql, Map<String, Object> paras, StreamResultHandler<T> streamRsHandler, int fetchSize) throws SQLException;

    /**
     * helps streaming query the db to save larger result data
     *
     * @param sql sql statement
     * @param streamRsHandler stream query result handler
     * @param fetchSize stream fetching size
     */
    void streamQuery(String sql, StreamResultHandler<Map<String, Object>> streamRsHandler, int fetchSize) throws SQLException;

    /**
     * helps streaming query the db to save larger result data
     *
     * @param sql sql statement
     * @param paras query parameters
     * @param streamRsHandler stream query result handler
     * @param fetchSize stream fetching size
     */
    void streamQuery(String sql, Object[] paras, StreamResultHandler<Map<String, Object>> streamRsHandler, int fetchSize) throws SQLException;

    /**
     * helps streaming query the db to save larger result data
     *
     * @param sql sql statement
     * @param paras query parameters
     * @param streamRsHandler stream query result handler
     * @param fetchSize stream fetching size
     */
    void streamQuery(String sql, Map<String, Object> paras, StreamResultHandler<Map<String, Object>> streamRsHandler, int fetchSize) throws SQLException;

    /**
     * call database sp or function
     *
     * @param callStatement sql call statement
     * @param cstmtHandler callable sp handler
     *
     * @return call result
     */
    <T> T callProcedure(String callStatement, CallableStatementHandler<T> cstmtHandler) throws SQLException;

    //------------------------------connection methods------------------------------------

    /**
     * check if the table name is exists in the database
     *
     * @param tableName table name
     *
     * @return true if the table exists
     */
    boolean isTableExists(String tableName);

    /**
     * get a connection from the db or connection pool
     *
     * @return a connection
     */
    Connection getConnection() throws SQLException;

    /**
     * close a connection
     *
     * @param connection the connection to close
     */
    void closeConnection(Connection connection);

    /**
     * set query timeout
     *
     * @param seconds query timeout
     */
    void setQueryTimeout(int seconds) throws SQLException;

    /**
     * set query fetch size
     *
     * @param size fetch size
     */
    void setFetchSize(int size) throws SQLException;

    /**
     * set max rows of query
     *
     * @param maxRows max rows of query
     */
    void setMaxRows(int maxRows) throws SQLException;

    /**
     * check if current database connection can be connected.
     *
     * @return connection valid flag - true = can be connected, false = can't be connected.
     */
    boolean isConnectReachable();

}
