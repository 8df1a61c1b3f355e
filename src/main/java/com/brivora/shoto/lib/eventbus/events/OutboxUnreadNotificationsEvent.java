/*
 * Event pairing an unread-notification count with the view pager adapter position it belongs to.
 * The constructor sets both, so the zero field defaults are always overwritten.
 */
package com.brivora.shoto.lib.eventbus.events;

public class OutboxUnreadNotificationsEvent extends Event {
    int viewPagerAdapterPosition = 0;
    int count = 0;

    public OutboxUnreadNotificationsEvent(int viewPagerAdapterPosition, int count) {
        this.viewPagerAdapterPosition = viewPagerAdapterPosition;
        this.count = count;
    }

    public int getViewPagerAdapterPosition() {
        return viewPagerAdapterPosition;
    }

    public int getCount() {
        return count;
    }
}
