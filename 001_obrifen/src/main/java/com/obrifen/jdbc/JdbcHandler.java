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
    // JPA END

    // DSL START
    /**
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
     * @param tableName 表名称
     * @return 返回 {@link SQLSegment.Insert}
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    SQLSegment.Insert insert(String tableName) throws SQLException;

    /**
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
     * @param tableName 表名称
     * @return 返回 {@link SQLSegment.Update}
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    SQLSegment.Update update(String tableName) throws SQLException;

    /**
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
     * @param tableName 表名称
     * @return 返回 {@link SQLSegment.Delete}
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    SQLSegment.Delete delete(String tableName) throws SQLException;

    // DSL END

    /**
     * 执行更新操作[delete,insert,update].
     *
     * @param sql SQL语句
     * @return 返回影响的行数.
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    int executeUpdate(String sql) throws SQLException;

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
     * @param params 参数化数组
     * @return 返回影响的行数.
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    int executeUpdate(String sql, Object[] params) throws SQLException;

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
     * @param params 参数化数组
     * @param returnGeneratedKey 是否返回自动生成的主键
     * @return 返回执行结果.
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    long executeUpdate(String sql, Object[] params, boolean returnGeneratedKey) throws SQLException;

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
     * 执行更新操作[delete,insert,update].
     *
     * @param sql 参数化sql
     * @param params 参数化map
     * @return 返回影响的行数.
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    int executeUpdate(String sql, Map<String, Object> params) throws SQLException;

    /**
     * 执行更新操作[delete,insert,update].
     *
     * @param sql 参数化sql
     * @param params 参数化map
     * @param returnGeneratedKey 是否返回自动生成的主键
     * @return 返回执行结果.
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    long executeUpdate(String sql, Map<String, Object> params, boolean returnGeneratedKey) throws SQLException;

    /**
     * 执行更新操作[delete,insert,update].
     *
     * @param sql 参数化sql
     * @param filler 参数填充回调类
     * @return 返回影响的行数.
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    int executeUpdate(String sql, PreparedStatementFiller filler) throws SQLException;

    /**
     * 通过PreparedStatement回调执行SQL.
     *
     * @param sql SQL语句
     * @param handler PreparedStatement回调类
     * @return 返回执行结果
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    <T> T execute(String sql, PreparedStatementHandler<T> handler) throws SQLException;

    /**
     * 通过Statement回调执行SQL.
     *
     * @param handler Statement回调类
     * @return 返回执行结果
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    <T> T execute(StatementHandler<T> handler) throws SQLException;

    /**
     * 通过Connection回调执行操作.
     *
     * @param handler Connection回调类
     * @return 返回执行结果
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    <T> T execute(ConnectionHandler<T> handler) throws SQLException;

    /**
     * 批量更新[delete,insert,update].
     *
     * @param sqls sql数组
     * @param batchSize 每批处理数量
     * @return 返回影响的行数.
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    int[] batchUpdate(String[] sqls, int batchSize) throws SQLException;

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
     *
     * @param sql 参数化sql
     * @param params 参数化数组列表
     * @param batchSize 每批处理数量
     * @return 返回影响的行数.
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    int[] batchUpdate(String sql, List<Object[]> params, int batchSize) throws SQLException;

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
     * 查询操作
     *
     * @param sql 执行查询操作的SQL语句
     * @param handler 封装结果的回调类
     * @return 执行结果
     * @throws SQLException 数据库访问异常
     */
    <T> T query(String sql, ResultSetHandler<T> handler) throws SQLException;

    /**
     * 查询操作
     *
     * @param sql 执行查询操作的SQL语句
     * @param handler 封装结果的回调类
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 执行结果
     * @throws SQLException 数据库访问异常
     */
    <T> T query(String sql, ResultSetHandler<T> handler, int offset, int limit) throws SQLException;

    /**
     * 查询操作
     *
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
    <T> T query(String sql, ResultSetHandler<T> handler, Object[] params) throws SQLException;

    /**
     * 查询操作
     *
     * @param sql 执行查询操作的SQL语句
     * @param handler 封装的回调类
     * @param params prepare预处理参数，如：
     *            <blockquote> -1
     *            <code>query("select * from user where id = ?", handler, new Object[]{1})</code>
     * 
     *            -2 <code>query("select * from user where id = ? and age = ?", handler, new Object[]{1, 18})</code>
     *            </blockquote> prepare预处理参数
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回执行结果
     * @throws java.sql.SQLException 数据库访问异常
     */
    <T> T query(String sql, ResultSetHandler<T> handler, Object[] params, int offset, int limit) throws SQLException;

    /**
     * 查询操作
     *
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
    <T> T query(String sql, ResultSetHandler<T> handler, Map<String, Object> params) throws SQLException;

    /**
     * 查询操作
     *
     * @param sql 执行查询操作的SQL语句
     * @param handler 封装的回调类
     * @param params prepare预处理参数，如:
     *            <blockquote> -1
     *            <code>query("select * from user where id = '#{id}'", handler, {id: 1})</code>
     * 
     *            -2 <code>query("select * from user where id = '#{id}' and age = #{age}", handler, {id: 1, age: 18})</code>
     *            </blockquote> prepare预处理参数
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回执行结果
     * @throws java.sql.SQLException 数据库访问异常
     */
    <T> T query(String sql, ResultSetHandler<T> handler, Map<String, Object> params, int offset, int limit) throws SQLException;

    // -- NoneParam

    /**
     * 查询操作，当返回字段超过1个时默认只返回第一个字段。
     *
     * @param sql 执行查询操作的SQL语句
     * @param mapper 封装的回调类
     * @return 返回执行结果
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    <T> List<T> query(String sql, RowMapper<T> mapper) throws SQLException;

    /**
     * 查询操作，当返回字段超过1个时默认只返回第一个字段。
     *
     * @param sql 执行查询操作的SQL语句
     * @param mapper 封装的回调类
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回执行结果
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    <T> List<T> query(String sql, RowMapper<T> mapper, int offset, int limit) throws SQLException;

    /**
     * 查询操作，当返回字段超过1个时默认只返回第一个字段。
     *
     * @param sql 执行查询操作的SQL语句
     * @param mapper 封装的回调类
     * @param params 参数值
     * @return 返回执行结果
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    <T> List<T> query(String sql, RowMapper<T> mapper, Object[] params) throws SQLException;

    /**
     * 查询操作，当返回字段超过1个时默认只返回第一个字段。
     *
     * @param sql 执行查询操作的SQL语句
     * @param mapper 封装的回调类
     * @param params prepare预处理参数，如：
     *            <blockquote> -1
     *            <code>query("select * from user where id = ?", mapper,  new Object[]{ 1 })</code>
     * 
     *            -2 <code>query("select * from user where id = ? and age = ?", mapper,  new Object[]{1, 18})</code>
     *            </blockquote>
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回执行结果
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    <T> List<T> query(String sql, RowMapper<T> mapper, Object[] params, int offset, int limit) throws SQLException;

    // -- KV 参数

    /**
     * 查询操作，当返回字段超过1个时默认只返回第一个字段。
     *
     * @param sql 执行查询操作的SQL语句
     * @param mapper 封装的回调类
     * @param params 参数化map
     * @return 返回执行结果
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    <T> List<T> query(String sql, RowMapper<T> mapper, Map<String, Object> params) throws SQLException;

    /**
     * 查询操作，当返回字段超过1个时默认只返回第一个字段。
     *
     * @param sql 执行查询操作的SQL语句
     * @param mapper 封装的回调类
     * @param params 参数化map
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回执行结果
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    <T> List<T> query(String sql, RowMapper<T> mapper, Map<String, Object> params, int offset, int limit) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
     *
     * @param sql 执行查询的操作SQL语句
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回查询第一个字段值</li>
     *         <li>查询不到则返回null</li>
     *         </ul>
     *         </blockquote>
     */
    Object queryForObject(String sql) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
     *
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
    Object queryForObject(String sql, Object[] params) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
     *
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
    Object queryForObject(String sql, Map<String, Object> params) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
     *
     * @param sql 执行查询的SQL语句
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回查询第一个字段值</li>
     *         <li>查询不到则返回null</li>
     *         </ul>
     *         </blockquote>
     */
    Integer queryForInteger(String sql) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
     *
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
    Integer queryForInteger(String sql, Object[] params) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
     *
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
    Integer queryForInteger(String sql, Map<String, Object> params) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
     *
     * @param sql 执行查询的SQL语句
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回查询第一个字段值</li>
     *         <li>查询不到则返回null</li>
     *         </ul>
     *         </blockquote>
     */
    Long queryForLong(String sql) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
     *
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
    Long queryForLong(String sql, Object[] params) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，只取第一个字段，其余忽略
     *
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
    Long queryForLong(String sql, Map<String, Object> params) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，所有字段将存于对象数组中返回
     *
     * @param sql 执行查询的操作SQL语句
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回执行SQL后的数组值</li>
     *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
     *         </ul>
     *         </blockquote>
     */
    Object[] queryForArray(String sql) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，所有字段将存于对象数组中返回
     *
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
    Object[] queryForArray(String sql, Object[] params) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，所有字段将存于对象数组中返回
     *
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
    Object[] queryForArray(String sql, Map<String, Object> params) throws SQLException;

    /**
     * 查询对应SQL的所有记录，所有字段将存于对象数组中返回
     *
     * @param sql 执行查询的操作SQL语句
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回执行SQL所查询到的所有记录</li>
     *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
     *         </ul>
     *         </blockquote>
     */
    List<Object[]> queryForListArray(String sql) throws SQLException;

    /**
     * 查询对应SQL的所有记录，所有字段将存于对象数组中返回
     *
     * @param sql 执行查询的操作SQL语句
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回执行SQL所查询到的所有记录</li>
     *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
     *         </ul>
     *         </blockquote>
     */
    List<Object[]> queryForListArray(String sql, int offset, int limit) throws SQLException;

    /**
     * 查询对应SQL的所有记录，所有字段将存于对象数组中返回
     *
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
    List<Object[]> queryForListArray(String sql, Object[] params) throws SQLException;

    /**
     * 查询对应SQL的所有记录，所有字段将存于对象数组中返回
     *
     * @param sql 执行查询的操作SQL语句
     * @param params 参数化数组
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回执行SQL所查询到的所有记录</li>
     *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
     *         </ul>
     *         </blockquote>
     */
    List<Object[]> queryForListArray(String sql, Object[] params, int offset, int limit) throws SQLException;

    /**
     * 查询对应SQL的所有记录，所有字段将存于对象数组中返回
     *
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
    List<Object[]> queryForListArray(String sql, Map<String, Object> params) throws SQLException;

    /**
     * 查询对应SQL的所有记录，所有字段将存于对象数组中返回
     *
     * @param sql 执行查询的操作SQL语句
     * @param params 参数化map
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回执行SQL所查询到的所有记录</li>
     *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
     *         </ul>
     *         </blockquote>
     */
    List<Object[]> queryForListArray(String sql, Map<String, Object> params, int offset, int limit) throws SQLException;

    /**
     * 查询操作，当返回字段超过1个时默认取第一个字段来封装对象类。
     *
     * @param beanCls 封装对象类
     * @param sql 执行查询操作的SQL语句
     * @return 返回执行结果
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    <T> T queryForBean(Class<T> beanCls, String sql) throws SQLException;

    /**
     * 查询操作，当返回字段超过1个时默认取第一个字段来封装对象类。
     *
     * @param beanCls 封装对象类
     * @param sql 执行查询操作的SQL语句
     * @param params 参数值
     * @return 返回执行结果
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    <T> T queryForBean(Class<T> beanCls, String sql, Object[] params) throws SQLException;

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

    /**
     * 查询对应SQL中所有记录，取第一个字段封装到beanCls对象的集合中，其余忽略
     *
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
    <T> List<T> queryForList(Class<T> beanCls, String sql) throws SQLException;

    /**
     * 查询对应SQL中所有记录，取第一个字段封装到beanCls对象的集合中，其余忽略
     *
     * @param beanCls 封装类clazz.
     * @param sql 执行查询的操作SQL语句.
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回执行SQL所查询到的所有记录</li>
     *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
     *         </ul>
     *         </blockquote>
     */
    <T> List<T> queryForList(Class<T> beanCls, String sql, int offset, int limit) throws SQLException;

    /**
     * 查询对应SQL中所有记录，取第一个字段封装到beanCls对象的集合中，其余忽略
     *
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
    <T> List<T> queryForList(Class<T> beanCls, String sql, Object[] params) throws SQLException;

    /**
     * 查询对应SQL中所有记录，取第一个字段封装到beanCls对象的集合中，其余忽略
     *
     * @param beanCls 封装类clazz.
     * @param sql 执行查询的操作SQL语句.
     * @param params 参数化数组
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回执行SQL所查询到的所有记录</li>
     *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
     *         </ul>
     *         </blockquote>
     */
    <T> List<T> queryForList(Class<T> beanCls, String sql, Object[] params, int offset, int limit) throws SQLException;

    /**
     * 查询对应SQL中所有记录，取第一个字段封装到beanCls对象的集合中，其余忽略
     *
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
    <T> List<T> queryForList(Class<T> beanCls, String sql, Map<String, Object> params) throws SQLException;

    /**
     * 查询对应SQL中所有记录，取第一个字段封装到beanCls对象的集合中，其余忽略
     *
     * @param beanCls 封装类clazz.
     * @param sql 执行查询的操作SQL语句.
     * @param params 参数化map
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回执行SQL所查询到的所有记录</li>
     *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
     *         </ul>
     *         </blockquote>
     */
    <T> List<T> queryForList(Class<T> beanCls, String sql, Map<String, Object> params, int offset, int limit) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，所有字段将存于Map对象（即键值对）返回
     *
     * @param sql 执行查询的操作SQL语句
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回键值对</li>
     *         <li>查询不到则返回null</li>
     *         </ul>
     *         </blockquote>
     */
    Map<String, Object> queryForMap(String sql) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，所有字段将存于Map对象（即键值对）返回
     *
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
    Map<String, Object> queryForMap(String sql, Object[] params) throws SQLException;

    /**
     * 查询对应SQL中第一条记录，所有字段将存于Map对象（即键值对）返回
     *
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
    Map<String, Object> queryForMap(String sql, Map<String, Object> params) throws SQLException;

    /**
     * 查询对应SQL中所有记录，所有字段将存于Map对象（即键值对）返回
     *
     * @param sql 执行查询的操作SQL语句
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回执行SQL所查询到的所有记录</li>
     *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
     *         </ul>
     *         </blockquote>
     */
    List<Map<String, Object>> queryForListMap(String sql) throws SQLException;

    /**
     * 查询对应SQL中所有记录，所有字段将存于Map对象（即键值对）返回
     *
     * @param sql 执行查询的操作SQL语句
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回执行SQL所查询到的所有记录</li>
     *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
     *         </ul>
     *         </blockquote>
     */
    List<Map<String, Object>> queryForListMap(String sql, int offset, int limit) throws SQLException;

    /**
     * 查询对应SQL中所有记录，所有字段将存于Map对象（即键值对）返回
     *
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
    List<Map<String, Object>> queryForListMap(String sql, Object[] params) throws SQLException;

    /**
     * 查询对应SQL中所有记录，所有字段将存于Map对象（即键值对）返回
     *
     * @param sql 执行查询的操作SQL语句
     * @param params 参数化数组
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回执行SQL所查询到的所有记录</li>
     *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
     *         </ul>
     *         </blockquote>
     */
    List<Map<String, Object>> queryForListMap(String sql, Object[] params, int offset, int limit) throws SQLException;

    /**
     * 查询对应SQL中所有记录，所有字段将存于Map对象（即键值对）返回
     *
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
    List<Map<String, Object>> queryForListMap(String sql, Map<String, Object> params) throws SQLException;

    /**
     * 查询对应SQL中所有记录，所有字段将存于Map对象（即键值对）返回
     *
     * @param sql 执行查询的操作SQL语句
     * @param params 参数化map
     * @param offset 起始偏移量
     * @param limit 最大记录数
     * @return 返回:
     *         <blockquote>
     *         <ul>
     *         <li>返回执行SQL所查询到的所有记录</li>
     *         <li>查询后他为null也会返回一个数组值，数组大小是查询字段个数，每个值都是null</li>
     *         </ul>
     *         </blockquote>
     */
    List<Map<String, Object>> queryForListMap(String sql, Map<String, Object> params, int offset, int limit) throws SQLException;

    <T> void streamQuery(final Class<T> resultClass, final String sql, final StreamResultHandler<T> handler, final int fetchSize) throws SQLException;

    <T> void streamQuery(final Class<T> resultClass, final String sql, final Object[] params, final StreamResultHandler<T> handler, final int fetchSize) throws SQLException;

    <T> void streamQuery(final Class<T> resultClass, final String sql, final Map<String, Object> params, final StreamResultHandler<T> handler, final int fetchSize) throws SQLException;

    void streamQuery(final String sql, final StreamResultHandler<Map<String, Object>> handler, final int fetchSize) throws SQLException;

    void streamQuery(final String sql, final Object[] params, final StreamResultHandler<Map<String, Object>> handler, final int fetchSize) throws SQLException;

    void streamQuery(final String sql, final Map<String, Object> params, final StreamResultHandler<Map<String, Object>> handler, final int fetchSize) throws SQLException;

    /**
     * 执行存储过程, 即sql=call #name(params)
     *
     * @param sql 存储过程对应SQL语句, 参数用?替代
     * @param handler 封装执行过程后用于出参结果的回调类
     * @return 返回执行结果
     * @throws SQLException 当出现数据库访问错误时抛出该异常
     */
    <T> T callProcedure(String sql, CallableStatementHandler<T> handler) throws SQLException;

    /**
     * 根据序列类获取该序列下一个值
     *
     * @param seqName 序列名称
     * @return long 序列对应的下个值
     * @throws SQLException 当出现获取序列出错抛出该异常
     */
    long getNextSequenceValue(String seqName) throws SQLException;

    Connection getConnection() throws SQLException;

    /**
     * 只对查询 SQL 有效
     * @param seconds 查询超时秒数
     */
    void setQueryTimeout(int seconds) throws SQLException;

    /**
     * 只对查询 SQL 有效
     * @param size 每次获取的记录数
     */
    void setFetchSize(int size) throws SQLException;

    /**
     * 只对查询 SQL 有效
     * @param maxRows 最大返回记录数
     */
    void setMaxRows(int maxRows) throws SQLException;

    boolean isConnectReachable();

    boolean isTableExists(String tableName);

    void reconnect();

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
