package com.brivora.shoto.threads.queues;

/**
 * Use this to execute tasks that are very slow and can therefore afford to wait their turn.
 * <br>
 * FIFO
 */
public class LongQueue extends Queue {
    private static volatile LongQueue self;

    /**
     * Lazy singleton with its own thread, so slow tasks here never delay the other queues.
     */
    public static LongQueue getInstance() {
        if (self == null) {
            synchronized (LongQueue.class) {
                if (self == null) {
                    LongQueue queue = new LongQueue();
                    queue.setup();
                    self = queue;
                }
            }
        }
        return self;
    }
}
