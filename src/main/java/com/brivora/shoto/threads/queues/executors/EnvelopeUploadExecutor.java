/*
 * Supplies one lazily created single-thread executor at priority 4, so submitted tasks never
 * overlap one another.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EnvelopeUploadExecutor extends BaseExecutor {


    static volatile EnvelopeUploadExecutor instance;
    /**
     * Hides the inherited field; keep-alive 0 has no effect here because core and maximum sizes
     * are both 1.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1 , 1, 0 , TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 4));


    public static EnvelopeUploadExecutor getInstance()
    {
        if(instance == null) {
            synchronized (EnvelopeUploadExecutor.class) {
                if (instance == null) {
                    instance = new EnvelopeUploadExecutor();
                }
            }
        }
        return instance;
    }

    public static ThreadPoolExecutor getExecutor()
    {
        return getInstance().executor;
    }


    /**
     * Overridden so submission uses this class's pool instead of the hidden BaseExecutor field.
     */
    @Override
    public void enqueueTask(Runnable runnable)
    {
        executor.submit(runnable);
    }

}
