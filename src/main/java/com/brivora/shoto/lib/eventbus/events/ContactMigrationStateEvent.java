/*
 * Event carrying one integer state value, set at construction, with no setter.
 */
package com.brivora.shoto.lib.eventbus.events;

public class ContactMigrationStateEvent extends Event {
    private int state;

    public ContactMigrationStateEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

}
