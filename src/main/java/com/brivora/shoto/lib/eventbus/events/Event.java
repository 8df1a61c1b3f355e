package com.brivora.shoto.lib.eventbus.events;

/**
 * Base of every event posted on the app's EventBus. from names the sender, for events that are
 * told apart by where they came from; it stays null unless a sender sets it.
 */
public class Event {
    private String from;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
