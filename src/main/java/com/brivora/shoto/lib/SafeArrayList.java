/*
 * An ArrayList whose overridden reads and writes each hold a single-permit semaphore, so those
 * calls on different threads run one at a time. Only these overrides take the permit; other
 * inherited methods, such as set, size or iteration, reach the list without it.
 */
package com.brivora.shoto.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Semaphore;

public class SafeArrayList<T> extends ArrayList<T> {

    /**
     * With one permit, a second thread blocks in acquire until the first one releases.
     */
    Semaphore semaphore = new Semaphore(1);

    public SafeArrayList() {
        super();
    }

    @Override
    public T get(int index) {
        // acquireUninterruptibly keeps waiting through thread interrupts; the finally releases the
        // permit even when the index is out of range.
        semaphore.acquireUninterruptibly();
        try {
            return super.get(index);
        } finally {
            semaphore.release();
        }
    }

    @Override
    public boolean add(T object) {

        // The permit is held only for this call, so a check followed by a separate add is not one
        // step.
        semaphore.acquireUninterruptibly();
        boolean action = super.add(object);
        semaphore.release();

        return action;
    }

    @Override
    public void add(int index, T object) {
        semaphore.acquireUninterruptibly();
        super.add(index, object);
        semaphore.release();
    }

    @Override
    public T remove(int index) {
        semaphore.acquireUninterruptibly();
        T action = super.remove(index);
        semaphore.release();
        return action;
    }

    @Override
    public boolean remove(Object object) {
        semaphore.acquireUninterruptibly();
        boolean action = super.remove(object);
        semaphore.release();
        return action;
    }

    @Override
    public boolean addAll(Collection collection) {
        semaphore.acquireUninterruptibly();
        boolean action = super.addAll(collection);
        semaphore.release();
        return action;
    }

    @Override
    public boolean addAll(int i, Collection collection) {
        semaphore.acquireUninterruptibly();
        boolean action = super.addAll(i, collection);
        semaphore.release();
        return action;
    }

    @Override
    protected void removeRange(int i, int j) {
        semaphore.acquireUninterruptibly();
        super.removeRange(i, j);
        semaphore.release();
    }

    @Override
    public boolean removeAll(Collection collection) {

        semaphore.acquireUninterruptibly();
        boolean action = super.removeAll(collection);
        semaphore.release();
        return action;
    }
}
