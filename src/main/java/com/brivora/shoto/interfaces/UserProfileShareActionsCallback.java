/*
 * Callback with three no-argument actions: item toggled, swap and share.
 */
package com.brivora.shoto.interfaces;

public interface UserProfileShareActionsCallback {
    void onItemToggled();
    void onSwap();
    void onShare();
}
