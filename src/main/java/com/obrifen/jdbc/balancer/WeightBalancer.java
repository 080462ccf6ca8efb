/*
 * Picks nodes one at a time by weight, with each implementation using its own algorithm.
 */
package com.obrifen.jdbc.balancer;

import java.util.List;

/**
 * 加权选取接口，由不同实现以各自算法选取权重节点
 *
 *
 */
public interface WeightBalancer<T> {

    public List<T> nodes();

    /**
     * 下一个候选节点
     *
     * @return
     */
    public T next();

    public String name();
}
