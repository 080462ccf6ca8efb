/*
 * Thread-locals that register themselves in one weak set at construction, so removeAll can clear
 * the calling thread's value in every live instance at once.
 */
package com.obrifen.jdbc.util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 可统一清理的ThreadLocal，{@link #removeAll()}清除当前线程在所有实例中的值
 */
public class ManagedThreadLocal<T> extends ThreadLocal<T> {

    /**
     * Weak keys let an instance that is otherwise unreachable drop out of the set.
     */
    private static final Set<ManagedThreadLocal<?>> INSTANCES = Collections
            .synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ManagedThreadLocal<?>, Boolean>()));

    public ManagedThreadLocal() {
        INSTANCES.add(this);
    }

    public static void removeAll() {
        // Iterating a synchronizedSet requires holding its lock; remove clears only the current
        // thread's values.
        synchronized (INSTANCES) {
            for (ManagedThreadLocal<?> threadLocal : INSTANCES) {
                threadLocal.remove();
            }
        }
    }

}
