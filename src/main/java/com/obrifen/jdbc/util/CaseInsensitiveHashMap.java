/*
 * Adds no behavior of its own; it only exposes the two constructors of the case-insensitive map
 * under a second name.
 */
package com.obrifen.jdbc.util;

/**
 * @see CaseInsensitiveMap
 */
public class CaseInsensitiveHashMap<V> extends CaseInsensitiveMap<V> {

    public CaseInsensitiveHashMap() {
        super();
    }

    public CaseInsensitiveHashMap(int initialCapacity) {
        super(initialCapacity);
    }

}
