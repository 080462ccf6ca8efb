/*
 * Maps each isolation choice to its java.sql.Connection constant, with DEFAULT carrying -1 to mean
 * the database's own level. value() gives the constant for setTransactionIsolation, and
 * valueOf(int) turns a constant back into the enum.
 */
package com.obrifen.jdbc.transaction;

import java.sql.Connection;

/**
 * 事务的隔离级别(5种)
 * <p>
 * DEFAULT:定义TransactionDefinition#getIsolationLevel()方法的返回值，表示使用底层数据库的默认隔离级别
 * - READ_UNCOMMITTED: 允许脏读, 即一个事务可以读取到另一个事务尚未提交的更新
 * - READ_COMMITTED: 不可重复读, 即一个事务初次读取到某个数据时和再次读取时的结果可能不一样
 * - REPEATABLE_READ: 重复读, 即一个事务多次读取到同一条数据的结果一定是相同的
 * - SERIALIZABLE: 可串行化, 一个事务执行的过程中，不允许其它任何的事务执行DML操作
 */
public enum TransactionIsolation {

    DEFAULT(-1),
    READ_UNCOMMITTED(Connection.TRANSACTION_READ_UNCOMMITTED),// 允许脏读
    READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED),// 禁止脏读, 允许不可重复读
    REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ), // 可重复读, 禁止不可重复读
    SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE); // 完全串行化


    /**
     * Holds the JDBC constant passed to Connection.setTransactionIsolation, or -1 for DEFAULT.
     */
    private int value;

    TransactionIsolation(int level) {
        this.value = level;
    }

    public int value() {
        return value;
    }

    /**
     * Overloads the generated valueOf(String). Any int other than -1 and the four JDBC constants
     * throws IllegalStateException rather than returning null.
     */
    public static TransactionIsolation valueOf(int value) {
        switch (value) {
            case -1:
                return DEFAULT;
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                return READ_UNCOMMITTED;
            case Connection.TRANSACTION_READ_COMMITTED:
                return READ_COMMITTED;
            case Connection.TRANSACTION_REPEATABLE_READ:
                return REPEATABLE_READ;
            case Connection.TRANSACTION_SERIALIZABLE:
                return SERIALIZABLE;
        }
        throw new IllegalStateException(String.format("Unsupported Connection transaction isolation level: %d", value));
    }
}
