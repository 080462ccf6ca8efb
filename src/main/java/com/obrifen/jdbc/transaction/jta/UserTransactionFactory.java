/*
 * Picks one JTA user-transaction provider when the class is first initialized and hands out that
 * provider's transaction through static methods. The provider is found through ServiceLoader and
 * stays fixed for the life of the class loader. When none is found, getting a transaction throws
 * DBException while closing does nothing.
 */
package com.obrifen.jdbc.transaction.jta;

import com.obrifen.jdbc.DBException;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * 获取{@link JtaUserTransaction}提供者的工厂实现。
 *
 */
public final class UserTransactionFactory {
    private static final Logger logger = LoggerFactory.getLogger(UserTransactionFactory.class);

    /**
     * Declared after logger so the static block below, which runs in textual order, can already
     * log through it; null means no provider was available.
     */
    private static UserTransactionProvider PROVIDER = null;

    static {
        PROVIDER = findProvider();
    }

    private UserTransactionFactory() {

    }

    /**
     * Takes the first provider, in ServiceLoader order, whose isAvailable returns true. A
     * Throwable from loading or checking one candidate is logged at debug level and the loop goes
     * on with hasNext; null is returned if nothing qualifies.
     */
    private static UserTransactionProvider findProvider() {
        UserTransactionProvider provider = null;
        ServiceLoader<UserTransactionProvider> providers = ServiceLoader.load(UserTransactionProvider.class,
                UserTransactionProvider.class.getClassLoader());
        for (Iterator<UserTransactionProvider> it = providers.iterator(); it.hasNext();) {
            try {
                UserTransactionProvider p = it.next();
                if (p.isAvailable()) {
                    provider = p;
                    if (logger.isDebugEnabled()) {
                        logger.debug(">>> Init UserTransactionProvider<" + p.getClass().getName() + ">...");
                    }
                    break;
                }
            } catch (Throwable e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("There is no avaiable UserTransactionProviders in system!");
                }
            }
        }
        return provider;
    }

    /**
     * 从当前提供者获取{@link JtaUserTransaction}实例。
     *
     * @return {@link JtaUserTransaction}实例
     */
    public static JtaUserTransaction getCurrentUserTransaction() {
        if (null == PROVIDER) {
            throw new DBException(
                    "There is no avaiable UserTransactionProviders in system. If you need, please add [Atomikos] or [JOTM] to support it.");
        }
        return PROVIDER.getUserTransaction();
    }

    /**
     * 关闭当前的{@link JtaUserTransaction}实例。
     */
    public static void closeCurrentUserTransaction() {
        // A no-op without a provider, instead of the DBException that getCurrentUserTransaction
        // would throw.
        if (null != PROVIDER) {
            getCurrentUserTransaction().close();
        }
    }
}
