/*
 * Owns one shared JOTM instance together with the transaction manager and user-transaction adapter
 * built from it. All three are created together on the first getService call through a holder
 * class.
 */
package com.obrifen.jdbc.transaction.jta.jotm;

import com.obrifen.jdbc.DBException;
import com.obrifen.jdbc.transaction.jta.JtaUserTransaction;

import javax.naming.NamingException;
import javax.transaction.TransactionManager;

import org.objectweb.jotm.Jotm;

/**
 * JOTM单例服务。
 *
 */
public final class JotmService {
    private Jotm jotm;
    private TransactionManager tm;
    private JtaUserTransaction utx;

    /**
     * 私有化构造方法。
     */
    private JotmService() {
        try {
            // A NamingException here becomes an unchecked DBException. Because it is thrown while
            // the holder class initializes, the first getService call fails with
            // ExceptionInInitializerError and later calls fail with NoClassDefFoundError.
            this.jotm = new Jotm(true, false);
            this.tm = this.jotm.getTransactionManager();
            this.utx = new JotmUserTransaction(this.jotm);
        } catch (NamingException e) {
            throw new DBException("Failed to create the JOTM transaction service!", e);
        }
    }

    public static JotmService getService() {
        return SingletonJotm.INSTANCE;
    }

    /**
     * 获取{@link Jotm}实例。
     */
    public Jotm getJotm() {
        return jotm;
    }

    /**
     * 获取{@link TransactionManager}实例。
     */
    public TransactionManager getTransactionManager() {
        return tm;
    }

    /**
     * 获取{@link UserTransaction}实例。
     */
    public JtaUserTransaction getUserTransaction() {
        return utx;
    }

    private static class SingletonJotm {
        static final JotmService INSTANCE = new JotmService();
    }
}
