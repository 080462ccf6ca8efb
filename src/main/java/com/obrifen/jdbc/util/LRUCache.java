/*
 * Size-limited cache; both operations lock the instance because an access-ordered map changes its
 * order even on get.
 */
package com.obrifen.jdbc.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 线程安全的LRU缓存，超出容量时淘汰最久未访问的元素
 */
public class LRUCache<K, V> {

    private final Map<K, V> cache;

    public LRUCache(final int maxSize) {
        // The true flag orders entries by access; after each put the eldest entry is dropped once
        // size exceeds maxSize, e.g. with maxSize 2, put a, put b, get a, put c evicts b.
        this.cache = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return cache.get(key);
    }

    public synchronized V put(K key, V value) {
        return cache.put(key, value);
    }

}
