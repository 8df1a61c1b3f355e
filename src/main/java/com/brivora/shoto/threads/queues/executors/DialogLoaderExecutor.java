/*
 * Supplies one lazily created single-thread pausable executor at priority 3, with the id-based
 * task tracking of CancellableExecutor.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DialogLoaderExecutor extends CancellableExecutor {


    static volatile CancellableExecutor instance;


    public DialogLoaderExecutor() {
        // One thread over an unbounded queue, so tracked tasks run one at a time in submission
        // order and pause or resume affects them all.
        executor = new PausableThreadPoolExecutor(1 , 1, 0 , TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 3));

    }

    public static CancellableExecutor getInstance()
    {
        if(instance == null) {
            synchronized (DialogLoaderExecutor.class) {
                if (instance == null) {
                    instance = new DialogLoaderExecutor();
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
