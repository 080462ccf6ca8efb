/*
 * Offers the Atomikos user transaction to UserTransactionFactory, reporting itself available only
 * when the Atomikos classes load, and shares one lazily built adapter.
 */
package com.obrifen.jdbc.transaction.jta.atomikos;

import com.atomikos.datasource.xa.XID;
import com.atomikos.icatch.jta.UserTransactionImp;
import com.obrifen.jdbc.transaction.jta.JtaUserTransaction;
import com.obrifen.jdbc.transaction.jta.UserTransactionProvider;

/**
 * Atomikos {@link UserTransaction}提供者。
 *
 */
public class AtomikosUserTransactionProvider implements UserTransactionProvider {

    @Override
    public boolean isAvailable() {
        // Referencing XID forces its class to load; if Atomikos is absent the resulting linkage
        // error is caught and false is returned.
        try {
            String clsName = XID.class.getName();
            return "com.atomikos.datasource.xa.XID".equals(clsName);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public JtaUserTransaction getUserTransaction() {
        return AtomikosUserTransactionSingleton.USERTRANSACTION;
    }

    /**
     * Atomikos UserTransaction静态实例。
     */
    private static class AtomikosUserTransactionSingleton {
        /**
         * Held in a nested class so UserTransactionImp is built once, on the first
         * getUserTransaction call, with JVM class initialization keeping that single creation
         * thread-safe.
         */
        static final AtomikosUserTransaction USERTRANSACTION = new AtomikosUserTransaction(
                new UserTransactionImp());
    }

}
