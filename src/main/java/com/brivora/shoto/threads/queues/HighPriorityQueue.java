package com.brivora.shoto.threads.queues;

/**
 * Queue for quick tasks. Use this ONLY to execute quick tasks.
 * <br>
 * FIFO
 */
public class HighPriorityQueue extends Queue {
    private static volatile HighPriorityQueue self;

    /**
     * Creates and starts the queue thread on first call. Later calls return the same instance.
     */
    public static HighPriorityQueue getInstance() {
        if (self == null) {
            synchronized (HighPriorityQueue.class) {
                if (self == null) {
                    HighPriorityQueue queue = new HighPriorityQueue();
                    queue.setup();
                    self = queue;
                }
            }
        }
        return self;
    }


}
