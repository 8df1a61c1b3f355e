package com.brivora.shoto.lib.eventbus.events;

/**
 * Event that is fired when faces album is found
 */
public class FacesAlbumFoundEvent extends Event {
    /**
     * Carries no data; the type alone is what subscribers receive.
     */
    public FacesAlbumFoundEvent() {
        super();
    }
}
