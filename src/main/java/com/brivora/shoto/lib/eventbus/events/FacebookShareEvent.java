/*
 * Event subclass holding one id string, set in the constructor and returned by getId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class FacebookShareEvent extends Event {
    private String id;

    public FacebookShareEvent(String id) {
        super();
        this.id = id;
    }

    public String getId() {
        return id;
    }


}
