/*
 * A HashMap that records each put in a value-to-key map, so getKey returns the key most recently
 * put with a value.
 */
package com.brivora.shoto.lib;

import java.util.HashMap;
import java.util.Map;

public class ReverseMap<K, V> extends HashMap<K, V> {

    private Map<V, K> reverseMap = new HashMap<>();

    @Override
    public V put(K key, V value) {

        reverseMap.put(value, key);

        return super.put(key, value);
    }

    public K getKey(V value) {
        return reverseMap.get(value);
    }
}
