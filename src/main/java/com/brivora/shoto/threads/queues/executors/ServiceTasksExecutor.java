/*
 * Holds a one-thread pool fed by an unbounded queue, so tasks from enqueueTask run serially in
 * submission order; getInstance creates the shared instance lazily under a class lock.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServiceTasksExecutor extends BaseExecutor {
    static volatile ServiceTasksExecutor instance;

    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 4));

    public static ServiceTasksExecutor getInstance(){
        if(instance == null){
            synchronized (ServiceTasksExecutor.class){
                if(instance == null)
                    instance = new ServiceTasksExecutor();
            }
        }
        return instance;
    }

    /**
     * Goes through getInstance, so the first call to either static method creates the instance and
     * its pool.
     */
    public static ThreadPoolExecutor getExecutor() {
        return getInstance().executor;
    }

    public void enqueueTask(Runnable runnable){
        executor.submit(runnable);
    }
}
