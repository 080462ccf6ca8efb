/*
 * Offers the JotmService user transaction to UserTransactionFactory when the JOTM classes can be
 * loaded.
 */
package com.obrifen.jdbc.transaction.jta.jotm;

import com.obrifen.jdbc.transaction.jta.JtaUserTransaction;
import com.obrifen.jdbc.transaction.jta.UserTransactionProvider;

import org.objectweb.jotm.Jotm;

/**
 * JOTM {@link UserTransaction}提供者。
 *
 */
public class JotmUserTransactionProvider implements UserTransactionProvider {

    public static final String USER_TRANSACTION_JNDI_NAME = "UserTransaction";

    @Override
    public boolean isAvailable() {
        // Loading Jotm fails with a linkage error when JOTM is absent; that is caught and reported
        // as unavailable.
        try {
            String clsName = Jotm.class.getName();
            return "org.objectweb.jotm.Jotm".equals(clsName);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public JtaUserTransaction getUserTransaction() {
        return JotmService.getService().getUserTransaction();
    }

}
