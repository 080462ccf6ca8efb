package com.obrifen.jdbc;

import com.obrifen.jdbc.resultset.ResultSetHandler;
import com.obrifen.jdbc.resultset.RowMapper;
import com.obrifen.jdbc.resultset.StreamResultHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface JdbcHandler {

	// =====================================================================
	// Non-Query Methods
	// =====================================================================

	/**
	 * Create an Insert object with SQL segment.
	 * 
	 * @param table
	 *            The table name
	 * @return SQLSegment.Insert
	 * @throws SQLException
	 */
	SQLSegment.Insert insert(String table) throws SQLException;

	/**
	 * Create an Update object with SQL segment.
	 * 
	 * @param table
	 *            The table name
	 * @return SQLSegment.Update
	 * @throws SQLException
	 */
	SQLSegment.Update update(String table) throws SQLException;

	/**
	 * Create an Delete object with SQL segment.
	 * 
	 * @param table
	 *            The table name
	 * @return SQLSegment.Delete
	 * @throws SQLException
	 */
	SQLSegment.Delete delete(String table) throws SQLException;

	/**
	 * <p>
	 * perform a non-query SQL.<br>
	 * <code>
	 * String sql = "INSERT INTO user (name, pass, age) VALUES('alice', 'hey', 21)";<br>
	 * sql = "UPDATE user SET age = 22 WHERE name = 'alice'";<br>
	 * sql = "DELETE FROM user WHERE name = 'alice'";<br>
	 * </code>
	 * </p>
	 * 
	 * @param sql
	 *            The SQL
	 * @return the effect rows
	 * @throws SQLException
	 */
	int executeUpdate(String sql) throws SQLException;

	/**
	 * <p>
	 * perform an insert/update/delete SQL.<br>
	 * <code>
	 * String sql = "INSERT INTO user (name, pass, age) VALUES(?, ?, ?)";<br>
	 * Object[] params = new Object[] {"alice", "hey", 21};<br>
	 * executeUpdate(sql, params);<br>
	 * <br>
	 * sql = "UPDATE user SET age = ? WHERE name = ?";<br>
	 * params = new Object[] { 22, "alice" };<br>
	 * executeUpdate(sql, params);<br>
	 * <br>
	 * sql = "DELETE FROM user WHERE name = ?";<br>
	 * params = new Object[] { "alice" };<br>
	 * executeUpdate(sql, params);<br>
	 * </code>
	 * </p>
	 * 
	 * @param sql
	 *            The SQL
	 * @param params
	 *            The parameters
	 * @return the effect rows
	 * @throws SQLException
	 */
	int executeUpdate(String sql, Object[] params) throws SQLException;

	/**
	 * For example the sql is (jdbc:paramter numbers as ?<br>
	 * <i>INSERT INTO t_user (name, age) VALUES(?, 20);</i><br>
	 * <i>INSERT INTO t_user (name, age) VALUES (?, ?);</i><br>
	 * 
	 * @param sql
	 *            The SQL.
	 * @param params
	 *            The parameters.
	 * @param returnGenerateKeys
	 *            If true, and if auto-increment keys were generated, this will hold them after
	 *            execution. Otherwise, nothing is changed.
	 * @return the effect rows.
	 * @throws SQLException
	 */
	long executeUpdate(String sql, Object[] params, boolean returnGenerateKeys) throws SQLException;

	/**
	 * <p>
	 * perform an insert/update/delete SQL.<br>
	 * <code>
	 * String sql = "INSERT INTO user (name, pass, age) VALUES(:name, :pass, :age)";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("name", "alice");<br>
	 * paramMap.put("pass", "hey");<br>
	 * paramMap.put("age", 21);<br>
	 * executeUpdate(sql, paramMap);<br>
	 * <br>
	 * sql = "UPDATE user SET age = :age WHERE name = :name";<br>
	 * paramMap = new HashMap<>();<br>
	 * paramMap.put("name", "alice");<br>
	 * paramMap.put("age", 22);<br>
	 * executeUpdate(sql, paramMap);<br>
	 * <br>
	 * sql = "DELETE FROM user WHERE name = :name";<br>
	 * paramMap = new HashMap<>();<br>
	 * paramMap.put("name", "alice");<br>
	 * executeUpdate(sql, paramMap);<br>
	 * </code>
	 * </p>
	 * 
	 * @param sql
	 *            The SQL
	 * @param paramMap
	 *            The parameters
	 * @return the effect rows
	 */
	int executeUpdate(String sql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * @see #executeUpdate(String, Map)
	 * 
	 * @param sql
	 *            The SQL
	 * @param paramMap
	 *            The parameters
	 * @param returnGenerateKeys
	 *            If true, and if auto-increment keys were generated, this will hold them after
	 *            execution. Otherwise, nothing is changed.
	 * @return the effect rows.
	 * @throws SQLException
	 */
	long executeUpdate(String sql, Map<String, Object> paramMap, boolean returnGenerateKeys) throws SQLException;

	/**
	 * There is special usage of {@code null} in PreparedStatement.<br>
	 * For example:<br>
	 * <code>
	 * PreparedStatement ps = conn.prepareStatement(sql);<br>
	 * ps.setNull(1, Types.VARCHAR);<br>
	 * ps.setObject(2, null);<br>
	 * ps.setObject(3, param3);<br>
	 * ...<br>
	 * </code>
	 * 
	 * @param sql
	 *            The SQL
	 * @param filler
	 *            a {@link com.obrifen.jdbc.PreparedStatementFiller} instance<br>
	 *            must be not {@code null}<br>
	 * @return the effect for update SQL execution
	 * @throws SQLException
	 */
	int executeUpdate(String sql, PreparedStatementFiller filler) throws SQLException;

	/**
	 * @see PreparedStatementHandler
	 * 
	 * @param sql
	 *            The SQL string
	 * @param psCallback
	 *            Defined in callback <code>PreparedStatementHandler.handle(..)</code>
	 * @return the result
	 * @throws SQLException
	 */
	<T> T execute(String sql, PreparedStatementHandler<T> psCallback) throws SQLException;

	/**
	 * @see StatementHandler
	 * 
	 * @param stmtCallback
	 *            Defined in callback <code>StatementHandler.handle(..)</code>
	 * @return the result
	 * @throws SQLException
	 */
	<T> T execute(StatementHandler<T> stmtCallback) throws SQLException;

	/**
	 * @see ConnectionHandler
	 * 
	 * @param conCallback
	 *            Defined in callback <code>ConnectionHandler.handle(..)</code>
	 * @return the result
	 * @throws SQLException
	 */
	<T> T execute(ConnectionHandler<T> conCallback) throws SQLException;

	/**
	 * <code>
	 * // example 1<br>
	 * String[] stringSqls = new String[] {"SQL1", "SQL2", ...};<br>
	 * int batchSize = stringSqls.length;<br>
	 * int[] effectRows = batchUpdate(stringSqls, batchSize);<br>
	 * // example 2<br>
	 * String[] stringSqls = new String[] {"SQL1", "SQL2", ...};<br>
	 * int batchSize = stringSqls.length / 2;<br>
	 * int[] effectRows = batchUpdate(stringSqls, batchSize);<br>
	 * </code>
	 * 
	 * @param stringSqls
	 *            SQL array
	 * @param batchSize
	 *            Batch size for a commit executing
	 * @return An array of update count containing one element for each command in the batch. The
	 *         elements of the array are ordered according to the order in which commands were added
	 *         to the batch.
	 */
	int[] batchUpdate(String[] stringSqls, int batchSize) throws SQLException;

	/**
	 * <code>
	 * /&#42;&#42;<br>
	 * &#42; DELETE SQL -- STUDENTS<br>
	 * &#42;/<br>
	 * String updateSql = "DELETE FROM STUDENTS WHERE STUDENTID = ?";<br>
	 * List<Object[]> paramsList = new ArrayList<>();<br>
	 * Object[] params = null;<br>
	 * params = new String[] {1};<br>
	 * paramsList.add(params);<br>
	 * params = new String[] {2};<br>
	 * paramsList.add(params);<br>
	 * params = new String[] {3};<br>
	 * paramsList.add(params);<br>
	 * params = new String[] {4};<br>
	 * paramsList.add(params);<br>
	 * params = new String[] {5};<br>
	 * paramsList.add(params);<br>
	 * int batchSize = paramsList.size();<br>
	 * int[] effectRows = batchUpdate(updateSql, paramsList, batchSize);<br>
	 * <br>
	 * /&#42;&#42;<br>
	 * &#42; INSERT SQL -- STUDENTS<br>
	 * &#42;/<br>
	 * String updateSql = "INSERT INTO STUDENTS (STUDENTID, NAME) VALUES (?, ?)";<br>
	 * List<Object[]> paramsList = new ArrayList<>();<br>
	 * Object[] params = null;<br>
	 * params = new String[] {5, "Alice"};<br>
	 * paramsList.add(params);<br>
	 * params = new String[] {6, "Tom"};<br>
	 * paramsList.add(params);<br>
	 * params = new String[] {7, "Cathy"};<br>
	 * paramsList.add(params);<br>
	 * params = new String[] {8, "Lisa"};<br>
	 * paramsList.add(params);<br>
	 * params = new String[] {9, "Jack"};<br>
	 * paramsList.add(params);<br>
	 * int batchSize = paramsList.size();<br>
	 * int[] effectRows = batchUpdate(updateSql, paramsList, batchSize);<br>
	 * </code>
	 * 
	 * @param sql
	 *            SQL string
	 * @param paramsList
	 *            list of parameters, like: {{1, "Alice"}, {2, "Mark"}}<br>
	 * @param batchSize
	 *            Batch size for a commit executing
	 * @return An array of update count containing one element for each command in the batch. The
	 *         elements of the array are ordered according to the order in which commands were added
	 *         to the batch.
	 */
	int[] batchUpdate(String sql, List<Object[]> paramsList, int batchSize) throws SQLException;

	// =====================================================================
	// Query Methods of common-usage
	// =====================================================================

	/**
	 * <p>
	 * Using query SQL to retrieve result object.<br>
	 * <b>WARN: query SQL length must be >= 6</b><br>
	 * <code>
	 * String sql = "SELECT * FROM sys_user ORDER BY id ASC";<br>
	 * <b>Optional</b>:<br>
	 *     int offset = type -> 40;<br>
	 *     int limit = type -> 10;<br>
	 *     query(sql, ResultSetHandler, int offset, int limit);<br>
	 * </code>
	 * </p>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param handler
	 *            ResultSetHandler<T>
	 * @return The result object
	 * @throws SQLException
	 */
	<T> T query(String querySql, ResultSetHandler<T> handler) throws SQLException;

	/**
	 * @see #query(String, ResultSetHandler)
	 * 
	 * @param querySql
	 *            Query sql
	 * @param handler
	 *            ResultSetHandler
	 * @param offset
	 *            offset number
	 * @param limit
	 *            limit rows
	 * @return The result object
	 * @throws SQLException
	 */
	<T> T query(String querySql, ResultSetHandler<T> handler, int offset, int limit) throws SQLException;

	/**
	 * <p>
	 * Using query SQL to retrieve result object.<br>
	 * <b>WARN: query SQL length must be >= 6</b><br>
	 * <code>
	 * String sql = "SELECT * FROM sys_user WHERE number = ?";<br>
	 * Object[] params = new Object[] { "JA20150008" };<br>
	 * <b>Optional</b>:<br>
	 *     int offset = type -> 1;<br>
	 *     int limit = type -> 1;<br>
	 *     query(sql, ResultSetHandler, params, int offset, int limit);<br>
	 * </code>
	 * </p>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param handler
	 *            ResultSetHandler
	 * @param params
	 *            Arguments
	 * @return The result object
	 * @throws SQLException
	 */
	<T> T query(String querySql, ResultSetHandler<T> handler, Object[] params) throws SQLException;

	/**
	 * @see #query(String, ResultSetHandler, Object[])
	 * 
	 * @param querySql
	 *            Query sql
	 * @param handler
	 *            ResultSetHandler
	 * @param params
	 *            Arguments
	 * @param offset
	 *            offset number
	 * @param limit
	 *            limit rows
	 * @return The result object
	 * @throws SQLException
	 */
	<T> T query(String querySql, ResultSetHandler<T> handler, Object[] params, int offset, int limit) throws SQLException;

	/**
	 * <p>
	 * Using query SQL to retrieve result object.<br>
	 * <b>WARN: query SQL length must be >= 6</b><br>
	 * <code>
	 * String sql = "SELECT * FROM sys_user WHERE number = :number";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("number", "JA20150008");<br>
	 * <b>Optional</b>:<br>
	 *     int offset = type -> 1;<br>
	 *     int limit = type -> 1;<br>
	 *     query(sql, ResultSetHandler, paramMap, int offset, int limit);<br>
	 * </code>
	 * </p>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param handler
	 *            ResultSetHandler
	 * @param paramMap
	 *            Arguments
	 * @return The result object
	 * @throws SQLException
	 */
	<T> T query(String querySql, ResultSetHandler<T> handler, Map<String, Object> paramMap) throws SQLException;

	/**
	 * @see #query(String, ResultSetHandler, Map)
	 * 
	 * @param querySql
	 *            Query sql
	 * @param handler
	 *            ResultSetHandler
	 * @param paramMap
	 *            Arguments
	 * @param offset
	 *            offset number
	 * @param limit
	 *            limit rows
	 * @return The result object
	 * @throws SQLException
	 */
	<T> T query(String querySql, ResultSetHandler<T> handler, Map<String, Object> paramMap, int offset, int limit) throws SQLException;

	/**
	 * @see #query(String, ResultSetHandler)
	 * 
	 * @param querySql
	 *            Query sql
	 * @param rowMapper
	 *            RowMapper
	 * @return The result object
	 * @throws SQLException
	 */
	<T> List<T> query(String querySql, RowMapper<T> rowMapper) throws SQLException;

	/**
	 * @see #query(String, ResultSetHandler, int, int)
	 * 
	 * @param querySql
	 *            Query sql
	 * @param rowMapper
	 *            RowMapper
	 * @param offset
	 *            offset number
	 * @param limit
	 *            limit rows
	 * @return The result object
	 * @throws SQLException
	 */
	<T> List<T> query(String querySql, RowMapper<T> rowMapper, int offset, int limit) throws SQLException;

	/**
	 * @see #query(String, ResultSetHandler, Object[])
	 * 
	 * @param querySql
	 *            Query sql
	 * @param rowMapper
	 *            RowMapper
	 * @param params
	 *            Arguments
	 * @return The result object
	 * @throws SQLException
	 */
	<T> List<T> query(String querySql, RowMapper<T> rowMapper, Object[] params) throws SQLException;

	/**
	 * @see #query(String, ResultSetHandler, Object[], int, int)
	 * 
	 * @param querySql
	 *            Query sql
	 * @param rowMapper
	 *            RowMapper
	 * @param params
	 *            Arguments
	 * @param offset
	 *            offset number
	 * @param limit
	 *            limit rows
	 * @return The result object
	 * @throws SQLException
	 */
	<T> List<T> query(String querySql, RowMapper<T> rowMapper, Object[] params, int offset, int limit) throws SQLException;

	/**
	 * @see #query(String, ResultSetHandler, Map)
	 * 
	 * @param querySql
	 *            Query sql
	 * @param rowMapper
	 *            RowMapper
	 * @param paramMap
	 *            Arguments
	 * @return The result object
	 * @throws SQLException
	 */
	<T> List<T> query(String querySql, RowMapper<T> rowMapper, Map<String, Object> paramMap) throws SQLException;

	/**
	 * @see #query(String, ResultSetHandler, Map, int, int)
	 * 
	 * @param querySql
	 *            Query sql
	 * @param rowMapper
	 *            RowMapper
	 * @param paramMap
	 *            Arguments
	 * @param offset
	 *            offset number
	 * @param limit
	 *            limit rows
	 * @return The result object
	 * @throws SQLException
	 */
	<T> List<T> query(String querySql, RowMapper<T> rowMapper, Map<String, Object> paramMap, int offset, int limit) throws SQLException;

	/**
	 * Execute a query sql, and return first object, like:<br>
	 * <code>select count(*) from table_name;</code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @return first object
	 * @throws SQLException
	 */
	Object queryForObject(String querySql) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return first object, like:<br>
	 * <code>
	 * String sql = "select name from users where id = ?";<br>
	 * Object[] params = {101};<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select name from users where name = ? or address = ?";<br>
	 * Object[] params = {"alice", "shanghai"};<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            Arguments
	 * @return first object
	 * @throws SQLException
	 */
	Object queryForObject(String querySql, Object[] params) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return first object, like:<br>
	 * <code>
	 * String sql = "select name from users where id = :id";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("id", 101);<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select name from users where name = :name or address = :address";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("name", "alice");<br>
	 * paramMap.put("address", "shanghai");<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Arguments
	 * @return first object
	 * @throws SQLException
	 */
	Object queryForObject(String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * Execute a query sql, and return int object, like:<br>
	 * <code>
	 * select age from users where id = 202;
	 * </code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @return int object
	 * @throws SQLException
	 */
	Integer queryForInteger(String querySql) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return int object, like:<br>
	 * <code>
	 * select age from users where id = ?;
	 * Object[] params = {102};
	 * </code><br>
	 * or <br>
	 * <code>
	 * select EMPID from EMPLOYEES where first_name = ? and last_name = ?;
	 * Object[] params = {'Carol', 'White'};
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            Arguments
	 * @return int object
	 * @throws SQLException
	 */
	Integer queryForInteger(String querySql, Object[] params) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return int object, like:<br>
	 * <code>
	 * String sql = "select age from users where id = :id";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("id", 101);<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select age from users where name = :name or address = :address";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("name", "alice");<br>
	 * paramMap.put("address", "shanghai");<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Arguments
	 * @return int object
	 * @throws SQLException
	 */
	Integer queryForInteger(String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * Execute a query sql, and return long object, like:<br>
	 * <code>
	 * select count(*) from users;
	 * </code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @return long object
	 * @throws SQLException
	 */
	Long queryForLong(String querySql) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return long object, like:<br>
	 * <code>
	 * String sql = "select count(*) from users where name > ? and age < ?";<br>
	 * Object[] params = {"Alice", 25};<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select count(*) from users where name like ? and address = ?";<br>
	 * Object[] params = {"%alice%", "Shanghai"};<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select count(*) from users where maxTime > ? and stringValue > ?";<br>
	 * Object[] params = {CurrentTime-1year, "String..."};<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            Arguments
	 * @return long object
	 * @throws SQLException
	 */
	Long queryForLong(String querySql, Object[] params) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return long object, like:<br>
	 * <code>
	 * String sql = "select count(*) from users where name > :name and age < :age";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("name", "Alice");<br>
	 * paramMap.put("age", 25);<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select count(*) from users where name like :name and address = :address";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("name", "%alice%");<br>
	 * paramMap.put("address", "Shanghai");<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select count(*) from users where maxTime > :maxTime and stringValue > :stringValue";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("maxTime", CurrentTime-1year);<br>
	 * paramMap.put("stringValue", "String...");<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Arguments
	 * @return long object
	 * @throws SQLException
	 */
	Long queryForLong(String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * Execute a query sql, and return first row object array, like:<br>
	 * <code>
	 * select count(*), statusCode, TOP1(errorMsg) errorMsg from errorlogs group by statusCode;
	 * </code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @return first row object array
	 * @throws SQLException
	 */
	Object[] queryForArray(String querySql) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return first row object array, like:<br>
	 * <code>
	 * String sql = 'select * from users where id = ?';<br>
	 * Object[] params = 102;<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * select max(wages), min(wages), avg(wages) from EMPLOYEES where department = ?;
	 * String sql = "select * from users where first_name = ? and last_name = ?";<br>
	 * Object[] params = {'Carol', 'White'};<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            Arguments
	 * @return first row object array
	 * @throws SQLException
	 */
	Object[] queryForArray(String querySql, Object[] params) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return first row object array, like:<br>
	 * <code>
	 * String sql = "select * from users where id = :id";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("id", 101);<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select max(wages), min(wages), avg(wages) from EMPLOYEES where department = :department";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("department", "IT");<br>
	 * String sql = "select * from users where first_name = :firstName and last_name = :lastName";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("first_name", "Carol");<br>
	 * paramMap.put("last_name", "White");<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Arguments
	 * @return first row object array
	 * @throws SQLException
	 */
	Object[] queryForArray(String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * Execute a query sql, and return list object array, like:<br>
	 * <code>
	 * select * from users;
	 * </code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @return Object[] set
	 * @throws SQLException
	 */
	List<Object[]> queryForListArray(String querySql) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return list object array, like:<br>
	 * <code>
	 * String sql = 'select * from users where age > 35 and country = ?';<br>
	 * Object[] params = 102;<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            Arguments
	 * @return Object[] set
	 * @throws SQLException
	 */
	List<Object[]> queryForListArray(String querySql, Object[] params) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return list object array, like:<br>
	 * <code>
	 * String sql = "select * from users where age > 35 and country = :country";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("country", "China");<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Arguments
	 * @return Object[] set
	 * @throws SQLException
	 */
	List<Object[]> queryForListArray(String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return a bean object mapping with {@code beanClass}.<br>
	 * <code>
	 * String sql = "select * from users where id = ?";<br>
	 * Object[] params = {101};<br>
	 * Users bean = queryForBean(Users.class, sql, params);<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i><br>
	 * <i>WARN: The {@code beanClass} instance must use a no-argument constructor.</i>
	 * 
	 * @param <T>
	 *            The generic type
	 * @param beanClass
	 *            Mapping bean class
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            Arguments
	 * @return a bean object
	 * @throws SQLException
	 */
	<T> T queryForBean(Class<T> beanClass, String querySql, Object[] params) throws SQLException;

	/**
	 * @see queryForBean(Class<T>, String, Object[])
	 * 
	 * @param <T>
	 *            The generic type
	 * @param beanClass
	 *            Mapping bean class
	 * @param querySql
	 *            Query sql
	 * @return a bean object
	 * @throws SQLException
	 */
	<T> T queryForBean(Class<T> beanClass, String querySql) throws SQLException;

	/**
	 * Execute a query sql,<br>
	 * or else execute a query sql via preparedStatement, and return a bean object list mapping with
	 * {@code beanClass}.<br>
	 * <br>
	 * <b>Example 1:</b><br>
	 * <code>
	 * String sql = "select * from users";<br>
	 * List<MyUsers> beanList = queryForList(MyUsers.class, sql);<br>
	 * </code> <br>
	 * <b>Example 2:</b><br>
	 * <code>
	 * String sql = "select * from users where age > 18 and country = ?";<br>
	 * Object[] params = {"China"};<br>
	 * List<User> beanList = queryForList(User.class, sql, params);<br>
	 * </code><br>
	 * <b>Example 3:</b><br>
	 * <code>
	 * String sql = "select * from users where age > :age and country = :country";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("age", 18);<br>
	 * paramMap.put("country", "China");<br>
	 * List<CustomUserBean> beanList = queryForList(CustomUserBean.class, sql, paramMap);<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i><br>
	 * <i>WARN: The {@code beanClass} instance must use a no-argument constructor.</i>
	 * 
	 * @param <T>
	 *            The generic type
	 * @param beanClass
	 *            Mapping bean class
	 * @param querySql
	 *            Query sql
	 * @return List<T> bean object list
	 * @throws SQLException
	 */
	<T> List<T> queryForList(Class<T> beanClass, String querySql) throws SQLException;

	/**
	 * @see queryForList(Class<T>, String)
	 * 
	 * @param <T>
	 *            The generic type
	 * @param beanClass
	 *            Mapping bean class
	 * @param querySql
	 *            Query sql.
	 * @param offset
	 *            offset number.
	 * @param limit
	 *            limit rows
	 * @return List<T> bean object list
	 * @throws SQLException
	 */
	<T> List<T> queryForList(Class<T> beanClass, String querySql, int offset, int limit) throws SQLException;

	/**
	 * @see queryForList(Class<T>, String, Object[])
	 * 
	 * @param <T>
	 *            The generic type
	 * @param beanClass
	 *            Mapping bean class
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            SQL paramters.
	 * @return List<T> bean object list
	 * @throws SQLException
	 */
	<T> List<T> queryForList(Class<T> beanClass, String querySql, Object[] params) throws SQLException;

	/**
	 * @see queryForList(Class<T>, String, Object[], int, int)
	 * 
	 * @param <T>
	 *            The generic type
	 * @param beanClass
	 *            Mapping bean class
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            SQL paramters.
	 * @param offset
	 *            offset number.
	 * @param limit
	 *            limit rows
	 * @return List<T> bean object list
	 * @throws SQLException
	 */
	<T> List<T> queryForList(Class<T> beanClass, String querySql, Object[] params, int offset, int limit) throws SQLException;

	/**
	 * @see queryForList(Class<T>, String, Map<String, Object))
	 * 
	 * @param <T>
	 *            The generic type
	 * @param beanClass
	 *            Mapping bean class
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            SQL paramters with map.
	 * @return List<T> bean object list
	 * @throws SQLException
	 */
	<T> List<T> queryForList(Class<T> beanClass, String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * @see queryForList(Class<T>, String, Map<String, Object), int, int)
	 * 
	 * @param <T>
	 *            The generic type
	 * @param beanClass
	 *            Mapping bean class
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            SQL paramters with map.
	 * @param offset
	 *            offset number.
	 * @param limit
	 *            limit rows
	 * @return List<T> bean object list
	 * @throws SQLException
	 */
	<T> List<T> queryForList(Class<T> beanClass, String querySql, Map<String, Object> paramMap, int offset, int limit) throws SQLException;

	/**
	 * Execute a query sql, and return a one-row resultset map, like:<br>
	 * <code>
	 * select * from users where id = 102;
	 * </code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @return one row resultset map
	 * @throws SQLException
	 */
	Map<String, Object> queryForMap(String querySql) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return a one-row resultset map, like:<br>
	 * <code>
	 * String sql = "select * from users where id = ?";<br>
	 * Object[] params = {102};<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select * from users where first_name = ? and last_name = ?";<br>
	 * Object[] params = {'Carol', 'White'};<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select * from users where inserttime > ? and stringValue > ?";<br>
	 * Object[] params = {CurrentTime-1month, "String..."};<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            SQL pareamters
	 * @return one row resultset map
	 * @throws SQLException
	 */
	Map<String, Object> queryForMap(String querySql, Object[] params) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return a one-row resultset map, like:<br>
	 * <code>
	 * String sql = "select * from users where id = :id";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("id", 102);<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select * from users where first_name = :firstName and last_name = :lastName";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("firstName", 'Carol');<br>
	 * paramMap.put("lastName", 'White');<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select * from users where inserttime > :inserttime and stringValue > :stringValue";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("inserttime", CurrentTime-1month);<br>
	 * paramMap.put("stringValue", "String...");<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Map argument
	 * @return one row resultset map
	 * @throws SQLException
	 */
	Map<String, Object> queryForMap(String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * Execute a query sql, and return all row resultset map list, like:<br>
	 * <code>
	 * select * from users;
	 * </code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @return row resultset map list
	 * @throws SQLException
	 */
	List<Map<String, Object>> queryForListMap(String querySql) throws SQLException;

	/**
	 * @see queryForListMap(String, int, int)
	 * 
	 * @param querySql
	 *            Query sql
	 * @param offset
	 *            offset number
	 * @param limit
	 *            limit rows
	 * @return Rows resultset map list
	 * @throws SQLException
	 */
	List<Map<String, Object>> queryForListMap(String querySql, int offset, int limit) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return all-row resultset map, like:<br>
	 * <code>
	 * String sql = "select * from users where price > 12.13 and type = ?";<br>
	 * Object[] params = {PetType};<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select * from users where create_time > ?";<br>
	 * Object[] params = {CurrentTime-1month};<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select * from users where stringValue > ?";<br>
	 * Object[] params = {"String..."};<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            SQL pareamters
	 * @return List<Map<String, Object>> resultset map list
	 * @throws SQLException
	 */
	List<Map<String, Object>> queryForListMap(String querySql, Object[] params) throws SQLException;

	/**
	 * @see queryForListMap(String, Object[])
	 * 
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            SQL pareamters
	 * @param offset
	 *            offset number
	 * @param limit
	 *            limit rows
	 * @return List<Map<String, Object>> resultset map list
	 * @throws SQLException
	 */
	List<Map<String, Object>> queryForListMap(String querySql, Object[] params, int offset, int limit) throws SQLException;

	/**
	 * Execute a query sql via preparedStatement, and return all-row resultset map, like:<br>
	 * <code>
	 * String sql = "select * from users where price > 12.13 and type = :type";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("type", PetType);<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select * from users where create_time > :createTime";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("create_time", CurrentTime-1month);<br>
	 * </code><br>
	 * or <br>
	 * <code>
	 * String sql = "select * from users where stringValue > :stringValue";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("stringValue", "String...");<br>
	 * </code> <br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Map pareamters
	 * @return List<Map<String, Object>> resultset map list
	 * @throws SQLException
	 */
	List<Map<String, Object>> queryForListMap(String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * @see queryForListMap(String, Map<String, Object>)
	 * 
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Map paramters
	 * @param offset
	 *            offset number
	 * @param limit
	 *            limit rows
	 * @return List<Map<String, Object>> resultset map list
	 * @throws SQLException
	 */
	List<Map<String, Object>> queryForListMap(String querySql, Map<String, Object> paramMap, int offset, int limit) throws SQLException;

	// Datas Stream
	/**
	 * @see queryForList(Class<T>, String, Map<String, Object), int, int)
	 * 
	 * @param <T>
	 *            The generic type
	 * @param beanClass
	 *            Mapping bean class
	 * @param querySql
	 *            Query sql
	 * @param streamHandler
	 *            The Stream Handler
	 * @param fetchSize
	 *            The number of lines read at a time.
	 * @throws SQLException
	 */
	<T> void streamQuery(Class<T> beanClass, String querySql, StreamResultHandler<T> streamHandler, int fetchSize) throws SQLException;

	/**
	 * @see streamQuery(Class<T>, String, StreamResultHandler<T>, int)
	 * 
	 * @param <T>
	 *            The generic type
	 * @param beanClass
	 *            Mapping bean class
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            Parameters for preparedStatement
	 * @param streamHandler
	 *            The Stream Handler
	 * @param fetchSize
	 *            The number of lines read at a time.
	 * @throws SQLException
	 */
	<T> void streamQuery(Class<T> beanClass, String querySql, Object[] params, StreamResultHandler<T> streamHandler, int fetchSize) throws SQLException;

	/**
	 * @see streamQuery(Class<T>, String, StreamResultHandler<T>, int)
	 * 
	 * @param <T>
	 *            The generic type
	 * @param beanClass
	 *            Mapping bean class
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            SQL paramters with map.
	 * @param streamHandler
	 *            The Stream Handler
	 * @param fetchSize
	 *            The number of lines read at a time.
	 * @throws SQLException
	 */
	<T> void streamQuery(Class<T> beanClass, String querySql, Map<String, Object> paramMap, StreamResultHandler<T> streamHandler, int fetchSize) throws SQLException;

	/**
	 * @see streamQuery(Class<T>, String, StreamResultHandler<T>, int)
	 * 
	 * @param querySql
	 *            Query sql
	 * @param streamHandler
	 *            The Stream Handler
	 * @param fetchSize
	 *            The number of lines read at a time.
	 * @throws SQLException
	 */
	void streamQuery(String querySql, StreamResultHandler<Map<String, Object>> streamHandler, int fetchSize) throws SQLException;

	/**
	 * @see streamQuery(Class<T>, String, Object[], StreamResultHandler<T>, int)
	 * 
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            Parameters for preparedStatement
	 * @param streamHandler
	 *            The Stream Handler
	 * @param fetchSize
	 *            The number of lines read at a time.
	 * @throws SQLException
	 */
	void streamQuery(String querySql, Object[] params, StreamResultHandler<Map<String, Object>> streamHandler, int fetchSize) throws SQLException;

	/**
	 * @see streamQuery(Class<T>, String, Map<String, Object>, StreamResultHandler<T>, int)
	 * 
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            SQL paramters with map.
	 * @param streamHandler
	 *            The Stream Handler
	 * @param fetchSize
	 *            The number of lines read at a time.
	 * @throws SQLException
	 */
	void streamQuery(String querySql, Map<String, Object> paramMap, StreamResultHandler<Map<String, Object>> streamHandler, int fetchSize) throws SQLException;

	// =====================================================================
	// Store Procedure Methods
	// =====================================================================
	/**
	 * Call database prodecure,<br>
	 * <code>
	 * String sql = "{call procedure(Param1, Param2...)}";<br>
	 * CallableStatementHandler csCallback = new CallableStatementHandler() {<br>
	 *     &#64Override<br>
	 *     public Object handle(CallableStatement cs) throws SQLException {<br>
	 *         cs.setObject(1, Param1); // for Prodecure Params<br>
	 *         cs.setObject(2, Param2);<br>
	 *         ...<br>
	 *         cs.registerOutParameter(0, type); // for Output STRING Params<br>
	 *         return cs.execute();<br>
	 *     }<br>
	 * };<br>
	 * return callProcedure(sql, csCallback); // for Output STRING Params<br>
	 * <br>
	 * // for CURSOR Params<br>
	 * CallableStatementHandler csCallback = new CallableStatementHandler() {<br>
	 *     &#64Override<br>
	 *     public Object handle(CallableStatement cs) throws SQLException {<br>
	 *         cs.setObject(1, Param1); // for Prodecure Params<br>
	 *         cs.setObject(2, Param2);<br>
	 *         ...<br>
	 *         cs.registerOutParameter(1, OracleTypes.CURSOR); // find CURSOR Param<br>
	 *         cs.execute();<br>
	 *         return(ResultSet) cs.getObject(1); // get value by index<br>
	 *     }<br>
	 * };<br>
	 * return (ResultSet) callProcedure(sql, csCallback);<br>
	 * <br>
	 * </code><br>
	 * <i>WARN: the preparedSQL length must be >= 6</i>
	 * 
	 * @param querySql
	 *            Query sql
	 * @param csCallback
	 *            CallableStatementHandler<T><br>
	 *            Defined in callback <code>CallableStatementHandler.handle(..)</code>
	 * 
	 * @see CallableStatementHandler
	 * 
	 * @return the result value of procedure.
	 * @throws SQLException
	 */
	<T> T callProcedure(String querySql, CallableStatementHandler<T> csCallback) throws SQLException;

	// =====================================================================
	// Extra Methods
	// =====================================================================
	/**
	 * @param tableName
	 * @return true or false.
	 */
	boolean isTableExists(String tableName);

	/**
	 * Get a sequence value.
	 * 
	 * @param sequenceName
	 *            the sequence name
	 * @return the next sequence value by the DB.
	 * @throws SQLException
	 */
	long getNextSequenceValue(String sequenceName) throws SQLException;

	/**
	 * @return the database connection
	 * @throws SQLException
	 */
	Connection getConnection() throws SQLException;

	/**
	 * Set the query timeout.
	 * 
	 * @param seconds
	 *            the query timeout.
	 * @throws SQLException
	 */
	void setQueryTimeout(int seconds) throws SQLException;

	/**
	 * Set the fetch size.
	 * 
	 * @param size
	 * @throws SQLException
	 */
	void setFetchSize(int size) throws SQLException;

	/**
	 * Set the max rows.
	 * 
	 * @param maxRows
	 * @throws SQLException
	 */
	void setMaxRows(int maxRows) throws SQLException;

	/**
	 * @return Returns true if the database connection is live.
	 */
	boolean isConnectReachable();

	/**
	 * Shutdown the database connection and reconnect.
	 */
	void reconnect();

}
