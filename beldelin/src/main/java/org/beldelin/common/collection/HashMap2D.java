package org.beldelin.common.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A table indexed by two keys, with a default value for the cells not set.
 */
public class HashMap2D<K1, K2, V> {

    private final Set<K1> keys1;
    private final Set<K2> keys2;
    private final Map<K1, Map<K2, V>> lines = new LinkedHashMap<>();
    private final V defaultValue;

    public HashMap2D(Collection<K1> keys1, Collection<K2> keys2) {
        this(keys1, keys2, null);
    }

    public HashMap2D(Collection<K1> keys1, Collection<K2> keys2, V defaultValue) {
        this.keys1 = new LinkedHashSet<>(keys1);
        this.keys2 = new LinkedHashSet<>(keys2);
        this.defaultValue = defaultValue;
    }

    /**
     * @return the value of the cell, or the default value if it is not set
     */
    public V getValue(K1 k1, K2 k2) {
        Map<K2, V> line = lines.get(k1);
        return line != null && line.containsKey(k2) ? line.get(k2) : defaultValue;
    }

    /**
     * Sets a cell; a key not yet in a dimension is added to it.
     */
    public void setValue(K1 k1, K2 k2, V value) {
        keys1.add(k1);
        keys2.add(k2);
        lines.computeIfAbsent(k1, k -> new LinkedHashMap<>()).put(k2, value);
    }

    /**
     * @return the cells set on the line k1, an empty map if none
     */
    public Map<K2, V> getLine(K1 k1) {
        Map<K2, V> line = lines.get(k1);
        return line != null ? line : Collections.<K2, V>emptyMap();
    }

    public Set<K1> getKeys1() {
        return keys1;
    }

    public Set<K2> getKeys2() {
        return keys2;
    }
}
