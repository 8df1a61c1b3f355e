/*
 * A Runnable extended with cancellation, finish callbacks and a Boolean next().
 */
package com.brivora.shoto.interfaces;

public interface CancellableRunnable extends Runnable {
    void cancel();
    Boolean isCancelled();
    void addCallback(RunnableFinishedCallback callback);
    Boolean next();
}
