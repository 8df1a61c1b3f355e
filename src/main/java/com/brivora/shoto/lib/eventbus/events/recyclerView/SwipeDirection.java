package com.brivora.shoto.lib.eventbus.events.recyclerView;

import com.brivora.shoto.lib.eventbus.events.Event;

/**
 * Direction of the last swipe of a pager: 1 to the right, 0 otherwise.
 */
public class SwipeDirection extends Event {
    private int direction;

    public SwipeDirection(int direction) {
        this.direction = direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
