/*
 * Runs a callback inside a JTA transaction driven by JTATransactionController: begin, callback,
 * then commit, with close always in finally, so a callback or commit failure ends in rollback. The
 * public overloads fix propagation to REQUIRED and let the caller pick isolation, and the private
 * overload chain fills in DEFAULT isolation. Any exception is logged and rethrown wrapped in
 * DBException; on success the callback's result is returned.
 */
package com.obrifen.jdbc.transaction;

import com.obrifen.jdbc.DBException;
import com.obrifen.jdbc.util.Assert;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

public class JTATransactionTemplate {

    private static final Logger LOGGER = LoggerFactory.getLogger(JTATransactionTemplate.class);

    /**
     * A private constructor leaves static calls as the only entry points.
     */
    private JTATransactionTemplate() {
    }

    public static <T> T execute(TransactionCallback<T> transactionCallback) {
        return execute(transactionCallback, TransactionPropagation.REQUIRED);
    }

    public static <T> T execute(TransactionCallback<T> transactionCallback, TransactionIsolation transactionIsolation) {
        return execute(transactionCallback, TransactionPropagation.REQUIRED, transactionIsolation);
    }

    /**
     * Private, so it is reached only from the one-argument overload.
     */
    private static <T> T execute(TransactionCallback<T> transactionCallback, TransactionPropagation transactionPropagation) {
        return execute(transactionCallback, transactionPropagation, TransactionIsolation.DEFAULT);
    }

    private static <T> T execute(TransactionCallback<T> transactionCallback, TransactionPropagation transactionPropagation, TransactionIsolation transactionIsolation) {
        Assert.notNull(transactionCallback, "Argument `TransactionCallback` is required.");
        Assert.notNull(transactionPropagation, "Argument `TransactionPropagation` is required.");
        Assert.notNull(transactionIsolation, "Argument `TransactionIsolation` is required.");

        // Builds a fresh definition per call, which beginTransaction stores only when it opens a
        // new outermost transaction.
        DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
        transactionDefinition.setTransactionPropagation(transactionPropagation);
        transactionDefinition.setTransactionIsolation(transactionIsolation);

        T result = null;

        try {
            JTATransactionController.beginTransaction(transactionDefinition);
            result = transactionCallback.doInTransaction();
            JTATransactionController.commitTransaction();
        } catch (Exception e) {
            LOGGER.error("Exception occured in JTA Transaction.", e);
            throw new DBException("Exception occured in JTA Transaction.", e);
        } finally {
            JTATransactionController.closeTransaction();
        }

        return result;
    }

}
