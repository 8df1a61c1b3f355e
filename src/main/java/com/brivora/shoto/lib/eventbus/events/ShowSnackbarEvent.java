/*
 * Event carrying one message string, fixed at construction and returned as given.
 */
package com.brivora.shoto.lib.eventbus.events;

public class ShowSnackbarEvent extends Event {
    private String message;

    public ShowSnackbarEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
