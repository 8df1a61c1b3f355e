/*
 * Single no-argument notice that scrolling has stopped.
 */
package com.brivora.shoto.interfaces;

public interface OnScrollStoppedListener {
    void onScrollStopped();
}
