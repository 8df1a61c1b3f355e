/*
 * No-argument long-click hook, carrying no position or view.
 */
package com.brivora.shoto.interfaces;

public interface GridLongClickCallback {
    void onLongClick();
}
