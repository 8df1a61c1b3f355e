/*
 * Receives horizontal and vertical scroll deltas as ints.
 */
package com.brivora.shoto.interfaces;

public interface OnScrollCallback {
    void onScroll(int dx, int dy);
}
