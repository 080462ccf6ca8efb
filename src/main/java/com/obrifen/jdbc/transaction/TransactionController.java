/*
 * Keeps one JDBC transaction per thread on a single Connection. beginTransaction creates a
 * TransactionStatus and definition, or nests into the existing one. register attaches the
 * Connection and data source name the thread uses. commitTransaction counts commits and commits
 * the Connection only once every begun level has committed. closeTransaction unwinds nesting, and
 * at the outermost level rolls back anything uncommitted before clear closes the Connection and
 * drops all thread-local state. When the thread's mode in TransactionStatus is JTA, begin, commit
 * and close go to JTATransactionController instead. Calls are expected in begin, register, commit,
 * close order on one thread.
 */
package com.obrifen.jdbc.transaction;

import com.obrifen.jdbc.DBException;
import com.obrifen.jdbc.util.JdbcUtils;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 事务控制器
 */
public class TransactionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionController.class);

    // 当前线程的TransactionStatus
    private static final ThreadLocal<TransactionStatus> LOCAL_TRANS_STATUS = new ThreadLocal<>();
    // 当前线程的TransactionDefinition
    private static final ThreadLocal<TransactionDefinition> LOCAL_TRANS_DEFINITION = new ThreadLocal<>();
    // 当前线程的Connection，只能有一个
    private static final ThreadLocal<Connection> LOCAL_CONNECTION = new ThreadLocal<>();
    // 当前线程最后一次使用的数据源名称
    private static final ThreadLocal<String> LOCAL_DSNAME = new ThreadLocal<>();

    /**
     * 开启事务
     */
    public static void beginTransaction() throws TransactionException {
        beginTransaction(new DefaultTransactionDefinition());
    }

    /**
     * 开启事务
     * @param transactionDefinition 事务属性，null则取默认属性
     */
    protected static void beginTransaction(TransactionDefinition transactionDefinition) throws TransactionException {
        if (transactionDefinition == null) {
            transactionDefinition = new DefaultTransactionDefinition();
        }
        // The mode is per thread and is set to SINGLE only below, so a JTA mode routes the whole
        // call away and leaves this class's own state untouched.
        if (TransactionStatus.getCurrentTransactionMode() == TransactionMode.JTA) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(">>> The parent Transaction is JTA, convert the `TransactionController.beginTransaction()` to `JTATransactionController.beginTransaction()`.");
            }
            JTATransactionController.beginTransaction(transactionDefinition);
            return;
        }

        final TransactionStatus transStatus = LOCAL_TRANS_STATUS.get();
        // The first begin on a thread starts with transCount 1 and depth 1 from the
        // TransactionStatus constructor. A nested begin keeps the first definition, so the
        // definition passed here is not stored.
        if (transStatus == null) {
            // 事务开启
            LOCAL_TRANS_STATUS.set(new TransactionStatus());
            LOCAL_TRANS_DEFINITION.set(transactionDefinition);
            TransactionStatus.setCurrentTransactionMode(TransactionMode.SINGLE);
        } else {
            // 已有事务，嵌套开启
            transStatus.incrementTransactionCount();
            // A nested begin raises both counters, e.g. two begins give transCount 2 and transDeep
            // 2.
            transStatus.incrementTransactionDeep();
        }
    }

    /**
     * 提交事务
     * 1.只有当transactionCount和commitCount相等的时候才commit
     * 2.当commit失败，则rollback
     * 3.rollback失败，抛出异常
     */
    public static void commitTransaction() throws TransactionException {
        if (TransactionStatus.getCurrentTransactionMode() == TransactionMode.JTA) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(">>> The parent Transaction is JTA, convert the `TransactionController.commitTransaction()` to `JTATransactionController.commitTransaction()`.");
            }
            JTATransactionController.commitTransaction();
            return;
        }

        final TransactionStatus transStatus = LOCAL_TRANS_STATUS.get();
        if (transStatus == null) {
            throw new TransactionException("Cannot commit a non-existent transaction, make sure you has used `TransactionController.beginTransaction()` to open the transaction!");
        }

        // 标记为commit状态
        transStatus.incrementCommitCount();

        // The commit is counted before this check, so a level that never touched the database
        // still counts toward the total.
        final Connection conn = LOCAL_CONNECTION.get();
        if (conn == null) {
            // 事务中未使用任何Connection，无需提交
            return;
        }

        try {
            // 事务未到达传播深度，不能提交事务
            if (transStatus.hasFullCommitted()) {
                // Example: outer and inner begin give transCount 2. The inner commit makes
                // commitCount 1 and skips this branch; the outer commit makes it 2, and only then
                // is the Connection committed.
                conn.commit();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("TransactionController commit transaction of datasource<" + LOCAL_DSNAME.get() + ">...");
                }
            }
        } catch (SQLException e) {
            // A failed commit is rolled back. The TransactionException thrown here is not an
            // SQLException, so it leaves the inner catch, which wraps only a failure of the
            // rollback itself.
            try {
                conn.rollback();
                throw new TransactionException("TransactionController failed to commit transaction!", e);
            } catch (SQLException e1) {
                throw new TransactionException("TransactionController failed to rollback transaction!", e1);
            }
        }
    }

    /**
     * 关闭事务
     */
    public static void closeTransaction() {
        if (TransactionStatus.getCurrentTransactionMode() == TransactionMode.JTA) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(">>> The parent Transaction is JTA, convert the `TransactionController.closeTransaction()` to `JTATransactionController.closeTransaction()`.");
            }
            JTATransactionController.closeTransaction();
            return;
        }

        final TransactionStatus transStatus = LOCAL_TRANS_STATUS.get();
        // State is cleared before throwing, so a stray close still closes any registered
        // Connection and resets the mode.
        if (transStatus == null) {
            // 需要在这里清除变量
            clear();
            throw new DBException("Cannot close a non-existent transaction, make sure you has used `TransactionController.beginTransaction()` to open the transaction!");
        }

        // 只有一个事务时，才执行事务的关闭行为
        if (transStatus.getTransactionDeep() > 1) {
            // Inner levels only reduce the depth and transCount stays as it is, so the outermost
            // level still needs one commit per begin to count as fully committed.
            transStatus.decrementTransactionDeep();
            return;
        }

        try {
            // 未执行提交
            if (!transStatus.hasFullCommitted()) {
                // When commit and begin counts differ, for example after a callback threw before
                // its commit, the whole shared Connection is rolled back.
                final Connection conn = LOCAL_CONNECTION.get();
                // 未注册Connection
                if (conn == null) {
                    // Returning here still runs the finally block, so clear happens even when no
                    // Connection was registered.
                    return;
                }
                conn.rollback();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("TransactionController rollback of datasource<" + LOCAL_DSNAME.get() + ">...");
                }
            }
        } catch (Exception e) {
            // 回滚失败，包装为DBException抛出
            throw new DBException("TransactionController finally failed to rollback! Caused by: " + e.getMessage(), e);
        } finally {
            // 清理本地变量
            clear();
        }
    }

    /**
     * 清理线程本地变量，close上次事务的Connection对象
     */
    static void clear() {
        // A close failure is logged and not thrown, so the thread-local removals below still run.
        try {
            final Connection conn = LOCAL_CONNECTION.get();
            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
        } catch (SQLException e) {
            LOGGER.error("TransactionController failed to close transactional Connection of datasource<" + LOCAL_DSNAME.get() + ">!", e);
        }

        // Removing the entries leaves nothing behind for the next task on a reused thread.
        // TransactionStatus.clear then makes the mode read as NONE.
        LOCAL_TRANS_STATUS.remove();
        LOCAL_TRANS_DEFINITION.remove();
        LOCAL_CONNECTION.remove();
        LOCAL_DSNAME.remove();

        // 清除事务模式
        TransactionStatus.clear();
    }

    /**
     * 注册当前线程使用的数据源和Connection
     * <p>
     * @param datasourceName 数据源名称
     * @param conn Connection实例
     */
    public static void register(String datasourceName, Connection conn) {
        // An empty name or null Connection is ignored without error, leaving any earlier
        // registration in place.
        if (JdbcUtils.isEmpty(datasourceName) || conn == null) {
            return;
        }
        // Auto-commit is turned off so statements stay pending until commitTransaction. A failure
        // here is only logged, and registration goes on.
        try {
            // 手动提交事务
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            LOGGER.error("Failed to setAutoCommit(false).", e);
        }
        // 存在事务定义，才进行设置
        if (LOCAL_TRANS_DEFINITION.get() != null) {
            // Isolation comes from the outermost begin's definition. DEFAULT or null keeps the
            // driver's level, so DEFAULT's -1 never reaches setTransactionIsolation.
            TransactionDefinition transDefi = LOCAL_TRANS_DEFINITION.get();
            // 设置数据库Connection的事务隔离级别
            if (transDefi.getIsolationLevel() != null && transDefi.getIsolationLevel() != TransactionIsolation.DEFAULT) {
                try {
                    conn.setTransactionIsolation(transDefi.getIsolationLevel().value());
                } catch (SQLException e) {
                    LOGGER.error("Failed to setTransactionIsolation(" + transDefi.getIsolationLevel().value() + ").", e);
                }
            }
        }
        // There is one Connection per thread: a later register replaces the earlier Connection and
        // data source name.
        LOCAL_CONNECTION.set(conn);
        LOCAL_DSNAME.set(datasourceName);
    }

    /**
     * 判断输入的数据源名称是否在当前事务处理的工作数据源中
     * <p>
     *
     * @param datasourceName 数据源名称
     * @return 匹配之【true】，反之【false】
     */
    public static boolean isInCurrentTransactionalDataSources(String datasourceName) {
        if (!JdbcUtils.isEmpty(datasourceName)) {
            // Only the last registered data source name is compared, and an empty argument returns
            // false.
            return datasourceName.equals(LOCAL_DSNAME.get());
        }
        return false;
    }

    /**
     * 获取当前Connection
     */
    public static Connection getCurrentTransactionalConnection() {
        return LOCAL_CONNECTION.get();
    }

    /**
     * 获取当前事务的数据源名称
     */
    public static String getCurrentTransactionalDataSource() {
        return LOCAL_DSNAME.get();
    }

    /**
     * 判断当前事务是否已经开始，即当前线程是否已注册Connection
     */
    public static boolean hasBegined() {
        // This tests the Connection, not the status, so it is false after beginTransaction until
        // register has been called.
        return LOCAL_CONNECTION.get() != null;
    }
}
