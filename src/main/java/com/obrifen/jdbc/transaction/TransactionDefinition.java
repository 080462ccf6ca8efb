package com.obrifen.jdbc.transaction;

/**
 * 事务定义
 */
public interface TransactionDefinition {

    /**
     * 获取事务的传播行为
     */
    TransactionPropagation getPropagationBehavior();

    /**
     * 获取事务的隔离级别
     */
    TransactionIsolation getIsolationLevel();

    /**
     * 获取事务的超时时间(秒)
     */
    int getTimeoutInSeconds();

    /**
     * 获取事务是否只读
     */
    boolean isReadOnly();

    /**
     * 获取事务的名称
     */
    String getName();

}
