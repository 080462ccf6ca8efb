package com.obrifen.jdbc.resultset;

/**
 * 逐行处理结果集
 */
public interface StreamResultHandler<T> {
    /**
     * 逐行处理
     * @param t 当前行数据
     * @param rowNum 结果集当前行标
     * @param isLast 是否最后一行
     */
    void handle(T t, int rowNum, boolean isLast);
}
