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
import com.obrifen.jdbc.util.CaseInsensitiveHashMap;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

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

public class SimpleJdbcHandlerTemplate implements JdbcHandlerTemplate, InitializingBean {
	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJdbcHandlerTemplate.class);
	
	private static final ThreadLocal<Map<String, Integer>> STATEMENT_SETTINGS = new ThreadLocal<Map<String, Integer>>() {
		protected Map<String, Integer> initialValue() {
			return new HashMap<String, Integer>(3);
		}
	};
	
	private DataSource dataSource;
	private Dialect dialect;
	private boolean showSQL = false;
	private String _name;
	
	public SimpleJdbcHandlerTemplate() {}
	
	public SimpleJdbcHandlerTemplate(DataSource dataSource) {
		setDataSource(dataSource);
		try {
			afterPropertiesSet();
		} catch (Exception e) {
			LOGGER.error("Failed to init SimpleJdbcHandlerTemplate with constructor(DataSource).", e);
		}
	}
	
	public int executeUpdate(String sql) throws SQLException {
		return executeUpdate(sql, (Object[])null);
	}

	public int executeUpdate(String sql, Object[] params) throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		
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
			close(pstmt);
			close(conn);
		}
	}

	public long executeUpdate(String sql, Object[] params, boolean returnGeneratedKey) throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		printSQL(sql, params);
		
		if(!returnGeneratedKey) {
			return (long)executeUpdate(sql, params);
		}
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			JdbcUtils.fillStatement(pstmt, params);
			pstmt.executeUpdate();
			
			rs = pstmt.getGeneratedKeys();
			if(rs.next()) {
				return rs.getLong(1);
			}
		} catch (SQLFeatureNotSupportedException e) {
			;/*ignore*/	
		} catch (SQLException e) {
			throw e;
		} finally {
			close(rs);
			close(pstmt);
			close(conn);			
		}
		
		return -1;
	}

	public int executeUpdate(String namedSql, Map<String, Object> paramsMap) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		
		printSQL(namedSql, paramsMap);
		
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return executeUpdate(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), mappedSql.getPreparedStatementParameterValues());
	}
	
	public long executeUpdate(String namedSql, Map<String, Object> paramsMap, boolean returnGeneratedKey) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");

		printSQL(namedSql, paramsMap);
		
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return executeUpdate(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), mappedSql.getPreparedStatementParameterValues(), returnGeneratedKey);
	}

	public int executeUpdate(String sql, PreparedStatementFiller preparedStatementFiller) throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		
		printSQL(sql, (Object[])null);
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = getConnection();
			pstmt = conn.prepareStatement(sql);
			if(preparedStatementFiller != null) {
				preparedStatementFiller.fillParams(pstmt);
			}
			return pstmt.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			close(pstmt);
			close(conn);
		}
	}

	public <T> T execute(String sql, PreparedStatementHandler<T> preparedStatementHandler) throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		Assert.notNull(preparedStatementHandler, "The PreparedStatementHandler is required!");
		
		printSQL(sql, (Object[])null);
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = getConnection();
			pstmt = conn.prepareStatement(sql);
			return preparedStatementHandler.handle(pstmt);
		} catch (SQLException e) {
			throw e;
		} finally {
			close(pstmt);
			close(conn);
		}
	}


	public <T> T execute(StatementHandler<T> statementHandler) throws SQLException {
		Assert.notNull(statementHandler, "The StatementHandler is required!");
		
		Connection conn = null;
		Statement stmt = null; 
		try {
			conn = getConnection(); 
			stmt = conn.createStatement();
			return statementHandler.handle(stmt);
		} catch (SQLException e) {
			throw e;
		} finally {
			close(stmt);
			close(conn);
		}
	}
	
	public <T> T execute(ConnectionHandler<T> connHandler) throws SQLException {
		Assert.notNull(connHandler, "The ConnectionHandler is required!");
		
		Connection conn = null;
		try {
			conn = getConnection();
			return connHandler.handle(conn);
		} catch (SQLException e) {
			throw e;
		} finally {
			close(conn);
		}
	}
	
	public int[] batchUpdate(final String[] sqls, final int perBatchSqlSize) throws SQLException {
		if(sqls == null || sqls.length == 0) {
			return new int[0];
		}
		
		Connection conn = null;
		Statement stmt = null;
		
		boolean isSupportsBatchUpdate = false;
		try {
			conn = getConnection();
			isSupportsBatchUpdate = JdbcUtils.supportsBatchUpdates(conn);
			if(isSupportsBatchUpdate) {
				conn.setAutoCommit(false);
			}
			stmt = conn.createStatement();
		} catch (SQLException e) {
			close(conn);
			throw e;
		}
		
		final int size = sqls.length;
		final int[] rowsAffected = new int[size];
		
		if(isSupportsBatchUpdate) {
			final int totalBatchs = ((size % perBatchSqlSize) == 0) ? (size / perBatchSqlSize) : (size / perBatchSqlSize + 1);

			boolean isInTransactionalContext = DataSourceUtils.isConnectionTransactional(conn, getDataSource());
			try {
				int batchIndx = 0;
				int[] batchRows = null;
				for (int i = 0; i < size; i++) {
					stmt.addBatch(sqls[i]);
					
					if(((i + 1) % perBatchSqlSize) == 0) {
						batchRows = stmt.executeBatch();
						
						if(!isInTransactionalContext) {
							conn.commit();
						}
						
						batchIndx = (i + 1) / perBatchSqlSize;
						System.arraycopy(batchRows, 0, rowsAffected, (batchIndx - 1) * perBatchSqlSize, perBatchSqlSize);
					}
				}
				
				if(totalBatchs > batchIndx) {
					batchRows = stmt.executeBatch();
					if(!isInTransactionalContext) {
						conn.commit();
					}
					System.arraycopy(batchRows, 0, rowsAffected, (totalBatchs - 1) * perBatchSqlSize, batchRows.length);
				}				
			} catch (BatchUpdateException ex) {
				StringBuilder expSqls = new StringBuilder(1000);
				for (int i = 0; i < ex.getUpdateCounts().length; i++) {
                    if (ex.getUpdateCounts()[i] == Statement.EXECUTE_FAILED) {
                    	expSqls.append(sqls[i]).append("\n");
                    }
                }
				if(expSqls.length() > 0) {
					throw new SQLException("\nFailed to batch update sqls: \n" + expSqls.toString(), ex);
				}
				throw ex;
			} catch (SQLException e) {
				throw e;
			} finally {
				close(stmt);
				close(conn);
			}			
		} else {
			LOGGER.warn("!!! The DataSource<" + _name + "> JDBC Driver does not support Batch updates; resorting to single statement execution!");
			
			String currSql  = null;
			try {
				final int len = sqls.length;
				for (int i = 0; i < len; i++) {
					currSql = sqls[i];
					if(stmt.execute(currSql)) {
						throw new SQLException("\nInvalid batch SQL statement: " + currSql);
					}
					rowsAffected[i] = stmt.getUpdateCount();
				}
			} catch (SQLException e) {
				throw new SQLException("\nInvalid batch SQL statement: " + currSql, e);
			} finally {
				close(stmt);	
				close(conn);
			}
		}
		
		return rowsAffected;
	}

	public int[] batchUpdate(String sql, List<Object[]> params, int perBatchSqlSize) throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		boolean isSupportsBatchUpdate = false;
		try {
			conn = getConnection();
			isSupportsBatchUpdate = JdbcUtils.supportsBatchUpdates(conn);
			if(isSupportsBatchUpdate) {
				conn.setAutoCommit(false);
			}
			pstmt = conn.prepareStatement(sql);
		} catch (SQLException e) {
			close(conn);
			throw e;
		}
		
		final int size = params.size();
		final int[] rowsAffected = new int[size];
		
		if(isSupportsBatchUpdate) {
			final int totalBatchs = ((size % perBatchSqlSize) == 0) ? (size / perBatchSqlSize) : (size / perBatchSqlSize + 1);

			boolean isInTransactionalContext = DataSourceUtils.isConnectionTransactional(conn, getDataSource());
			try {
				int batchIndx = 0;
				int[] batchRows = null;
				for (int i = 0; i < size; i++) {
					JdbcUtils.fillStatement(pstmt, params.get(i));
					pstmt.addBatch();
					
					if(((i + 1) % perBatchSqlSize) == 0) {
						batchRows = pstmt.executeBatch();
						
						if(!isInTransactionalContext) {
							conn.commit();
						}
						
						batchIndx = (i + 1) / perBatchSqlSize;
						System.arraycopy(batchRows, 0, rowsAffected, (batchIndx - 1) * perBatchSqlSize, perBatchSqlSize);
					}
				}
				
				if(totalBatchs > batchIndx) {
					batchRows = pstmt.executeBatch();
					if(!isInTransactionalContext) {
						conn.commit();
					}
					System.arraycopy(batchRows, 0, rowsAffected, (totalBatchs - 1) * perBatchSqlSize, batchRows.length);
				}				
			} catch (BatchUpdateException ex) {
				StringBuilder expSqls = new StringBuilder(1000);
				for (int i = 0; i < ex.getUpdateCounts().length; i++) {
                    if (ex.getUpdateCounts()[i] == Statement.EXECUTE_FAILED) {
                    	expSqls.append(sql).append(Arrays.toString(params.get(i))).append("\n");
                    }
                }
				if(expSqls.length() > 0) {
					throw new SQLException("\nFailed to batch update sqls: \n" + expSqls.toString(), ex);
				}
				throw ex;
			} catch (SQLException e) {
				throw e;
			} finally {
				close(pstmt);
				close(conn);
			}			
		} else {
			LOGGER.warn("!!! The DataSource<" + _name + "> JDBC Driver does not support Batch updates; resorting to single statement execution!");
			
			try {
				int i = 0;
				while(i < size) {
					JdbcUtils.fillStatement(pstmt, params.get(i));
					rowsAffected[i] = pstmt.executeUpdate();
					
					i++;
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
	
	private <T> T query(final Connection conn, String sql, ResultSetHandler<T> resultSetHandler, Object... params) throws SQLException {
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

	public <T> T query(String sql, ResultSetHandler<T> resultSetHandler) throws SQLException {
		return query(sql, resultSetHandler, (Object[])null);
	}
	
	public <T> T query(String sql, ResultSetHandler<T> resultSetHandler, int page, int pagesize) throws SQLException {
		return query(sql, resultSetHandler, (Object[])null, page, pagesize);
	}
	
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

	public <T> T query(String sql, ResultSetHandler<T> resultSetHandler, Object[] params, int page, int pagesize) throws SQLException {
		return query(this.dialect.getPaginationSQL(sql, page, pagesize), resultSetHandler, params);
	}

	public <T> T query(String namedSql, ResultSetHandler<T> resultSetHandler, Map<String, Object> paramsMap) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		
		return query(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), resultSetHandler, mappedSql.getPreparedStatementParameterValues());
	}

	public <T> T query(String namedSql, ResultSetHandler<T> resultSetHandler, Map<String, Object> paramsMap, int page, int pagesize) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		
		return query(this.dialect.getPaginationSQL(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), page, pagesize), resultSetHandler, mappedSql.getPreparedStatementParameterValues());
	}
	
	public <T> List<T> query(String sql, RowMapper<T> rowMapper) throws SQLException {
		return query(sql, rowMapper, (Object[])null);
	}
	
	public <T> List<T> query(String sql, RowMapper<T> rowMapper, int page, int pagesize) throws SQLException {
		return query(sql, rowMapper, (Object[])null, page, pagesize);
	}

	public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object[] params) throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		Assert.notNull(rowMapper, "RowMapper<T> is required! You must implement interface: RowMapper<T>!");
		
		printSQL(sql, params);
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			applyStatementSettings(pstmt);
			JdbcUtils.fillStatement(pstmt, params);
			rs = pstmt.executeQuery();
			
			if(!rs.next()) {
				return JdbcHandlerHelper.EMPTY_LIST;
			}
			
			List<T> results = new ArrayList<T>(50);
			int rowNum = 0;
			do {
				rowNum++;
				results.add(rowMapper.mapRow(rs, rowNum));
			} while (rs.next());
			return results;
		} catch (SQLException e) {
			throw e;
		} finally {
			close(rs);
			close(pstmt);
			close(conn);
			clearStatementSettings();
		}
	}

	public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object[] params, int page, int pagesize) throws SQLException {
		return query(this.dialect.getPaginationSQL(sql, page, pagesize), rowMapper, params);
	}

	/**
	 * The executable sql is parsed by the parameter namedSql and paramsMap by SQLMapper.
	 */
	public <T> List<T> query(String namedSql, RowMapper<T> rowMapper, Map<String, Object> paramsMap) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return query(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), rowMapper, mappedSql.getPreparedStatementParameterValues());
	}

	/**
	 * The executable sql is parsed by the parameter namedSql and paramsMap by SQLMapper,
	 * then wrapped into the dialect's pagination sql.
	 */
	public <T> List<T> query(String namedSql, RowMapper<T> rowMapper, Map<String, Object> paramsMap, int page, int pagesize) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return query(this.dialect.getPaginationSQL(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), page, pagesize), rowMapper, mappedSql.getPreparedStatementParameterValues());
	}

	public Object queryForObject(String sql) throws SQLException {
		return queryForObject(sql, (Object[])null);
	}
	
	public Object queryForObject(String sql, Object[] params) throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		printSQL(sql, params);

		Connection conn = null;
		try {
			conn = getConnection();
			setFetchSize(1);
			setMaxRows(1);
			return query(conn, sql, JdbcHandlerHelper.SINGLE_RS_HANDLER, params);
		} catch (SQLException e) {
			throw e;
		} finally {
			close(conn);
		}		
	}
	
	public Object queryForObject(String namedSql, Map<String, Object> paramsMap) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForObject(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), mappedSql.getPreparedStatementParameterValues());
	}

	public Integer queryForInteger(String sql) throws SQLException {
		return queryForInteger(sql, (Object[])null);
	}
	
	public Integer queryForInteger(String sql, Object[] params) throws SQLException {
		Object val = queryForObject(sql, params);
		if(val == null) {
			return null;
		}
		
		if(!(val instanceof Number)) {			
			throw new SQLException("Can not convert the value[" + val.toString() + "] to Integer!");
		}
		
		return Integer.valueOf(String.valueOf(val));
	}
	
	public Integer queryForInteger(String namedSql, Map<String, Object> paramsMap) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForInteger(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), mappedSql.getPreparedStatementParameterValues());
	}
	
	public Long queryForLong(String sql) throws SQLException {
		return queryForLong(sql, (Object[])null);
	}
	
	public Long queryForLong(String sql, Object[] params) throws SQLException {
		Object val = queryForObject(sql, params);
		if(val == null) {
			return null;
		}
		
		if(!(val instanceof Number)) {			
			throw new SQLException("Can not convert the value[" + val.toString() + "] to Long!");
		}
		
		return Long.valueOf(String.valueOf(val));
	}
	
	public Long queryForLong(String namedSql, Map<String, Object> paramsMap) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForLong(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), mappedSql.getPreparedStatementParameterValues());
	}
	
	public Object[] queryForArray(String sql) throws SQLException {
		return queryForArray(sql, (Object[])null);
	}
	
	public Object[] queryForArray(String sql, Object[] params) throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		printSQL(sql, params);
				
		Connection conn = null;
		try {
			conn = getConnection();
			setFetchSize(1);
			setMaxRows(1);
			return query(conn, sql, JdbcHandlerHelper.ARRAY_RS_HANDLER, params);			
		} catch (SQLException e) {
			throw e;
		} finally {
			close(conn);
		}		
	}
	
	public Object[] queryForArray(String namedSql, Map<String, Object> paramsMap) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForArray(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), mappedSql.getPreparedStatementParameterValues());
	}

	public List<Object[]> queryForListArray(String sql) throws SQLException {
		return queryForListArray(sql, (Object[])null);
	}
	
	public List<Object[]> queryForListArray(String sql, Object[] params) throws SQLException {		
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		printSQL(sql, params);
		
		Connection conn = null;
		try {
			conn = getConnection();
			return query(conn, sql, JdbcHandlerHelper.LIST_ARRAY_RS_HANDLER, params);			
		} catch (SQLException e) {
			throw e;
		} finally {
			close(conn);
		}		
	}
	
	public List<Object[]> queryForListArray(String namedSql, Map<String, Object> paramsMap) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForListArray(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), mappedSql.getPreparedStatementParameterValues());
	}
	
	public <T> T queryForBean(Class<T> beanClass, String sql) throws SQLException {
		return queryForBean(beanClass, sql, (Object[])null);
	}
	
	public <T> T queryForBean(final Class<T> beanClass, String sql, Object[] params) throws SQLException {
		Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		printSQL(sql, params);
		
		Connection conn = null;
		try {
			conn = getConnection();
			setFetchSize(1);
			setMaxRows(1);
			return query(conn, sql, new ResultSetHandler<T>() {

				public T handle(ResultSet rs) throws SQLException {
					if(!rs.next()) {
						return null;
					}
					
					if(JdbcUtils.isScalarType(beanClass)) {
						return (T) RowProcessor.processColumn(rs, 1, beanClass);
					}
					
					if(beanClass.isEnum()) {
						String val = String.valueOf(rs.getObject(1));
						
						try {
							return (T) beanClass.getMethod("valueOf", String.class).invoke(null, val);
						} catch (Exception e) {
							throw new SQLException("Cannot convert to enum<" + beanClass.getName() + "> by value: " + val);
						} 
					}
					
					int[] columnToFieldsMapping = RowProcessor.mapColumnsToBeanFieldsIndex(rs.getMetaData(), beanClass);
					return RowProcessor.mapRow(rs, beanClass, columnToFieldsMapping);
				}
			}, params);
		} catch (SQLException e) {
			throw e;
		} finally {
			close(conn);
		}
	}
	
	public <T> T queryForBean(final Class<T> beanClass, String namedSql, Map<String, Object> paramsMap) throws SQLException {
		Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForBean(beanClass, replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), mappedSql.getPreparedStatementParameterValues());
	}

	public <T> List<T> queryForList(Class<T> beanClass, String sql) throws SQLException {
		return queryForList(beanClass, sql, (Object[])null);
	}
	
	public <T> List<T> queryForList(Class<T> beanClass, String sql, int page, int pagesize) throws SQLException {
		return queryForList(beanClass, this.dialect.getPaginationSQL(sql, page, pagesize), (Object[])null);
	}

	public <T> List<T> queryForList(final Class<T> beanClass, String sql, Object[] params) throws SQLException {
		Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		printSQL(sql, params);
		
		Connection conn = null;
		try {
			conn = getConnection();
			
			return query(conn, sql, new ResultSetHandler<List<T>>() {

				public List<T> handle(ResultSet rs) throws SQLException {
					if(!rs.next()) {
						return JdbcHandlerHelper.EMPTY_LIST;
					}
					
					List<T> results = new ArrayList<T>(50);
					
					if(JdbcUtils.isScalarType(beanClass)) {
						do {
							results.add((T) RowProcessor.processColumn(rs, 1, beanClass));
						} while (rs.next());
						
						return results;
					}
					
					if(beanClass.isEnum()) {
						do {
							String val = String.valueOf(rs.getObject(1));

							try {
								results.add((T) beanClass.getMethod("valueOf", String.class).invoke(null, val));
							} catch (Exception e) {
								throw new SQLException("Cannot convert to enum<" + beanClass.getName() + "> by value: " + val);
							} 
						} while (rs.next());

						return results;
					}
					
					if(!(ResultSet.class.isAssignableFrom(beanClass))) {
						int[] columnToFieldsMapping = RowProcessor.mapColumnsToBeanFieldsIndex(rs.getMetaData(), beanClass);
						do {
							results.add(RowProcessor.mapRow(rs, beanClass, columnToFieldsMapping));
						} while (rs.next());
					} else {
						do {
							results.add((T) rs);
						} while (rs.next());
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

	public <T> List<T> queryForList(Class<T> beanClass, String sql, Object[] params, int page, int pagesize) throws SQLException {
		return queryForList(beanClass, this.dialect.getPaginationSQL(sql, page, pagesize), params);
	}

	public <T> List<T> queryForList(final Class<T> beanClass, String namedSql, Map<String, Object> paramsMap) throws SQLException {
		Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForList(beanClass, replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), mappedSql.getPreparedStatementParameterValues());
	}

	public <T> List<T> queryForList(final Class<T> beanClass, String namedSql, Map<String, Object> paramsMap, int page, int pagesize) throws SQLException {
		Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForList(beanClass, this.dialect.getPaginationSQL(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), page, pagesize), mappedSql.getPreparedStatementParameterValues());
	}

	public Map<String, Object> queryForMap(String sql) throws SQLException {
		return queryForMap(sql, (Object[])null);
	}
	
	public Map<String, Object> queryForMap(String sql, Object[] params) throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		printSQL(sql, params);
				
		Connection conn = null;
		try {
			conn = getConnection();
			return query(conn, sql, JdbcHandlerHelper.MAP_RS_HANDLER, params);
		} catch (SQLException e) {
			throw e;
		} finally {
			close(conn);
		}
	}
	
	public Map<String, Object> queryForMap(String namedSql, Map<String, Object> paramsMap) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForMap(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), mappedSql.getPreparedStatementParameterValues());
	}
	
	public List<Map<String, Object>> queryForListMap(String sql) throws SQLException {
		return queryForListMap(sql, (Object[])null);
	}
	
	public List<Map<String, Object>> queryForListMap(String sql, int page, int pagesize) throws SQLException {
		return queryForListMap(this.dialect.getPaginationSQL(sql, page, pagesize), (Object[])null);
	}

	public List<Map<String, Object>> queryForListMap(String sql, Object[] params) throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		printSQL(sql, params);
				
		Connection conn = null;
		try {
			conn = getConnection();
			return query(conn, sql, JdbcHandlerHelper.LIST_MAP_RS_HANDLER, params);
		} catch (SQLException e) {
			throw e;
		} finally {
			close(conn);
		}
	}

	public List<Map<String, Object>> queryForListMap(String sql, Object[] params, int page, int pagesize) throws SQLException {
		return queryForListMap(this.dialect.getPaginationSQL(sql, page, pagesize), params);
	}

	public List<Map<String, Object>> queryForListMap(String namedSql, Map<String, Object> paramsMap) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForListMap(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), mappedSql.getPreparedStatementParameterValues());
	}
	
	public List<Map<String, Object>> queryForListMap(String namedSql, Map<String, Object> paramsMap, int page, int pagesize) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, paramsMap);
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForListMap(this.dialect.getPaginationSQL(replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), page, pagesize), mappedSql.getPreparedStatementParameterValues());
	}

	public <T> void streamQuery(Class<T> beanClass, String sql, StreamResultHandler<T> resultHandler, int batchFetchSize) throws SQLException  {
		streamQuery(beanClass, sql, (Object[])null, resultHandler, batchFetchSize);
	}
	
	public <T> void streamQuery(Class<T> beanClass, String sql, Object[] params, StreamResultHandler<T> resultHandler, int batchFetchSize) throws SQLException  {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		Assert.notNull(resultHandler, "The interface<StreamResultHandler> parameter is required!");
		printSQL(sql, params);
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		final int fetchSize = Math.max(1, batchFetchSize);
		try {
			conn = getConnection();
			pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			applyStatementSettings(pstmt);
			if(dialect instanceof MySQLDialect) {
				pstmt.setFetchSize(Integer.MIN_VALUE);
			} else if(dialect instanceof OracleDialect) {
				pstmt.setFetchSize(fetchSize);
			} else {
				pstmt.setFetchSize(fetchSize);
			}
			JdbcUtils.fillStatement(pstmt, params);
			rs = pstmt.executeQuery();
			
			int rowNum = 0;
			
			if(!rs.next()) {
				resultHandler.handle(null, 0, true);
				return;
			}
			
			boolean isScalarType = JdbcUtils.isScalarType(beanClass);
			if(isScalarType) {
				do {
					resultHandler.handle((T) RowProcessor.processColumn(rs, 1, beanClass), ++rowNum, false);
				} while (rs.next());
				
				resultHandler.handle(null, rowNum, true);
				return;
			}
			
			if(beanClass.isEnum()) {
				String val = null;
				try {
					do {
						val = String.valueOf(rs.getObject(1));
						resultHandler.handle((T) beanClass.getMethod("valueOf", String.class).invoke(null, val), ++rowNum, false);
					} while (rs.next());
				} catch (Exception e) {
					throw new SQLException("Cannot convert to enum<" + beanClass.getName() + "> by value: " + val);
				} 
				
				resultHandler.handle(null, rowNum, true);
				return;
			}
			
			if(!(ResultSet.class.isAssignableFrom(beanClass))) {
				int[] columnToFieldsMapping = RowProcessor.mapColumnsToBeanFieldsIndex(rs.getMetaData(), beanClass);
				do {
					resultHandler.handle(RowProcessor.mapRow(rs, beanClass, columnToFieldsMapping), ++rowNum, false);
				} while (rs.next());
			} else {
				do {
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

	public <T> void streamQuery(final Class<T> beanClass, String namedSql, final Map<String, Object> params, 
			final StreamResultHandler<T> resultHandler, int batchFetchSize) throws SQLException  {
		Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, params);
		
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, params);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		
		streamQuery(beanClass, replaceSQLVars(mappedSql.getPreparedStatementSQL(), params), mappedSql.getPreparedStatementParameterValues(), resultHandler, batchFetchSize);
	}
	
	public void streamQuery(String sql, final StreamResultHandler<Map<String,Object>> resultHandler, int batchFetchSize) throws SQLException  {
		streamQuery(sql, (Object[])null, resultHandler, batchFetchSize);
	}
	

	public void streamQuery(final String sql, final Object[] params, final StreamResultHandler<Map<String,Object>> resultHandler, int batchFetchSize) throws SQLException  {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		Assert.notNull(resultHandler, "The interface<StreamResultHandler> parameter is required!");
		printSQL(sql, params);
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		final int fetchSize = Math.max(1, batchFetchSize);
		try {
			conn = getConnection();
			pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			applyStatementSettings(pstmt);
			if(dialect instanceof MySQLDialect) {
				pstmt.setFetchSize(Integer.MIN_VALUE);
			} else if(dialect instanceof OracleDialect) {
				pstmt.setFetchSize(fetchSize);
			} else {
				pstmt.setFetchSize(fetchSize);
			}
			JdbcUtils.fillStatement(pstmt, params);
			rs = pstmt.executeQuery();
			
			int rowNum = 0;
			
			if(!rs.next()) {
				resultHandler.handle(null, 0, true);
				return;
			}
			
			ResultSetMetaData rsmd = rs.getMetaData();
			int cols = rsmd.getColumnCount();
			String[] colnames = new String[cols+1];
			for(int i = 1; i <= cols; i++) {
				String colName = rsmd.getColumnLabel(i);
				if (null == colName || colName.length() == 0) {
                    colName = rsmd.getColumnName(i);
                }
				
				colnames[i] = colName;
			}
			
			Map<String, Object> result = null;
			do {
				result = new CaseInsensitiveHashMap<>(cols);
				for(int i = 1; i <= cols; i++) {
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

	public void streamQuery(String namedSql, Map<String, Object> params, final StreamResultHandler<Map<String,Object>> resultHandler, int batchFetchSize) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		printSQL(namedSql, params);
		
		final PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, params);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		
		streamQuery(replaceSQLVars(mappedSql.getPreparedStatementSQL(), params), mappedSql.getPreparedStatementParameterValues(), resultHandler, batchFetchSize);
	}

	public <T> T callProcedure(String prepareCallSql, CallableStatementHandler<T> callableStatementHandler) throws SQLException {
		Assert.notEmpty(prepareCallSql, "The argument <prepareCallSql> is required, when invoke callProcedure(String prepareCallSql, CallableStatementHandler<T> callableStatementHandler)!");
		Assert.notNull(callableStatementHandler, "The argument <CallableStatementHandler> is required, when invoke callProcedure(String prepareCallSql, CallableStatementHandler<T> callableStatementHandler)");
		printSQL(prepareCallSql, (Object[])null);
		
		Connection conn = null;
		CallableStatement cstmt = null;
		try {
			conn = getConnection();
			cstmt = conn.prepareCall(prepareCallSql);
			applyStatementSettings(cstmt);
			return callableStatementHandler.handle(cstmt);
		} catch (SQLException e) {
			throw new SQLException("Failed to call procedure [ " + prepareCallSql + " ]", e);
		} finally {
			close(cstmt);
			close(conn);
			clearStatementSettings();
		}	
	}

	public boolean isTableExists(String tableName) {
		if(tableName == null) {
			throw new DBException("The argument `tableName` must not be null.");
		}
		
		Connection conn = null;
		try {
			conn = getConnection();
			return dialect.checkTableExists(tableName, conn);			
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			try {
				if(conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				throw new DBException(e);
			}
		}
	}

	public Connection getConnection() throws SQLException {
		return DataSourceUtils.getConnection(getDataSource());
	}

	public void closeConnection(Connection connection) {
		close(connection);
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		if(seconds < 0) {
			return;
		}
		
		STATEMENT_SETTINGS.get().put("query_timeout", seconds);
	}

	public void setFetchSize(int rows) throws SQLException {
		if(rows < 0) {
			return;
		}
		
		STATEMENT_SETTINGS.get().put("fetch_size", rows);
	}

	public void setMaxRows(int maxRows) throws SQLException {
		if(maxRows < 0) {
			return;
		}
		
		STATEMENT_SETTINGS.get().put("max_rows", maxRows);
	}

	public boolean isConnectReachable() {
		Connection conn = null;
		try {
			conn = getDataSource().getConnection();
			return conn.isValid(1);
		} catch (SQLException e) {
			return false;
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOGGER.error("Failed to close Connection after invoked `isConnectReachable()`.", e);
				}
			}
		}
	}

	public void afterPropertiesSet() throws Exception {
		if(getDataSource() == null) {
			throw new BeanInitializationException("Property `dataSource` is required.");
		}

		Connection conn = null;
		try {
			conn = this.getDataSource().getConnection();
			DatabaseMetaData metaData = conn.getMetaData();
			_name = metaData.getURL();
			dialect = Dialect.getDialect(metaData.getDriverName().toLowerCase(), metaData.getURL());
		} catch (SQLException e) {
			throw e;
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOGGER.error("Failed to close Connection after invoked `afterPropertiesSet()`.", e);
				}
			}
		}
	}
	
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
	
	private void applyStatementSettings(Statement stmt) {
		Integer queryTimeout = STATEMENT_SETTINGS.get().get("query_timeout");
		if(queryTimeout != null) {
			try {
				stmt.setQueryTimeout(queryTimeout);
			} catch (SQLException e) {
				LOGGER.error("Failed to set Statement QueryTimeout by value<" + queryTimeout.intValue() + ">!", e);
			}
		}
		
		Integer fetchSize = STATEMENT_SETTINGS.get().get("fetch_size");
		if(fetchSize != null) {
			try {
				stmt.setFetchSize(fetchSize);
			} catch (SQLException e) {
				LOGGER.error("Failed to set Statement FetchSize by value<" + fetchSize.intValue() + ">!", e);
			}
		}
		
		Integer maxRows = STATEMENT_SETTINGS.get().get("max_rows");
		if(maxRows != null) {
			try {
				stmt.setMaxRows(maxRows);
			} catch (SQLException e) {
				LOGGER.error("Failed to set Statement MaxRows by value<" + maxRows.intValue() + ">!", e);
			}
		}		
	}
	
	private void clearStatementSettings() {
		STATEMENT_SETTINGS.get().clear();
	}

	private void close(Connection conn) {
		if(conn == null) {
			return;
		}
		
		DataSourceUtils.releaseConnection(conn, getDataSource());
	}

	private void close(Statement stmt) {
		if(stmt == null) {
			return;
		}
		
		try {
			stmt.close();
			stmt = null;
		} catch (SQLException e) {
			LOGGER.error("Failed to close java.sql.Statement!", e);
		}
	}
	
	private void close(ResultSet rs) {
		if(rs == null) {
			return;
		}
		
		try {
			rs.close();
			rs = null;
		} catch (SQLException e) {
			LOGGER.error("Failed to close java.sql.ResultSet!", e);
		}		
	}
	
	private String replaceSQLVars(String sqlWithVars, Map<String, Object> paramsMap) {
		if(sqlWithVars == null || sqlWithVars.indexOf("#{") == -1) {
			return sqlWithVars;
		}
		
		if(paramsMap == null || paramsMap.isEmpty()) {
			return sqlWithVars;
		}
		
		return JdbcHandlerHelper.SQL_VARS_PARSER.replacePlaceholders(sqlWithVars, paramsMap);
	}
	
	private void printSQL(String sql, Object[] params) {
		if(isShowSQL()) {
			JdbcUtils.printSQL(sql, params);
		}
	}
	
	private void printSQL(String sql, Map<String, Object> paramsMap) {
		if(isShowSQL()) {
			JdbcUtils.printSQL(sql, paramsMap);
		}
	}
}
