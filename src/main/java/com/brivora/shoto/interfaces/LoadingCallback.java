/*
 * One hook that asks the implementer to show its loading view.
 */
package com.brivora.shoto.interfaces;

public interface LoadingCallback {
    void showLoadingView();
}
