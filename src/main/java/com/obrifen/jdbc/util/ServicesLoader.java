/*
 * Collects every provider registered for a service type into a list, using the service type's own
 * class loader; each provider is instantiated while the list is built, and the list is empty when
 * none are registered.
 */
package com.obrifen.jdbc.util;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * 通过{@link ServiceLoader}加载服务实现
 */
public final class ServicesLoader {

    private ServicesLoader() {
    }

    public static <S> List<S> loadServices(Class<S> service) {
        List<S> services = new ArrayList<>();
        for (S s : ServiceLoader.load(service, service.getClassLoader())) {
            services.add(s);
        }
        return services;
    }

}
