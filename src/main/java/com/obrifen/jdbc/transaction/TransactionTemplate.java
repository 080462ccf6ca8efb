/*
 * Runs a callback inside a TransactionController transaction built from a fresh
 * DefaultTransactionDefinition. Propagation is REQUIRED, and isolation is DEFAULT unless the
 * public overload supplies one. Begin, callback and commit run in order, and closeTransaction
 * follows in finally, rolling back when the commit was not reached.
 */
package com.obrifen.jdbc.transaction;

import com.obrifen.jdbc.DBException;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

/**
 * Template to execute transaction.
 */
public class TransactionTemplate {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionTemplate.class);

    private TransactionTemplate() {
        // Do nothing.
    }

    /**
     * 默认事务隔离和默认事务传播行为
     */
    public static <T> T execute(TransactionCallback<T> transactionCallback) {
        return execute(transactionCallback, TransactionPropagation.REQUIRED);
    }

    /**
     * 默认事务传播行为
     */
    public static <T> T execute(TransactionCallback<T> transactionCallback, TransactionIsolation transactionIsolation) {
        return execute(transactionCallback, TransactionPropagation.REQUIRED, transactionIsolation);
    }

    /**
     * 默认事务隔离
     */
    private static <T> T execute(TransactionCallback<T> transactionCallback, TransactionPropagation transactionPropagation) {
        return execute(transactionCallback, transactionPropagation, TransactionIsolation.DEFAULT);
    }

    /**
     * 所有参数都不能为null
     */
    private static <T> T execute(TransactionCallback<T> transactionCallback, TransactionPropagation transactionPropagation, TransactionIsolation transactionIsolation) {
        Assert.notNull(transactionCallback, "Argument `TransactionCallback` is required.");
        Assert.notNull(transactionPropagation, "Argument `TransactionPropagation` is required.");
        Assert.notNull(transactionIsolation, "Argument `TransactionIsolation` is required.");

        // 构造定义
        DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
        // Propagation is stored in the definition, but the begin path reads only the isolation,
        // and only at the outermost level.
        transactionDefinition.setTransactionPropagation(transactionPropagation);
        transactionDefinition.setTransactionIsolation(transactionIsolation);

        T result = null;
        try {
            TransactionController.beginTransaction(transactionDefinition);
            result = transactionCallback.doInTransaction();
            TransactionController.commitTransaction();
        } catch (Exception e) {
            // Every exception, including a failed commit, is logged and wrapped in DBException,
            // and the callback's result is dropped.
            LOGGER.error("Exception occured in Transaction.", e);
            throw new DBException("Exception occured in Transaction.", e);
        } finally {
            // Runs on both success and failure. After a skipped commit the counts differ, so an
            // outermost close rolls back. If close itself throws, that exception replaces the one
            // from catch.
            TransactionController.closeTransaction();
        }
        // Reached only when nothing threw, so result is the callback's value, which may be null.
        return result;
    }

}
