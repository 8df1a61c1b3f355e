/*
 * Worker that must prepare its work in seed before running.
 */
package com.brivora.shoto.threads.workers;

public abstract class BatchWorker extends Worker {

    public BatchWorker() {
        super();
    }

    public abstract void seed();
}
