/*
 * Event carrying a single integer count, fixed when the event is built.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AlbumMatchesFetchedEvent extends Event {
    private int count;

    public int getCount() {
        return count;
    }

    public AlbumMatchesFetchedEvent(int count){
        this.count = count;
    }

}
