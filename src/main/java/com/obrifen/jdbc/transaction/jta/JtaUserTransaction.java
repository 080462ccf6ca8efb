package com.obrifen.jdbc.transaction.jta;

import javax.transaction.UserTransaction;

/**
 * JTA 公共业务接口。
 *
 */
public interface JtaUserTransaction extends UserTransaction {
    /** 关闭JTA事务实例（如果有的话）。 */
    void close();
}
