/*
 * Groups values into lists under keys through one HashMap from key to list, exposed as a raw Map.
 * The put overloads append single values, creating a key's list on first use, or store or splice
 * in whole ArrayList values; the other helpers flatten, sort or search across every list.
 */
package com.brivora.shoto.lib;

import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.models.Notification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HashArrayList<T, V> implements java.util.Map {

    /**
     * get returns this same list object, so edits made through it change the map.
     */
    HashMap<T, List<V>> container = new HashMap<>();

    @Override
    public Object put(Object key, Object value) {

        // An ArrayList becomes the key's list and replaces the old one; anything else, null
        // included, is appended, e.g. put(k, 5) twice gives [5, 5].
        if (value instanceof ArrayList) {
            container.put((T) key, (ArrayList<V>) value);
        } else {
            List<V> existing = container.get(key);
            if (existing == null) {
                existing = new ArrayList<>();
                container.put((T) key, existing);
            }
            existing.add((V) value);
        }

        return null;
    }

    /**
     * An ArrayList is spliced in at index, or stored whole for a new key; a single value for a new
     * key needs index 0, or ArrayList throws IndexOutOfBoundsException.
     */
    public Object put(Object key, Object value, int index) {

        if (value instanceof ArrayList) {
            List<V> old = container.get(key);
            if (old == null) {
                container.put((T) key, value != null ? (ArrayList<V>) value : new ArrayList<V>());
            } else {
                old.addAll(index, (ArrayList<V>) value);
            }
        } else {
            List<V> existing = container.get(key);
            if (existing == null) {
                existing = new ArrayList<>();
                container.put((T) key, existing);
            }
            existing.add(index, (V) value);
        }

        return null;
    }

    /**
     * The HashSet drops duplicates across and within lists and loses list order.
     */
    public Set<V> flatten() {

        Set<V> values = new HashSet<>();

        for (Entry<T, List<V>> entry : container.entrySet()) {
            values.addAll(entry.getValue());
        }

        return values;
    }

    /**
     * E.g. {a:[1,2], b:[3]} gives [a, 1, 2, b, 3], with keys in HashMap iteration order.
     */
    public List<Object> flattenKeysAndValues() {

        List<Object> result = new ArrayList<>();

        for (Entry entry : entrySet()) {
            result.add(entry.getKey());
            result.addAll((Collection<?>) entry.getValue());
        }

        return result;
    }

    public void put(Object key, List<V> value) {
        container.put((T) key, value);
    }

    @Override
    public List<V> get(Object key) {
        return container.get(key);
    }

    /**
     * The empty list for a missing key is not stored, so adding to it leaves the map unchanged.
     */
    public List<V> safeGet(Object key) {
        List<V> result = get(key);
        return result == null ? new ArrayList<V>() : result;
    }

    @Override
    public int size() {
        return container.size();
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
        // Compares against whole lists, not their elements.
        return container.containsValue(value);
    }

    @Override
    public Set<Map.Entry<T, List<V>>> entrySet() {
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

    /**
     * Returns the Notification only when the removed value is a NotificationData; otherwise, or
     * when nothing matched, it returns null.
     */
    public Notification removeValue(Object value) {

        //stops at the first key's list that holds the value
        for (T key : container.keySet()) {
            if (!container.get(key).remove(value)) {
                continue;
            }
            if (value instanceof NotificationData) {
                return ((NotificationData) value).getNotification();
            }
            break;
        }

        return null;
    }

    @Override
    public Collection<List<V>> values() {
        return container.values();
    }

    public void sort(Comparator<V> comparator) {

        for (Entry<T, List<V>> entry : entrySet()) {
            Collections.sort(entry.getValue(), comparator);
        }

    }
}
