/*
 * Wraps a raw JDBC connection in a dynamic proxy whose calls all pass through invoke. Statement
 * creation and close are sent to same-named overloads on this handler, and every other call goes
 * straight to the raw connection. Each creating overload builds the raw statement, wraps it in a
 * statement handler bound to this connection handler, and registers it with Monitor, passing the
 * exception when any step fails. Prepared and callable statements also store their SQL on their
 * handler and log it to Monitor before running. The handler stamps a start time when built and an
 * end time once close succeeds.
 */
package com.obrifen.jdbc.proxy;

import com.obrifen.jdbc.monitor.Monitor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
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
 * Connection对象代理类
 */
public class ConnectionProxyHandle implements InvocationHandler {
    /**
     * Only these method names are looked up on this handler; any other Connection method skips the
     * lookup and goes to the raw connection.
     */
    private static final List<String> PROXY_METHODS = Arrays.asList("createStatement",
            "prepareStatement", "prepareCall", "close");

    /**
     * 原始的Connection连接对象
     */
    private Connection rawConn;

    /**
     * 连接ID
     * 格式: [数据源]#CONN.[连接hashCode]
     */
    private final String id;

    /**
     * 数据源名称
     */
    private final String name;

    /**
     * 执行开始时间
     */
    private long startTime = 0;

    /**
     * 执行结束时间
     */
    private long endTime = 0;

    /**
     * The start time is taken when the connection is wrapped, not when it was opened; a null
     * connection throws NullPointerException at conn.hashCode().
     */
    public ConnectionProxyHandle(Connection conn, String datasourceName) {
        this.rawConn = conn;
        this.name = datasourceName;
        // For data source "main" and a raw hash code of 12345 the id is "main#CONN.12345"; a null
        // data source name gives "null#CONN.12345".
        this.id = datasourceName + "#CONN." + conn.hashCode();
        this.startTime = System.currentTimeMillis();
    }

    /**
     * 创建新的Connection对象代理
     */
    public Connection newProxyConnection() {
        // The proxy implements only Connection, so callers cannot cast it to the driver's own
        // class; the handler is registered with Monitor only once a proxy exists.
        try {
            // 创建代理对象
            Class<?>[] interfaces = {Connection.class};
            // The class loader of the raw connection is used, so the Connection interface has to
            // be visible from it.
            Object o = Proxy.newProxyInstance(rawConn.getClass().getClassLoader(),
                    interfaces,
                    this);
            if(!(o instanceof Connection)){
                // 获取实现类的接口代理
                o = Proxy.newProxyInstance(rawConn.getClass().getSuperclass().getClassLoader(), rawConn.getClass().getSuperclass().getInterfaces(), this);
            }
            // Registers this handler as a live connection with no error.
            Monitor.addConnectionProxy(this, null);
            return (Connection) o;
        }catch (IllegalArgumentException e){
            Monitor.addConnectionProxy(this, e);
            throw e;
        }
    }

    /**
     * Every call on the proxy arrives here, including close, so the handler sees each statement
     * the caller creates.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // 强制设置方法的访问权限为可访问
        method.setAccessible(true);
        String mName = method.getName();
        try {
            // 需要增强处理的方法
            if (PROXY_METHODS.contains(mName)) {
                // proxyMethod stays null unless a matching overload is found on this handler.
                Method proxyMethod = null;
                Class<?>[] paramTypes = null;
                // For a call with no arguments, such as close(), args is null and paramTypes stays
                // null, which getDeclaredMethod treats as an empty parameter list, so close() and
                // createStatement() still match.
                if (args != null) {
                    paramTypes = new Class[args.length];
                    // For example, prepareStatement(String, int) on the proxy is looked up as
                    // prepareStatement(String.class, int.class) on this handler.
                    for (int i = 0, len = args.length; i < len; i++) {
                        // 使用声明的参数类型，基本类型参数与null参数才能匹配
                        paramTypes[i] = method.getParameterTypes()[i];
                    }
                }
                try {
                    // 查询是否有该代理方法
                    proxyMethod = this.getClass().getDeclaredMethod(mName, paramTypes);
                    // 强制设置方法的访问权限为可访问
                    proxyMethod.setAccessible(true);
                } catch (Exception e) {
                    /** 代理方法不存在或参数不匹配，不需增加处理 */
                }
                // A found overload creates the raw statement itself, so the raw connection's
                // method is not called a second time.
                if (proxyMethod != null) {
                    return proxyMethod.invoke(this, args);
                }
            }
            // 原生方法则不需要增加处理
            return method.invoke(rawConn, args);
        } catch (InvocationTargetException ex) {
            // Both the handler's overloads and the raw connection's methods are called
            // reflectively, so their exceptions arrive wrapped; unwrapping hands the caller the
            // original SQLException rather than a wrapped reflection error.
            throw ex.getTargetException();
        }
    }


    /**
     * Plain statements carry no SQL until they execute, so unlike the prepare overloads nothing is
     * logged to addSQLExecuteStatus here.
     */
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
        } catch (Exception e) {
            // When the raw createStatement throws, stmtProxyHandle is still null, so Monitor
            // receives a null handler along with the exception.
            Monitor.addStatementProxy(stmtProxyHandle, e);
            throw toSQLException(e);
        }
    }

    /**
     * Same steps as createStatement(), passing the result set type and concurrency to the raw
     * connection.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        Statement realStmt = null;
        StatementProxyHandle stmtProxyHandle = null;
        Statement proxyStmt = null;
        try {
            realStmt = rawConn.createStatement(resultSetType, resultSetConcurrency);
            stmtProxyHandle = new StatementProxyHandle(realStmt, this);
            proxyStmt = stmtProxyHandle.newProxyStatement();
            Monitor.addStatementProxy(stmtProxyHandle, null);
        } catch (Exception e) {
            Monitor.addStatementProxy(stmtProxyHandle, e);
            throw toSQLException(e);
        }
        return proxyStmt;
    }

    /**
     * Same steps as createStatement(), also passing holdability to the raw connection.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        Statement realStmt = null;
        StatementProxyHandle stmtProxyHandle = null;
        Statement proxyStmt = null;
        try {
            realStmt = rawConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
            stmtProxyHandle = new StatementProxyHandle(realStmt, this);
            proxyStmt = stmtProxyHandle.newProxyStatement();
            Monitor.addStatementProxy(stmtProxyHandle, null);
        } catch (Exception e) {
            Monitor.addStatementProxy(stmtProxyHandle, e);
            throw toSQLException(e);
        }
        return proxyStmt;
    }

    /**
     * The SQL is stored on the statement handler before its proxy is built, so the proxy already
     * knows it; after registration the SQL is logged to Monitor with -1 and no error.
     */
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
            // Logged at prepare time, before any execution takes place.
            Monitor.addSQLExecuteStatus(sql, pstmtProxyHandle, -1, null);
        } catch (Exception e) {
            // If the raw prepare fails, pstmtProxyHandle is still null when it reaches Monitor.
            Monitor.addStatementProxy(pstmtProxyHandle, e);
            throw toSQLException(e);
        }
        return proxyPStmt;
    }

    /**
     * Same steps as prepareStatement(String), passing the result set type and concurrency through.
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        PreparedStatement realPStmt = null;
        PreparedStatementProxyHandle pstmtProxyHandle = null;
        PreparedStatement proxyPStmt = null;
        try {
            realPStmt = rawConn.prepareStatement(sql, resultSetType, resultSetConcurrency);
            pstmtProxyHandle = new PreparedStatementProxyHandle(realPStmt, this);
            pstmtProxyHandle.setPrepareSQL(sql);
            proxyPStmt = pstmtProxyHandle.newProxyPreparedStatement();
            Monitor.addStatementProxy(pstmtProxyHandle, null);
            Monitor.addSQLExecuteStatus(sql, pstmtProxyHandle, -1, null);
        } catch (Exception e) {
            Monitor.addStatementProxy(pstmtProxyHandle, e);
            throw toSQLException(e);
        }
        return proxyPStmt;
    }

    /**
     * Same steps as prepareStatement(String), also passing holdability through.
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        PreparedStatement realPStmt = null;
        PreparedStatementProxyHandle pstmtProxyHandle = null;
        PreparedStatement proxyPStmt = null;
        try {
            realPStmt = rawConn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            pstmtProxyHandle = new PreparedStatementProxyHandle(realPStmt, this);
            pstmtProxyHandle.setPrepareSQL(sql);
            proxyPStmt = pstmtProxyHandle.newProxyPreparedStatement();
            Monitor.addStatementProxy(pstmtProxyHandle, null);
            Monitor.addSQLExecuteStatus(sql, pstmtProxyHandle, -1, null);
        } catch (Exception e) {
            Monitor.addStatementProxy(pstmtProxyHandle, e);
            throw toSQLException(e);
        }
        return proxyPStmt;
    }

    /**
     * Same steps as prepareStatement(String), passing the generated-keys flag to the raw
     * connection.
     */
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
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
        } catch (Exception e) {
            Monitor.addStatementProxy(pstmtProxyHandle, e);
            throw toSQLException(e);
        }
        return proxyPStmt;
    }

    /**
     * Same steps as prepareStatement(String), passing the column indexes whose generated keys are
     * wanted.
     */
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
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
        } catch (Exception e) {
            Monitor.addStatementProxy(pstmtProxyHandle, e);
            throw toSQLException(e);
        }
        return proxyPStmt;
    }

    /**
     * Same steps as prepareStatement(String), passing the column names whose generated keys are
     * wanted.
     */
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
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
        } catch (Exception e) {
            Monitor.addStatementProxy(pstmtProxyHandle, e);
            throw toSQLException(e);
        }
        return proxyPStmt;
    }

    /**
     * Mirrors prepareStatement(String) for stored procedure calls, using a callable statement
     * handler and its own SQL setter.
     */
    public CallableStatement prepareCall(String sql) throws SQLException {
        CallableStatement realCallStmt = null;
        CallableStatementProxyHandle callStmtProxyHandle = null;
        CallableStatement proxyCallStmt = null;
        try {
            realCallStmt = rawConn.prepareCall(sql);
            callStmtProxyHandle = new CallableStatementProxyHandle(realCallStmt, this);
            callStmtProxyHandle.setPrepareCallSQL(sql);
            proxyCallStmt = callStmtProxyHandle.newProxyStatement();
            Monitor.addStatementProxy(callStmtProxyHandle, null);
            Monitor.addSQLExecuteStatus(sql, callStmtProxyHandle, -1, null);
        } catch (Exception e) {
            Monitor.addStatementProxy(callStmtProxyHandle, e);
            throw toSQLException(e);
        }
        return proxyCallStmt;
    }

    /**
     * Same steps as prepareCall(String), passing type, concurrency and holdability through.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        CallableStatement realCallStmt = null;
        CallableStatementProxyHandle callStmtProxyHandle = null;
        CallableStatement proxyCallStmt = null;
        try {
            realCallStmt = rawConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            callStmtProxyHandle = new CallableStatementProxyHandle(realCallStmt, this);
            callStmtProxyHandle.setPrepareCallSQL(sql);
            proxyCallStmt = callStmtProxyHandle.newProxyStatement();
            Monitor.addStatementProxy(callStmtProxyHandle, null);
            Monitor.addSQLExecuteStatus(sql, callStmtProxyHandle, -1, null);
        } catch (Exception e) {
            Monitor.addStatementProxy(callStmtProxyHandle, e);
            throw toSQLException(e);
        }
        return proxyCallStmt;
    }

    /**
     * Same steps as prepareCall(String), passing the result set type and concurrency through.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        CallableStatement realCallStmt = null;
        CallableStatementProxyHandle callStmtProxyHandle = null;
        CallableStatement proxyCallStmt = null;
        try {
            realCallStmt = rawConn.prepareCall(sql, resultSetType, resultSetConcurrency);
            callStmtProxyHandle = new CallableStatementProxyHandle(realCallStmt, this);
            callStmtProxyHandle.setPrepareCallSQL(sql);
            proxyCallStmt = callStmtProxyHandle.newProxyStatement();
            Monitor.addStatementProxy(callStmtProxyHandle, null);
            Monitor.addSQLExecuteStatus(sql, callStmtProxyHandle, -1, null);
        } catch (Exception e) {
            Monitor.addStatementProxy(callStmtProxyHandle, e);
            throw toSQLException(e);
        }
        return proxyCallStmt;
    }

    /**
     * The end time is set and the handler removed from Monitor only after the raw close succeeds;
     * on failure the end time stays 0, the removal is recorded with the exception, and the
     * exception is rethrown.
     */
    public void close() throws SQLException {
        try {
            rawConn.close();
            endTime = System.currentTimeMillis();
            Monitor.removeConnectionProxy(this, null);
        } catch (SQLException e) {
            Monitor.removeConnectionProxy(this, e);
            throw e;
        }
    }

    /**
     * SQLExceptions pass through unchanged and anything else is wrapped, so the creating overloads
     * throw only SQLException, as their Connection signatures require.
     */
    private static SQLException toSQLException(Exception e) {
        return e instanceof SQLException ? (SQLException) e : new SQLException(e);
    }

    public String id() {
        return this.id;
    }

    public String getDatasourceName() {
        return this.name;
    }

    /**
     * Milliseconds since the epoch, taken when this handler was built.
     */
    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Stays 0 until close succeeds.
     */
    public long getEndTime() {
        return this.endTime;
    }

    @Override public String toString() {
        return "Connection[id="+id+", startTime="+startTime+"]";
    }


    /**
     * Hash and equality use only the id, so two handlers with the same data source name and the
     * same raw hash code are equal, even if they wrap different connection objects.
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
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class check, so an instance of a subclass never equals a base handler that has
        // the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ConnectionProxyHandle other = (ConnectionProxyHandle) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

}
