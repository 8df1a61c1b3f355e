/*
 * Callback receiving a boxed Boolean toggle state, which may be null.
 */
package com.brivora.shoto.interfaces;

public interface ToggleImageCallback {
    void onToggle(Boolean value);
}
