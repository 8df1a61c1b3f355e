/*
 * Keeps one queue thread for notification work, built on the first getInstance call under a class
 * lock. setup() waits for the handler before the instance is published.
 */
package com.brivora.shoto.threads.queues;

/**
 * A queue for all notification related operations.
 * <br>
 * FIFO
 */
public class NotificationFetchQueue extends Queue {
    private static volatile NotificationFetchQueue self;

    public static NotificationFetchQueue getInstance() {
        if (self == null) {
            synchronized (NotificationFetchQueue.class) {
                if (self == null) {
                    NotificationFetchQueue queue = new NotificationFetchQueue();
                    queue.setup();
                    self = queue;
                }
            }
        }
        return self;
    }
}
