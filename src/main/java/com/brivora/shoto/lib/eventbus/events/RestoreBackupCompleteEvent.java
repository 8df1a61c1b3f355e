/*
 * Event subclass with no fields; its constructor only calls the superclass constructor.
 */
package com.brivora.shoto.lib.eventbus.events;

public class RestoreBackupCompleteEvent extends Event {

    public RestoreBackupCompleteEvent() {
        super();
    }
}
