/*
 * Builds single-table INSERT, UPDATE and DELETE statements as SQL text with positional
 * placeholders, plus a matching parameter array, and runs them through a JdbcHandler. Insert and
 * Update collect column/value pairs in call order, and Update and Delete take one WHERE clause
 * with its parameters. Nothing becomes SQL until executeUpdate calls the builder's private
 * buildSQL. buildSQL writes the text and array into fields, and executeUpdate then hands those
 * fields straight to the handler. The static factories at the bottom are the way to create each
 * builder.
 */
package com.obrifen.jdbc;

import com.obrifen.jdbc.sqlmap.PreparedSQL;
import com.obrifen.jdbc.sqlmap.SQLMapper;
import com.obrifen.jdbc.util.Assert;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 简单的SQL语句片段，无法处理复杂SQL逻辑简化开发，仅仅用于<span style="color: red;">单表数据的增删改</span>操作的简化。
 * 为防止WHERE字段与其他字段重名，{@link SQLSegment.Update#where(String, Object...)}并没有采用数组参数的方式去构建WHERE条件逻辑，而是字段引用数据库以字段名称的方式写入,
 * 即可能是<code>'sql_sgement.where("id =? AND name =?", ...)'</code>或者<code>'sql_sgement.where("user.id =? AND `group_notice`.rec_id =?", ...)'</code>
 *
 *
 */
public final class SQLSegment {


    /**
     * 单表数据的INSERT简单操作包装，无法处理复杂SQL逻辑，仅仅用于单表数据的增删改操作，<b>禁止用在复杂SQL业务逻辑中</b>
     *
     *
     */
    public static class Insert {

        /**
         * Set once by the constructor; every statement this builder runs goes through this handler
         * and this table name.
         */
        private JdbcHandler _jdbcHandler;
        private String _table;

        /**
         * _sql and _values are written by buildSQL and read immediately afterwards by the execute
         * methods, so they only ever hold the most recently built statement.
         */
        private String _sql;
        private Object[] _values;

        /**
         * LinkedHashMap keeps columns in first-insertion order, which fixes both the column list
         * and the placeholder order; putting the same column again replaces its value but keeps
         * its original position.
         */
        private Map<String,Object> _columnValues;

        /**
         * @param jdbcHandler
         * @param tableName
         */
        Insert(JdbcHandler jdbcHandler, String tableName){
            Assert.notNull(jdbcHandler, "The JdbcHandler object is required!");
            Assert.notEmpty(tableName, "The Database table name is required!");

            _jdbcHandler = jdbcHandler;
            _table = tableName;

            _columnValues = new LinkedHashMap<String,Object>();
        }

        /**
         * @param field
         * @param value
         * @return
         * @see #values(String, Object, boolean)
         */
        public Insert values(String field, Object value){
            this.values(field, value, true);
            return this;
        }

        /**
         * 在{@code fieldWillUsedIf}所表达语义为{@code true}是添加到SQL逻辑中；
         *
         * <p>
         *     主要用于动态生成Insert逻辑
         * </p>
         * @param field
         * @param value
         * @param fieldWillUsedIf   多字段|同一字段多场景动态场景 引用测试
         * @return
         * @see {@link #values(Map)}
         */
        public Insert values(String field, Object value, boolean fieldWillUsedIf){
            // The name is asserted before the flag is tested, so even a column that will be
            // skipped must have a non-empty name.
            Assert.notEmpty(field, "The argument `field` of SQLSegment.Insert#values(...) is required!");

            // When the flag is false the call changes nothing, which lets callers chain optional
            // columns without separate if-blocks.
            if(fieldWillUsedIf){
                _columnValues.put(field, value);
            }
            return this;
        }

        /**
         * @param valuesMap
         * @return
         * @see {@link #values(String, Object, boolean)}
         */
        public Insert values(Map<String, Object> valuesMap){
            // A null or empty map is ignored; otherwise its entries are added in the map's own
            // iteration order and overwrite any columns already set.
            if(valuesMap != null && !valuesMap.isEmpty()){
                _columnValues.putAll(valuesMap);
            }
            return this;
        }

        /**
         * <p>
         *     添加记录，返回更新记录条数
         * </p>
         * @return
         * @throws SQLException
         * @see JdbcHandler#executeUpdate(String, Object...)
         */
        public int executeUpdate() throws SQLException {
            // buildSQL clears the column map, so calling execute a second time on the same builder
            // hits the empty-values IllegalArgumentException unless new values are added first.
            this.buildSQL();
            return _jdbcHandler.executeUpdate(_sql, _values);
        }

        /**
         * <p>
         *     添加记录，返回记录对应INT|BIGINT类型的主键数据|如果是无关数据,则返回0
         * </p>
         * @return
         * @throws SQLException
         * @see JdbcHandler#executeUpdate(String, Object[], boolean)
         */
        public long executeUpdateForGeneratedKey() throws SQLException {
            this.buildSQL();
            // Builds the same SQL and parameters as executeUpdate, but sends them to the handler's
            // three-argument overload with the flag set to true.
            return _jdbcHandler.executeUpdate(_sql, _values, true);
        }

        /**
         * 根据全部字段组装SQL语句
         */
        private void buildSQL(){
            // With no columns there is no valid INSERT, so it fails here before any SQL or array
            // is built.
            if(_columnValues.isEmpty()){
                throw new IllegalArgumentException("The Insert SQL field values is required!");
            }

            StringBuilder sql = new StringBuilder(256);
            sql.append("INSERT INTO ");
            sql.append(_table);
            sql.append('(');
            // One flag drives both the column list and the placeholder list, so each gets ", "
            // before every entry except the first and the two lists stay the same length.
            boolean needSeparator = false;              //是否需要 逗号(,) 分隔符标识
            StringBuilder valuesHolder = new StringBuilder(40);
            // 字段参数默认值数组
            _values = new Object[_columnValues.size()];

            Iterator<Map.Entry<String, Object>> entriesIter = _columnValues.entrySet().iterator();
            Map.Entry<String, Object> entry = null;
            // Example: values("id", 1).values("name", "x") on table t gives INSERT INTO t(id,
            // name) VALUES (?, ?) with _values = {1, "x"}; indx puts each value at the same
            // position as its placeholder.
            for(int indx = 0; entriesIter.hasNext(); indx++){
                if(needSeparator){
                    sql.append(", ");
                    valuesHolder.append(", ");
                }
                needSeparator = true;

                entry = entriesIter.next();
                sql.append(entry.getKey());
                valuesHolder.append('?');
                _values[indx] = entry.getValue();
            }
            sql.append(") VALUES (");
            sql.append(valuesHolder);
            sql.append(")");

            _sql = sql.toString();

            // Clearing makes the collected columns one-shot; the built _sql and _values stay until
            // the next build.
            _columnValues.clear();

            // 清理变量
            sql = null;
            valuesHolder = null;
        }
    }

    /**
     * 单表数据的UPDATE简单操作包装，无法处理复杂SQL逻辑，仅仅用于单表数据的增删改操作，<b>禁止用在复杂SQL业务逻辑中</b>
     *
     *
     */
    public static class Update {
        private JdbcHandler _jdbcHandler;
        private String _table;

        private String _sql;
        private Object[] _values;
        /**
         * Unlike Insert, buildSQL never clears this map, so repeated executeUpdate calls rerun the
         * same SET list.
         */
        private Map<String,Object> _columnValues;



        /**
         * <p>
         *     用户直接添加的Where SQL和参数
         * </p>
         */
        private String _whereClause;
        /**
         * Both stay null until where is called; a non-null clause is also what marks where as
         * already used.
         */
        private Object[] _whereParams;


        /**
         *
         * @param jdbcHandler
         * @param tableName
         */
        Update(JdbcHandler jdbcHandler, String tableName){
            Assert.notNull(jdbcHandler, "The JdbcHandler object is required!");
            Assert.notEmpty(tableName, "The Database table name is required!");

            _jdbcHandler = jdbcHandler;
            _table = tableName;

            _columnValues = new LinkedHashMap<String,Object>();
        }

        /**
         * 与{@link #set(String, Object, boolean)}相同，仅仅在{@code fieldWillUsedIf}恒为{@code true}
         * @param field
         * @param value
         * @return
         */
        public Update set(String field, Object value){
            this.set(field, value, true);
            return this;
        }

        /**
         * 在{@code fieldWillUsedIf}所表达语义为{@code true}是添加到SQL逻辑中；
         *
         * <p>
         *     主要用于动态生成Update逻辑
         * </p>
         * @param field
         * @param value
         * @param fieldWillUsedIf   多字段|同一字段多场景动态场景 引用测试
         * @return
         * @see {@link #set(Map)}
         */
        public Update set(String field, Object value, boolean fieldWillUsedIf){
            // Same rule as Insert: the name is asserted even when the flag is false, and a
            // repeated column overwrites its value in place.
            Assert.notEmpty(field, "The argument `field` of SQLSegment.Update#set(...) is required!");

            if(fieldWillUsedIf){
                _columnValues.put(field, value);
            }
            return this;
        }

        /**
         * @param valuesMap
         * @return
         * @see {@link #set(String, Object, boolean)}
         */
        public Update set(Map<String, Object> valuesMap){
            if(valuesMap != null && !valuesMap.isEmpty()){
                _columnValues.putAll(valuesMap);
            }
            return this;
        }

        /**
         * 构建数据更改WHERE后续SQL逻辑<br>
         * 例如：<pre>
         * update("table").set("column1", value).where("id =? AND column2 =?", idPara, column2Para).executeUpdate();
         * </pre>
         * @param whereClause
         * @param whereParams
         * @return
         */
        public Update where(String whereClause, Object... whereParams){
            // The once-only check looks only at the stored clause, so a call with a null clause
            // leaves it unset and a later where is still accepted.
            if(_whereClause != null){
                throw new UnsupportedOperationException("The SQLSegment.Update#where(String, Object...) method can only be invoked once!");
            }
            _whereClause = whereClause;
            _whereParams = whereParams;
            return this;
        }

        /**
         * 构建数据更改WHERE后续SQL逻辑<br>
         * 例如：<pre>
         * update("table").set("column1", value).where("id =:id", MapUtils.toMap("id", idValue)).executeUpdate();
         * </pre>
         * @param namedWhereClause
         * @param namedWhereParams
         * @return
         */
        public Update where(String namedWhereClause, Map<String,Object> namedWhereParams){
            Assert.notEmpty(namedWhereClause, "The namedWhereClause statement cannot be empty!");

            // SQLMapper turns the named clause into prepared-statement SQL and ordered values;
            // delegating to the positional overload means the once-only rule covers both forms.
            PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedWhereClause, namedWhereParams);
            Assert.notNull(mappedSql, "Failed to parse the namedWhereClause sql statement: "+namedWhereClause);

            this.where(mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues());
            return this;
        }

        /**
         * <p>
         *     修改记录，返回修改记录条数
         * </p>
         * @return
         * @throws SQLException
         * @see JdbcHandler#executeUpdate(String, Object...)
         */
        public int executeUpdate() throws SQLException {
            // The SET values come first in the parameter array and the WHERE values after them,
            // matching the order of the placeholders in the text.
            this.buildSQL();
            return _jdbcHandler.executeUpdate(_sql, _values);
        }


        private void buildSQL(){
            if(_columnValues.isEmpty()){
                throw new IllegalArgumentException("The Update SQL field values is required!");
            }

            StringBuilder sql = new StringBuilder(128);
            sql.append("UPDATE ");
            sql.append(_table);
            sql.append(" SET ");

            Object[] values = new Object[_columnValues.size()];
            Iterator<Map.Entry<String, Object>> entriesIter = _columnValues.entrySet().iterator();
            Map.Entry<String,Object> entry = null;
            // indx advances inside the body, and ", " is appended after an entry only when another
            // entry follows.
            for(int indx=0; entriesIter.hasNext(); ){
                entry = entriesIter.next();
                sql.append(entry.getKey());
                sql.append(" =?");
                values[indx++] = entry.getValue();

                if(entriesIter.hasNext()){
                    sql.append(", ");
                }
            }

            // A null or blank clause adds no WHERE, so the UPDATE then carries no row condition.
            if(_whereClause != null && _whereClause.trim().length() > 0){
                sql.append(" WHERE ");
                sql.append(_whereClause);
            }

            // Example: set("name","a").set("age",3).where("id =?", 7) on table t gives UPDATE t
            // SET name =?, age =? WHERE id =? with _values = {"a", 3, 7}; totalParams is 2 + 1.
            int totalParams = values.length;
            if(_whereParams != null && _whereParams.length > 0){
                totalParams += _whereParams.length;
            }

            _sql = sql.toString();
            _values = new Object[totalParams];
            System.arraycopy(values, 0, _values, 0, values.length);
            // The WHERE parameters are copied in starting at offset values.length, right after the
            // SET values.
            if(_whereParams != null && _whereParams.length > 0){
                System.arraycopy(_whereParams, 0, _values, values.length, _whereParams.length);
            }

            // 清理变量
            sql = null;
            values = null;

        }
    }

    /**
     * 单表数据的Delete简单操作包装，无法处理复杂SQL逻辑，仅仅用于单表数据的增删改操作，<b>禁止用在复杂SQL业务逻辑中</b>
     *
     *
     */
    public static class Delete {
        private JdbcHandler _jdbcHandler;
        private String _table;

        private String _sql;

        /**
         * <p>
         *     用户直接添加的Where SQL和参数
         * </p>
         */
        private String _whereClause;
        /**
         * Passed unchanged as the statement's parameters and stays null if where is never called.
         */
        private Object[] _whereParams;


        /**
         *
         * @param jdbcHandler
         * @param tableName
         */
        Delete(JdbcHandler jdbcHandler, String tableName){
            Assert.notNull(jdbcHandler, "The JdbcHandler object is required!");
            Assert.notEmpty(tableName, "The Database table name is required!");

            _jdbcHandler = jdbcHandler;
            _table = tableName;
        }

        /**
         * 构建数据更改WHERE后续SQL逻辑<br>
         * 例如：<pre>
         * delete("table").where("id =?", value).executeUpdate();
         * </pre>
         * @param whereClause
         * @param whereParams
         * @return
         */
        public Delete where(String whereClause, Object... whereParams){
            // Same once-only rule as Update: only a non-null stored clause blocks a second call.
            if(_whereClause != null){
                throw new UnsupportedOperationException("The SQLSegment.Delete#where(String, Object...) method can only be invoked once!");
            }
            _whereClause = whereClause;
            _whereParams = whereParams;
            return this;
        }


        /**
         * 构建数据更改WHERE后续SQL逻辑<br>
         * 例如：<pre>
         * delete("table").where("id =:id", MapUtils.toMap("id", idValue)).executeUpdate();
         * </pre>
         * @param namedWhereClause
         * @param namedWhereParams
         * @return
         */
        public Delete where(String namedWhereClause, Map<String,Object> namedWhereParams){
            Assert.notEmpty(namedWhereClause, "The namedWhereClause statement cannot be empty!");

            // Parsed into positional SQL and values, then routed through the positional overload
            // and its once-only check.
            PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedWhereClause, namedWhereParams);
            Assert.notNull(mappedSql, "Failed to parse the namedWhereClause sql statement: "+namedWhereClause);

            this.where(mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues());
            return this;
        }

        /**
         * <p>
         *     删除记录，返回删除记录条数
         * </p>
         * @return
         * @throws SQLException
         * @see JdbcHandler#executeUpdate(String, Object...)
         */
        public int executeUpdate() throws SQLException {
            this.buildSQL();
            // Only the WHERE parameters are bound, since DELETE has no SET list, so no combined
            // array is built here.
            return _jdbcHandler.executeUpdate(_sql, _whereParams);
        }


        private void buildSQL(){
            StringBuilder sql = new StringBuilder(128);
            sql.append("DELETE FROM ");
            sql.append(_table);

            // Without a non-blank clause the statement is just DELETE FROM followed by the table
            // name.
            if(_whereClause != null && _whereClause.trim().length() > 0){
                sql.append(" WHERE ");
                sql.append(_whereClause);
            }

            _sql = sql.toString();

            // 清理变量
            sql = null;
        }
    }

    // ********************************************* //

    /**
     * 单表数据的INSERT简单操作包装，无法处理复杂SQL逻辑，仅仅用于单表数据的增删改操作，<b>禁止用在复杂SQL业务逻辑中</b>
     * @param jdbcHandler
     * @param tableName
     * @return
     */
    public static Insert insert(JdbcHandler jdbcHandler, String tableName){
        // All three builder constructors are package-private, so code outside this package gets
        // builders only through these factory methods.
        return new Insert(jdbcHandler, tableName);
    }

    /**
     * 构建表数据UPDATE逻辑
     * @param jdbcHandler
     * @param tableName
     * @return
     */
    public static Update update(JdbcHandler jdbcHandler, String tableName){
        return new Update(jdbcHandler, tableName);
    }

    /**
     * 构建表数据DELETE逻辑
     * @param jdbcHandler
     * @param tableName
     * @return
     */
    public static Delete delete(JdbcHandler jdbcHandler, String tableName){
        return new Delete(jdbcHandler, tableName);
    }
}
