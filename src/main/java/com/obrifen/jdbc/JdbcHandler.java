package com.obrifen.jdbc;

import com.obrifen.jdbc.jpa.JpaException;
import com.obrifen.jdbc.jpa.LazyList;
import com.obrifen.jdbc.resultset.ResultSetHandler;
import com.obrifen.jdbc.resultset.RowMapper;
import com.obrifen.jdbc.resultset.StreamResultHandler;

import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 该类主要封装JDBC对数据库常用的访问方法
 */
public interface JdbcHandler {

	// JPA START
	/**
	 * 保存一个实体，保存时如果当前实体主键值不为null且存在，则更新.
	 *
	 * @param entity JPA实体.
	 * @return 返回保存后JPA实体.
	 * @throws JpaException 当保存出错时抛出该异常.
	 */
	<T> T save(T entity) throws JpaException;

	/**
	 * 根据对象主键值更新对象中不为null的字段.
	 *
	 * @param entity JPA实体.
	 * @return 返回更新的记录数量.
	 * @throws JpaException 当更新出错时抛出该异常.
	 */
	<T> int update(T entity) throws JpaException;

	/**
	 * 根据主键值删除一条记录.
	 *
	 * @param entityClass JPA实体class.
	 * @param id 实体主键值.
	 * @return 返回删除的记录数量.
	 * @throws JpaException 当删除出错时抛出该异常.
	 */
	int deleteById(Class<?> entityClass, Object id) throws JpaException;

	/**
	 * 根据条件删除表数据，建议放在事务中使用.
	 *
	 * @param entityClass JPA实体class.
	 * @param where where条件，可省略where关键字，如:
	 *            <blockquote> <pre>
	 * Example1:
	 * <code>age = 18 and name = 'jack'</code>
	 *
	 * Example2:
	 * <code>where age = 18 and name = 'jack'</code>
	 *            </pre> </blockquote>
	 * @param args prepare预处理参数，如：
	 *            <blockquote> <pre>
	 * Example1:
	 * <code>delete(User.class, "where age = ? and name = ?", 18, "jack")</code>
	 *
	 * Example2:
	 * <code>delete(User.class, "delete from user where age = ? and name = ?", 18, "jack")</code>
	 *            </pre> </blockquote>
	 * @return 返回影响的行数.
	 * @throws JpaException 当删除出错时抛出该异常.
	 */
	int delete(Class<?> entityClass, String where, Object... args) throws JpaException;

	/**
	 * 删除表中所有数据，建议放在事务中使用.
	 *
	 * @param entityClass JPA实体class.
	 * @return 返回影响的行数.
	 * @throws JpaException 当删除出错时抛出该异常.
	 */
	int deleteAll(Class<?> entityClass) throws JpaException;

	/**
	 * 根据主键查询一条记录.
	 *
	 * @param entityClass JPA实体class.
	 * @param id 实体主键值.
	 * @return 返回实体结果.
	 * @throws JpaException 当查询出错时抛出该异常.
	 */
	<T> T findById(Class<T> entityClass, Object id) throws JpaException;

	/**
	 * 根据条件查询一条记录.
	 *
	 * @param entityClass JPA实体class.
	 * @param where where条件，可省略where关键字，如: age = 18 and name = 'jack'
	 * @param args 规则同 {@link #delete(Class, String, Object...)}
	 * @return 返回实体结果.
	 * @throws JpaException 当查询出错时抛出该异常.
	 */
	<T> T findOne(Class<T> entityClass, String where, Object... args) throws JpaException;

	/**
	 * 根据条件查询一到多条记录.
	 *
	 * @param entityClass JPA实体class.
	 * @param where where条件，可省略where关键字，如: age = 18 and name = 'jack'
	 * @param args 规则同 {@link #delete(Class, String, Object...)}
	 * @return 返回实体结果.
	 * @throws JpaException 当查询出错时抛出该异常.
	 */
	<T> LazyList<T> find(Class<T> entityClass, String where, Object... args) throws JpaException;

	/**
	 * 查询所有记录.
	 *
	 * @param entityClass JPA实体class.
	 * @return 返回所有结果.
	 * @throws JpaException 当查询出错时抛出该异常.
	 */
	<T> LazyList<T> findAll(Class<T> entityClass) throws JpaException;

	/**
	 * 根据SQL语句查询对应实体对象集合.
	 *
	 * @param entityClass JPA实体class.
	 * @param sql SQL语句
	 * @param args prepare预处理参数.
	 * @return 符合条件的实体对象
	 * @throws JpaException 当查询出错时抛出该异常.
	 */
	<T> LazyList<T> findBySQL(Class<T> entityClass, String sql, Object... args) throws JpaException;

	/**
	 * 根据条件统计总记录数.
	 *
	 * @param entityClass JPA实体class.
	 * @param where where条件，可省略where关键字，如: age = 18 and name = 'jack'
	 * @param args 规则同 {@link #delete(Class, String, Object...)}
	 * @return 返回总记录数.
	 * @throws JpaException 统计查询出错时抛出该异常.
	 */
	Long count(Class<?> entityClass, String where, Object... args) throws JpaException;

	/**
	 * 查询数据表总量.
	 *
	 * @param entityClass JPA实体class.
	 * @return 返回总记录数.
	 * @throws JpaException 当统计查询出错时抛出该异常.
	 */
	Long countAll(Class<?> entityClass) throws JpaException;

	// =====================================================================
	// Non-Query Methods
	// =====================================================================

	/**
	 * Create an Insert object with SQL segment.
	 *
	 * <p>
	 * 返回 {@link SQLSegment.Insert} 用于链式插入数据，如：<br/>
	 * <blockquote> <pre>
	 * db.insert("user")
	 *   .bind("id", 1)
	 *   .bind("name", "jack")
	 *   .bind("gender", 1)
	 *   .bind("age", 22)
	 *   .bind("create_time", new Date())
	 *   .execute();
	 *
	 * // INSERT INTO user (id, name, gender, age, create_time) VALUES (?, ?, ?, ?, ?)
	 *          </pre> </blockquote>
	 *
	 * @param table
	 *            The table name
	 * @return SQLSegment.Insert
	 * @throws SQLException
	 * @param tableName 表名称
	 * @return 返回 {@link SQLSegment.Insert}
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	SQLSegment.Insert insert(String table) throws SQLException;

	/**
	 * Create an Update object with SQL segment.
	 *
	 * <p>
	 * 返回 {@link SQLSegment.Update} 用于链式更新数据，如：<br/>
	 * -1 <blockquote> <pre>
	 * db.update("user")
	 *   .bind("name", "jack")
	 *   .bind("gender", 1)
	 *   .bind("age", 22)
	 *   .bind("create_time", new Date())
	 *   .where("id", 1)
	 *   .execute();
	 *
	 * // UPDATE user SET name = ?, gender = ?, age = ?, create_time = ? WHERE id = ?
	 *         </pre> </blockquote>
	 *         <br/>
	 * -2 <blockquote> <pre>
	 * db.update("user")
	 *   .bind("name", "jack")
	 *   .bind("gender", 1)
	 *   .bind("age", 22)
	 *   .bind("create_time", new Date())
	 *   .where("id = ?", 1)
	 *   .execute();
	 *
	 * // UPDATE user SET name = ?, gender = ?, age = ?, create_time = ? WHERE id = ?
	 *         </pre> </blockquote>
	 *         <br/>
	 * -3 <blockquote> <pre>
	 *db.update("user")
	 *  .bind("name", "jack")
	 *  .bind("gender", 1)
	 *  .bind("age", 22)
	 *  .bind("create_time", new Date())
	 *  .where()
	 *   .eq("name", "jack1")
	 *   .and()
	 *   .gt("age", 18)
	 *   .and()
	 *   .like("nick", "hello%")
	 *   .close()
	 *   .execute();
	 *
	 * // UPDATE user SET name = ?, gender = ?, age = ?, create_time = ? WHERE (name = ? AND age > ? AND nick LIKE ?)
	 *        </pre> </blockquote>
	 *        <br/>
	 * -4 <blockquote> <pre>
	 * db.update("user")
	 *  .bind("name", "jack")
	 *  .bind("gender", 1)
	 *  .bind("age", 22)
	 *  .bind("create_time", new Date())
	 *   .where()
	 *   .eq("name", "jack1")
	 *   .and()
	 *   .nested(nested -> {
	 *             nested
	 *                .eq("age", 25)
	 *                .or()
	 *                .eq("age", 29);
	 *   })
	 *   .close()
	 *   .execute();
	 *
	 * // UPDATE user SET name = ?, gender = ?, age = ?, create_time = ? WHERE (name = ? AND (age = ? OR age = ?))
	 *             </pre> </blockquote>
	 *
	 * @param table
	 *            The table name
	 * @return SQLSegment.Update
	 * @throws SQLException
	 * @param tableName 表名称
	 * @return 返回 {@link SQLSegment.Update}
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	SQLSegment.Update update(String table) throws SQLException;

	/**
	 * Create an Delete object with SQL segment.
	 *
	 * <p>
	 * 返回 {@link SQLSegment.Delete} 用于链式删除数据，如：<br/>
	 * -1 <blockquote> <pre>
	 * db.delete("user")
	 *   .where("age", 18)
	 *   .and("name", "jack")
	 *   .execute();
	 *
	 * // DELETE FROM user WHERE age = ? AND name = ?
	 *         </pre> </blockquote>
	 *         <br/>
	 * -2 <blockquote> <pre>
	 * db.delete("user")
	 *   .where("age = ?", 18)
	 *   .and("name = ?", "jack")
	 *   .execute();
	 *
	 * // DELETE FROM user WHERE age = ? AND name = ?
	 *         </pre> </blockquote>
	 *         <br/>
	 * -3 <blockquote> <pre>
	 * db.delete("user")
	 *  .where()
	 *  .eq("name", "jack1")
	 *  .and()
	 *  .gt("age", 18)
	 *  .and()
	 *  .like("nick", "hello%")
	 *  .close()
	 *  .execute();
	 *         </pre> </blockquote>
	 *         <br/>
	 * -4 <blockquote> <pre>
	 * db.delete("user")
	 * .where()
	 * .eq("name", "jack1")
	 * .and()
	 * .nested(nested -> {
	 *         nested
	 *         .eq("age", 25)
	 *         .or()
	 *         .eq("age", 29);
	 * })
	 * .close()
	 * .execute();
	 *             </pre> </blockquote>
	 *
	 * @param table
	 *            The table name
	 * @return SQLSegment.Delete
	 * @throws SQLException
	 * @param tableName 表名称
	 * @return 返回 {@link SQLSegment.Delete}
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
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
	 * <p>
	 * 执行更新操作[delete,insert,update].
	 *
	 * @param sql
	 *            The SQL
	 * @return the effect rows
	 * @throws SQLException
	 * @param sql SQL语句
	 * @return 返回影响的行数.
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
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
	 * <p>
	 * 执行更新操作[delete,insert,update].
	 *
	 * @param sql
	 *            The SQL
	 * @param params
	 *            The parameters
	 * @return the effect rows
	 * @throws SQLException
	 * @param sql 参数化sql
	 * @param params 参数化数组
	 * @return 返回影响的行数.
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	int executeUpdate(String sql, Object[] params) throws SQLException;

	/**
	 * For example the sql is (jdbc:paramter numbers as ?<br>
	 * <i>INSERT INTO t_user (name, age) VALUES(?, 20);</i><br>
	 * <i>INSERT INTO t_user (name, age) VALUES (?, ?);</i><br>
	 *
	 * <p>
	 * 执行更新操作[delete,insert,update].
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
	 * @param sql 参数化sql
	 * @param params 参数化数组
	 * @param returnGeneratedKey 是否返回自动生成的主键
	 * @return 返回执行结果.
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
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
	 * <p>
	 * 执行更新操作[delete,insert,update].
	 *
	 * @param sql
	 *            The SQL
	 * @param paramMap
	 *            The parameters
	 * @return the effect rows
	 * @param sql 参数化sql
	 * @param params 参数化map
	 * @return 返回影响的行数.
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	int executeUpdate(String sql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * 执行更新操作[delete,insert,update].
	 *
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
	 * @param sql 参数化sql
	 * @param params 参数化map
	 * @param returnGeneratedKey 是否返回自动生成的主键
	 * @return 返回执行结果.
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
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
	 * <p>
	 * 执行更新操作[delete,insert,update].
	 *
	 * @param sql
	 *            The SQL
	 * @param filler
	 *            a {@link com.obrifen.jdbc.PreparedStatementFiller} instance<br>
	 *            must be not {@code null}<br>
	 * @return the effect for update SQL execution
	 * @throws SQLException
	 * @param sql 参数化sql
	 * @param filler 参数填充回调类
	 * @return 返回影响的行数.
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	int executeUpdate(String sql, PreparedStatementFiller filler) throws SQLException;

	/**
	 * 通过PreparedStatement回调执行SQL.
	 *
	 * @see PreparedStatementHandler
	 *
	 * @param sql
	 *            The SQL string
	 * @param psCallback
	 *            Defined in callback <code>PreparedStatementHandler.handle(..)</code>
	 * @return the result
	 * @throws SQLException
	 * @param sql SQL语句
	 * @param handler PreparedStatement回调类
	 * @return 返回执行结果
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	<T> T execute(String sql, PreparedStatementHandler<T> psCallback) throws SQLException;

	/**
	 * 通过Statement回调执行SQL.
	 *
	 * @see StatementHandler
	 *
	 * @param stmtCallback
	 *            Defined in callback <code>StatementHandler.handle(..)</code>
	 * @return the result
	 * @throws SQLException
	 * @param handler Statement回调类
	 * @return 返回执行结果
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	<T> T execute(StatementHandler<T> stmtCallback) throws SQLException;

	/**
	 * 通过Connection回调执行操作.
	 *
	 * @see ConnectionHandler
	 *
	 * @param conCallback
	 *            Defined in callback <code>ConnectionHandler.handle(..)</code>
	 * @return the result
	 * @throws SQLException
	 * @param handler Connection回调类
	 * @return 返回执行结果
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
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
	 * <p>
	 * 批量更新[delete,insert,update].
	 *
	 * @param stringSqls
	 *            SQL array
	 * @param batchSize
	 *            Batch size for a commit executing
	 * @return An array of update count containing one element for each command in the batch. The
	 *         elements of the array are ordered according to the order in which commands were added
	 *         to the batch.
	 * @param sqls sql数组
	 * @param batchSize 每批处理数量
	 * @return 返回影响的行数.
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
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
	 * <p>
	 * 批量更新[delete,insert,update].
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
	 * @param sql 参数化sql
	 * @param params 参数化数组列表
	 * @param batchSize 每批处理数量
	 * @return 返回影响的行数.
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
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
	 *     int page = type -> 40;<br>
	 *     int pagesize = type -> 10;<br>
	 *     query(sql, ResultSetHandler, int page, int pagesize);<br>
	 * </code>
	 * </p>
	 *
	 * <p>
	 * 查询操作
	 *
	 * @param querySql
	 *            Query sql
	 * @param handler
	 *            ResultSetHandler<T>
	 * @return The result object
	 * @throws SQLException
	 * @param sql 执行查询操作的SQL语句
	 * @param handler 封装结果的回调类
	 * @return 执行结果
	 * @throws SQLException 数据库访问异常
	 */
	<T> T query(String querySql, ResultSetHandler<T> handler) throws SQLException;

	/**
	 * 查询操作
	 *
	 * @see #query(String, ResultSetHandler)
	 *
	 * @param querySql
	 *            Query sql
	 * @param handler
	 *            ResultSetHandler
	 * @param page
	 *            page number
	 * @param pagesize
	 *            page size
	 * @return The result object
	 * @throws SQLException
	 * @param sql 执行查询操作的SQL语句
	 * @param handler 封装结果的回调类
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 执行结果
	 * @throws SQLException 数据库访问异常
	 */
	<T> T query(String querySql, ResultSetHandler<T> handler, int page, int pagesize) throws SQLException;

	/**
	 * <p>
	 * Using query SQL to retrieve result object.<br>
	 * <b>WARN: query SQL length must be >= 6</b><br>
	 * <code>
	 * String sql = "SELECT * FROM sys_user WHERE number = ?";<br>
	 * Object[] params = new Object[] { "JA20150008" };<br>
	 * <b>Optional</b>:<br>
	 *     int page = type -> 1;<br>
	 *     int pagesize = type -> 1;<br>
	 *     query(sql, ResultSetHandler, params, int page, int pagesize);<br>
	 * </code>
	 * </p>
	 *
	 * <p>
	 * 查询操作
	 *
	 * @param querySql
	 *            Query sql
	 * @param handler
	 *            ResultSetHandler
	 * @param params
	 *            Arguments
	 * @return The result object
	 * @throws SQLException
	 * @param sql 执行查询操作的SQL语句
	 * @param handler 封装的回调类
	 * @param params prepare预处理参数，如：
	 *            <blockquote> -1
	 *            <code>query("select * from user where id = ?", handler, new Object[]{1})</code>
	 *
	 *            -2 <code>query("select * from user where id = ? and age = ?", handler, new Object[]{1, 18})</code>
	 *            </blockquote> prepare预处理参数
	 * @return 返回执行结果
	 * @throws java.sql.SQLException 数据库访问异常
	 */
	<T> T query(String querySql, ResultSetHandler<T> handler, Object[] params) throws SQLException;

	/**
	 * 查询操作
	 *
	 * @see #query(String, ResultSetHandler, Object[])
	 *
	 * @param querySql
	 *            Query sql
	 * @param handler
	 *            ResultSetHandler
	 * @param params
	 *            Arguments
	 * @param page
	 *            page number
	 * @param pagesize
	 *            page size
	 * @return The result object
	 * @throws SQLException
	 * @param sql 执行查询操作的SQL语句
	 * @param handler 封装的回调类
	 * @param params prepare预处理参数，如：
	 *            <blockquote> -1
	 *            <code>query("select * from user where id = ?", handler, new Object[]{1})</code>
	 *
	 *            -2 <code>query("select * from user where id = ? and age = ?", handler, new Object[]{1, 18})</code>
	 *            </blockquote> prepare预处理参数
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回执行结果
	 * @throws java.sql.SQLException 数据库访问异常
	 */
	<T> T query(String querySql, ResultSetHandler<T> handler, Object[] params, int page, int pagesize) throws SQLException;

	/**
	 * <p>
	 * Using query SQL to retrieve result object.<br>
	 * <b>WARN: query SQL length must be >= 6</b><br>
	 * <code>
	 * String sql = "SELECT * FROM sys_user WHERE number = :number";<br>
	 * Map<String, Object> paramMap = new HashMap<>();<br>
	 * paramMap.put("number", "JA20150008");<br>
	 * <b>Optional</b>:<br>
	 *     int page = type -> 1;<br>
	 *     int pagesize = type -> 1;<br>
	 *     query(sql, ResultSetHandler, paramMap, int page, int pagesize);<br>
	 * </code>
	 * </p>
	 *
	 * <p>
	 * 查询操作
	 *
	 * @param querySql
	 *            Query sql
	 * @param handler
	 *            ResultSetHandler
	 * @param paramMap
	 *            Arguments
	 * @return The result object
	 * @throws SQLException
	 * @param sql 执行查询操作的SQL语句
	 * @param handler 封装的回调类
	 * @param params prepare预处理参数，如:
	 *            <blockquote> -1
	 *            <code>query("select * from user where id = '#{id}'", handler, {id: 1})</code>
	 *
	 *            -2 <code>query("select * from user where id = '#{id}' and age = #{age}", handler, {id: 1, age: 18})</code>
	 *            </blockquote> prepare预处理参数
	 * @return 返回执行结果
	 * @throws java.sql.SQLException 数据库访问异常
	 */
	<T> T query(String querySql, ResultSetHandler<T> handler, Map<String, Object> paramMap) throws SQLException;

	/**
	 * 查询操作
	 *
	 * @see #query(String, ResultSetHandler, Map)
	 *
	 * @param querySql
	 *            Query sql
	 * @param handler
	 *            ResultSetHandler
	 * @param paramMap
	 *            Arguments
	 * @param page
	 *            page number
	 * @param pagesize
	 *            page size
	 * @return The result object
	 * @throws SQLException
	 * @param sql 执行查询操作的SQL语句
	 * @param handler 封装的回调类
	 * @param params prepare预处理参数，如:
	 *            <blockquote> -1
	 *            <code>query("select * from user where id = '#{id}'", handler, {id: 1})</code>
	 *
	 *            -2 <code>query("select * from user where id = '#{id}' and age = #{age}", handler, {id: 1, age: 18})</code>
	 *            </blockquote> prepare预处理参数
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回执行结果
	 * @throws java.sql.SQLException 数据库访问异常
	 */
	<T> T query(String querySql, ResultSetHandler<T> handler, Map<String, Object> paramMap, int page, int pagesize) throws SQLException;

	/**
	 * 查询操作，当返回字段超过1个时默认只返回第一个字段。
	 *
	 * @see #query(String, ResultSetHandler)
	 *
	 * @param querySql
	 *            Query sql
	 * @param rowMapper
	 *            RowMapper
	 * @return The result object
	 * @throws SQLException
	 * @param sql 执行查询操作的SQL语句
	 * @param mapper 封装的回调类
	 * @return 返回执行结果
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	<T> List<T> query(String querySql, RowMapper<T> rowMapper) throws SQLException;

	/**
	 * 查询操作，当返回字段超过1个时默认只返回第一个字段。
	 *
	 * @see #query(String, ResultSetHandler, int, int)
	 *
	 * @param querySql
	 *            Query sql
	 * @param rowMapper
	 *            RowMapper
	 * @param page
	 *            page number
	 * @param pagesize
	 *            page size
	 * @return The result object
	 * @throws SQLException
	 * @param sql 执行查询操作的SQL语句
	 * @param mapper 封装的回调类
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回执行结果
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	<T> List<T> query(String querySql, RowMapper<T> rowMapper, int page, int pagesize) throws SQLException;

	/**
	 * 查询操作，当返回字段超过1个时默认只返回第一个字段。
	 *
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
	 * @param sql 执行查询操作的SQL语句
	 * @param mapper 封装的回调类
	 * @param params 参数值
	 * @return 返回执行结果
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	<T> List<T> query(String querySql, RowMapper<T> rowMapper, Object[] params) throws SQLException;

	/**
	 * 查询操作，当返回字段超过1个时默认只返回第一个字段。
	 *
	 * @see #query(String, ResultSetHandler, Object[], int, int)
	 *
	 * @param querySql
	 *            Query sql
	 * @param rowMapper
	 *            RowMapper
	 * @param params
	 *            Arguments
	 * @param page
	 *            page number
	 * @param pagesize
	 *            page size
	 * @return The result object
	 * @throws SQLException
	 * @param sql 执行查询操作的SQL语句
	 * @param mapper 封装的回调类
	 * @param params prepare预处理参数，如：
	 *            <blockquote> -1
	 *            <code>query("select * from user where id = ?", mapper,  new Object[]{ 1 })</code>
	 *
	 *            -2 <code>query("select * from user where id = ? and age = ?", mapper,  new Object[]{1, 18})</code>
	 *            </blockquote>
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回执行结果
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	<T> List<T> query(String querySql, RowMapper<T> rowMapper, Object[] params, int page, int pagesize) throws SQLException;

	/**
	 * 查询操作，当返回字段超过1个时默认只返回第一个字段。
	 *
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
	 * @param sql 执行查询操作的SQL语句
	 * @param mapper 封装的回调类
	 * @param params 参数化map
	 * @return 返回执行结果
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	<T> List<T> query(String querySql, RowMapper<T> rowMapper, Map<String, Object> paramMap) throws SQLException;

	/**
	 * 查询操作，当返回字段超过1个时默认只返回第一个字段。
	 *
	 * @see #query(String, ResultSetHandler, Map, int, int)
	 *
	 * @param querySql
	 *            Query sql
	 * @param rowMapper
	 *            RowMapper
	 * @param paramMap
	 *            Arguments
	 * @param page
	 *            page number
	 * @param pagesize
	 *            page size
	 * @return The result object
	 * @throws SQLException
	 * @param sql 执行查询操作的SQL语句
	 * @param mapper 封装的回调类
	 * @param params 参数化map
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回执行结果
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	<T> List<T> query(String querySql, RowMapper<T> rowMapper, Map<String, Object> paramMap, int page, int pagesize) throws SQLException;

	/**
	 * Execute a query sql, and return first object, like:<br>
	 * <code>select count(*) from table_name;</code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 *
	 * <p>
	 * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
	 *
	 * @param querySql
	 *            Query sql
	 * @return first object
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回查询第一个字段值</li>
	 *         <li>查询不到则返回null</li>
	 *         </ul>
	 *         </blockquote>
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
	 * <p>
	 * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
	 *
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            Arguments
	 * @return first object
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化数组
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回查询第一个字段值</li>
	 *         <li>查询不到则返回null</li>
	 *         </ul>
	 *         </blockquote>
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
	 * <p>
	 * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
	 *
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Arguments
	 * @return first object
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化map
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回查询第一个字段值</li>
	 *         <li>查询不到则返回null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	Object queryForObject(String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * Execute a query sql, and return int object, like:<br>
	 * <code>
	 * select age from users where id = 202;
	 * </code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 *
	 * <p>
	 * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
	 *
	 * @param querySql
	 *            Query sql
	 * @return int object
	 * @throws SQLException
	 * @param sql 执行查询的SQL语句
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回查询第一个字段值</li>
	 *         <li>查询不到则返回null</li>
	 *         </ul>
	 *         </blockquote>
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
	 * <p>
	 * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
	 *
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            Arguments
	 * @return int object
	 * @throws SQLException
	 * @param sql 执行查询的SQL语句
	 * @param params 参数化数组
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回查询第一个字段值</li>
	 *         <li>查询不到则返回null</li>
	 *         </ul>
	 *         </blockquote>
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
	 * <p>
	 * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
	 *
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Arguments
	 * @return int object
	 * @throws SQLException
	 * @param sql 执行查询的SQL语句
	 * @param params 参数化map
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回查询第一个字段值</li>
	 *         <li>查询不到则返回null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	Integer queryForInteger(String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * Execute a query sql, and return long object, like:<br>
	 * <code>
	 * select count(*) from users;
	 * </code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 *
	 * <p>
	 * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
	 *
	 * @param querySql
	 *            Query sql
	 * @return long object
	 * @throws SQLException
	 * @param sql 执行查询的SQL语句
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回查询第一个字段值</li>
	 *         <li>查询不到则返回null</li>
	 *         </ul>
	 *         </blockquote>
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
	 * <p>
	 * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
	 *
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            Arguments
	 * @return long object
	 * @throws SQLException
	 * @param sql 执行查询的SQL语句
	 * @param params 参数化数组
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回查询第一个字段值</li>
	 *         <li>查询不到则返回null</li>
	 *         </ul>
	 *         </blockquote>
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
	 * <p>
	 * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
	 *
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Arguments
	 * @return long object
	 * @throws SQLException
	 * @param sql 执行查询的SQL语句
	 * @param params 参数化map
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回查询第一个字段值</li>
	 *         <li>查询不到则返回null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	Long queryForLong(String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * Execute a query sql, and return first row object array, like:<br>
	 * <code>
	 * select count(*), statusCode, TOP1(errorMsg) errorMsg from errorlogs group by statusCode;
	 * </code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 *
	 * <p>
	 * 查询对应SQL中第一条记录，所有字段将存于对象数组中返回
	 *
	 * @param querySql
	 *            Query sql
	 * @return first row object array
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL后的数组值</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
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
	 * <p>
	 * 查询对应SQL中第一条记录，所有字段将存于对象数组中返回
	 *
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            Arguments
	 * @return first row object array
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化数组
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL后的数组值</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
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
	 * <p>
	 * 查询对应SQL中第一条记录，所有字段将存于对象数组中返回
	 *
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Arguments
	 * @return first row object array
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化map
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL后的数组值</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	Object[] queryForArray(String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * Execute a query sql, and return list object array, like:<br>
	 * <code>
	 * select * from users;
	 * </code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 *
	 * <p>
	 * 查询对应SQL的所有记录，所有字段将存于对象数组中返回
	 *
	 * @param querySql
	 *            Query sql
	 * @return Object[] set
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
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
	 * <p>
	 * 查询对应SQL的所有记录，所有字段将存于对象数组中返回
	 *
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            Arguments
	 * @return Object[] set
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化数组
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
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
	 * <p>
	 * 查询对应SQL的所有记录，所有字段将存于对象数组中返回
	 *
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Arguments
	 * @return Object[] set
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化map
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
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
	 * <p>
	 * 查询操作，当返回字段超过1个时默认取第一个字段来封装对象类。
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
	 * @param beanCls 封装对象类
	 * @param sql 执行查询操作的SQL语句
	 * @param params 参数值
	 * @return 返回执行结果
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	<T> T queryForBean(Class<T> beanClass, String querySql, Object[] params) throws SQLException;

	/**
	 * 查询操作，当返回字段超过1个时默认取第一个字段来封装对象类。
	 *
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
	 * @param beanCls 封装对象类
	 * @param sql 执行查询操作的SQL语句
	 * @return 返回执行结果
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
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
	 * <p>
	 * 查询对应SQL中所有记录，取第一个字段封装到beanCls对象的集合中，其余忽略
	 *
	 * @param <T>
	 *            The generic type
	 * @param beanClass
	 *            Mapping bean class
	 * @param querySql
	 *            Query sql
	 * @return List<T> bean object list
	 * @throws SQLException
	 * @param beanCls 封装类clazz.
	 * @param sql 执行查询的操作SQL语句.
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	<T> List<T> queryForList(Class<T> beanClass, String querySql) throws SQLException;

	/**
	 * 查询对应SQL中所有记录，取第一个字段封装到beanCls对象的集合中，其余忽略
	 *
	 * @see queryForList(Class<T>, String)
	 *
	 * @param <T>
	 *            The generic type
	 * @param beanClass
	 *            Mapping bean class
	 * @param querySql
	 *            Query sql.
	 * @param page
	 *            page number.
	 * @param pagesize
	 *            page size
	 * @return List<T> bean object list
	 * @throws SQLException
	 * @param beanCls 封装类clazz.
	 * @param sql 执行查询的操作SQL语句.
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	<T> List<T> queryForList(Class<T> beanClass, String querySql, int page, int pagesize) throws SQLException;

	/**
	 * 查询对应SQL中所有记录，取第一个字段封装到beanCls对象的集合中，其余忽略
	 *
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
	 * @param beanCls 封装类clazz.
	 * @param sql 执行查询的操作SQL语句.
	 * @param params 参数化数组
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	<T> List<T> queryForList(Class<T> beanClass, String querySql, Object[] params) throws SQLException;

	/**
	 * 查询对应SQL中所有记录，取第一个字段封装到beanCls对象的集合中，其余忽略
	 *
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
	 * @param page
	 *            page number.
	 * @param pagesize
	 *            page size
	 * @return List<T> bean object list
	 * @throws SQLException
	 * @param beanCls 封装类clazz.
	 * @param sql 执行查询的操作SQL语句.
	 * @param params 参数化数组
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	<T> List<T> queryForList(Class<T> beanClass, String querySql, Object[] params, int page, int pagesize) throws SQLException;

	/**
	 * 查询对应SQL中所有记录，取第一个字段封装到beanCls对象的集合中，其余忽略
	 *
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
	 * @param beanCls 封装类clazz.
	 * @param sql 执行查询的操作SQL语句.
	 * @param params 参数化map
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	<T> List<T> queryForList(Class<T> beanClass, String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * 查询对应SQL中所有记录，取第一个字段封装到beanCls对象的集合中，其余忽略
	 *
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
	 * @param page
	 *            page number.
	 * @param pagesize
	 *            page size
	 * @return List<T> bean object list
	 * @throws SQLException
	 * @param beanCls 封装类clazz.
	 * @param sql 执行查询的操作SQL语句.
	 * @param params 参数化map
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	<T> List<T> queryForList(Class<T> beanClass, String querySql, Map<String, Object> paramMap, int page, int pagesize) throws SQLException;

	/**
	 * Execute a query sql, and return a one-row resultset map, like:<br>
	 * <code>
	 * select * from users where id = 102;
	 * </code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 *
	 * <p>
	 * 查询对应SQL中第一条记录，所有字段将存于Map对象（即键值对）返回
	 *
	 * @param querySql
	 *            Query sql
	 * @return one row resultset map
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回键值对</li>
	 *         <li>查询不到则返回null</li>
	 *         </ul>
	 *         </blockquote>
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
	 * <p>
	 * 查询对应SQL中第一条记录，所有字段将存于Map对象（即键值对）返回
	 *
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            SQL pareamters
	 * @return one row resultset map
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化数组
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回键值对</li>
	 *         <li>查询不到则返回null</li>
	 *         </ul>
	 *         </blockquote>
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
	 * <p>
	 * 查询对应SQL中第一条记录，所有字段将存于Map对象（即键值对）返回
	 *
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Map argument
	 * @return one row resultset map
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化map
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回键值对</li>
	 *         <li>查询不到则返回null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	Map<String, Object> queryForMap(String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * Execute a query sql, and return all row resultset map list, like:<br>
	 * <code>
	 * select * from users;
	 * </code> <br>
	 * <i>WARN: the query SQL length must be >= 6</i>
	 *
	 * <p>
	 * 查询对应SQL中所有记录，所有字段将存于Map对象（即键值对）返回
	 *
	 * @param querySql
	 *            Query sql
	 * @return row resultset map list
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	List<Map<String, Object>> queryForListMap(String querySql) throws SQLException;

	/**
	 * 查询对应SQL中所有记录，所有字段将存于Map对象（即键值对）返回
	 *
	 * @see queryForListMap(String, int, int)
	 *
	 * @param querySql
	 *            Query sql
	 * @param page
	 *            page number
	 * @param pagesize
	 *            page size
	 * @return Rows resultset map list
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	List<Map<String, Object>> queryForListMap(String querySql, int page, int pagesize) throws SQLException;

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
	 * <p>
	 * 查询对应SQL中所有记录，所有字段将存于Map对象（即键值对）返回
	 *
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            SQL pareamters
	 * @return List<Map<String, Object>> resultset map list
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化数组
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	List<Map<String, Object>> queryForListMap(String querySql, Object[] params) throws SQLException;

	/**
	 * 查询对应SQL中所有记录，所有字段将存于Map对象（即键值对）返回
	 *
	 * @see queryForListMap(String, Object[])
	 *
	 * @param querySql
	 *            Query sql
	 * @param params
	 *            SQL pareamters
	 * @param page
	 *            page number
	 * @param pagesize
	 *            page size
	 * @return List<Map<String, Object>> resultset map list
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化数组
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	List<Map<String, Object>> queryForListMap(String querySql, Object[] params, int page, int pagesize) throws SQLException;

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
	 * <p>
	 * 查询对应SQL中所有记录，所有字段将存于Map对象（即键值对）返回
	 *
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Map pareamters
	 * @return List<Map<String, Object>> resultset map list
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化map
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	List<Map<String, Object>> queryForListMap(String querySql, Map<String, Object> paramMap) throws SQLException;

	/**
	 * 查询对应SQL中所有记录，所有字段将存于Map对象（即键值对）返回
	 *
	 * @see queryForListMap(String, Map<String, Object>)
	 *
	 * @param querySql
	 *            Query sql
	 * @param paramMap
	 *            Map paramters
	 * @param page
	 *            page number
	 * @param pagesize
	 *            page size
	 * @return List<Map<String, Object>> resultset map list
	 * @throws SQLException
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化map
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	List<Map<String, Object>> queryForListMap(String querySql, Map<String, Object> paramMap, int page, int pagesize) throws SQLException;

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
	 * <p>
	 * 执行存储过程, 即sql=call #name(params)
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
	 * @param sql 存储过程对应SQL语句, 参数用?替代
	 * @param handler 封装执行过程后用于出参结果的回调类
	 * @return 返回执行结果
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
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
	 * <p>
	 * 根据序列类获取该序列下一个值
	 *
	 * @param sequenceName
	 *            the sequence name
	 * @return the next sequence value by the DB.
	 * @throws SQLException
	 * @param seqName 序列名称
	 * @return long 序列对应的下个值
	 * @throws SQLException 当出现获取序列出错抛出该异常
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
	 * <p>
	 * 只对查询 SQL 有效
	 * @param seconds
	 *            the query timeout.
	 * @throws SQLException
	 * @param seconds 查询超时秒数
	 */
	void setQueryTimeout(int seconds) throws SQLException;

	/**
	 * Set the fetch size.
	 *
	 * <p>
	 * 只对查询 SQL 有效
	 * @param size
	 * @throws SQLException
	 * @param size 每次获取的记录数
	 */
	void setFetchSize(int size) throws SQLException;

	/**
	 * Set the max rows.
	 *
	 * <p>
	 * 只对查询 SQL 有效
	 * @param maxRows
	 * @throws SQLException
	 * @param maxRows 最大返回记录数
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

	// =====================================================================
	// 3.2.0
	// =====================================================================

	/**
	 * 执行更新操作[delete,insert,update].
	 *
	 * @param sql SQL语句
	 * @param returnGeneratedKey 是否返回自动生成的主键
	 * @return 返回执行结果.
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	long executeUpdate(String sql, boolean returnGeneratedKey) throws SQLException;

	/**
	 * 执行更新操作[delete,insert,update].
	 *
	 * @param sql 参数化sql
	 * @param params 参数化列表
	 * @return 返回影响的行数.
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	int executeUpdate(String sql, List<Object> params) throws SQLException;

	/**
	 * 执行更新操作[delete,insert,update].
	 *
	 * @param sql 参数化sql
	 * @param params 参数化列表
	 * @param returnGeneratedKey 是否返回自动生成的主键
	 * @return 返回执行结果.
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	long executeUpdate(String sql, List<Object> params, boolean returnGeneratedKey) throws SQLException;

	/**
	 * 批量更新[delete,insert,update].
	 *
	 * @param sqls sql列表
	 * @param batchSize 每批处理数量
	 * @return 返回影响的行数.
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	int[] batchUpdate(List<String> sqls, int batchSize) throws SQLException;

	/**
	 * 批量更新[delete,insert,update].
	 *
	 * @param sql 参数化sql
	 * @param params 参数化数组
	 * @param batchSize 每批处理数量
	 * @return 返回影响的行数.
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	int[] batchUpdate(String sql, Object[][] params, int batchSize) throws SQLException;

	/**
	 * 批量更新[delete,insert,update].
	 * <p/>
	 * <pre>
	 * db.batchUpdate("insert into user(name, age, sex, phone, mobile) values(?, ?, ?, ?, ?)", list, (ps, item) -> {
	 * ps.setString(1, item.getName());
	 * ps.setInt(2, item.getAge());
	 * ps.setInt(3, item.getSex());
	 * ps.setString(4, item.getPhone());
	 * ps.setString(5, item.getMobile());
	 * }, 1024);
	 * </pre>
	 *
	 * @param sql SQL语句
	 * @param items 实体列表
	 * @param setter 参数填充回调类
	 * @param batchSize 每批处理数量
	 * @return 返回影响的行数
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	<T> int[] batchUpdate(String sql, List<T> items, BatchPreparedStatementSetter<T> setter, int batchSize) throws SQLException;

	/**
	 * 查询对应SQL的所有记录，所有字段将存于对象数组中返回
	 *
	 * @param sql 执行查询的操作SQL语句
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	List<Object[]> queryForListArray(String sql, int page, int pagesize) throws SQLException;

	/**
	 * 查询对应SQL的所有记录，所有字段将存于对象数组中返回
	 *
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化数组
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	List<Object[]> queryForListArray(String sql, Object[] params, int page, int pagesize) throws SQLException;

	/**
	 * 查询对应SQL的所有记录，所有字段将存于对象数组中返回
	 *
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化map
	 * @param page 页码
	 * @param pagesize 每页记录数
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回执行SQL所查询到的所有记录</li>
	 *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	List<Object[]> queryForListArray(String sql, Map<String, Object> params, int page, int pagesize) throws SQLException;

	/**
	 * 查询对应SQL中第一条记录，只取第一个字段封装到beanCls中，其余忽略
	 *
	 * @param beanCls 封装类clazz
	 * @param sql 执行查询的操作SQL语句
	 * @param params 参数化map
	 * @return 返回:
	 *         <blockquote>
	 *         <ul>
	 *         <li>返回查询第一个字段值</li>
	 *         <li>查询不到则返回null</li>
	 *         </ul>
	 *         </blockquote>
	 */
	<T> T queryForBean(Class<T> beanCls, String sql, Map<String, Object> params) throws SQLException;

	<T> T getMapper(Class<T> mapperClass);

	/**
	 * Run a SQL script file
	 */
	void runSQLScript(String resource) throws SQLException;

	/**
	 * Run a SQL script file
	 */
	void runSQLScript(Reader reader) throws SQLException;

	/**
	 * Run a SQL script file
	 * @param stopOnError 遇到错误时是否停止执行
	 * @param delimiter SQL语句分隔符
	 * @throws SQLException 当出现数据库访问错误时抛出该异常
	 */
	void runSQLScript(Reader reader, boolean stopOnError, String delimiter) throws SQLException;
}

