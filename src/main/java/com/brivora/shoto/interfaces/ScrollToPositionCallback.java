/*
 * Callback that asks its implementer to scroll to a given position.
 */
package com.brivora.shoto.interfaces;

public interface ScrollToPositionCallback {
    void scrollToPosition(int position);
}
