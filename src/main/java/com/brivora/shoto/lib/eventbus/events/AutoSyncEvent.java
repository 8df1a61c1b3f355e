/*
 * Event carrying an on/off Boolean; the constructor argument replaces the false default.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AutoSyncEvent extends Event {
    private Boolean on = false;

    public AutoSyncEvent(Boolean on) {
        this.on = on;
    }

    public Boolean getOn() {
        return on;
    }
}
