package com.obrifen.jdbc.transaction.jta;

/**
 * {@link JtaUserTransaction}提供者接口。
 *
 */
public interface UserTransactionProvider {

    /** 该实现是否可用。 */
    boolean isAvailable();

    /** 获取{@link JtaUserTransaction}实例。 */
    JtaUserTransaction getUserTransaction();
}
