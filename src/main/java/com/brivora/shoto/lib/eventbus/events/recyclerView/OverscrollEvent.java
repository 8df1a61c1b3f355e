package com.brivora.shoto.lib.eventbus.events.recyclerView;

import com.brivora.shoto.lib.eventbus.events.Event;

/**
 * Horizontal overscroll of a pager; one instance is reused and its offset updated.
 */
public class OverscrollEvent extends Event {
    private float offset;

    public OverscrollEvent(float offset) {
        this.offset = offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public float getOffset() {
        return offset;
    }
}
