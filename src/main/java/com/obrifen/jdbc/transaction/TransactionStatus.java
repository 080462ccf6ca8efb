/*
 * Counts begins, commits and nesting depth for one thread's transaction, while a static
 * thread-local holds that thread's TransactionMode apart from any instance. TransactionController
 * raises the counters on nested begin and commit, lowers depth on close, and uses hasFullCommitted
 * to decide when the real commit happens.
 */
package com.obrifen.jdbc.transaction;

/**
 * 事务状态
 */
public final class TransactionStatus implements Cloneable {

    // 事务模式，NONE：无事务，SINGLE：单数据源事务，JTA：分布式事务
    private static final ThreadLocal<TransactionMode> TRANSACTION_MODE_LOCAL = new ThreadLocal<>();

    // 事务总量
    private int transCount = 0;

    // 提交次数
    private int commitCount = 0;

    // 事务的传播深度
    private int transDeep = 0;

    public TransactionStatus() {
        // A new status already stands for one begin at depth one, with no commits yet.
        this.transCount = 1;
        this.transDeep = 1;
    }

    /*
     * --------------------------------------- Methods ---------------------------------------
     */

    protected boolean hasFullCommitted() {
        // True when every begin has a matching commit, e.g. 2 begins and 1 commit give false.
        return transCount == commitCount;
    }

    protected int getTransactionCount() {
        return transCount;
    }

    protected int getCommitCount() {
        return commitCount;
    }

    protected int getTransactionDeep() {
        return transDeep;
    }

    protected void incrementTransactionCount() {
        transCount++;
    }

    protected void incrementCommitCount() {
        commitCount++;
    }

    protected void decrementCommitCount() {
        commitCount--;
    }

    protected void incrementTransactionDeep() {
        transDeep++;
    }

    protected void decrementTransactionDeep() {
        transDeep--;
    }

    public static TransactionMode getCurrentTransactionMode() {
        if (TRANSACTION_MODE_LOCAL.get() != null) {
            return TRANSACTION_MODE_LOCAL.get();
        }
        // An unset thread reports NONE, never null.
        return TransactionMode.NONE;
    }

    protected static void setCurrentTransactionMode(TransactionMode mode) {
        // Null removes the entry, the same as clear.
        if (mode == null) {
            TRANSACTION_MODE_LOCAL.remove();
        } else {
            TRANSACTION_MODE_LOCAL.set(mode);
        }
    }

    protected static void clear() {
        TRANSACTION_MODE_LOCAL.remove();
    }

    /*
     * --------------------------------------- Override ---------------------------------------
     */

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone copies the three int counters; the mode is static and not part of the copy.
        return super.clone();
    }

}
