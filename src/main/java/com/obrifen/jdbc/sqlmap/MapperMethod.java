/*
 * Runs one mapper interface method as SQL. execute checks that an SQLCommand is present, then
 * dispatches on its command type to execSelect, execUpdate or execProcedure. Each of these picks a
 * JdbcHandler call from the MethodSignature return-kind checks and the shape of the converted
 * arguments. SQLException from JDBC is rethrown as the unchecked DBException carrying the SQL
 * text, and unsupported signatures raise MapperSQLException. Both final fields are set once in the
 * constructor and only read afterwards, and procedure calls bind IN parameters through
 * callProceSetter before registering any OUT parameter or executing.
 */
package com.obrifen.jdbc.sqlmap;

import com.obrifen.jdbc.BatchPreparedStatementSetter;
import com.obrifen.jdbc.CallableStatementHandler;
import com.obrifen.jdbc.DBException;
import com.obrifen.jdbc.JdbcHandler;
import com.obrifen.jdbc.JdbcHandlerHelper;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.jdbc.util.PageBounds;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mapper方法
 */
class MapperMethod {
	static final Logger LOGGER = LoggerFactory.getLogger(MapperMethod.class);

	/**
	 * May be null; the constructor accepts that, and execute rejects it first with the method's
	 * signature in the message.
	 */
	private final SQLCommand sqlCmd;
	/**
	 * Built from the reflected method; every branch below asks it for the return kind, parameter
	 * count and converted arguments.
	 */
	private final MethodSignature methodSig;

	/**
	 * 构造函数
	 * 
	 * @param method
	 * @param sqlCommand
	 */
	MapperMethod(Method method, SQLCommand sqlCommand) {
		this.sqlCmd = sqlCommand;
		this.methodSig = new MethodSignature(method);
	}

	/**
	 * 执行方法
	 *
	 * @param jdbc
	 * @param args
	 * @return
	 */
	Object execute(JdbcHandler jdbc, Object[] args) {
		if (sqlCmd == null) {
			throw new MapperSQLException("Cannot find any SQL configed on method <" + methodSig.getMethod().toString() + ">");
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("------<<MapperMethod>>------\n" + sqlCmd + "\n" + methodSig + "\n----------");
		}

		Object result = null;
		SQLCommand.SQLCommandType type = sqlCmd.getSQLCommandType();
		// Insert, update and delete share one path; any type not listed here ends in
		// MapperSQLException.
		switch (type) {
		case SELECT: {
			result = execSelect(jdbc, args);
			break;
		}
		case INSERT:
		case UPDATE:
		case DELETE: {
			result = execUpdate(jdbc, args);
			break;
		}
		case CALL: {
			result = execProcedure(jdbc, args);
			break;
		}
		default:
			throw new MapperSQLException("Unknown execution method for: " + sqlCmd.getId());
		}
		// A null result cannot be unboxed into a primitive return such as int, so it is rejected
		// here with the statement id; void methods are exempt because their result is discarded on
		// the next line.
		if (result == null && methodSig.getReturnType().isPrimitive() && !methodSig.isReturnVoid()) {
			throw new MapperSQLException("Mapper method '" + sqlCmd.getId() + " attempted to return null from a method with a primitive return type (" + methodSig.getReturnType() + ").");
		}
		// Void methods always return null, even when the handler produced a row count.
		return methodSig.isReturnVoid() ? null : result;
	}

	@SuppressWarnings({ "unchecked" })
	private Object execSelect(JdbcHandler jdbc, Object[] args) {
		// params is null, a Map for named parameters or an Object[] for positional ones; any other
		// value matches no branch below and leaves result null.
		Object params = methodSig.convertArgsToSQLCommandParams(args);
		boolean isMapArg = (params instanceof Map);
		boolean isArrayArg = (params instanceof Object[]);

		boolean hasPageBounds = methodSig.hasPageBounds();
		// The bounds are only read when hasPageBounds is true, and then supply page and page size
		// to the paged query overloads.
		PageBounds pageBounds = methodSig.extractPageBounds(args);

		// getSql receives the argument map only for named parameters; positional and no-argument
		// calls get an empty map instead.
		String sql = sqlCmd.getSql(isMapArg ? (Map<String, Object>) params : new HashMap<String, Object>(0));
		Object result = null;

		try {
			// Only the first matching return-kind check runs, so reordering these branches changes
			// which query method a signature reaches.
			if (methodSig.isReturnListMap()) {
				if (params == null) {
					result = hasPageBounds ? jdbc.queryForListMap(sql, pageBounds.getPage(), pageBounds.getPageSize()) : jdbc.queryForListMap(sql);
				} else if (isMapArg) {
					result = hasPageBounds ? jdbc.queryForListMap(sql, (Map<String, Object>) params, pageBounds.getPage(), pageBounds.getPageSize()) : jdbc.queryForListMap(sql, (Map<String, Object>) params);
				} else if (isArrayArg) {
					result = hasPageBounds ? jdbc.queryForListMap(sql, (Object[]) params, pageBounds.getPage(), pageBounds.getPageSize()) : jdbc.queryForListMap(sql, (Object[]) params);
				}

			} else if (methodSig.isReturnListBean()) {
				// For a list of beans the element type, taken from the generic return type, is the
				// class each row is mapped to.
				Class<?> beanClass = methodSig.getReturnParameterizedType();
				if (params == null) {
					result = hasPageBounds ? jdbc.queryForList(beanClass, sql, pageBounds.getPage(), pageBounds.getPageSize()) : jdbc.queryForList(beanClass, sql);
				} else if (isMapArg) {
					result = hasPageBounds ? jdbc.queryForList(beanClass, sql, (Map<String, Object>) params, pageBounds.getPage(), pageBounds.getPageSize()) : jdbc.queryForList(beanClass, sql, (Map<String, Object>) params);
				} else if (isArrayArg) {
					result = hasPageBounds ? jdbc.queryForList(beanClass, sql, (Object[]) params, pageBounds.getPage(), pageBounds.getPageSize()) : jdbc.queryForList(beanClass, sql, (Object[]) params);
				}

			} else if (methodSig.isReturnMap()) {
				// Map and bean results have no paged overloads, so page bounds are not used in
				// these two branches.
				if (params == null) {
					result = jdbc.queryForMap(sql);
				} else if (isMapArg) {
					result = jdbc.queryForMap(sql, (Map<String, Object>) params);
				} else if (isArrayArg) {
					result = jdbc.queryForMap(sql, (Object[]) params);
				}

			} else if (methodSig.isReturnBean()) {
				Class<?> beanClass = methodSig.getReturnType();
				if (params == null) {
					result = jdbc.queryForBean(beanClass, sql);
				} else if (isMapArg) {
					result = jdbc.queryForBean(beanClass, sql, (Map<String, Object>) params);
				} else if (isArrayArg) {
					result = jdbc.queryForBean(beanClass, sql, (Object[]) params);
				}

			} else if (methodSig.isReturnPrimitive()) {
				// A single scalar such as a count is read with queryForObject.
				if (params == null) {
					result = jdbc.queryForObject(sql);
				} else if (isMapArg) {
					result = jdbc.queryForObject(sql, (Map<String, Object>) params);
				} else if (isArrayArg) {
					result = jdbc.queryForObject(sql, (Object[]) params);
				}

			} else if (methodSig.isReturnArray()) {
				if (params == null) {
					result = jdbc.queryForArray(sql);
				} else if (isMapArg) {
					result = jdbc.queryForArray(sql, (Map<String, Object>) params);
				} else if (isArrayArg) {
					result = jdbc.queryForArray(sql, (Object[]) params);
				}

			} else if (methodSig.isReturnListPrimitive()) {
				Class<?> scalarClazz = methodSig.getReturnParameterizedType();
				if (params == null) {
					result = hasPageBounds ? jdbc.queryForList(scalarClazz, sql, pageBounds.getPage(), pageBounds.getPageSize()) : jdbc.queryForList(scalarClazz, sql);
				} else if (isMapArg) {
					result = hasPageBounds ? jdbc.queryForList(scalarClazz, sql, (Map<String, Object>) params, pageBounds.getPage(), pageBounds.getPageSize()) : jdbc.queryForList(scalarClazz, sql, (Map<String, Object>) params);
				} else if (isArrayArg) {
					result = hasPageBounds ? jdbc.queryForList(scalarClazz, sql, (Object[]) params, pageBounds.getPage(), pageBounds.getPageSize()) : jdbc.queryForList(scalarClazz, sql, (Object[]) params);
				}

			} else if (methodSig.isReturnListArray()) {
				if (params == null) {
					result = hasPageBounds ? jdbc.queryForListArray(sql, pageBounds.getPage(), pageBounds.getPageSize()) : jdbc.queryForListArray(sql);
				} else if (isMapArg) {
					result = hasPageBounds ? jdbc.queryForListArray(sql, (Map<String, Object>) params, pageBounds.getPage(), pageBounds.getPageSize()) : jdbc.queryForListArray(sql, (Map<String, Object>) params);
				} else if (isArrayArg) {
					result = hasPageBounds ? jdbc.queryForListArray(sql, (Object[]) params, pageBounds.getPage(), pageBounds.getPageSize()) : jdbc.queryForListArray(sql, (Object[]) params);
				}
			} else {
				throw new MapperSQLException("The return type of method<" + methodSig.getMethod() + "> is not supported.");
			}
		} catch (SQLException e) {
			// Wrapping keeps the failing SQL in the unchecked DBException, so mapper methods need
			// no throws clause.
			throw new DBException(sql, e);
		}
		return result;
	}

	@SuppressWarnings({ "unchecked" })
	private Object execUpdate(JdbcHandler jdbc, Object[] args) {
		Object result = null;
		// Only a primitive or void return is accepted, or a primitive array when the command is a
		// batch; anything else falls to the else branch and throws.
		if (methodSig.isReturnPrimitive() || methodSig.isReturnVoid() || (methodSig.isReturnPrimitiveArray() && sqlCmd.isBatch())) {
			String sql = sqlCmd.getSql();
			// Generated keys are requested only for INSERT commands with isReturnGeneratedKey set;
			// for UPDATE and DELETE that flag is ignored.
			boolean returnGeneratedKey = sqlCmd.getSQLCommandType() == SQLCommand.SQLCommandType.INSERT && sqlCmd.isReturnGeneratedKey();
			Object params = methodSig.convertArgsToSQLCommandParams(args);
			boolean isMapArg = (params instanceof Map);
			boolean isArrayArg = (params instanceof Object[]);

			try {
				// The single-statement path handles the same three argument shapes as selects; a
				// params value of any other type leaves result null.
				if (!sqlCmd.isBatch()) {// -----------更新--------------
					if (params == null) {
						if (returnGeneratedKey) {
							result = jdbc.executeUpdate(sql, true);
						} else {
							result = jdbc.executeUpdate(sql);
						}
					} else if (isMapArg) {
						if (returnGeneratedKey) {
							result = jdbc.executeUpdate(sql, (Map<String, Object>) params, true);
						} else {
							result = jdbc.executeUpdate(sql, (Map<String, Object>) params);
						}
					} else if (isArrayArg) {
						if (returnGeneratedKey) {
							result = jdbc.executeUpdate(sql, (Object[]) params, true);
						} else {
							result = jdbc.executeUpdate(sql, (Object[]) params);
						}
					}

				} else {// -----------批量操作--------------
					// Batch mode chooses the batchUpdate overload from the raw method arguments,
					// not from the converted params.
					if (args == null) {
						throw new MapperSQLException("Parameters type of the Mapper-batchUpdate method<" + methodSig.getMethod() + "> current only supports:`String[]` or `List<String>` or `Object[][]` or `List<Object[]>` or `List<T>, BatchPreparedStatementSetter`.");
					}
					int perBatchSize = sqlCmd.getBatchSize();
					int argsSize = args.length;
					boolean foundTargetMethod = false;
					// With one argument, String[] runs each string as its own statement and
					// ignores sql, while Object[][] binds sql once per row, e.g. rows {1,"a"} and
					// {2,"b"} run it twice.
					if (argsSize == 1) {
						Object arg = args[0];
						if (arg != null && arg.getClass().isArray()) {
							if (String.class == arg.getClass().getComponentType()) {
								foundTargetMethod = true;
								result = jdbc.batchUpdate((String[]) arg, perBatchSize);
							} else if (Object[].class == arg.getClass().getComponentType()) {
								foundTargetMethod = true;
								result = jdbc.batchUpdate(sql, (Object[][]) arg, perBatchSize);
							}
						} else if (arg != null && List.class.isAssignableFrom(arg.getClass())) {
							List<?> argList = (List<?>) arg;
							Object listVal = null;
							// A List's element type is not known at run time, so the first
							// non-null element decides; an empty or all-null list matches nothing
							// and ends in the exception below.
							for (Object v : argList) {
								if (v != null) {
									listVal = v;
									break;
								}
							}
							if (listVal != null) {
								if (String.class == listVal.getClass()) {
									foundTargetMethod = true;
									result = jdbc.batchUpdate((List<String>) arg, perBatchSize);
								} else if (Object[].class == listVal.getClass()) {
									foundTargetMethod = true;
									result = jdbc.batchUpdate(sql, (List<Object[]>) arg, perBatchSize);
								}
							}
						}

					} else if (argsSize == 2) {
						// With two arguments, either position may hold the
						// BatchPreparedStatementSetter; the other argument must be a List and is
						// passed as the batch data.
						int bpssIndex = -1;
						for (int i = 0; i < argsSize; i++) {
							if (args[i] != null && BatchPreparedStatementSetter.class.isAssignableFrom(args[i].getClass())) {
								bpssIndex = i;
								break;
							}
						}
						if (bpssIndex >= 0) {
							BatchPreparedStatementSetter pss = (BatchPreparedStatementSetter) args[bpssIndex];
							Object paramsData = (bpssIndex == 0) ? args[1] : args[0];
							if (List.class.isAssignableFrom(paramsData.getClass())) {
								foundTargetMethod = true;
								result = jdbc.batchUpdate(sql, (List<?>) paramsData, pss, perBatchSize);
							}
						}
					}
					// Every unmatched shape lands here, including a null single argument, no
					// arguments or more than two.
					if (!foundTargetMethod) {
						throw new MapperSQLException("Parameters type of the Mapper-batchUpdate method<" + methodSig.getMethod() + "> current only supports:`String[]` or `List<String>` or `Object[][]` or `List<Object[]>` or `List<T>, BatchPreparedStatementSetter`.");
					}
				}
			} catch (SQLException e) {
				throw new DBException(sql, e);
			}

		} else {
			throw new MapperSQLException("The return type <" + methodSig.getReturnType() + "> of sql <" + sqlCmd.getSql() + "> is not supported, only primitive-type(Long/long, Integer/int, int[]) is supported.");
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private Object execProcedure(JdbcHandler jdbc, Object[] args) {
		final String callSql = sqlCmd.getSql();
		// Anonymous classes below can capture only final locals, hence these final copies.
		final Object[] finalArgs = args;
		// A void procedure is run only for its effects; the handler's true return value is
		// discarded.
		if (methodSig.isReturnVoid()) {
			try {
				jdbc.callProcedure(callSql, new CallableStatementHandler<Boolean>() {
					public Boolean handle(CallableStatement cstmt) throws SQLException {
						callProceSetter(callSql, cstmt, finalArgs);
						cstmt.execute();
						return true;
					}
				});
			} catch (SQLException e) {
				throw new DBException(callSql, e);
			}

			return null;
		} else if (JdbcUtils.isScalarType(methodSig.getReturnType())) {
			try {
				return jdbc.callProcedure(callSql, new CallableStatementHandler<Object>() {
					public Object handle(CallableStatement cstmt) throws SQLException {
						callProceSetter(callSql, cstmt, finalArgs);

						// IN parameters occupy indexes 1 to n, so a method with two parameters
						// reads its OUT value from index 3.
						int outIndex = methodSig.getParameterSize() + 1;
						Class<?> returnType = methodSig.getReturnType();
						// Each branch registers the OUT type before execute, as JDBC requires,
						// then reads it with the matching getter; getInt, getLong, getDouble and
						// getFloat return 0 for SQL NULL.
						if (Integer.class == returnType || int.class == returnType) {
							cstmt.registerOutParameter(outIndex, Types.INTEGER);
							cstmt.execute();
							return cstmt.getInt(outIndex);
						} else if (Long.class == returnType || long.class == returnType) {
							cstmt.registerOutParameter(outIndex, Types.BIGINT);
							cstmt.execute();
							return cstmt.getLong(outIndex);
						} else if (Double.class == returnType || double.class == returnType) {
							cstmt.registerOutParameter(outIndex, Types.DOUBLE);
							cstmt.execute();
							return cstmt.getDouble(outIndex);
						} else if (Float.class == returnType || float.class == returnType) {
							cstmt.registerOutParameter(outIndex, Types.FLOAT);
							cstmt.execute();
							return cstmt.getFloat(outIndex);
						} else if (CharSequence.class.isAssignableFrom(returnType)) {
							cstmt.registerOutParameter(outIndex, Types.VARCHAR);
							cstmt.execute();
							return cstmt.getString(outIndex);
						} else if (BigDecimal.class.isAssignableFrom(returnType)) {
							cstmt.registerOutParameter(outIndex, Types.DECIMAL);
							cstmt.execute();
							return cstmt.getBigDecimal(outIndex);
						} else if (Time.class == returnType) {
							cstmt.registerOutParameter(outIndex, Types.TIME);
							cstmt.execute();
							return cstmt.getTime(outIndex);
						} else if (Timestamp.class == returnType) {
							cstmt.registerOutParameter(outIndex, Types.TIMESTAMP);
							cstmt.execute();
							return cstmt.getTimestamp(outIndex);
						} else if (Date.class == returnType) {
							cstmt.registerOutParameter(outIndex, Types.DATE);
							cstmt.execute();
							return cstmt.getDate(outIndex);
						} else {
							// Types not listed above fall back to Types.OTHER and getObject.
							cstmt.registerOutParameter(outIndex, Types.OTHER);
							cstmt.execute();
							return cstmt.getObject(outIndex);
						}
					}
				});
			} catch (SQLException e) {
				throw new DBException(callSql, e);
			}
		} else {
			// Tabular results come from the procedure's result set via executeQuery; bean,
			// list-of-bean and list-of-scalar returns have no branch here and throw.
			if (methodSig.isReturnListMap() || methodSig.isReturnMap() || methodSig.isReturnArray() || methodSig.isReturnListArray()) {
				try {
					return jdbc.callProcedure(callSql, new CallableStatementHandler<Object>() {
						public Object handle(CallableStatement cstmt) throws SQLException {
							callProceSetter(callSql, cstmt, finalArgs);
							ResultSet rs = cstmt.executeQuery();

							// The guard above ensures one of the four kinds matches, so the final
							// else only ever handles a list of arrays.
							if (methodSig.isReturnMap()) {
								return JdbcHandlerHelper.MAP_RS_HANDLER.handle(rs);
							} else if (methodSig.isReturnListMap()) {
								return JdbcHandlerHelper.LIST_MAP_RS_HANDLER.handle(rs);
							} else if (methodSig.isReturnArray()) {
								return JdbcHandlerHelper.ARRAY_RS_HANDLER.handle(rs);
							} else {
								return JdbcHandlerHelper.LIST_ARRAY_RS_HANDLER.handle(rs);
							}
						}
					});
				} catch (SQLException e) {
					throw new DBException(callSql, e);
				}
			} else {
				throw new MapperSQLException("Unsupported result-type<" + methodSig.getReturnType() + "> of CALL-PROCEDURE<" + callSql + ">");
			}
		}
	}

	/**
	 * Binds the method arguments as IN parameters at JDBC indexes starting from 1, converting by
	 * the declared parameter type rather than the runtime value.
	 */
	private void callProceSetter(String callSql, CallableStatement cstmt, Object[] args) throws SQLException {
		// Methods without parameters bind nothing, whatever args holds.
		if (methodSig.getParameterSize() == 0) {
			return;
		}
		if (args == null || args.length == 0) {
			throw new SQLException("The CALL-PROCEDURE<" + callSql + "> need IN parameters.");
		}

		Class<?>[] paramTypes = methodSig.getMethod().getParameterTypes();
		Class<?> argType = null;
		Object argVal = null;
		// paramTypes is indexed by the same position as args; declared (int, String) with args
		// {42, "x"} gives setInt(1, 42) and setString(2, "x").
		for (int i = 0, len = args.length; i < len; i++) {
			argType = paramTypes[i];
			argVal = args[i];

			if (argVal == null) {
				// A null argument is bound as SQL NULL whatever its declared type, which also
				// keeps it away from the parse calls below.
				cstmt.setNull(i + 1, Types.NULL);
			} else if (Integer.class == argType || int.class == argType) {
				// Numbers round-trip through their text form, e.g. 42 becomes "42" and is parsed
				// back to 42.
				cstmt.setInt(i + 1, Integer.parseInt(String.valueOf(argVal)));
			} else if (Long.class == argType || long.class == argType) {
				cstmt.setLong(i + 1, Long.parseLong(String.valueOf(argVal)));
			} else if (Double.class == argType || double.class == argType) {
				cstmt.setDouble(i + 1, Double.parseDouble(String.valueOf(argVal)));
			} else if (Float.class == argType || float.class == argType) {
				cstmt.setFloat(i + 1, Float.parseFloat(String.valueOf(argVal)));
			} else if (CharSequence.class.isAssignableFrom(argType)) {
				cstmt.setString(i + 1, String.valueOf(argVal));
			} else {
				cstmt.setObject(i + 1, argVal);
			}
		}
	}

}
