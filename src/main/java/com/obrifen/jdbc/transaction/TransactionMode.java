package com.obrifen.jdbc.transaction;

/**
 * 事务模式
 */
public enum TransactionMode {

    /**
     * 未使用事务
     */
    NONE,

    /**
     * 单数据源事务
     */
    SINGLE,

    /**
     * 分布式事务
     */
    JTA

}
