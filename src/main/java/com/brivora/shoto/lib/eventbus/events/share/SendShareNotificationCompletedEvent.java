/*
 * Event carrying one share-target id string, fixed by the constructor and read through its getter;
 * no setter is declared.
 */
package com.brivora.shoto.lib.eventbus.events.share;

import com.brivora.shoto.lib.eventbus.events.Event;

public class SendShareNotificationCompletedEvent extends Event {
    String shareTargetId;

    public SendShareNotificationCompletedEvent(String shareTargetId) {
        this.shareTargetId = shareTargetId;
    }

    public String getShareTargetId() {
        return shareTargetId;
    }
}
