/*
 * Callback interface with one method that reports a new long value together with an int argument.
 */
package com.brivora.shoto.fragments.activities.mapview.interfaces;

public interface TimerValueChangeCallable {
    void onValueChange(long newValue, int i);
}
