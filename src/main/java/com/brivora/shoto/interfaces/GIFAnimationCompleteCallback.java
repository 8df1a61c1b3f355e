/*
 * Single no-argument completion notice.
 */
package com.brivora.shoto.interfaces;

public interface GIFAnimationCompleteCallback {
    void onComplete();
}
