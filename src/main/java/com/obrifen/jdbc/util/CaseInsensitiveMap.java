/*
 * Map whose string keys compare without regard to case: a lower-cased index maps each key to the
 * spelling last stored, and the actual entries live under that spelling, so lookups match any case
 * while keySet, entrySet and toString show the stored spelling.
 */
package com.obrifen.jdbc.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 键不区分大小写的Map，keySet()保留键原有的大小写
 */
public class CaseInsensitiveMap<V> implements Map<String, V> {

    /**
     * Insertion-ordered entries under the stored spelling; this map and the index must always hold
     * the same set of keys.
     */
    private final Map<String, V> delegate;

    /** 小写键 -> 原始键 */
    private final Map<String, String> keys;

    public CaseInsensitiveMap() {
        this(16);
    }

    public CaseInsensitiveMap(int initialCapacity) {
        this.delegate = new LinkedHashMap<>(initialCapacity);
        this.keys = new HashMap<>(initialCapacity);
    }

    /**
     * Lookups with non-string keys are matched through their toString form.
     */
    private static String lower(Object key) {
        return key == null ? null : key.toString().toLowerCase();
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return keys.containsKey(lower(key));
    }

    @Override
    public boolean containsValue(Object value) {
        return delegate.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return delegate.get(keys.get(lower(key)));
    }

    @Override
    public V put(String key, V value) {
        // Example: after put("Name", 1), put("NAME", 2) finds "Name" in the index, removes that
        // entry (returning 1) and stores 2 under "NAME", which also moves it to the end of the
        // iteration order.
        String oldKey = keys.put(lower(key), key);
        V oldValue = oldKey == null ? null : delegate.remove(oldKey);
        delegate.put(key, value);
        return oldValue;
    }

    @Override
    public V remove(Object key) {
        String oldKey = keys.remove(lower(key));
        return oldKey == null ? null : delegate.remove(oldKey);
    }

    @Override
    public void putAll(Map<? extends String, ? extends V> m) {
        for (Map.Entry<? extends String, ? extends V> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        keys.clear();
        delegate.clear();
    }

    @Override
    public Set<String> keySet() {
        return delegate.keySet();
    }

    @Override
    public Collection<V> values() {
        return delegate.values();
    }

    @Override
    public Set<Map.Entry<String, V>> entrySet() {
        return delegate.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return delegate.equals(o);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

}
