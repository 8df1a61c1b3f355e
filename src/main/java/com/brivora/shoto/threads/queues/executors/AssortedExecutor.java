/*
 * Supplies one lazily created single-thread pausable executor at thread priority 3, with the id
 * tracking of CancellableExecutor.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AssortedExecutor extends CancellableExecutor {


    /**
     * Typed as the base class and hiding the statics of other executors, so each subclass keeps
     * its own singleton.
     */
    static volatile CancellableExecutor instance;


    public AssortedExecutor() {
        // One core and one maximum thread over an unbounded LinkedBlockingQueue: tasks run one at
        // a time in submission order, and submit is never refused for lack of room.
        executor = new PausableThreadPoolExecutor(1 , 1, 0 , TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 3));

    }

    public static CancellableExecutor getInstance()
    {
        if(instance == null) {
            synchronized (AssortedExecutor.class) {
                if (instance == null) {
                    instance = new AssortedExecutor();
                }
            }
        }
        return instance;
    }

    public static ThreadPoolExecutor getExecutor()
    {
        return getInstance().executor;
    }


}
