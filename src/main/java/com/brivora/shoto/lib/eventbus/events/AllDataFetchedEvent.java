/*
 * Event exposing an integer type through getType, with only the default constructor.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AllDataFetchedEvent extends Event {
    private int type;

    public int getType() {
        return type;
    }
}
