/*
 * Event subclass carrying one int count from its constructor to getCount.
 */
package com.brivora.shoto.lib.eventbus.events;

public class LocalPhotosProcessedEvent extends Event {
    private int count;


    public LocalPhotosProcessedEvent(int count){
        this.count = count;
    }

    public int getCount(){
        return count;
    }
}
