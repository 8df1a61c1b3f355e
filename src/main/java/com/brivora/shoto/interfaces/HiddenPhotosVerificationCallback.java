/*
 * Reports one of three verification outcomes: error, exit, or success.
 */
package com.brivora.shoto.interfaces;

public interface HiddenPhotosVerificationCallback {
    void onVerificationError();

    void onVerificationExited();

    void onVerificationSuccess();
}
