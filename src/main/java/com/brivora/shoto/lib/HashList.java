/*
 * Maps each key to a HashSet of values through one backing HashMap, exposed as a raw Map. put adds
 * into the key's set and creates it on first use, so duplicates under one key collapse.
 * customRemove takes single values out and drops a key once its set is empty, and the other
 * methods pass to the backing map.
 */
package com.brivora.shoto.lib;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HashList<T, V> implements java.util.Map {

    HashMap<T, Set<V>> container = new HashMap<>();

    @Override
    public Object put(Object key, Object value) {

        Set<V> list = container.get(key);
        if (list == null) {
            list = new HashSet<>();
            container.put((T) key, list);
        }
        // Adding a value already in the set leaves it unchanged, and the method returns null
        // either way.
        list.add((V) value);

        return null;
    }

    public void put(Object key, Set<V> value) {
        container.put((T) key, value);
    }

    @Override
    public Set<V> get(Object key) {
        return container.get(key);
    }

    /**
     * The empty set for a missing key is not stored.
     */
    public Set<V> safeGet(Object key) {
        Set<V> result = get(key);
        return result == null ? new HashSet<V>() : result;
    }

    @Override
    public int size() {
        return container.size();
    }

    /**
     * Counts values across all sets, e.g. {a:{1,2}, b:{2}} gives 3 while size() gives 2.
     */
    public int entireSize() {

        int size = 0;

        for (Entry<T, Set<V>> entry : entrySet()) {
            size += entry.getValue().size();
        }

        return size;
    }

    @Override
    public Set<T> keySet() {
        return container.keySet();
    }

    @Override
    public void clear() {
        container.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return container.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        // Compares against whole sets, not their elements.
        return container.containsValue(value);
    }

    @Override
    public Set<Map.Entry<T, Set<V>>> entrySet() {
        return container.entrySet();
    }

    @Override
    public boolean isEmpty() {
        return container.isEmpty();
    }

    @Override
    public void putAll(Map map) {
        container.putAll(map);
    }

    @Override
    public Object remove(Object key) {
        return container.remove(key);
    }

    public void customRemove(T key, V value) {
        Set<V> list = container.get(key);
        if (list != null) {
            list.remove(value);
            if (list.isEmpty()) {
                remove(key);
            }
        }
    }

    @Override
    public Collection<Set<V>> values() {
        return container.values();
    }
}
