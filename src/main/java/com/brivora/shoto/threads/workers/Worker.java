/*
 * Abstract Runnable base; each concrete worker must supply its own run() body.
 */
package com.brivora.shoto.threads.workers;

public abstract class Worker implements Runnable {

    private String name = this.getClass().getSimpleName();

    public Worker() {

    }

    @Override
    public abstract void run();
}
