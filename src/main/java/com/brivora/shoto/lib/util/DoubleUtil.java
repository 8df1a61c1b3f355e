/*
 * Tests two doubles for exact equality using Double.compare, so NaN equals NaN.
 */
package com.brivora.shoto.lib.util;

public class DoubleUtil {

    public static boolean isEqualTo(double first, double second) {
        int result = Double.compare(first, second);
        return result == 0;
    }

}
