// Stand-in for com.activeandroid.util.Timer (ActiveAndroid ORM build): time unit conversion.
package com.activeandroid.util;

public final class Timer {

    private Timer() {
    }

    /** Nanoseconds to whole milliseconds. */
    public static long convertNanoMil(long nano) {
        return nano / 1000000L;
    }
}
