/*
 * Event subclass holding one int count, stored unchecked and returned by getCount.
 */
package com.brivora.shoto.lib.eventbus.events;

public class InviteContactFinishedEvent extends Event {

    private int count;

    public InviteContactFinishedEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
