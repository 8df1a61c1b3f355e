/*
 * Event tagged with a sender name, stored through the Event base setter, plus an integer type.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AppStateEvent extends Event {
    private int type;

    public AppStateEvent(String from, int type) {
        setFrom(from);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
