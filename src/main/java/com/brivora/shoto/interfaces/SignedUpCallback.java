/*
 * Callback with one no-argument method invoked on sign-up.
 */
package com.brivora.shoto.interfaces;

public interface SignedUpCallback {
    void signedUp();
}
