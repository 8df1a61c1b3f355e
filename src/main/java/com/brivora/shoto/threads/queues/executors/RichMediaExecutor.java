/*
 * Runs submitted tasks one at a time on a single pool thread and queues the rest without limit in
 * arrival order; getInstance and getExecutor build the shared instance on first call.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RichMediaExecutor extends BaseExecutor {
    static volatile RichMediaExecutor instance;

    private RichMediaExecutor(){}

    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 4));

    public static RichMediaExecutor getInstance(){
        if(instance == null){
            // The second null check inside the lock stops two threads that both passed the first
            // check from each creating an instance.
            synchronized (RichMediaExecutor.class){
                if(instance == null)
                    instance = new RichMediaExecutor();
            }
        }
        return instance;
    }

    public static ThreadPoolExecutor getExecutor() {
        return getInstance().executor;
    }

    public void enqueueTask(Runnable runnable){
        executor.submit(runnable);
    }
}
