/*
 * Adapts a JOTM instance to JtaUserTransaction. The UserTransaction is taken from it once at
 * construction and each transaction call is forwarded to that, while close stops the JOTM instance
 * itself.
 */
package com.obrifen.jdbc.transaction.jta.jotm;

import com.obrifen.jdbc.transaction.jta.JtaUserTransaction;
import com.obrifen.jdbc.util.Assert;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.objectweb.jotm.Jotm;

/**
 * JOTM {@link UserTransaction}适配器。
 *
 */
public class JotmUserTransaction implements JtaUserTransaction {
    /**
     * Kept besides utx only so close can stop it; when built by JotmService this is the same
     * instance that service holds.
     */
    private final Jotm jotm;
    private final UserTransaction utx;

    /**
     * 使用JOTM实例创建UserTransaction适配器。
     */
    public JotmUserTransaction(Jotm jotm) {
        Assert.notNull(jotm, "Jotm instance must not be null");
        this.jotm = jotm;
        this.utx = jotm.getUserTransaction();
    }

    public void setTransactionTimeout(int timeout) throws SystemException {
        this.utx.setTransactionTimeout(timeout);
    }

    public void begin() throws NotSupportedException, SystemException {
        this.utx.begin();
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SecurityException, SystemException {
        this.utx.commit();
    }

    public void rollback() throws SecurityException, SystemException {
        this.utx.rollback();
    }

    public void setRollbackOnly() throws SystemException {
        this.utx.setRollbackOnly();
    }

    public int getStatus() throws SystemException {
        return this.utx.getStatus();
    }

    @Override
    public void close() {
        // Stops the whole JOTM instance rather than anything specific to this adapter. With
        // JotmService that is also the instance behind the transaction manager it exposes.
        this.jotm.stop();
    }
}
