/*
 * Creates WeightBalancer instances from node-to-weight maps using WeightBalancerProvider
 * implementations that ServicesLoader finds once, when the class initializes. The provider list is
 * fixed after that. The unnamed build uses the first provider in load order, and the named build
 * uses the first provider whose name matches ignoring case.
 */
package com.obrifen.jdbc.balancer;

import com.obrifen.jdbc.util.Assert;
import com.obrifen.jdbc.util.ServicesLoader;
import com.obrifen.logging.Logger;
import com.obrifen.logging.LoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * WeightBalancer工厂类
 *
 *
 */
public final class WeightBalancerFactory {

    private static final Logger logger = LoggerFactory.getLogger(WeightBalancerFactory.class);

    private static final List<WeightBalancerProvider> PROVIDERS;

    static {
        // If no provider is found, loadProviders throws, so class initialization fails with an
        // ExceptionInInitializerError and the factory cannot be used.
        PROVIDERS = loadProviders();
    }

    private WeightBalancerFactory() {
        // Throwing here stops instantiation even when the private constructor is reached through
        // reflection.
        throw new IllegalAccessError("WeightBalancerFactory not be allowed to new Instance!");
    }

    private static List<WeightBalancerProvider> loadProviders() {
        List<WeightBalancerProvider> providers = ServicesLoader.loadServices(WeightBalancerProvider.class);
        if (providers != null && !providers.isEmpty()) {
            if (logger.isDebugEnabled())
                logger.debug(">>> Load WeightBalancerProviders" + providers.toString() + "...");

            return providers;
        }

        throw new IllegalStateException(String.format("No %s found!", WeightBalancerProvider.class.getName()));
    }

    /**
     * 使用{@link WeightBalancerProvider}提供器获取一个默认权衡器
     *
     * @param weightNodes
     * @param <T>
     * @return
     */
    public static <T> WeightBalancer<T> buildBalancer(Map<T, Integer> weightNodes) {
        // Always delegates to whichever provider ServicesLoader returned first.
        return PROVIDERS.get(0).createBalancer(weightNodes);
    }

    /**
     * 使用{@link WeightBalancerProvider}提供器创建一个{@link WeightBalancer}
     * @param name
     * @param weightNodes
     * @param <T>
     * @return
     */
    public static <T> WeightBalancer<T> buildBalancer(String name, Map<T, Integer> weightNodes) {
        Assert.notNull(name, "The parameter `name` to get WeightBalancer must not be null!");

        WeightBalancerProvider namedProvider = null;
        for (WeightBalancerProvider provider : PROVIDERS) {
            // Matching ignores case, and if two providers share a name the one loaded first wins.
            if (name.equalsIgnoreCase(provider.name())) {
                namedProvider = provider;
                break;
            }
        }

        if (namedProvider == null)
            throw new IllegalStateException(String.format("No %s named<%s> found!", WeightBalancerProvider.class.getName(), name));

        return namedProvider.createBalancer(weightNodes);
    }
}
