package com.obrifen.jdbc.proxy;

import com.obrifen.jdbc.monitor.Monitor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

/**
 * The <code>Connection</code> proxy handle.
 * 
 */
public class ConnectionProxyHandle implements InvocationHandler {
	
	private static final List<String> PROXY_METHODS = Arrays
			.asList("createStatement", "prepareStatement", "prepareCall", "close");
	
	private Connection rawConn;

	private final String id;

	private final String name;

	private long startTime = 0;

	private long endTime = 0;

	public ConnectionProxyHandle(Connection conn, String datasourceName) {
		this.rawConn = conn;
		this.name = datasourceName;
		this.id = datasourceName + "#CONN." + conn.hashCode();
		this.startTime = System.currentTimeMillis();
	}

	public Connection newProxyConnection() {
		try {
			Class<?>[] interfaces = new Class<?>[] { Connection.class };
			Object o = Proxy.newProxyInstance(rawConn.getClass().getClassLoader(), 
					interfaces, this);
			if (!(o instanceof Connection)) {
				o = Proxy.newProxyInstance(rawConn.getClass().getSuperclass().getClassLoader(), 
						rawConn.getClass().getSuperclass().getInterfaces(), this);
			}
			Monitor.addConnectionProxy(this, null);
			return (Connection) o;
		} catch (IllegalArgumentException e) {
			Monitor.addConnectionProxy(this, e);
			throw e;
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		method.setAccessible(true);
		String mName = method.getName();
		try {
			if (PROXY_METHODS.contains(mName)) {
				Method proxyMethod = null;
				// declared parameter types, so primitive and null arguments still match
				Class<?>[] paramTypes = method.getParameterTypes();
				try {
					proxyMethod = getClass().getDeclaredMethod(mName, paramTypes);
					proxyMethod.setAccessible(true);
					return proxyMethod.invoke(this, args);
				} catch (NoSuchMethodException ne) {} catch (SecurityException se) {}
			}
			return method.invoke(rawConn, args);
		} catch (Exception ex) {
			throw ex;
		} 
	}

	public Statement createStatement() throws SQLException {
		Statement realStmt = null;
		StatementProxyHandle stmtProxyHandle = null;
		Statement proxyStmt = null;
		try {
			realStmt = rawConn.createStatement();
			stmtProxyHandle = new StatementProxyHandle(realStmt, this);
			proxyStmt = stmtProxyHandle.newProxyStatement();
			Monitor.addStatementProxy(stmtProxyHandle, null);
			return proxyStmt;
		} catch (SQLException e) {
			Monitor.addStatementProxy(stmtProxyHandle != null ? stmtProxyHandle : null, e);
			throw e;
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		Statement realStmt = null;
		StatementProxyHandle stmtProxyHandle = null;
		Statement proxyStmt = null;
		try {
			realStmt = rawConn.createStatement(resultSetType, resultSetConcurrency);
			stmtProxyHandle = new StatementProxyHandle(realStmt, this);
			proxyStmt = stmtProxyHandle.newProxyStatement();
			Monitor.addStatementProxy(stmtProxyHandle, null);
			return proxyStmt;
		} catch (SQLException e) {
			Monitor.addStatementProxy(stmtProxyHandle != null ? stmtProxyHandle : null, e);
			throw e;
		}
	}

	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		Statement realStmt = null;
		StatementProxyHandle stmtProxyHandle = null;
		Statement proxyStmt = null;
		try {
			realStmt = rawConn.createStatement(resultSetType, resultSetConcurrency,
					resultSetHoldability);
			stmtProxyHandle = new StatementProxyHandle(realStmt, this);
			proxyStmt = stmtProxyHandle.newProxyStatement();
			Monitor.addStatementProxy(stmtProxyHandle, null);
			return proxyStmt;
		} catch (SQLException e) {
			Monitor.addStatementProxy(stmtProxyHandle != null ? stmtProxyHandle : null, e);
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		PreparedStatement realPStmt = null;
		PreparedStatementProxyHandle pstmtProxyHandle = null;
		PreparedStatement proxyPStmt = null;
		try {
			realPStmt = rawConn.prepareStatement(sql);
			pstmtProxyHandle = new PreparedStatementProxyHandle(realPStmt, this);
			pstmtProxyHandle.setPrepareSQL(sql);
			proxyPStmt = pstmtProxyHandle.newProxyPreparedStatement();
			Monitor.addStatementProxy(pstmtProxyHandle, null);
			Monitor.addSQLExecuteStatus(sql, pstmtProxyHandle, -1, null);
			return proxyPStmt;
		} catch (SQLException e) {
			Monitor.addStatementProxy(pstmtProxyHandle != null ? pstmtProxyHandle : null, e);
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		PreparedStatement realPStmt = null;
		PreparedStatementProxyHandle pstmtProxyHandle = null;
		PreparedStatement proxyPStmt = null;
		try {
			realPStmt = rawConn.prepareStatement(sql, resultSetType,
					resultSetConcurrency);
			pstmtProxyHandle = new PreparedStatementProxyHandle(realPStmt, this);
			pstmtProxyHandle.setPrepareSQL(sql);
			proxyPStmt = pstmtProxyHandle.newProxyPreparedStatement();
			Monitor.addStatementProxy(pstmtProxyHandle, null);
			Monitor.addSQLExecuteStatus(sql, pstmtProxyHandle, -1, null);
			return proxyPStmt;
		} catch (SQLException e) {
			Monitor.addStatementProxy(pstmtProxyHandle != null ? pstmtProxyHandle : null, e);
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		PreparedStatement realPStmt = null;
		PreparedStatementProxyHandle pstmtProxyHandle = null;
		PreparedStatement proxyPStmt = null;
		try {
			realPStmt = rawConn.prepareStatement(sql, resultSetType,
					resultSetConcurrency, resultSetHoldability);
			pstmtProxyHandle = new PreparedStatementProxyHandle(realPStmt, this);
			pstmtProxyHandle.setPrepareSQL(sql);
			proxyPStmt = pstmtProxyHandle.newProxyPreparedStatement();
			Monitor.addStatementProxy(pstmtProxyHandle, null);
			Monitor.addSQLExecuteStatus(sql, pstmtProxyHandle, -1, null);
			return proxyPStmt;
		} catch (SQLException e) {
			Monitor.addStatementProxy(pstmtProxyHandle != null ? pstmtProxyHandle : null, e);
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		PreparedStatement realPStmt = null;
		PreparedStatementProxyHandle pstmtProxyHandle = null;
		PreparedStatement proxyPStmt = null;
		try {
			realPStmt = rawConn.prepareStatement(sql, autoGeneratedKeys);
			pstmtProxyHandle = new PreparedStatementProxyHandle(realPStmt, this);
			pstmtProxyHandle.setPrepareSQL(sql);
			proxyPStmt = pstmtProxyHandle.newProxyPreparedStatement();
			Monitor.addStatementProxy(pstmtProxyHandle, null);
			Monitor.addSQLExecuteStatus(sql, pstmtProxyHandle, -1, null);
			return proxyPStmt;
		} catch (SQLException e) {
			Monitor.addStatementProxy(pstmtProxyHandle != null ? pstmtProxyHandle : null, e);
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		PreparedStatement realPStmt = null;
		PreparedStatementProxyHandle pstmtProxyHandle = null;
		PreparedStatement proxyPStmt = null;
		try {
			realPStmt = rawConn.prepareStatement(sql, columnIndexes);
			pstmtProxyHandle = new PreparedStatementProxyHandle(realPStmt, this);
			pstmtProxyHandle.setPrepareSQL(sql);
			proxyPStmt = pstmtProxyHandle.newProxyPreparedStatement();
			Monitor.addStatementProxy(pstmtProxyHandle, null);
			Monitor.addSQLExecuteStatus(sql, pstmtProxyHandle, -1, null);
			return proxyPStmt;
		} catch (SQLException e) {
			Monitor.addStatementProxy(pstmtProxyHandle != null ? pstmtProxyHandle : null, e);
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		PreparedStatement realPStmt = null;
		PreparedStatementProxyHandle pstmtProxyHandle = null;
		PreparedStatement proxyPStmt = null;
		try {
			realPStmt = rawConn.prepareStatement(sql, columnNames);
			pstmtProxyHandle = new PreparedStatementProxyHandle(realPStmt, this);
			pstmtProxyHandle.setPrepareSQL(sql);
			proxyPStmt = pstmtProxyHandle.newProxyPreparedStatement();
			Monitor.addStatementProxy(pstmtProxyHandle, null);
			Monitor.addSQLExecuteStatus(sql, pstmtProxyHandle, -1, null);
			return proxyPStmt;
		} catch (SQLException e) {
			Monitor.addStatementProxy(pstmtProxyHandle != null ? pstmtProxyHandle : null, e);
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		CallableStatement realCallStmt = null;
		CallableStatementProxyHandle callStmtProxyHandle = null;
		CallableStatement proxyCallStmt = null;
		try {
			realCallStmt = rawConn.prepareCall(sql);
			callStmtProxyHandle = new CallableStatementProxyHandle(realCallStmt, this);
			proxyCallStmt = callStmtProxyHandle.newProxyStatement();
			Monitor.addStatementProxy(callStmtProxyHandle, null);
			Monitor.addSQLExecuteStatus(sql, callStmtProxyHandle, -1, null);
			return proxyCallStmt;
		} catch (SQLException e) {
			Monitor.addStatementProxy(callStmtProxyHandle != null ? callStmtProxyHandle : null, e);
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		CallableStatement realCallStmt = null;
		CallableStatementProxyHandle callStmtProxyHandle = null;
		CallableStatement proxyCallStmt = null;
		try {
			realCallStmt = rawConn.prepareCall(sql, resultSetType,
					resultSetConcurrency, resultSetHoldability);
			callStmtProxyHandle = new CallableStatementProxyHandle(realCallStmt, this);
			proxyCallStmt = callStmtProxyHandle.newProxyStatement();
			Monitor.addStatementProxy(callStmtProxyHandle, null);
			Monitor.addSQLExecuteStatus(sql, callStmtProxyHandle, -1, null);
			return proxyCallStmt;
		} catch (SQLException e) {
			Monitor.addStatementProxy(callStmtProxyHandle != null ? callStmtProxyHandle : null, e);
			throw e;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		CallableStatement realCallStmt = null;
		CallableStatementProxyHandle callStmtProxyHandle = null;
		CallableStatement proxyCallStmt = null;
		try {
			realCallStmt = rawConn.prepareCall(sql, resultSetType,
					resultSetConcurrency);
			callStmtProxyHandle = new CallableStatementProxyHandle(realCallStmt, this);
			proxyCallStmt = callStmtProxyHandle.newProxyStatement();
			Monitor.addStatementProxy(callStmtProxyHandle, null);
			Monitor.addSQLExecuteStatus(sql, callStmtProxyHandle, -1, null);
			return proxyCallStmt;
		} catch (SQLException e) {
			Monitor.addStatementProxy(callStmtProxyHandle != null ? callStmtProxyHandle : null, e);
			throw e;
		}
	}

	public void close() throws SQLException {
		try {
			rawConn.close();
			this.endTime = System.currentTimeMillis();
			Monitor.removeConnectionProxy(this, null);
		} catch (SQLException e) {
			Monitor.removeConnectionProxy(this, e);
			throw e;
		}
	}

	public String id() {
		return id;
	}

	public String getDatasourceName() {
		return name;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	@Override
	public String toString() {
		return "Connection[id=" + id + ", " + "startTime=" + startTime + "]";
	}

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
		ConnectionProxyHandle other = (ConnectionProxyHandle) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

}
