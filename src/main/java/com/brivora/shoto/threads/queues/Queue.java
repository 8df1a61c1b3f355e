package com.brivora.shoto.threads.queues;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.threads.workers.Worker;

/**
 * Threaded queue for linear and asynchronous task execution.
 * <br>
 * A queue has a handler, which can be used to post tasks to it, much like the UI thread. Be careful with what you post
 * to a Queue since a long-running task for a certain queue can cause all subsequent tasks to be delayed for an undetermined
 * amount of time.
 * <p/>
 * <p>
 * Contrary to {@link android.os.AsyncTask} which uses a thread pool, a queue spawns only one thread and uses it for all tasks. This
 * makes all tasks execute in a well-defined order i.e. first enqueue, first executed (FIFO), all on a non-UI thread.
 * </p>
 */
public class Queue extends Thread {
    protected volatile Handler handler;
    protected Worker worker;
    private String taskName;

    protected String getTag() {
        return this.getClass().getSimpleName();
    }

    /**
     * Called when the thread starts. Enables building of the queue's handler.
     */
    @Override
    public void run() {
        try {
            // Binds a Looper to this thread so the Handler below posts to it. setup() waits for
            // the handler, and loop() blocks until quit.
            Looper.prepare();
            LogUtil.controlledLog(getTag(), "Thread morphing into loop");

            handler = new Handler();

            Looper.loop();
            LogUtil.controlledLog(getTag(), "Thread exiting gracefully");
        } catch (Throwable t) {
            Log.e(getTag(), "Thread halted due to an error", t);
        }
    }

    /**
     * The thread is named after the subclass, e.g. "LowPriorityQueue". It gets priority 2, below
     * Thread.NORM_PRIORITY (5).
     */
    protected void setup() {
        setName(getTag());
        start();
        setPriority(2);
        while (handler == null) Thread.yield();
    }

    /**
     * Stops the queue from executing further tasks.
     */
    public synchronized void requestStop() {
        // Posted like a task, so tasks already queued ahead of it still run before the looper
        // quits.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.controlledLog(getTag(), "Thread loop quitting by request");
                Looper.myLooper().quit();
            }
        });
    }

    /**
     * Enqueues a {@link Worker}.
     * <br>
     * It is executed in order (FIFO).
     *
     * @param task the task to be enqueued
     */
    @SuppressWarnings("unused")
    public synchronized void enqueueTask(final Worker task) {
        // Exceptions are reported and swallowed, so one failing task does not stop the queue.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // worker holds the most recently started task and is not cleared when it finishes.
                worker = task;
                String name = worker.getClass().getSimpleName();
                LogUtil.controlledLog(getTag(), "Beginning " + name);

                try {
                    // Only this method records the task name, so getTaskName keeps the last name
                    // set here.
                    setTaskName(name);
                    task.run();
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                } finally {
                    LogUtil.controlledLog(getTag(), "Finished " + name);
                }
            }
        });
    }

    /**
     * Enqueues a {@link Worker}.
     * <br>
     * It is executed in order (FIFO) but only after the given time delay has passed.
     *
     * @param task       the task to be enqueued
     * @param timeMillis delay before the task is run, in milliseconds
     */
    @SuppressWarnings("unused")
    public synchronized void enqueueTask(final Worker task, final int timeMillis) {
        // The delay holds back only this task. Tasks posted later without a delay can run before
        // it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                worker = task;
                String name = worker.getClass().getSimpleName();
                LogUtil.controlledLog(getTag(), "Beginning " + name);

                try {
                    task.run();
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                } finally {
                    LogUtil.controlledLog(getTag(), "Finished " + name);
                }
            }
        }, timeMillis);
    }

    /**
     * Inserts a {@link Worker} at the front of the queue.
     * <br>
     * Supposed to be executed immediately after the current task, but the current task will continue in any case.
     *
     * @param task the task to be inserted
     */
    @SuppressWarnings("unused")
    public synchronized void enqueueTaskFront(final Worker task) {
        // This task's exceptions are reported and swallowed, so one failing task does not stop the
        // queue.
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                worker = task;
                String name = worker.getClass().getSimpleName();
                LogUtil.controlledLog(getTag(), "Beginning " + name);

                try {
                    task.run();
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                } finally {
                    LogUtil.controlledLog(getTag(), "Finished " + name);
                }
            }
        });
    }

    public String getTaskName() {
        return taskName;
    }

    private void setTaskName(String taskName) {
        this.taskName = taskName;
    }
}
