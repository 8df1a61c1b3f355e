/*
 * Three lifecycle hooks for a task: starting, started and stopped.
 */
package com.brivora.shoto.interfaces;

public interface TaskCallbacks {
    void onStarting();

    void onStarted();

    void onStopped();
}
