/*
 * Event carrying a single element id, set in the constructor with no setter afterwards.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AlbumEditedEvent extends Event {

    private String elementId;

    public String getElementId() {
        return elementId;
    }

    public AlbumEditedEvent(String elementId) {
        this.elementId = elementId;
    }

}
