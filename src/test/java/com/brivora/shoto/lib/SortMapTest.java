package com.brivora.shoto.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class SortMapTest {

    @Test
    public void keepsNamesInOrderWithMissingNameFirst() {
        SortMap<String, Integer> names = new SortMap<>();
        names.put("Maya", 1);
        names.put("Aditya", 2);
        names.put(null, 3);
        names.put("Zoe", 4);
        names.put("Aditya", 5);

        assertEquals(Arrays.asList(null, "Aditya", "Maya", "Zoe"), new ArrayList<>(names.keySet()));
        assertEquals(Integer.valueOf(5), names.get("Aditya"));
    }
}
