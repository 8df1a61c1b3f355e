/*
 * Runs notification processing on a worker, passing along the fetchCreated flag given at
 * construction.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.lib.util.NotificationUtil;

public class NotificationWorker extends Worker {
    boolean fetchCreated;

    public NotificationWorker(boolean fetchCreated) {
        this.fetchCreated = fetchCreated;
    }

    public void run() {
        NotificationUtil.processNotifications(fetchCreated);
    }
}
