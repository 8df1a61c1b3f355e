/*
 * Runs PersistedWorker tasks one at a time on a single looper thread. Each task's job ID stays in
 * a list while the task is queued or running: it goes in before the task is posted and comes out
 * in the finally block, whether the task succeeded or threw.
 */
package com.brivora.shoto.threads.queues;

import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.threads.workers.PersistedWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Extension of {@link Queue} which keeps track of the job IDs of enqueued tasks.
 * <br>
 * A job ID is removed once its task has finished.
 * <br>
 * FIFO
 */
public class DownloadQueue extends Queue {
    private static volatile DownloadQueue self;
    private List<Long> jobIds = Collections.synchronizedList(new ArrayList<Long>());

    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private Lock readLock = lock.readLock();
    private Lock writeLock = lock.writeLock();

    private DownloadQueue() {}

    /**
     * Double-checked locking on the volatile field. setup() starts the thread and waits for its
     * handler before the instance is published, so callers never get a queue without a handler.
     */
    public static DownloadQueue getInstance() {
        if (self == null) {
            synchronized (DownloadQueue.class) {
                if (self == null) {
                    DownloadQueue instance = new DownloadQueue();
                    instance.setup();
                    self = instance;
                }
            }
        }
        return self;
    }

    public synchronized void enqueueTask(final Long jobId, final PersistedWorker task) {
        writeLock.lock();

        // A list add always succeeds, so every call posts its task. A duplicate job ID is stored
        // once per call, and each finishing task removes one occurrence.
        Boolean added = jobIds.add(jobId);
        writeLock.unlock();

        if (added) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String name = task.getClass().getSimpleName();
                    LogUtil.controlledLog(getTag(), "Beginning " + name);

                    try {
                        task.run();
                    } catch (Exception e) {
                        ExceptionHandler.sendException(e);
                    } finally {
                        LogUtil.controlledLog(getTag(), "Finished " + name);

                        writeLock.lock();

                        jobIds.remove(jobId);
                        writeLock.unlock();
                    }
                }
            });
        }
    }
}
