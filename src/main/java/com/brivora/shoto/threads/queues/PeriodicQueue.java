/*
 * Holds one shared queue thread for periodic tasks, created on first request. The volatile field
 * and the class lock stop concurrent first calls from starting two threads.
 */
package com.brivora.shoto.threads.queues;

/**
 * Use this only for periodic tasks.
 */
public class PeriodicQueue extends Queue {
    private static volatile PeriodicQueue self;

    public static PeriodicQueue getInstance() {
        if (self == null) {
            synchronized (PeriodicQueue.class) {
                if (self == null) {
                    PeriodicQueue queue = new PeriodicQueue();
                    queue.setup();
                    self = queue;
                }
            }
        }
        return self;
    }
}
