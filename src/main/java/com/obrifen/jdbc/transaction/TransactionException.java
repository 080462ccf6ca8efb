/*
 * Checked exception for failures in starting, committing or rolling back a transaction, optionally
 * wrapping the cause.
 */
package com.obrifen.jdbc.transaction;

/**
 * 事务开启、提交或回滚失败时抛出的异常
 */
public class TransactionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransactionException(String msg) {
        super(msg);
    }

    public TransactionException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
