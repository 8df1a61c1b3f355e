/*
 * Lazily creates one process-wide instance of the inherited Queue type.
 */
package com.brivora.shoto.threads.queues;

public class UploadQueue extends Queue {
    private static volatile UploadQueue self;

    public static UploadQueue getInstance() {

        if (self == null) {
            synchronized (UploadQueue.class) {
                if (self == null) {
                    // setup runs on a local before the volatile field is assigned, so no thread
                    // can see the instance before setup finishes.
                    UploadQueue queue = new UploadQueue();
                    queue.setup();
                    self = queue;
                }
            }
        }
        return self;
    }


}
