/*
 * Event carrying one int type code set at construction, with no check on its range.
 */
package com.brivora.shoto.lib.eventbus.events;

public class PhotoProcessingCompleteEvent extends Event {
    private int type;

    public PhotoProcessingCompleteEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
