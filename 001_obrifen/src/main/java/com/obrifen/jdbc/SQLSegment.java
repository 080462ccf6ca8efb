package com.obrifen.jdbc;

import com.obrifen.jdbc.sqlmap.PreparedSQL;
import com.obrifen.jdbc.sqlmap.SQLMapper;
import com.obrifen.jdbc.util.Assert;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 用于通过 Insert、Update 和 Delete 等对象直接生成 SQL 语句并执行，简化 SQL 语句的编写。
 */
public final class SQLSegment {

    public static Insert insert( JdbcHandler jdbcHandler, String tableName ) {
        return new Insert( jdbcHandler, tableName );
    }

    public static Update update( JdbcHandler jdbcHandler, String tableName ) {
        return new Update( jdbcHandler, tableName );
    }

    public static Delete delete( JdbcHandler jdbcHandler, String tableName ) {
        return new Delete( jdbcHandler, tableName );
    }

    /**
     * Insert SQL 语句对象，生成 Insert 语句。
     */
    public static class Insert {

        private JdbcHandler _jdbcHandler;
        private String _table;
        private String _sql;
        private Object[] _values;
        private Map<String, Object> _columnValues;

        Insert( JdbcHandler jdbcHandler, String tableName ) {
            Assert.notNull( jdbcHandler, "The JdbcHandler object is required!" );
            Assert.notEmpty( tableName, "The Database table name is required!" );

            _jdbcHandler = jdbcHandler;
            _table = tableName;
            _columnValues = new LinkedHashMap<String, Object>();
        }

        public Insert values( String field, Object value ) {
            values( field, value, true );
            return this;
        }

        public Insert values( String field, Object value, boolean fieldWillUsedIf ) {
            Assert.notEmpty( field, "The argument `field` of SQLSegment.Insert#values(...) is required!" );
            if ( fieldWillUsedIf ) {
                _columnValues.put( field, value );
            }
            return this;
        }

        public Insert values( Map<String, Object> valuesMap ) {
            if ( valuesMap == null || valuesMap.isEmpty() ) {
                return this;
            }
            _columnValues.putAll( valuesMap );
            return this;
        }

        public int executeUpdate() throws SQLException {
            buildSQL();
            return _jdbcHandler.executeUpdate( _sql, _values );
        }

        public long executeUpdateForGeneratedKey() throws SQLException {
            buildSQL();
            return _jdbcHandler.executeUpdate( _sql, _values, true );
        }

        private void buildSQL() {
            if ( _columnValues.isEmpty() ) {
                throw new IllegalArgumentException( "The Insert SQL field values is required!" );
            }

            StringBuilder sql = new StringBuilder( 256 );
            sql.append( "INSERT INTO " );
            sql.append( _table );
            sql.append( '(' );

            boolean needSeparator = false;
            StringBuilder valuesHolder = new StringBuilder( 40 );
            _values = new Object[ _columnValues.size() ];

            Iterator<Map.Entry<String, Object>> entriesIter = _columnValues.entrySet().iterator();
            Map.Entry<String, Object> entry = null;
            int indx = 0;

            while ( entriesIter.hasNext() ) {
                if ( needSeparator ) {
                    sql.append( ", " );
                    valuesHolder.append( ", " );
                }

                needSeparator = true;
                entry = entriesIter.next();

                sql.append( entry.getKey() );
                valuesHolder.append( '?' );

                _values[ indx++ ] = entry.getValue();
            }

            sql.append( ") VALUES (" );
            sql.append( valuesHolder );
            sql.append( ")" );

            _sql = sql.toString();

            _columnValues.clear();  // 立即清空 _columnValues ，释放内存空间占用，允许对同一个 Insert 对象重复调用 Insert 对象的 values 相关方法。
        }
    }

    /**
     * Update SQL 语句对象，生成 Update 语句。
     */
    public static class Update {

        private JdbcHandler _jdbcHandler;
        private String _table;
        private String _sql;
        private Object[] _values;

        private Map<String, Object> _columnValues;
        private String _whereClause;
        private Object[] _whereParams;

        Update( JdbcHandler jdbcHandler, String tableName ) {
            Assert.notNull( jdbcHandler, "The JdbcHandler object is required!" );
            Assert.notEmpty( tableName, "The Database table name is required!" );

            _jdbcHandler = jdbcHandler;
            _table = tableName;
            _columnValues = new LinkedHashMap<String, Object>();
        }

        public Update set( String field, Object value ) {
            set( field, value, true );
            return this;
        }

        public Update set( String field, Object value, boolean fieldWillUsedIf ) {
            Assert.notEmpty( field, "The argument `field` of SQLSegment.Update#set(...) is required!" );
            if ( fieldWillUsedIf ) {
                _columnValues.put( field, value );
            }
            return this;
        }

        public Update set( Map<String, Object> valuesMap ) {
            if ( valuesMap == null || valuesMap.isEmpty() ) {
                return this;
            }
            _columnValues.putAll( valuesMap );
            return this;
        }

        public Update where( String whereClause, Object... whereParams ) {
            if ( _whereClause != null ) {
                throw new UnsupportedOperationException(
                        "The SQLSegment.Update#where(String, Object...) method can only be invoked once!" );
            }

            _whereClause = whereClause;
            _whereParams = whereParams;

            return this;
        }

        public Update where( String namedWhereClause, Map<String, Object> namedWhereParams ) {
            Assert.notEmpty( namedWhereClause, "The namedWhereClause statement cannot be empty!" );
            PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL( namedWhereClause, namedWhereParams );
            Assert.notNull( mappedSql, "Failed to parse the namedWhereClause sql statement: " + namedWhereClause );
            where( mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues() );
            return this;
        }

        public int executeUpdate() throws SQLException {
            buildSQL();
            return _jdbcHandler.executeUpdate( _sql, _values );
        }

        private void buildSQL() {
            if ( _columnValues.isEmpty() ) {
                throw new IllegalArgumentException( "The Update SQL field values is required!" );
            }

            StringBuilder sql = new StringBuilder( 128 );
            sql.append( "UPDATE " );
            sql.append( _table );
            sql.append( " SET " );

            Object[] values = new Object[ _columnValues.size() ];
            Iterator<Map.Entry<String, Object>> entriesIter = _columnValues.entrySet().iterator();
            Map.Entry<String, Object> entry = null;
            int indx = 0;
            while ( entriesIter.hasNext() ) {
                entry = entriesIter.next();
                sql.append( entry.getKey() );
                sql.append( " =?" );
                values[ indx++ ] = entry.getValue();
                if ( entriesIter.hasNext() ) {
                    sql.append( ", " );
                }
            }

            if ( _whereClause != null && _whereClause.trim().length() > 0 ) {
                sql.append( " WHERE " );
                sql.append( _whereClause );
            }

            // SET 参数在前，WHERE 参数在后
            int totalParams = values.length;
            if ( _whereParams != null && _whereParams.length > 0 ) {
                totalParams += _whereParams.length;
            }

            _sql = sql.toString();
            _values = new Object[ totalParams ];
            System.arraycopy( values, 0, _values, 0, values.length );
            if ( _whereParams != null && _whereParams.length > 0 ) {
                System.arraycopy( _whereParams, 0, _values, values.length, _whereParams.length );
            }
        }
    }

    /**
     * Delete SQL 语句对象，生成 Delete 语句。
     */
    public static class Delete {

        private JdbcHandler _jdbcHandler;
        private String _table;
        private String _sql;

        private String _whereClause;
        private Object[] _whereParams;

        Delete( JdbcHandler jdbcHandler, String tableName ) {
            Assert.notNull( jdbcHandler, "The JdbcHandler object is required!" );
            Assert.notEmpty( tableName, "The Database table name is required!" );

            _jdbcHandler = jdbcHandler;
            _table = tableName;
        }

        public Delete where( String whereClause, Object... whereParams ) {
            if ( _whereClause != null ) {
                throw new UnsupportedOperationException(
                        "The SQLSegment.Delete#where(String, Object...) method can only be invoked once!" );
            }

            _whereClause = whereClause;
            _whereParams = whereParams;

            return this;
        }

        public Delete where( String namedWhereClause, Map<String, Object> namedWhereParams ) {
            Assert.notEmpty( namedWhereClause, "The namedWhereClause statement cannot be empty!" );
            PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL( namedWhereClause, namedWhereParams );
            Assert.notNull( mappedSql, "Failed to parse the namedWhereClause sql statement: " + namedWhereClause );
            where( mappedSql.getPreparedStatementSQL(), mappedSql.getPreparedStatementParameterValues() );
            return this;
        }

        public int executeUpdate() throws SQLException {
            buildSQL();
            return _jdbcHandler.executeUpdate( _sql, _whereParams );
        }

        private void buildSQL() {
            StringBuilder sql = new StringBuilder( 128 );
            sql.append( "DELETE FROM " );
            sql.append( _table );

            if ( _whereClause != null && _whereClause.trim().length() > 0 ) {
                sql.append( " WHERE " );
                sql.append( _whereClause );
            }

            _sql = sql.toString();
        }
    }
}
