/*
 * Callback forwarding a request to allow or block parent touch interception.
 */
package com.brivora.shoto.interfaces;

public interface ScrollViewTouchEventCallback {
    void requestDisallowInterceptTouchEvent(boolean value);
}
