/*
 * Event carrying one int position, fixed by the constructor and read through its getter; no setter
 * is declared.
 */
package com.brivora.shoto.lib.eventbus.events.discover;

import com.brivora.shoto.lib.eventbus.events.Event;

public class StartAnimationEvent extends Event {
    int position;
    public StartAnimationEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
