/*
 * Callback with one no-argument method signalling that work has finished.
 */
package com.brivora.shoto.interfaces;

public interface RunnableFinishedCallback {
    void finished();
}
