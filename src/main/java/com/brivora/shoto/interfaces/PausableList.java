/*
 * Paired onPause and onResume hooks with no arguments.
 */
package com.brivora.shoto.interfaces;

public interface PausableList {
    void onPause();

    void onResume();
}
