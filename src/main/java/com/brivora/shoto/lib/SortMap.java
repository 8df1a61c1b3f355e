package com.brivora.shoto.lib;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * A map that keeps its keys in their natural order, for lists shown sorted by name. A null key
 * sorts first.
 */
public class SortMap<K extends Comparable<? super K>, V> extends TreeMap<K, V> {

    public SortMap() {
        super(Comparator.nullsFirst(Comparator.<K>naturalOrder()));
    }
}
