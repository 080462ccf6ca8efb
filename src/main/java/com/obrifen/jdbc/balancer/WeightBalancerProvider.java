package com.obrifen.jdbc.balancer;

import java.util.Map;

/**
 * {@link WeightBalancer}服务提供插件，用于创建和提供默认的{@code WeightBalancer}实例
 *
 *
 */
public interface WeightBalancerProvider {

    /**
     * 创建{@link WeightBalancer#nodes() 数据源Map}的{@link WeightBalancer}权衡器
     *
     * @param weightNodes
     * @param <T>
     * @return
     */
    public <T> WeightBalancer<T> createBalancer(Map<T, Integer> weightNodes);

    /**
     * 当前{@link WeightBalancerProvider}服务提供者标识名称
     *
     * @return
     */
    public String name();
}
