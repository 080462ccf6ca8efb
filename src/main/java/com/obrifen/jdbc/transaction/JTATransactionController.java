/*
 * Runs one JTA user transaction per thread, with the status, definition, user transaction and
 * enlisted JDBC connections all held in thread locals. The outermost beginTransaction obtains and
 * begins a JtaUserTransaction; nested calls only bump the TransactionStatus counters.
 * commitTransaction commits only when TransactionStatus.hasFullCommitted reports true after its
 * increment. closeTransaction unwinds depth and, at the outermost level, rolls back anything not
 * fully committed before clear closes the connections and resets every thread local. Each begin
 * must be paired with a close on the same thread, and this mode refuses to start inside the SINGLE
 * mode recorded by TransactionStatus.
 */
package com.obrifen.jdbc.transaction;

import com.obrifen.jdbc.DBException;
import com.obrifen.jdbc.transaction.jta.JtaUserTransaction;
import com.obrifen.jdbc.transaction.jta.UserTransactionFactory;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class JTATransactionController {

    private static final Logger logger = LoggerFactory.getLogger(JTATransactionController.class);

    /**
     * Non-null exactly while this thread has an open JTA transaction; beginTransaction,
     * commitTransaction and closeTransaction branch on it.
     */
    private static final ThreadLocal<TransactionStatus> JTA_TRANS_STATUS = new ThreadLocal<TransactionStatus>();

    private static final ThreadLocal<TransactionDefinition> JTA_TRANS_DEFINITION = new ThreadLocal<TransactionDefinition>();

    private static final ThreadLocal<JtaUserTransaction> JTA_USER_TRANS = new ThreadLocal<JtaUserTransaction>();

    /**
     * initialValue lets get() always return a map, so register, lookups and clear never see null;
     * keys are datasource names.
     */
    private static final ThreadLocal<Map<String, Connection>> JTA_TRANS_CONNS = new ThreadLocal<Map<String, Connection>>() {
        @Override
        protected Map<String, Connection> initialValue() {
            return new HashMap<String, Connection>(20);
        }
    };

    public static void beginTransaction() throws TransactionException {
        beginTransaction(new DefaultTransactionDefinition());
    }

	/**
	 * A null definition becomes the default one, so the stored definition is never null.
	 */
	protected static void beginTransaction(TransactionDefinition transactionDefinition) throws TransactionException {
        if (transactionDefinition == null) {
            transactionDefinition = new DefaultTransactionDefinition();
        }
        // Rejects mixing with SINGLE mode because the mode flag lives in TransactionStatus and is
        // shared by both controllers.
        if (TransactionStatus.getCurrentTransactionMode() == TransactionMode.SINGLE) {
            throw new TransactionException("`JTATransactionController` mode can not be nested in `TransactionController`!");
        }
        TransactionStatus transStatus = JTA_TRANS_STATUS.get();
        if (transStatus == null) {
            JtaUserTransaction userTrans = JTA_USER_TRANS.get();
            if (userTrans == null) {
                try {
                    // The definition is stored only when a new user transaction is begun here; a
                    // begin failure is wrapped and leaves no status set.
                    userTrans = UserTransactionFactory.getCurrentUserTransaction();
                    userTrans.begin();
                    JTA_USER_TRANS.set(userTrans);
                    if (transactionDefinition != null) {
                        JTA_TRANS_DEFINITION.set(transactionDefinition);
                    }
                } catch (Exception e) {
                    throw new TransactionException("JTATransactionController(UserTransaction) failed to begin transaction!", e);
                }
            }
            // Only the outermost begin creates the status and switches the thread's mode to JTA.
            transStatus = new TransactionStatus();
            TransactionStatus.setCurrentTransactionMode(TransactionMode.JTA);
            JTA_TRANS_STATUS.set(transStatus);
            if (logger.isDebugEnabled()) {
                logger.debug(">>> JTATransactionController(UserTransaction) begin transaction...");
            }
        } else {
            // A nested begin reuses the open user transaction and only raises the count and depth
            // that commit and close later compare against.
            transStatus.incrementTransactionCount();
            transStatus.incrementTransactionDeep();
        }
    }

    public static void commitTransaction() throws TransactionException {
        // In SINGLE mode this returns silently without touching any JTA state.
        if (TransactionStatus.getCurrentTransactionMode() == TransactionMode.SINGLE) {
            return;
        }
        TransactionStatus transStatus = JTA_TRANS_STATUS.get();
        if (transStatus == null) {
            throw new TransactionException(
                    "Cannot commit a non-existent transaction, make sure you has used `JTATransactionController.beginTransaction()` to open the transaction!");
        }
        // The commit count rises on every call, but the real commit happens only once the status
        // reports full commitment, so inner commits are just counted.
        transStatus.incrementCommitCount();
        if (transStatus.hasFullCommitted()) {
            JtaUserTransaction userTrans = JTA_USER_TRANS.get();
            if (userTrans == null) {
                // Undoes the increment so the count matches commits actually issued before the
                // exception leaves.
                transStatus.decrementCommitCount();
                throw new TransactionException(
                        "Cannot commit a non-existent UserTransaction, make sure you has used `JTATransactionController.beginTransaction()` to open the transaction!");
            }
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug(">>> JTATransactionController(UserTransaction) commit transaction...");
                }
                userTrans.commit();
            } catch (Exception e) {
                // After a failed commit, a rollback is attempted; if the rollback throws, that
                // failure is reported in place of the commit failure.
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug(">>> JTATransactionController(UserTransaction) failed to commit jta transaction, try to rollback it...");
                    }
                    userTrans.rollback();
                } catch (Exception e1) {
                    throw new TransactionException("JTATransactionController(UserTransaction) failed to rollback!", e1);
                }
                throw new TransactionException("JTATransactionController(UserTransaction) failed to commit transaction!", e);
            }
        }
    }

    public static void closeTransaction() {
        if (TransactionStatus.getCurrentTransactionMode() == TransactionMode.SINGLE) {
            return;
        }
        TransactionStatus transStatus = JTA_TRANS_STATUS.get();
        // Resets the thread state before throwing, so a stray close does not leave stale state
        // behind.
        if (transStatus == null) {
            clear();
            throw new DBException("Cannot close a non-existent transaction, make sure you has used `JTATransactionController.beginTransaction()` to open the transaction!");
        }
        // Inner closes only unwind depth; work is rolled back or released only at depth 1.
        if (transStatus.getTransactionDeep() > 1) {
            transStatus.decrementTransactionDeep();
        } else {
            try {
                // Not fully committed at the outermost close means the callback failed or commit
                // was skipped, so the user transaction is rolled back.
                if (!transStatus.hasFullCommitted()) {
                    JtaUserTransaction userTrans = JTA_USER_TRANS.get();
                    if (userTrans == null) {
                        throw new TransactionException(
                                "Cannot rollback a non-existent UserTransaction, make sure you has used `JTATransactionController.beginTransaction()` to open the transaction!");
                    }
                    userTrans.rollback();
                    if (logger.isDebugEnabled()) {
                        logger.debug(">>> JTATransactionController(UserTransaction) rollback...");
                    }
                }
            } catch (Exception e) {
                throw new DBException("JTATransactionController(UserTransaction) finally failed to rollback!", e);
            } finally {
                clear();
            }
        }
    }

    public static void register(String datasourceName, Connection conn) {
        // A null name or connection is ignored silently.
        if ((datasourceName == null) || (conn == null)) {
            return;
        }
        try {
            // A failed setAutoCommit is only logged, and the connection is still registered.
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            logger.error("JTATransactionController failed to setAutoCommit(false) of datasource<" + datasourceName + ">!", e);
        }
        if (JTA_TRANS_DEFINITION.get() != null) {
            TransactionDefinition transDefi = JTA_TRANS_DEFINITION.get();
            // Isolation is applied only when a definition exists and is not DEFAULT; its value()
            // is passed to JDBC, and failure is only logged.
            if ((transDefi.getIsolationLevel() != null) && (transDefi.getIsolationLevel() != TransactionIsolation.DEFAULT)) {
                try {
                    conn.setTransactionIsolation(transDefi.getIsolationLevel().value());
                } catch (SQLException e) {
                    logger.error("Failed to setTransactionIsolation(" + transDefi.getIsolationLevel().value() + ").", e);
                }
            }
        }
        // A second registration under the same name replaces the earlier entry in the map.
        JTA_TRANS_CONNS.get().put(datasourceName, conn);
    }

    public static boolean isInCurrentTransactionalDataSources(String datasourceName) {
        // Looks only at connections registered on the calling thread.
        return JTA_TRANS_CONNS.get().containsKey(datasourceName);
    }

    public static Connection getCurrentTransactionalConnection(String datasourceName) {
        // Returns null when nothing was registered under this name on this thread.
        return JTA_TRANS_CONNS.get().get(datasourceName);
    }

    /**
     * Closes every still-open registered connection, logging each failure and continuing, then
     * removes all thread locals and resets TransactionStatus.
     */
    protected static void clear() {
        Map<String, Connection> connPool = JTA_TRANS_CONNS.get();
        if (connPool != null) {
            Connection conn = null;
            for (Map.Entry<String, Connection> e : connPool.entrySet()) {
                conn = e.getValue();
                if (conn != null) {
                    try {
                        if (!conn.isClosed()) {
                            conn.close();
                            conn = null;
                        }
                    } catch (SQLException ex) {
                        logger.error("Failed to close Connection of JTATransaction Connection of datasource<" + e.getKey() + ">!", ex);
                    }
                }
            }
        }
        JTA_TRANS_STATUS.remove();
        JTA_TRANS_DEFINITION.remove();
        JTA_USER_TRANS.remove();
        // The connection map is emptied rather than removed, so the same thread's next get()
        // reuses it.
        JTA_TRANS_CONNS.get().clear();
        TransactionStatus.clear();
    }
}
