package com.obrifen.jdbc;

import com.obrifen.io.ResourceLoader;
import com.obrifen.jdbc.annotation.ColumnMap;
import com.obrifen.jdbc.annotation.Id;
import com.obrifen.jdbc.annotation.PK;
import com.obrifen.jdbc.annotation.Table;
import com.obrifen.jdbc.config.CompositeDatabaseConfiguration;
import com.obrifen.jdbc.config.ConfigurationManager;
import com.obrifen.jdbc.config.DatabaseConfiguration;
import com.obrifen.jdbc.connection.ConnectionPoolManager;
import com.obrifen.jdbc.dialect.Dialect;
import com.obrifen.jdbc.dialect.MySQLDialect;
import com.obrifen.jdbc.dialect.OracleDialect;
import com.obrifen.jdbc.jpa.IdGeneratorType;
import com.obrifen.jdbc.jpa.JpaException;
import com.obrifen.jdbc.jpa.LazyList;
import com.obrifen.jdbc.resultset.ResultSetHandler;
import com.obrifen.jdbc.resultset.RowMapper;
import com.obrifen.jdbc.resultset.StreamResultHandler;
import com.obrifen.jdbc.resultset.wrapper.RowProcessor;
import com.obrifen.jdbc.sequence.SequenceGenerator;
import com.obrifen.jdbc.sqlmap.MapperInterfaceRegistry;
import com.obrifen.jdbc.sqlmap.PreparedSQL;
import com.obrifen.jdbc.sqlmap.SQLMapper;
import com.obrifen.jdbc.transaction.TransactionMode;
import com.obrifen.jdbc.transaction.TransactionStatus;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.CaseInsensitiveHashMap;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.jdbc.util.LRUCache;
import com.obrifen.jdbc.util.SQLType;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JdbcHandler实现类
 * 
 */
class JdbcHandlerImpl implements JdbcHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(JdbcHandlerImpl.class);

	/**
	 * Holds per-thread overrides under the keys query_timeout, fetch_size and max_rows. The
	 * setters fill it, applyStatementSettings reads it when a query statement is prepared, and
	 * clearStatementSettings empties it in the finally block of each query path, so a value lasts
	 * until the next query on the calling thread. initialValue creates one small HashMap per
	 * thread on first use.
	 */
	private static final ThreadLocal<Map<String, Integer>> STATEMENT_SETTINGS = new ThreadLocal<Map<String, Integer>>() {
		@Override
		protected Map<String, Integer> initialValue() {
			return new HashMap<>(3);
		}
	};

	private final String datasourceName;
	private final CompositeDatabaseConfiguration datasourceConfig;
	/**
	 * Taken once from the master configuration; every pagination call and the streaming fetch-size
	 * choice use it, including reads that go to a slave.
	 */
	private final Dialect dialect;

	protected JdbcHandlerImpl(String datasourceName) {

		this.datasourceName = datasourceName;
		// getCompositeConfiguration must return a configuration for this name, or the dialect
		// lookup on the next line fails with NullPointerException.
		this.datasourceConfig = ConfigurationManager.getManager().getCompositeConfiguration(datasourceName);
		this.dialect = this.datasourceConfig.getMasterConfiguration().getDialect();

	}

	/**
	 * The three builder factories pass this handler and the table name straight to SQLSegment.
	 */
	@Override
	public SQLSegment.Insert insert(String tableName) throws SQLException {
		return SQLSegment.insert(this, tableName);
	}

	@Override
	public SQLSegment.Update update(String tableName) throws SQLException {
		return SQLSegment.update(this, tableName);
	}

	@Override
	public SQLSegment.Delete delete(String tableName) throws SQLException {
		return SQLSegment.delete(this, tableName);
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		// Forwards a null parameter array, so the statement runs with no values bound.
		return this.executeUpdate(sql, (Object[]) null);
	}

	@Override
	public int executeUpdate(String sql, Object[] params) throws SQLException {

		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		this.printSQL(sql, params);

		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			// Updates always use the master connection; SQLExceptions propagate unchanged after
			// the statement and connection are closed.
			conn = this.getConnection(MasterSlaveMode.MASTER);
			pstmt = conn.prepareStatement(sql);
			JdbcUtils.fillStatement(pstmt, params);
			return pstmt.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(pstmt);
			this.close(conn);
		}
	}

	@Override
	public long executeUpdate(String sql, Object[] params, boolean returnGeneratedKey) throws SQLException {

		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		this.printSQL(sql, params);

		// With no key wanted, the result is the plain update count widened to long.
		if (!returnGeneratedKey) {
			return this.executeUpdate(sql, params);
		}

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = this.getConnection(MasterSlaveMode.MASTER);
			pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			JdbcUtils.fillStatement(pstmt, params);
			pstmt.executeUpdate();
			rs = pstmt.getGeneratedKeys();
			// Only the first column of the first key row is read, so a multi-row insert reports a
			// single key; no key row gives -1.
			if (rs.next()) {
				return rs.getLong(1);
			}
			return -1;
		} catch (SQLFeatureNotSupportedException e) {
			// JdbcDriver不支持返回自增主键, 返回-1
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(rs);
			this.close(pstmt);
			this.close(conn);
		}

		// Reached only through the SQLFeatureNotSupportedException catch, because every other path
		// returns or throws inside the try; a driver that can't return keys yields -1 after the
		// insert has run.
		return -1;
	}

	@Override
	public int executeUpdate(String namedSql, Map<String, Object> paramsMap) throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		// Parses the named SQL into placeholder text plus ordered values, then replaces any #{...}
		// variables from the same map before delegating to the positional overload.
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		// A null parse result stops the call through Assert before any connection is taken.
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.executeUpdate(this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap),
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public long executeUpdate(String namedSql, Map<String, Object> paramsMap, boolean returnGeneratedKey)
			throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.executeUpdate(this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap),
				mappedSql.getPreparedStatementParameterValues(), returnGeneratedKey);
	}

	@Override
	public long executeUpdate(String sql, boolean returnGeneratedKey) throws SQLException {
		return this.executeUpdate(sql, (Object[]) null, returnGeneratedKey);
	}

	@Override
	public int executeUpdate(String sql, List<Object> params) throws SQLException {
		// A null list becomes a null array; otherwise the list is copied to an array in the same
		// order.
		return this.executeUpdate(sql, null == params ? null : params.toArray());
	}

	@Override
	public long executeUpdate(String sql, List<Object> params, boolean returnGeneratedKey) throws SQLException {
		return this.executeUpdate(sql, null == params ? null : params.toArray(), returnGeneratedKey);
	}

	@Override
	public int executeUpdate(String sql, PreparedStatementFiller preparedStatementFiller) throws SQLException {

		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		this.printSQL(sql, (Object[]) null);

		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = this.getConnection(MasterSlaveMode.MASTER);
			pstmt = conn.prepareStatement(sql);
			// A null filler runs the statement with no parameters set.
			if (null != preparedStatementFiller) {
				preparedStatementFiller.fillParams(pstmt);
			}
			return pstmt.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(pstmt);
			this.close(conn);
		}
	}

	@Override
	public <T> T execute(String sql, PreparedStatementHandler<T> preparedStatementHandler) throws SQLException {

		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		Assert.notNull(preparedStatementHandler, "The PreparedStatementHandler is required!");

		this.printSQL(sql, (Object[]) null);

		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			// Routes to a slave only when SQLType classifies the statement as a read and
			// isForceMaster is false; any other statement, including DML, goes to the master.
			conn = this.getConnection(
					(SQLType.getSQLType(sql).isRead() && (!this.isForceMaster(sql))) ? MasterSlaveMode.SLAVE
							: MasterSlaveMode.MASTER);

			pstmt = conn.prepareStatement(sql);
			// The handler runs before the statement and connection are closed, so all work with
			// pstmt must finish inside handle.
			return preparedStatementHandler.handle(pstmt);
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(pstmt);
			this.close(conn);
		}
	}

	@Override
	public <T> T execute(StatementHandler<T> statementHandler) throws SQLException {

		Assert.notNull(statementHandler, "The StatementHandler is required!");

		Connection conn = null;
		Statement stmt = null;
		try {
			// Always the master; the handler gets a fresh Statement that is closed together with
			// the connection once handle returns.
			conn = this.getConnection(MasterSlaveMode.MASTER);
			stmt = conn.createStatement();
			return statementHandler.handle(stmt);
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(stmt);
			this.close(conn);
		}
	}

	@Override
	public <T> T execute(ConnectionHandler<T> connHandler) throws SQLException {

		Assert.notNull(connHandler, "The ConnectionHandler is required!");

		Connection conn = null;
		try {
			conn = this.getConnection(MasterSlaveMode.MASTER);
			// The connection is closed as soon as handle returns, so the handler must not keep it.
			return connHandler.handle(conn);
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(conn);
		}
	}

	@Override
	public int[] batchUpdate(String[] sqls, int perBatchSqlSize) throws SQLException {
		// Null or empty input returns an empty array without taking a connection.
		if (null == sqls || sqls.length == 0) {
			return new int[0];
		}

		Connection conn = null;
		Statement stmt = null;

		boolean isSupportsBatchUpdate = false;
		try {
			conn = this.getConnection(MasterSlaveMode.MASTER);

			// With batch support, auto-commit is switched off so each chunk can be committed
			// explicitly below.
			isSupportsBatchUpdate = JdbcUtils.supportsBatchUpdates(conn);
			if (isSupportsBatchUpdate) {
				conn.setAutoCommit(false);
			}
			stmt = conn.createStatement();
		} catch (SQLException e) {
			// Only the setup is inside this try; on failure the connection is closed here because
			// the finally blocks below are not reached yet.
			this.close(conn);
			throw e;
		}

		final int size = sqls.length;
		final int[] rowsAffected = new int[size];
		if (isSupportsBatchUpdate) {
			// Number of chunks, rounding up: 10 statements with perBatchSqlSize 4 give 3 chunks of
			// 4, 4 and 2. perBatchSqlSize must be positive, or the modulo throws
			// ArithmeticException.
			final int totalBatchs = (size % perBatchSqlSize == 0) ? (size / perBatchSqlSize)
					: (size / perBatchSqlSize + 1);

			// Inside a managed transaction, commits are left to the transaction; otherwise each
			// executed chunk is committed at once, so earlier chunks stay committed if a later one
			// fails.
			boolean isInTransactionalContext = TransactionStatus
					.getCurrentTransactionMode() != TransactionMode.NONE;
			// Counts the chunks already executed; the exception handler uses it to find the first
			// statement of the failing chunk.
			int batchIndx = 0;
			try {
				for (int i = 0; i < size; i++) {
					stmt.addBatch(sqls[i]);

					if ((i + 1) % perBatchSqlSize == 0) {
						int[] batchRows = stmt.executeBatch();

						if (!isInTransactionalContext) {
							conn.commit();
						}

						// Trace with size 10 and chunk 4: i=3 gives batchIndx 1 and copies counts
						// to offsets 0 to 3; i=7 gives batchIndx 2 and offsets 4 to 7.
						batchIndx = (i + 1) / perBatchSqlSize;
						System.arraycopy(batchRows, 0, rowsAffected, (batchIndx - 1) * perBatchSqlSize,
								perBatchSqlSize);
					}
				}
				// Runs the partial last chunk, if any: in the trace above totalBatchs 3 exceeds
				// batchIndx 2, so statements 8 and 9 run and their counts land at offset (3-1)*4 =
				// 8.
				if (totalBatchs > batchIndx) {
					int[] batchRows = stmt.executeBatch();

					if (!isInTransactionalContext) {
						conn.commit();
					}
					System.arraycopy(batchRows, 0, rowsAffected, (totalBatchs - 1) * perBatchSqlSize,
							batchRows.length);
				}
			} catch (BatchUpdateException ex) {
				// The update counts belong to the failing chunk, whose first statement is
				// sqls[batchIndx * perBatchSqlSize]; with chunk 4 and two chunks done, a failure
				// at count index 1 names sqls[9]. If no entry is EXECUTE_FAILED, the original
				// exception is rethrown.
				StringBuilder expSqls = new StringBuilder(1000);
				for (int i = 0; i < ex.getUpdateCounts().length; i++) {
					if (ex.getUpdateCounts()[i] == Statement.EXECUTE_FAILED) {
						expSqls.append(sqls[batchIndx * perBatchSqlSize + i]).append("\n");
					}
				}
				if (expSqls.length() > 0) {
					throw new SQLException("\nFailed to batch update sqls: \n" + expSqls.toString(), ex);
				} else {
					throw ex;
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				this.close(stmt);
				this.close(conn);
			}
		} else { // 如果不支持批量更新,只能单条执行
			// Fallback without batch support: statements run one by one under the connection's
			// current auto-commit setting, and no chunk commits are made.
			LOGGER.warn("!!! The DataSource<" + this.datasourceName
					+ "> JDBC Driver does not support Batch updates; resorting to single statement execution!");
			String currSql = null;
			try {
				int len = sqls.length;
				for (int i = 0; i < len; i++) {
					currSql = sqls[i];
					// execute returns true when a statement produces a ResultSet, which is not an
					// update, so it is reported as an invalid batch statement.
					if (stmt.execute(currSql)) {
						throw new SQLException("\nInvalid batch SQL statement: " + currSql);
					}
					rowsAffected[i] = stmt.getUpdateCount();
				}
			} catch (SQLException e) {
				// Every failure, including the one thrown just above, is rewrapped with the
				// statement that was running when it happened.
				throw new SQLException("\nInvalid batch SQL statement: " + currSql, e);
			} finally {
				this.close(stmt);
				this.close(conn);
			}
		}
		return rowsAffected;
	}

	@Override
	public int[] batchUpdate(List<String> sqls, int perBatchSqlSize) throws SQLException {
		// A null list is passed on as null, which returns an empty array.
		return this.batchUpdate(null == sqls ? null : sqls.toArray(new String[sqls.size()]), perBatchSqlSize);
	}

	@Override
	public int[] batchUpdate(String sql, Object[][] params, int perBatchSqlSize) throws SQLException {
		// Arrays.asList wraps the array, so rows are bound in array order; params must not be
		// null.
		return this.batchUpdate(sql, Arrays.asList(params), perBatchSqlSize);
	}

	@Override
	public int[] batchUpdate(String sql, List<Object[]> params, int perBatchSqlSize) throws SQLException {
		// Each row array is bound positionally through JdbcUtils.fillStatement.
		return this.batchUpdate(sql, params, new BatchPreparedStatementSetter<Object[]>() {
			@Override
			public void setValues(PreparedStatement ps, Object[] item) throws SQLException {
				JdbcUtils.fillStatement(ps, item);
			}
		}, perBatchSqlSize);
	}

	@Override
	public <T> int[] batchUpdate(String sql, List<T> params, BatchPreparedStatementSetter<T> setter, int perBatchSqlSize)
			throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");

		Connection conn = null;
		PreparedStatement pstmt = null;

		boolean isSupportsBatchUpdate = false;
		try {
			conn = this.getConnection(MasterSlaveMode.MASTER);
			isSupportsBatchUpdate = JdbcUtils.supportsBatchUpdates(conn);
			if (isSupportsBatchUpdate) {
				conn.setAutoCommit(false);
			}
			pstmt = conn.prepareStatement(sql);
		} catch (SQLException e) {
			this.close(conn);
			throw e;
		}

		// params must not be null; its size fixes the length of the returned counts array.
		final int size = params.size();
		final int[] rowsAffected = new int[size];
		if (isSupportsBatchUpdate) {
			final int totalBatchs = (size % perBatchSqlSize == 0) ? (size / perBatchSqlSize)
					: (size / perBatchSqlSize + 1);

			boolean isInTransactionalContext = TransactionStatus
					.getCurrentTransactionMode() != TransactionMode.NONE;
			int batchIndx = 0;
			try {
				for (int i = 0; i < size; i++) {
					// The setter binds one item, then addBatch records those values; the same
					// PreparedStatement is reused for every item.
					setter.setValues(pstmt, params.get(i));
					pstmt.addBatch();
					if ((i + 1) % perBatchSqlSize == 0) {
						int[] batchRows = pstmt.executeBatch();

						if (!isInTransactionalContext) {
							conn.commit();
						}

						batchIndx = (i + 1) / perBatchSqlSize;
						System.arraycopy(batchRows, 0, rowsAffected, (batchIndx - 1) * perBatchSqlSize,
								perBatchSqlSize);
					}
				}
				if (totalBatchs > batchIndx) {
					int[] batchRows = pstmt.executeBatch();

					if (!isInTransactionalContext) {
						conn.commit();
					}
					System.arraycopy(batchRows, 0, rowsAffected, (totalBatchs - 1) * perBatchSqlSize,
							batchRows.length);
				}
			} catch (BatchUpdateException ex) {

				StringBuilder expSqls = new StringBuilder(1000);
				for (int i = 0; i < ex.getUpdateCounts().length; i++) {
					if (ex.getUpdateCounts()[i] == Statement.EXECUTE_FAILED) {
						// Maps a failed count back to its item: with chunk 100, one chunk done and
						// a failure at count index 5, the item is params.get(105). Array items are
						// printed with Arrays.toString after the SQL text.
						Object item = params.get(batchIndx * perBatchSqlSize + i);
						expSqls.append(sql).append(item instanceof Object[] ? Arrays.toString((Object[]) item) : item).append("\n");
					}
				}
				if (expSqls.length() > 0) {
					throw new SQLException("\nFailed to batch update sqls: \n" + expSqls.toString(), ex);
				} else {

					throw ex;
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				this.close(pstmt);
				this.close(conn);
			}
		} else {
			// 如果不支持批量更新,只能单条执行
			LOGGER.warn("!!! The DataSource<" + this.datasourceName
					+ "> JDBC Driver does not support Batch updates; resorting to single statement execution!");
			// Without batch support each item runs as its own executeUpdate, and counts are stored
			// in item order.
			int i = 0;
			try {
				for (; i < size; i++) {
					setter.setValues(pstmt, params.get(i));
					rowsAffected[i] = pstmt.executeUpdate();
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				this.close(pstmt);
				this.close(conn);
			}
		}

		return rowsAffected;
	}

	/**
	 * Shared core of most query methods: the caller owns and closes conn, while this method closes
	 * only the ResultSet and statement. Per-thread settings are applied before parameters are
	 * bound and are cleared in finally, even when the query fails.
	 */
	private <T> T query(Connection conn, String sql, ResultSetHandler<T> resultSetHandler, Object... params)
			throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// Forward-only, read-only cursor, so handlers can only walk rows with next().
			pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			this.applyStatementSettings(pstmt);
			JdbcUtils.fillStatement(pstmt, params);
			rs = pstmt.executeQuery();
			return resultSetHandler.handle(rs);
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(rs);
			this.close(pstmt);
			this.clearStatementSettings();
		}
	}

	@Override
	public <T> T query(String sql, ResultSetHandler<T> resultSetHandler) throws SQLException {
		return this.query(sql, resultSetHandler, (Object[]) null);
	}

	@Override
	public <T> T query(String sql, ResultSetHandler<T> resultSetHandler, int page, int pagesize)
			throws SQLException {
		return this.query(sql, resultSetHandler, (Object[]) null, page, pagesize);
	}

	@Override
	public <T> T query(String sql, ResultSetHandler<T> resultSetHandler, Object[] params) throws SQLException {

		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		Assert.notNull(resultSetHandler,
				"ResultSetExtractor<T> is required! You must implement interface: ResultSetExtractor<T>!");
		this.printSQL(sql, params);

		Connection conn = null;
		try {
			conn = this
					.getConnection(this.isForceMaster(sql) ? MasterSlaveMode.MASTER : MasterSlaveMode.SLAVE);
			// The private overload closes the statement and result set; this method closes the
			// connection.
			return this.query(conn, sql, resultSetHandler, params);
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(conn);
		}
	}

	@Override
	public <T> T query(String sql, ResultSetHandler<T> resultSetHandler, Object[] params, int page,
			int pagesize) throws SQLException {
		// Page and pagesize go to the dialect as given; the parameter array is passed on
		// unchanged.
		return this.query(this.dialect.getPaginationSQL(sql, page, pagesize), resultSetHandler, params);
	}

	@Override
	public <T> T query(String namedSql, ResultSetHandler<T> resultSetHandler, Map<String, Object> paramsMap)
			throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.query(this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap),
				resultSetHandler, mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public <T> T query(String namedSql, ResultSetHandler<T> resultSetHandler, Map<String, Object> paramsMap,
			int page, int pagesize) throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		// Variables are substituted before pagination wraps the text, so the dialect sees the
		// final SQL.
		return this.query(
				this.dialect.getPaginationSQL(
						this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), page, pagesize),
				resultSetHandler, mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public <T> List<T> query(String sql, RowMapper<T> rowMapper) throws SQLException {
		return this.query(sql, rowMapper, (Object[]) null);
	}

	@Override
	public <T> List<T> query(String sql, RowMapper<T> rowMapper, int page, int pagesize) throws SQLException {
		return this.query(sql, rowMapper, (Object[]) null, page, pagesize);
	}

	@Override
	public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object[] params) throws SQLException {

		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		Assert.notNull(rowMapper,
				"RowMapper<T> is required! You must implement interface: RowMapper<T>!");
		this.printSQL(sql, params);

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = this
					.getConnection(this.isForceMaster(sql) ? MasterSlaveMode.MASTER : MasterSlaveMode.SLAVE);
			pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			this.applyStatementSettings(pstmt);
			JdbcUtils.fillStatement(pstmt, params);
			rs = pstmt.executeQuery();
			// An empty result returns the shared JdbcHandlerHelper.EMPTY_LIST object instead of a
			// new list.
			if (!rs.next()) {
				return JdbcHandlerHelper.EMPTY_LIST;
			}
			List<T> results = new ArrayList<>(50);
			int rowNum = 0;
			// The first row is already current after the next() check, so a do-while maps it
			// before advancing; the rowNum given to the mapper starts at 1.
			do {
				++rowNum;
				results.add(rowMapper.mapRow(rs, rowNum));
			} while (rs.next());
			return results;
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(rs);
			this.close(pstmt);
			this.close(conn);
			// This method prepares its own statement instead of using the private query overload,
			// so it clears the thread settings itself.
			this.clearStatementSettings();
		}
	}

	@Override
	public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object[] params, int page, int pagesize)
			throws SQLException {

		return this.query(this.dialect.getPaginationSQL(sql, page, pagesize), rowMapper, params);
	}

	@Override
	public <T> List<T> query(String namedSql, RowMapper<T> rowMapper, Map<String, Object> paramsMap)
			throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.query(this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), rowMapper,
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public <T> List<T> query(String namedSql, RowMapper<T> rowMapper, Map<String, Object> paramsMap, int page,
			int pagesize) throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.query(
				this.dialect.getPaginationSQL(
						this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), page, pagesize),
				rowMapper, mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public Object queryForObject(String sql) throws SQLException {
		return this.queryForObject(sql, (Object[]) null);
	}

	@Override
	public Object queryForObject(String sql, Object[] params) throws SQLException {

		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		this.printSQL(sql, params);

		Connection conn = null;
		try {
			conn = this
					.getConnection(this.isForceMaster(sql) ? MasterSlaveMode.MASTER : MasterSlaveMode.SLAVE);
			// Caps fetch size and max rows at 1 for this single-value read; query applies them to
			// the statement and then clears them.
			this.setFetchSize(1);
			this.setMaxRows(1);
			return this.query(conn, sql, JdbcHandlerHelper.SINGLE_RS_HANDLER, params);
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(conn);
		}
	}

	@Override
	public Object queryForObject(String namedSql, Map<String, Object> paramsMap) throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.queryForObject(this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap),
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public Integer queryForInteger(String sql) throws SQLException {
		return this.queryForInteger(sql, (Object[]) null);
	}

	@Override
	public Integer queryForInteger(String sql, Object[] params) throws SQLException {
		Object val = this.queryForObject(sql, params);
		if (null == val) {
			return null;
		} else if (val instanceof Number) {
			// Converts through the number's text: a Long 42 becomes Integer 42, but text such as
			// 2.5, or a value beyond int range, makes Integer.valueOf throw NumberFormatException.
			return Integer.valueOf(String.valueOf(val));
		}
		// A null value is returned as null; a non-numeric value such as a String is rejected with
		// SQLException.
		throw new SQLException("Can not convert the value[" + val.toString() + "] to Integer!");
	}

	@Override
	public Integer queryForInteger(String namedSql, Map<String, Object> paramsMap) throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.queryForInteger(this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap),
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public Long queryForLong(String sql) throws SQLException {
		return this.queryForLong(sql, (Object[]) null);
	}

	@Override
	public Long queryForLong(String sql, Object[] params) throws SQLException {
		Object val = this.queryForObject(sql, params);
		if (null == val) {
			return null;
		} else if (val instanceof Number) {
			// Same text route as queryForInteger: a BigDecimal 7 becomes 7L, while 7.5 throws
			// NumberFormatException.
			return Long.valueOf(String.valueOf(val));
		}
		throw new SQLException("Can not convert the value[" + val.toString() + "] to Long!");
	}

	@Override
	public Long queryForLong(String namedSql, Map<String, Object> paramsMap) throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.queryForLong(this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap),
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public Object[] queryForArray(String sql) throws SQLException {
		return this.queryForArray(sql, (Object[]) null);
	}

	@Override
	public Object[] queryForArray(String sql, Object[] params) throws SQLException {

		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		this.printSQL(sql, params);

		Connection conn = null;
		try {
			conn = this
					.getConnection(this.isForceMaster(sql) ? MasterSlaveMode.MASTER : MasterSlaveMode.SLAVE);
			// Only the first row is wanted, so fetch size and max rows are capped at 1 before
			// query applies them.
			this.setFetchSize(1);
			this.setMaxRows(1);
			return this.query(conn, sql, JdbcHandlerHelper.ARRAY_RS_HANDLER, params);
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(conn);
		}
	}

	@Override
	public Object[] queryForArray(String namedSql, Map<String, Object> paramsMap) throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.queryForArray(this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap),
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public List<Object[]> queryForListArray(String sql) throws SQLException {
		return this.queryForListArray(sql, (Object[]) null);
	}

	@Override
	public List<Object[]> queryForListArray(String sql, Object[] params) throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		this.printSQL(sql, params);

		Connection conn = null;
		try {
			conn = this
					.getConnection(this.isForceMaster(sql) ? MasterSlaveMode.MASTER : MasterSlaveMode.SLAVE);
			// No row limit is set here; any limit comes from pagination SQL or a setMaxRows call
			// made earlier on this thread.
			return this.query(conn, sql, JdbcHandlerHelper.LIST_ARRAY_RS_HANDLER, params);
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(conn);
		}
	}

	@Override
	public List<Object[]> queryForListArray(String namedSql, Map<String, Object> paramsMap)
			throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.queryForListArray(this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap),
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public List<Object[]> queryForListArray(String sql, int page, int pagesize) throws SQLException {
		return this.queryForListArray(this.dialect.getPaginationSQL(sql, page, pagesize), (Object[]) null);
	}

	@Override
	public List<Object[]> queryForListArray(String sql, Object[] params, int page, int pagesize)
			throws SQLException {
		return this.queryForListArray(this.dialect.getPaginationSQL(sql, page, pagesize), params);
	}

	@Override
	public List<Object[]> queryForListArray(String namedSql, Map<String, Object> paramsMap, int page,
			int pagesize) throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.queryForListArray(
				this.dialect.getPaginationSQL(
						this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), page, pagesize),
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public <T> T queryForBean(final Class<T> beanClass, String sql) throws SQLException {
		return this.queryForBean(beanClass, sql, (Object[]) null);
	}

	@Override
	public <T> T queryForBean(final Class<T> beanClass, String sql, Object[] params) throws SQLException {

		Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		this.printSQL(sql, params);

		Connection conn = null;
		try {
			conn = this
					.getConnection(this.isForceMaster(sql) ? MasterSlaveMode.MASTER : MasterSlaveMode.SLAVE);
			this.setFetchSize(1);
			this.setMaxRows(1);
			return this.query(conn, sql, new ResultSetHandler<T>() {

				@SuppressWarnings("unchecked")
				@Override
				public T handle(ResultSet rs) throws SQLException {
					// No row returns null instead of throwing.
					if (!rs.next()) {
						return null;
					}
					// Scalar classes read only column 1; any other columns are ignored.
					if (JdbcUtils.isScalarType(beanClass)) {
						return (T) RowProcessor.processColumn(rs, 1, beanClass);
					} else if (beanClass.isEnum()) {
						// String.valueOf turns a SQL NULL into the text null, so a null column
						// fails valueOf and is reported as SQLException; otherwise the text must
						// match a constant name exactly.
						String val = String.valueOf(rs.getObject(1));
						try {
							return (T) beanClass.getMethod("valueOf", String.class).invoke(null, val);
						} catch (Exception e) {
							throw new SQLException(
									"Cannot convert to enum<" + beanClass.getName() + "> by value: " + val);
						}
					}
					// Bean
					int[] columnToFieldsMapping = RowProcessor.mapColumnsToBeanFieldsIndex(rs.getMetaData(),
							beanClass);
					// The column-to-field index mapping is built from the result metadata before
					// the single row is mapped.
					return RowProcessor.mapRow(rs, beanClass, columnToFieldsMapping);
				}
			}, params);
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(conn);
		}
	}

	@Override
	public <T> T queryForBean(Class<T> beanClass, String namedSql, Map<String, Object> paramsMap)
			throws SQLException {

		Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.queryForBean(beanClass,
				this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap),
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public <T> List<T> queryForList(Class<T> beanClass, String sql) throws SQLException {
		return this.queryForList(beanClass, sql, (Object[]) null);
	}

	@Override
	public <T> List<T> queryForList(Class<T> beanClass, String sql, int page, int pagesize)
			throws SQLException {
		return this.queryForList(beanClass, this.dialect.getPaginationSQL(sql, page, pagesize),
				(Object[]) null);
	}

	@Override
	public <T> List<T> queryForList(final Class<T> beanClass, String sql, Object[] params)
			throws SQLException {

		Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		this.printSQL(sql, params);

		Connection conn = null;
		try {
			conn = this
					.getConnection(this.isForceMaster(sql) ? MasterSlaveMode.MASTER : MasterSlaveMode.SLAVE);
			return this.query(conn, sql, new ResultSetHandler<List<T>>() {

				@SuppressWarnings("unchecked")
				@Override
				public List<T> handle(ResultSet rs) throws SQLException {
					// An empty result returns the shared EMPTY_LIST object for every bean type.
					if (!rs.next()) {
						return JdbcHandlerHelper.EMPTY_LIST;
					}
					List<T> results = new ArrayList<>(50);
					// scalar type
					if (JdbcUtils.isScalarType(beanClass)) {
						do {
							results.add((T) RowProcessor.processColumn(rs, 1, beanClass));
						} while (rs.next());
						return results;
					} else if (beanClass.isEnum()) {
						String val;
						do {
							val = String.valueOf(rs.getObject(1));
							try {
								results.add((T) beanClass.getMethod("valueOf", String.class).invoke(null,
										val));
							} catch (Exception e) {
								throw new SQLException("Cannot convert to enum<" + beanClass.getName()
										+ "> by value: " + val);
							}
						} while (rs.next());
						return results;
					} else if (!ResultSet.class.isAssignableFrom(beanClass)) {
						// Bean
						int[] columnToFieldsMapping = RowProcessor
								.mapColumnsToBeanFieldsIndex(rs.getMetaData(), beanClass);
						// For beans the column mapping is computed once from the metadata and
						// reused for every row.
						do {
							results.add(RowProcessor.mapRow(rs, beanClass, columnToFieldsMapping));
						} while (rs.next());
						return results;
					}
					// ResultSet
					do {
						// When beanClass is ResultSet or a subtype, the list holds the same
						// ResultSet object once per row, and that cursor is closed when query
						// returns.
						results.add((T) rs);
					} while (rs.next());
					return results;
				}
			}, params);
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(conn);
		}
	}

	@Override
	public <T> List<T> queryForList(Class<T> beanClass, String sql, Object[] params, int page, int pagesize)
			throws SQLException {
		return this.queryForList(beanClass, this.dialect.getPaginationSQL(sql, page, pagesize), params);
	}

	@Override
	public <T> List<T> queryForList(Class<T> beanClass, String namedSql, Map<String, Object> paramsMap)
			throws SQLException {

		Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.queryForList(beanClass,
				this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap),
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public <T> List<T> queryForList(Class<T> beanClass, String namedSql, Map<String, Object> paramsMap,
			int page, int pagesize) throws SQLException {

		Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.queryForList(beanClass,
				this.dialect.getPaginationSQL(
						this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), page, pagesize),
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public Map<String, Object> queryForMap(String sql) throws SQLException {
		return this.queryForMap(sql, (Object[]) null);
	}

	@Override
	public Map<String, Object> queryForMap(String sql, Object[] params) throws SQLException {

		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		this.printSQL(sql, params);

		Connection conn = null;
		try {
			conn = this
					.getConnection(this.isForceMaster(sql) ? MasterSlaveMode.MASTER : MasterSlaveMode.SLAVE);
			return this.query(conn, sql, JdbcHandlerHelper.MAP_RS_HANDLER, params);
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(conn);
		}
	}

	@Override
	public Map<String, Object> queryForMap(String namedSql, Map<String, Object> paramsMap)
			throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.queryForMap(this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap),
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public List<Map<String, Object>> queryForListMap(String sql) throws SQLException {
		return this.queryForListMap(sql, (Object[]) null);
	}

	@Override
	public List<Map<String, Object>> queryForListMap(String sql, int page, int pagesize) throws SQLException {
		return this.queryForListMap(this.dialect.getPaginationSQL(sql, page, pagesize), (Object[]) null);
	}

	@Override
	public List<Map<String, Object>> queryForListMap(String sql, Object[] params) throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		this.printSQL(sql, params);

		Connection conn = null;
		try {
			conn = this
					.getConnection(this.isForceMaster(sql) ? MasterSlaveMode.MASTER : MasterSlaveMode.SLAVE);
			return this.query(conn, sql, JdbcHandlerHelper.LIST_MAP_RS_HANDLER, params);
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(conn);
		}
	}

	@Override
	public List<Map<String, Object>> queryForListMap(String sql, Object[] params, int page, int pagesize)
			throws SQLException {
		return this.queryForListMap(this.dialect.getPaginationSQL(sql, page, pagesize), params);
	}

	@Override
	public List<Map<String, Object>> queryForListMap(String namedSql, Map<String, Object> paramsMap)
			throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.queryForListMap(this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap),
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public List<Map<String, Object>> queryForListMap(String namedSql, Map<String, Object> paramsMap, int page,
			int pagesize) throws SQLException {

		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, paramsMap);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramsMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		return this.queryForListMap(
				this.dialect.getPaginationSQL(
						this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramsMap), page, pagesize),
				mappedSql.getPreparedStatementParameterValues());
	}

	@Override
	public <T> void streamQuery(Class<T> beanClass, String sql, StreamResultHandler<T> resultHandler,
			int batchFetchSize) throws SQLException {
		this.streamQuery(beanClass, sql, (Object[]) null, resultHandler, batchFetchSize);
	}

	@Override
	public <T> void streamQuery(Class<T> beanClass, String sql, Object[] params,
			StreamResultHandler<T> resultHandler, int batchFetchSize) throws SQLException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		Assert.notNull(resultHandler, "The interface<StreamResultHandler> parameter is required!");
		this.printSQL(sql, params);

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// A batchFetchSize of zero or below is raised to 1; 500 stays 500.
		int fetchSize = Math.max(1, batchFetchSize);
		try {
			conn = this
					.getConnection(this.isForceMaster(sql) ? MasterSlaveMode.MASTER : MasterSlaveMode.SLAVE);
			pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			// Settings are applied first, so the fetch size chosen below replaces any fetch_size
			// set on this thread.
			this.applyStatementSettings(pstmt);
			// JDBC 的 driver 給予了配合 ResultSet.TYPE_FORWARD_ONLY 的優化方式, 可以節省記憶體、大幅增進效能:
			// 請將 java.sql.Statement 的 fetch size 設為 Integer.MIN_VALUE
			if (this.dialect instanceof MySQLDialect) {
				pstmt.setFetchSize(Integer.MIN_VALUE); // 每次僅從 server 取一行資料 ==> streaming query
			} else if (this.dialect instanceof OracleDialect) {
				// Oracle and every other dialect use the clamped batch size as an ordinary
				// fetch-size hint.
				pstmt.setFetchSize(fetchSize);
			} else {
				pstmt.setFetchSize(fetchSize);
			}
			JdbcUtils.fillStatement(pstmt, params);
			rs = pstmt.executeQuery();
			int rowNum = 0;
			// Empty result: the handler gets exactly one end call, handle(null, 0, true), and no
			// row calls.
			if (!rs.next()) {
				resultHandler.handle(null, 0, true);
				return;
			}
			// Row protocol: one handle(value, n, false) per row with n counting from 1, then
			// handle(null, total, true) as the end marker; if the handler throws, the end call is
			// skipped and resources are still closed.
			final boolean isScalarType = JdbcUtils.isScalarType(beanClass);
			if (isScalarType) {
				// scalar type
				do {
					resultHandler.handle((T) RowProcessor.processColumn(rs, 1, beanClass), ++rowNum,
							false);
				} while (rs.next());
			} else if (beanClass.isEnum()) {
				// val is declared outside the try so the error message can name the value that
				// failed.
				String val = null;
				try {
					do {
						val = String.valueOf(rs.getObject(1));
						resultHandler.handle(
								(T) beanClass.getMethod("valueOf", String.class).invoke(null, val),
								++rowNum, false);
					} while (rs.next());

				} catch (Exception e) {
					// Any exception in the enum branch, including one thrown by resultHandler
					// itself, is reported as an enum conversion failure.
					throw new SQLException(
							"Cannot convert to enum<" + beanClass.getName() + "> by value: " + val);
				}
			} else if (!ResultSet.class.isAssignableFrom(beanClass)) {
				// Bean
				int[] columnToFieldsMapping = RowProcessor.mapColumnsToBeanFieldsIndex(rs.getMetaData(),
						beanClass);

				do {
					resultHandler.handle(RowProcessor.mapRow(rs, beanClass, columnToFieldsMapping),
							++rowNum, false);
				} while (rs.next());
			} else {
				// ResultSet
				do {
					// The handler receives the live cursor positioned on the current row; it is
					// valid only during that call, because the loop advances it right after.
					resultHandler.handle((T) rs, ++rowNum, false);
				} while (rs.next());
			}
			resultHandler.handle(null, rowNum, true); // handle queryEnd
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(rs);
			this.close(pstmt);
			this.close(conn);
			this.clearStatementSettings();
		}
	}

	@Override
	public <T> void streamQuery(Class<T> beanClass, String namedSql, Map<String, Object> params,
			StreamResultHandler<T> resultHandler, int batchFetchSize) throws SQLException {
		Assert.notNull(beanClass, "The Class<T> beanClass must not be null!");
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, params);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, params);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		this.streamQuery(beanClass, this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), params),
				mappedSql.getPreparedStatementParameterValues(), resultHandler, batchFetchSize);
	}

	@Override
	public void streamQuery(String sql, StreamResultHandler<Map<String, Object>> resultHandler,
			int batchFetchSize) throws SQLException {
		this.streamQuery(sql, (Object[]) null, resultHandler, batchFetchSize);
	}

	@Override
	public void streamQuery(String sql, Object[] params,
			StreamResultHandler<Map<String, Object>> resultHandler, int batchFetchSize) throws SQLException {

		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		Assert.notNull(resultHandler, "The interface<StreamResultHandler> parameter is required!");
		this.printSQL(sql, params);

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int fetchSize = Math.max(1, batchFetchSize);
		try {
			conn = this
					.getConnection(this.isForceMaster(sql) ? MasterSlaveMode.MASTER : MasterSlaveMode.SLAVE);
			pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			this.applyStatementSettings(pstmt);
			// JDBC 的 driver 給予了配合 ResultSet.TYPE_FORWARD_ONLY 的優化方式, 可以節省記憶體、大幅增進效能:
			// 請將 java.sql.Statement 的 fetch size 設為 Integer.MIN_VALUE
			if (this.dialect instanceof MySQLDialect) {
				pstmt.setFetchSize(Integer.MIN_VALUE); // 每次僅從 server 取一行資料 ==> streaming query
			} else if (this.dialect instanceof OracleDialect) {
				pstmt.setFetchSize(fetchSize);
			} else {
				pstmt.setFetchSize(fetchSize);
			}
			JdbcUtils.fillStatement(pstmt, params);
			rs = pstmt.executeQuery();

			int rowNum = 0;
			if (!rs.next()) {
				resultHandler.handle(null, 0, true);
				return;
			}

			// Column labels are read once per query; colnames is 1-based to match JDBC indexes,
			// slot 0 stays unused, and an empty label falls back to the column name.
			ResultSetMetaData rsmd = rs.getMetaData();
			int cols = rsmd.getColumnCount();
			String[] colnames = new String[cols + 1];
			for (int i = 1; i <= cols; i++) {
				String colName = rsmd.getColumnLabel(i);
				if (null == colName || colName.length() == 0) {
					colName = rsmd.getColumnName(i);
				}
				colnames[i] = colName;
			}

			// Map-based
			Map<String, Object> result = null;
			do {
				// A new case-insensitive map is built for each row, so a handler may keep the map
				// it receives; values are read through RowProcessor.nullCheckColumnValue.
				result = new CaseInsensitiveHashMap<Object>(cols);
				for (int i = 1; i <= cols; i++) {
					result.put(colnames[i], RowProcessor.nullCheckColumnValue(rs, i, rsmd));
				}
				resultHandler.handle(result, ++rowNum, false);
			} while (rs.next());
			resultHandler.handle(null, rowNum, true); // handle queryEnd
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(rs);
			this.close(pstmt);
			this.close(conn);
			this.clearStatementSettings();
		}
	}

	@Override
	public void streamQuery(String namedSql, Map<String, Object> params,
			StreamResultHandler<Map<String, Object>> resultHandler, int batchFetchSize) throws SQLException {
		Assert.notEmpty(namedSql, "The namedSql statement cannot be empty!");
		this.printSQL(namedSql, params);

		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, params);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);

		this.streamQuery(this.replaceSQLVars(mappedSql.getPreparedStatementSQL(), params),
				mappedSql.getPreparedStatementParameterValues(), resultHandler, batchFetchSize);
	}

	@Override
	public <T> T callProcedure(String prepareCallSql, CallableStatementHandler<T> callableStatementHandler)
			throws SQLException {

		Assert.notEmpty(prepareCallSql,
				"The argument <prepareCallSql> is required, when invoke callProcedure(String prepareCallSql, CallableStatementHandler<T> callableStatementHandler)!");
		Assert.notNull(callableStatementHandler,
				"The argument <CallableStatementHandler> is required, when invoke callProcedure(String prepareCallSql, CallableStatementHandler<T> callableStatementHandler)");
		this.printSQL(prepareCallSql, (Object[]) null);

		Connection conn = null;
		CallableStatement cstmt = null;
		try {
			// Uses the pool manager's non-transactional connection instead of the master/slave
			// routing used elsewhere.
			conn = this.getNonTransactionalConnection();
			cstmt = conn.prepareCall(prepareCallSql);
			this.applyStatementSettings(cstmt);
			return callableStatementHandler.handle(cstmt);
		} catch (SQLException e) {
			// Failures are rewrapped with the call text, keeping the original SQLException as the
			// cause.
			throw new SQLException("Failed to call procedure [ " + prepareCallSql + " ]", e);
		} finally {
			this.close(cstmt);
			this.close(conn);
			this.clearStatementSettings();
		}
	}

	@Override
	public long getNextSequenceValue(String sequenceName) throws SQLException {

		Assert.notEmpty(sequenceName, "The sequence name cannot be empty!");

		// The sequence generator always comes from the master configuration, and the value is
		// fetched on a master connection.
		SequenceGenerator seqGenerator = this.datasourceConfig.getMasterConfiguration()
				.getSequenceGenerator();
		Assert.notNull(seqGenerator,
				"If you want to use the sequence, you must config <sequencer/> in the datasource config items.");

		Connection conn = null;
		try {
			conn = this.getConnection(MasterSlaveMode.MASTER);
			Long seqVal = seqGenerator.getNextSequenceValue(conn, sequenceName);
			if (null == seqVal) {
				// A null value from the generator becomes a DBException instead of an unboxing
				// NullPointerException.
				throw new DBException("Failed to get the next sequence value of sequence: " + sequenceName);
			}
			return seqVal.longValue();
		} catch (SQLException e) {
			throw e;
		} finally {
			this.close(conn);
		}
	}

	@Override
	public boolean isTableExists(String tableName) {
		// Unlike most methods here, failures surface as unchecked DBException: a null name up
		// front, and any SQLException from the dialect check wrapped.
		if (null == tableName) {
			throw new DBException("The argument `tableName` must not be null.");
		}

		Connection conn = null;
		try {
			conn = this.getMasterConnection();
			return this.dialect.checkTableExists(tableName, conn);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			this.close(conn);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {

		// Returns the pool's non-transactional connection; nothing in this class tracks it
		// afterwards, so the caller closes it.
		return this.getNonTransactionalConnection();
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		// Negative values are ignored and keep any earlier value on this thread. Zero is stored
		// and reaches JDBC, where a query timeout of 0 means no limit, and it also bypasses the
		// configured default.
		if (seconds >= 0) {
			STATEMENT_SETTINGS.get().put("query_timeout", seconds);
		}
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		// Stored for the next query on this thread; the streaming queries replace it with their
		// own fetch size.
		if (rows >= 0) {
			STATEMENT_SETTINGS.get().put("fetch_size", rows);
		}
	}

	@Override
	public void setMaxRows(int maxRows) throws SQLException {
		// Zero is stored and passed on, which JDBC treats as no row limit.
		if (maxRows >= 0) {
			STATEMENT_SETTINGS.get().put("max_rows", maxRows);
		}
	}

	@Override
	public boolean isConnectReachable() {
		// Opens a direct DriverManager connection with the master's driver, URL and credentials,
		// bypassing the pool, and reports whether it came back open; a driver or connection
		// failure is logged and yields false.
		DatabaseConfiguration cfg = this.datasourceConfig.getMasterConfiguration();
		boolean reachable = false;
		Connection conn = null;
		try {
			Class.forName(cfg.getDriverClass());
			// DriverManager.setLoginTimeout is JVM-wide, so this one-second limit also applies to
			// other DriverManager connections opened afterwards.
			DriverManager.setLoginTimeout(1); // set LoginTimeout to 1 seconds
			conn = DriverManager.getConnection(cfg.getDriverUrl(), cfg.getUser(), cfg.getPassword());
			reachable = !conn.isClosed();
		} catch (ClassNotFoundException e) {
			LOGGER.error(String.format("Failed to load database driver<%s>!", cfg.getDriverClass()), e);
		} catch (SQLException e) {
			LOGGER.error(String.format("Failed to connect the database<%s> with user<%s>!",
					cfg.getDriverUrl(), cfg.getUser()), e);
		} finally {
			// The probe connection is closed directly, not through ConnectionPoolManager, because
			// it never came from the pool.
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOGGER.error("Failed to close Connection!", e);
				}
			}
		}
		return reachable;
	}

	@Override
	public void reconnect() {
		DBFactory.reconnect(this.datasourceName);
	}

	@Override
	public <T> T getMapper(Class<T> mapperClass) {
		return MapperInterfaceRegistry.getMapperInterfaceInstance(mapperClass, this);
	}

	@Override
	public void runSQLScript(String resource) throws SQLException {
		Assert.notEmpty(resource, "The SQL script resource cannot be empty!");
		// Every resource matching the name is run in the iteration order of the returned set, each
		// read as UTF-8 with delimiter ; and stop-on-error.
		Set<URL> scripts = ResourceLoader.getResources(resource);
		if (scripts.isEmpty()) {
			// No match is reported as an error rather than treated as an empty script.
			throw new SQLException("Cannot find the SQL script: " + resource);
		}
		for (URL script : scripts) {
			try (Reader reader = new InputStreamReader(script.openStream(), StandardCharsets.UTF_8)) {
				this.runSQLScript(reader);
			} catch (IOException e) {
				throw new SQLException("Failed to read the SQL script: " + script, e);
			}
		}
	}

	@Override
	public void runSQLScript(Reader reader) throws SQLException {
		this.runSQLScript(reader, true, ";");
	}

	@Override
	public void runSQLScript(Reader reader, boolean stopOnError, String delimiter) throws SQLException {
		Assert.notNull(reader, "The SQL script reader is required!");
		Assert.notEmpty(delimiter, "The SQL statement delimiter cannot be empty!");
		List<String> sqls;
		try {
			// The whole script is split before any connection is taken, so a read failure runs no
			// statement.
			sqls = splitSQLScript(reader, delimiter);
		} catch (IOException e) {
			throw new SQLException("Failed to read the SQL script!", e);
		}

		Connection conn = null;
		Statement stmt = null;
		try {
			// All statements share one master connection and Statement; with stopOnError false a
			// failing statement is logged and the remaining ones still run.
			conn = this.getMasterConnection();
			stmt = conn.createStatement();
			for (String sql : sqls) {
				this.printSQL(sql, (Object[]) null);
				try {
					// execute accepts queries and DDL as well as updates; any result they produce
					// is not read.
					stmt.execute(sql);
				} catch (SQLException e) {
					if (stopOnError) {
						throw new SQLException("Failed to run the SQL script statement: " + sql, e);
					}
					LOGGER.error("Failed to run the SQL script statement: " + sql, e);
				}
			}
		} finally {
			this.close(stmt);
			this.close(conn);
		}
	}

	@Override
	public <T> T save(T entity) throws JpaException {
		Assert.notNull(entity, "The entity is required!");
		EntityMeta meta = EntityMeta.of(entity.getClass());
		Object id = meta.getId(entity);
		// For a generated id held in a primitive field, 0 counts as unset: a long id of 0 with
		// AUTO becomes null, so the existence check is skipped and an insert follows.
		if (meta.generator != IdGeneratorType.NONE && meta.idField.getType().isPrimitive() && ((Number) id).longValue() == 0) {
			id = null;
		}
		try {
			// A non-null id triggers a count by id; one or more matching rows turn the call into
			// update(entity), which writes only non-null fields.
			if (null != id && this.queryForLong("select count(*) from " + meta.table + " where " + meta.idColumn + " = ?",
					new Object[] { id }) > 0) {
				this.update(entity);
				return entity;
			}
			// A SEQUENCE id is fetched before the column list is built, so the new value is
			// inserted with the row.
			if (null == id && meta.generator == IdGeneratorType.SEQUENCE) {
				id = this.getNextSequenceValue(meta.sequence);
				meta.setId(entity, id);
			}
			List<String> columns = new ArrayList<>();
			List<Object> params = new ArrayList<>();
			// Columns follow EntityMeta's order; null values are left out so database defaults
			// apply, and the id column is left out while id is still null.
			for (Map.Entry<String, Field> column : meta.columns.entrySet()) {
				Object value = EntityMeta.get(column.getValue(), entity);
				if (null != value && (null != id || column.getValue() != meta.idField)) {
					columns.add(column.getKey());
					params.add(value);
				}
			}
			// Builds text such as insert into user (id, name) values (?, ?), with one placeholder
			// per collected column.
			StringBuilder sql = new StringBuilder("insert into ").append(meta.table).append(" (");
			StringBuilder values = new StringBuilder(") values (");
			for (int i = 0; i < columns.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(columns.get(i));
				values.append(i > 0 ? ", ?" : "?");
			}
			sql.append(values).append(")");
			// AUTO with no id: setId converts the generated key to the id field's type; when the
			// driver returns no key, -1 is stored.
			if (null == id && meta.generator == IdGeneratorType.AUTO) {
				meta.setId(entity, this.executeUpdate(sql.toString(), params, true));
			} else {
				this.executeUpdate(sql.toString(), params);
			}
			return entity;
		} catch (SQLException e) {
			throw new JpaException("Failed to save the entity: " + entity, e);
		}
	}

	@Override
	public <T> int update(T entity) throws JpaException {
		Assert.notNull(entity, "The entity is required!");
		EntityMeta meta = EntityMeta.of(entity.getClass());
		Object id = meta.getId(entity);
		if (null == id) {
			throw new JpaException("The id of the entity<" + entity.getClass().getName() + "> is required to update it!");
		}
		StringBuilder sql = new StringBuilder("update ").append(meta.table).append(" set ");
		List<Object> params = new ArrayList<>();
		// Only non-null, non-id fields go into SET, so a null field never clears a column.
		for (Map.Entry<String, Field> column : meta.columns.entrySet()) {
			Object value = EntityMeta.get(column.getValue(), entity);
			if (null != value && column.getValue() != meta.idField) {
				sql.append(params.isEmpty() ? "" : ", ").append(column.getKey()).append(" = ?");
				params.add(value);
			}
		}
		// With nothing to set, 0 is returned without touching the database.
		if (params.isEmpty()) {
			return 0;
		}
		// The id is added last to match the single WHERE placeholder: update t set a = ?, b = ?
		// where id = ? binds a, b, then id.
		params.add(id);
		try {
			return this.executeUpdate(sql.append(" where ").append(meta.idColumn).append(" = ?").toString(), params);
		} catch (SQLException e) {
			throw new JpaException("Failed to update the entity: " + entity, e);
		}
	}

	@Override
	public int deleteById(Class<?> entityClass, Object id) throws JpaException {
		EntityMeta meta = EntityMeta.of(entityClass);
		// Fails with JpaException when the entity has no @Id or @PK field, before any SQL is
		// built.
		meta.checkId();
		return this.delete(entityClass, meta.idColumn + " = ?", id);
	}

	@Override
	public int delete(Class<?> entityClass, String where, Object... args) throws JpaException {
		// A where argument starting with delete (ignoring case and surrounding space) is run as
		// the complete statement; otherwise it becomes the condition after delete from table, and
		// a null or empty one deletes every row.
		String sql = (null != where && JdbcUtils.startsWithIgnoreCase(where.trim(), "delete "))
				? where : "delete from " + EntityMeta.of(entityClass).table + EntityMeta.where(where);
		try {
			return this.executeUpdate(sql, args);
		} catch (SQLException e) {
			throw new JpaException("Failed to delete the entities of " + entityClass.getName() + " by sql: " + sql, e);
		}
	}

	@Override
	public int deleteAll(Class<?> entityClass) throws JpaException {
		return this.delete(entityClass, null);
	}

	@Override
	public <T> T findById(Class<T> entityClass, Object id) throws JpaException {
		EntityMeta meta = EntityMeta.of(entityClass);
		meta.checkId();
		return this.findOne(entityClass, meta.idColumn + " = ?", id);
	}

	@Override
	public <T> T findOne(Class<T> entityClass, String where, Object... args) throws JpaException {
		// Maps only the first row through queryForBean; no match returns null.
		String sql = "select * from " + EntityMeta.of(entityClass).table + EntityMeta.where(where);
		try {
			return this.queryForBean(entityClass, sql, args);
		} catch (SQLException e) {
			throw new JpaException("Failed to find the entity of " + entityClass.getName() + " by sql: " + sql, e);
		}
	}

	@Override
	public <T> LazyList<T> find(Class<T> entityClass, String where, Object... args) throws JpaException {
		// Builds the same select * text as findOne, but hands it with args and this handler to
		// LazyList for all matching rows.
		return new LazyList<>(this, entityClass,
				"select * from " + EntityMeta.of(entityClass).table + EntityMeta.where(where), args);
	}

	@Override
	public <T> LazyList<T> findAll(Class<T> entityClass) throws JpaException {
		return this.find(entityClass, null);
	}

	@Override
	public <T> LazyList<T> findBySQL(Class<T> entityClass, String sql, Object... args) throws JpaException {
		Assert.notEmpty(sql, "The sql statement cannot be empty!");
		return new LazyList<>(this, entityClass, sql, args);
	}

	@Override
	public Long count(Class<?> entityClass, String where, Object... args) throws JpaException {
		// Uses the same where rules as find, without the full-statement form that delete accepts.
		String sql = "select count(*) from " + EntityMeta.of(entityClass).table + EntityMeta.where(where);
		try {
			return this.queryForLong(sql, args);
		} catch (SQLException e) {
			throw new JpaException("Failed to count the entities of " + entityClass.getName() + " by sql: " + sql, e);
		}
	}

	@Override
	public Long countAll(Class<?> entityClass) throws JpaException {
		return this.count(entityClass, null);
	}

	private Connection getConnection(MasterSlaveMode mode) throws SQLException {

		// A null or unrecognised mode falls back to the master.
		if (MasterSlaveMode.MASTER == mode) {
			return this.getMasterConnection();
		} else if (MasterSlaveMode.SLAVE == mode) {
			return this.getSlaveConnection();
		} else {
			// Unknown MasterSlaveMode, use MasterConnection
			return this.getMasterConnection();
		}
	}

	private Connection getMasterConnection() throws SQLException {
		return ConnectionPoolManager.getManager().getMasterConnection(this.datasourceName);
	}

	private Connection getSlaveConnection() throws SQLException {
		// Without master-slave enabled, slave requests are served by the master, so callers need
		// not check the configuration.
		if (!this.datasourceConfig.isMasterSlaveAble()) {
			return this.getMasterConnection();
		}

		return ConnectionPoolManager.getManager().getSlavesConnection(this.datasourceName);
	}

	private Connection getNonTransactionalConnection() throws SQLException {
		return ConnectionPoolManager.getManager().getNonTransactionalConnection(this.datasourceName);
	}

	/**
	 * A failure to set any option is logged and skipped, so the query still runs.
	 */
	private void applyStatementSettings(Statement stmt) {

		Integer queryTimeout = STATEMENT_SETTINGS.get().get("query_timeout");
		if (null != queryTimeout) {
			try {
				stmt.setQueryTimeout(queryTimeout);
			} catch (SQLException e) {
				LOGGER.error("Failed to set Statement QueryTimeout by value<" + queryTimeout + ">!", e);
			}
		} else {
			// Default timeout when none is set on this thread: with no slaves, the master's
			// configured value; with slaves, the first one whose value is positive, and the
			// master's value is not read. Slaves at 0 and 30 give 30; slaves all at 0 leave the
			// statement untouched.
			int defQueryTimeout = 0;
			// The label lets the loop leave the whole block once a positive slave timeout is
			// found.
			noSlaveTimeout: {
				if (this.datasourceConfig.getSlaveConfigurations().isEmpty()) {
					defQueryTimeout = this.datasourceConfig.getMasterConfiguration().getQueryTimeout();
				} else {
					// first slave with a positive query timeout
					DatabaseConfiguration slaveConf = null;
					for (Iterator<DatabaseConfiguration> iterator = this.datasourceConfig.getSlaveConfigurations()
							.iterator(); iterator.hasNext();) {
						slaveConf = iterator.next();
						if (slaveConf.getQueryTimeout() > 0) {
							defQueryTimeout = slaveConf.getQueryTimeout();
							break noSlaveTimeout;
						}
					}
				}
			}

			// Only a positive default is applied; 0 or less leaves the driver's own setting.
			if (defQueryTimeout > 0) {
				try {
					stmt.setQueryTimeout(defQueryTimeout);
				} catch (SQLException e) {
					LOGGER.error("Failed to set Statement QueryTimeout by value<" + defQueryTimeout + ">!", e);
				}
			}
		}

		Integer fetchSize = STATEMENT_SETTINGS.get().get("fetch_size");
		if (null != fetchSize) {
			try {
				stmt.setFetchSize(fetchSize);
			} catch (SQLException e) {
				LOGGER.error("Failed to set Statement FetchSize by value<" + fetchSize + ">!", e);
			}
		}

		Integer maxRows = STATEMENT_SETTINGS.get().get("max_rows");
		if (null != maxRows) {
			try {
				stmt.setMaxRows(maxRows);
			} catch (SQLException e) {
				LOGGER.error("Failed to set Statement MaxRows by value<" + maxRows + ">!", e);
			}
		}
	}

	private void clearStatementSettings() {
		// Called in the finally blocks of the query paths, so settings never carry into a later
		// query on the same thread.
		STATEMENT_SETTINGS.get().clear();
	}

	/**
	 * Closing goes through ConnectionPoolManager with this data source's name; errors are logged,
	 * not thrown, so a close failure in a finally block can't replace the exception that got there
	 * first.
	 */
	private void close(Connection conn) {
		if (null == conn) {
			return;
		}
		try {
			ConnectionPoolManager.closeConnection(this.datasourceName, conn);
		} catch (Exception e) {
			LOGGER.error("Failed to close java.sql.Connection!", e);
		}
	}

	private void close(Statement stmt) {
		if (null == stmt) {
			return;
		}
		try {
			stmt.close();
			stmt = null;
		} catch (SQLException e) {
			LOGGER.error("Failed to close java.sql.Statement!", e);
		}
	}

	/**
	 * Same log-only policy as the other close overloads.
	 */
	private void close(ResultSet rs) {
		if (null == rs) {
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
		// Returns the text unchanged when it has no #{ marker or the map is null or empty;
		// otherwise SQL_VARS_PARSER writes the map values into the text itself, after the bound
		// placeholders were produced by SQLMapper.
		if (null == sqlWithVars || sqlWithVars.indexOf("#{") == -1) {
			return sqlWithVars;
		}
		if (null == paramsMap || paramsMap.isEmpty()) {
			return sqlWithVars;
		}
		return JdbcHandlerHelper.SQL_VARS_PARSER.replacePlaceholders(sqlWithVars, paramsMap);
	}

	private boolean isForceMaster(String sql) {
		if (!this.datasourceConfig.isMasterSlaveAble()) {
			return true;
		}

		return sql.indexOf("/*master*/") != -1;
	}

	private void printSQL(String sql, Object[] params) {

		// Logging follows only the master configuration's showSQL flag, also for slave reads.
		if (!this.datasourceConfig.getMasterConfiguration().isShowSQL()) {
			return;
		}
		JdbcUtils.printSQL(sql, params);
	}

	private void printSQL(String sql, Map<String, Object> paramsMap) {

		if (!this.datasourceConfig.getMasterConfiguration().isShowSQL()) {
			return;
		}
		JdbcUtils.printSQL(sql, paramsMap);
	}

	/**
	 * 按分隔符拆分SQL脚本，引号及注释中的分隔符不拆分，注释被去除
	 */
	private static List<String> splitSQLScript(Reader reader, String delimiter) throws IOException {
		// The whole reader is loaded into memory first; the reader is not closed here.
		StringBuilder buf = new StringBuilder();
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) != -1;) {
			buf.append(buffer, 0, n);
		}
		String script = buf.toString();
		List<String> sqls = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		// quote holds the opening quote character while inside a quoted run, or 0 outside it; only
		// the same character ends it, so ' inside "..." is plain text, and a doubled '' closes and
		// reopens the quote.
		char quote = 0;
		for (int i = 0, len = script.length(); i < len; i++) {
			char c = script.charAt(i);
			if (quote != 0) {
				quote = (c == quote) ? 0 : quote;
			} else if (c == '\'' || c == '"' || c == '`') {
				quote = c;
			} else if (c == '-' && i + 1 < len && script.charAt(i + 1) == '-') {
				// A -- comment is dropped up to but not including the newline, which the next pass
				// appends, so the lines around it don't merge.
				int end = script.indexOf("\n", i);
				i = (end == -1 ? len : end) - 1;
				continue;
			} else if (c == '/' && i + 1 < len && script.charAt(i + 1) == '*') {
				int end = script.indexOf("*/", i + 2);
				i = (end == -1 ? len : end + 2) - 1;
				continue;
			} else if (script.startsWith(delimiter, i)) {
				// A delimiter outside quotes and comments ends the current statement; i skips the
				// rest of a multi-character delimiter.
				addSQL(sqls, sql);
				i += delimiter.length() - 1;
				continue;
			}
			sql.append(c);
		}
		// The text after the last delimiter is kept as a final statement. For a;'x;y';--c then a
		// newline and b, the result is a, 'x;y' and b.
		addSQL(sqls, sql);
		return sqls;
	}

	private static void addSQL(List<String> sqls, StringBuilder sql) {
		// Trims the buffer, drops it if blank, and always resets it for the next statement.
		if (sql.toString().trim().length() > 0) {
			sqls.add(sql.toString().trim());
		}
		sql.setLength(0);
	}

	/**
	 * JPA实体的表、列及主键信息
	 */
	private static final class EntityMeta {

		/**
		 * Entity descriptions are built once per class and reused; up to 200 classes are held,
		 * with eviction left to LRUCache.
		 */
		private static final LRUCache<Class<?>, EntityMeta> CACHE = new LRUCache<>(200);

		private final Class<?> entityClass;
		private final String table;
		/**
		 * Column name to field, in discovery order: the entity's own fields first, then each
		 * superclass's; this order sets the column order of generated INSERT statements.
		 */
		private final Map<String, Field> columns = new LinkedHashMap<>();
		private Field idField;
		private String idColumn;
		private IdGeneratorType generator = IdGeneratorType.NONE;
		private String sequence;

		private EntityMeta(Class<?> entityClass) {
			this.entityClass = entityClass;
			Table table = entityClass.getAnnotation(Table.class);
			// A missing or empty @Table value falls back to the class's simple name; @Table("
			// orders ") gives orders after trimming.
			this.table = (null != table && !JdbcUtils.isEmpty(table.value())) ? table.value().trim()
					: entityClass.getSimpleName();
			// Walks from the entity class up to, but not including, Object.
			for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int mod = field.getModifiers();
					// Static, final and transient fields are not columns; containsValue skips a
					// Field already recorded.
					if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod)
							|| columns.containsValue(field)) {
						continue;
					}
					// Made accessible once here so get and setId can read and write private fields
					// later.
					field.setAccessible(true);
					String column = columnName(field);
					columns.put(column, field);
					Id id = field.getAnnotation(Id.class);
					// The first @Id or @PK field found wins, so an id in the subclass takes
					// precedence over one declared in a superclass.
					if (null == idField && (null != id || field.isAnnotationPresent(PK.class))) {
						idField = field;
						idColumn = column;
						if (null != id) {
							generator = id.generator();
							sequence = id.sequence();
						}
					}
				}
			}
		}

		static EntityMeta of(Class<?> entityClass) {
			Assert.notNull(entityClass, "The entity class is required!");
			EntityMeta meta = CACHE.get(entityClass);
			if (null == meta) {
				meta = new EntityMeta(entityClass);
				CACHE.put(entityClass, meta);
			}
			// The check runs on every call, cached or not; an anonymous class, whose simple name
			// is empty and which has no @Table, throws here.
			if (JdbcUtils.isEmpty(meta.table)) {
				throw new JpaException("Cannot find the table of the entity<" + entityClass.getName() + ">!");
			}
			return meta;
		}

		/**
		 * 列名：{@link ColumnMap#alias()}的第一个，其次{@link ColumnMap#aliases()}的第一个，否则为字段名
		 */
		@SuppressWarnings("deprecation")
		private static String columnName(Field field) {
			ColumnMap columnMap = field.getAnnotation(ColumnMap.class);
			if (null != columnMap && columnMap.alias().length > 0) {
				return columnMap.alias()[0];
			}
			if (null != columnMap && columnMap.aliases().length > 0) {
				return columnMap.aliases()[0];
			}
			return field.getName();
		}

		/**
		 * where条件，可省略where关键字
		 */
		static String where(String where) {
			if (JdbcUtils.isEmpty(where)) {
				return "";
			}
			// age > ? becomes " where age > ?", and WHERE age > ? becomes " WHERE age > ?"; the
			// leading space lets callers append the result to the table name.
			return JdbcUtils.startsWithIgnoreCase(where.trim(), "where ") ? " " + where.trim() : " where " + where.trim();
		}

		private void checkId() {
			// Every id operation calls this first, so a missing id field is a JpaException rather
			// than a NullPointerException.
			if (null == idField) {
				throw new JpaException("Cannot find the @Id or @PK field of the entity<" + entityClass.getName() + ">!");
			}
		}

		Object getId(Object entity) {
			checkId();
			return get(idField, entity);
		}

		void setId(Object entity, Object id) {
			checkId();
			Class<?> type = idField.getType();
			Object value = id;
			// Numeric ids are converted to an Integer, Long or String field type: a Long 42 goes
			// into an int field as 42 and into a String field as the text 42. intValue keeps only
			// the low 32 bits, so a key above Integer.MAX_VALUE wraps in an int field; other
			// values are set as given.
			if (id instanceof Number) {
				Number n = (Number) id;
				if (type == Integer.class || type == int.class) {
					value = n.intValue();
				} else if (type == Long.class || type == long.class) {
					value = n.longValue();
				} else if (type == String.class) {
					value = n.toString();
				}
			}
			try {
				idField.set(entity, value);
			} catch (IllegalAccessException e) {
				throw new JpaException(e);
			}
		}

		static Object get(Field field, Object entity) {
			try {
				// Reflective read that wraps IllegalAccessException as an unchecked JpaException,
				// as setId does.
				return field.get(entity);
			} catch (IllegalAccessException e) {
				throw new JpaException(e);
			}
		}
	}

}
