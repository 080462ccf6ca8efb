/*
 * Wraps a JDBC CallableStatement in a dynamic proxy whose handler sends executeQuery, execute and
 * close through its own same-named methods and passes every other call straight to the raw
 * statement. Routed execute calls report their SQL and completion time to Monitor. Failures are
 * also reported to Monitor before the unwrapped cause is rethrown. The SQL reported for
 * argument-free executes is whatever setPrepareCallSQL stored, so it should be set before
 * executing.
 */
package com.obrifen.jdbc.proxy;

import com.obrifen.jdbc.monitor.Monitor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * The <code>CallableStatement</code> proxy handle.
 * 
 */
public class CallableStatementProxyHandle implements StatementProxy, InvocationHandler {
	
	/**
	 * Matching is by name only, so every overload with one of these names is routed through the
	 * handler.
	 */
	private static final List<String> PROXY_METHODS = Arrays
			.asList("executeQuery", "execute", "close");
	
	private static final String EXECUTE_PREFIX = "execute";

	private String id;

	private String callSql;

	private long startTime = 0;

	private long endTime = 0;
	
	private CallableStatement rawCallStmt;

	public CallableStatementProxyHandle(CallableStatement stmt,
			ConnectionProxyHandle connProxy) {
		this.rawCallStmt = stmt;
		// For a statement whose hash code is 42 on a connection with id C, the id becomes
		// C#CALLSTMT.42.
		this.id = connProxy.id() + "#CALLSTMT." + stmt.hashCode();
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Builds the proxy with the raw statement's class loader, and falls back to the superclass's
	 * loader and interfaces if the result is not a CallableStatement.
	 */
	protected CallableStatement newProxyStatement() {
		Class<?>[] interfaces = new Class<?>[] { CallableStatement.class };
		Object o = Proxy.newProxyInstance(rawCallStmt.getClass()
				.getClassLoader(), interfaces, this);
		if (!(o instanceof CallableStatement)) {
			o = Proxy.newProxyInstance(rawCallStmt.getClass().getSuperclass()
					.getClassLoader(), rawCallStmt.getClass().getSuperclass()
					.getInterfaces(), this);
		}
		return (CallableStatement) o;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		method.setAccessible(true);
		String mName = method.getName();
		if (PROXY_METHODS.contains(mName)) {
			Method proxyMethod = null;
			Class<?>[] paramTypes = null;
			if (args != null) {
				paramTypes = new Class<?>[args.length];
				int len = args.length;
				for (int i = 0; i < len; i++) {
					// Parameter types come from the interface method that was called, so the
					// lookup below finds the handler method with the same signature.
					paramTypes[i] = method.getParameterTypes()[i];
				}
			}
			boolean isExecuteSome = mName.startsWith(EXECUTE_PREFIX);
			boolean hasArgs = (args != null && args.length > 0);
			try {
				proxyMethod = getClass().getDeclaredMethod(mName, paramTypes);
				proxyMethod.setAccessible(true);
				Object result = proxyMethod.invoke(this, args);
				if (isExecuteSome) {
					// When there is an argument, the first one is reported as the SQL text;
					// otherwise the stored call SQL is reported.
					Monitor.addSQLExecuteStatus(hasArgs ? String.valueOf(args[0]) : callSql, this, 
							System.currentTimeMillis(), null);
				}
				return result;
			} catch (Exception e) {
				Throwable causeEx = null;
				// Reflective invocation wraps the handler's own exception, so it is unwrapped to
				// let callers see the original SQLException.
				if (e instanceof InvocationTargetException) {
					causeEx  = ((InvocationTargetException) e).getTargetException();
				} else {
					causeEx = e.getCause() != null ? e.getCause() : e;
				}
				Monitor.addStatementProxy(this, causeEx);
				if (isExecuteSome) {
					Monitor.addSQLExecuteStatus(hasArgs ? String.valueOf(args[0]) : callSql, this, 
							System.currentTimeMillis(), causeEx);
				}
				throw causeEx;
			}
		} else {
			try {
				// Unwrapping the reflective exception keeps the driver's own exception type for
				// the caller.
				return method.invoke(rawCallStmt, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}
	}

	public ResultSet executeQuery() throws SQLException {
		return rawCallStmt.executeQuery();
	}

	public boolean execute() throws SQLException {
		return rawCallStmt.execute();
	}

	public void close() throws SQLException {
		try {
			rawCallStmt.close();
			// endTime stays 0 unless the raw close succeeds.
			this.endTime = System.currentTimeMillis();
			Monitor.removeStatementProxy(this, null);
		} catch (SQLException e) {
			Monitor.removeStatementProxy(this, e);
			throw e;
		}
	}

	protected void setPrepareCallSQL(String sql) {
		this.callSql = sql;
	}

	@Override
	public String id() {
		return id;
	}

	@Override
	public long startTime() {
		return startTime;
	}

	@Override
	public long endTime() {
		return endTime;
	}

	@Override
	public String toString() {
		return "CallableStatement[id=" + id + ", " + "startTime=" + startTime + 
				"]";
	}

	/**
	 * Hashes only id, which matches the id-only comparison in equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CallableStatementProxyHandle other = (CallableStatementProxyHandle) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

}
