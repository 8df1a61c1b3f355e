/*
 * Event with no data; subscribers identify it by its class alone.
 */
package com.brivora.shoto.lib.eventbus.events.timer;

import com.brivora.shoto.lib.eventbus.events.Event;

public class TimerEvent extends Event {
    public TimerEvent(){
    }
}
