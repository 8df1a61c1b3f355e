/*
 * Lazily creates the single low priority queue. Its thread is started and its handler ready before
 * any caller receives it, and tasks then run in posting order.
 */
package com.brivora.shoto.threads.queues;

/**
 * Queue for low priority tasks.
 * <br>
 * FIFO
 */
public class LowPriorityQueue extends Queue {
    private static volatile LowPriorityQueue self;

    public static LowPriorityQueue getInstance() {
        if (self == null) {
            synchronized (LowPriorityQueue.class) {
                if (self == null) {
                    LowPriorityQueue queue = new LowPriorityQueue();
                    queue.setup();
                    self = queue;
                }
            }
        }
        return self;
    }
}
