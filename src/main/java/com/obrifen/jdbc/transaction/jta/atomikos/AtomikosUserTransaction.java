/*
 * Adapts a UserTransaction, here the one built by AtomikosUserTransactionProvider, to
 * JtaUserTransaction by forwarding each transaction call unchanged to the wrapped instance.
 * Exceptions from the delegate pass straight through. Close does nothing, so the wrapped
 * transaction stays usable afterwards.
 */
package com.obrifen.jdbc.transaction.jta.atomikos;

import com.obrifen.jdbc.transaction.jta.JtaUserTransaction;
import com.obrifen.jdbc.util.Assert;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Atomikos UserTransaction适配器。
 *
 */
public class AtomikosUserTransaction implements JtaUserTransaction {
    private final UserTransaction utx;

    /**
     * 使用给定的{@link UserTransaction}实例创建一个{@link AtomikosUserTransaction}实例。
     */
    public AtomikosUserTransaction(UserTransaction userTrans) {
        // Rejects null at construction so the forwarding methods need no null check of their own.
        Assert.notNull(userTrans, "Atomikos UserTransaction must not be null");
        this.utx = userTrans;
    }

    public void begin() throws NotSupportedException, SystemException {
        this.utx.begin();
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SecurityException, IllegalStateException, SystemException {
        this.utx.commit();
    }

    public int getStatus() throws SystemException {
        return this.utx.getStatus();
    }

    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        this.utx.rollback();
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        this.utx.setRollbackOnly();
    }

    /**
     * The timeout is passed through as given; its unit and any range check are left to the
     * delegate.
     */
    public void setTransactionTimeout(int timeout) throws SystemException {
        this.utx.setTransactionTimeout(timeout);
    }

    /**
     * Left empty, so UserTransactionFactory.closeCurrentUserTransaction has no effect when
     * Atomikos is the chosen provider.
     */
    @Override
    public void close() {

    }
}
