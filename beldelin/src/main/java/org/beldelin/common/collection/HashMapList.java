package org.beldelin.common.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A HashMap of lists.
 */
public class HashMapList<K, V> extends HashMap<K, List<V>> {

    /**
     * Appends value to the list of key, creating the list if needed.
     */
    public void putValue(K key, V value) {
        computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }
}
