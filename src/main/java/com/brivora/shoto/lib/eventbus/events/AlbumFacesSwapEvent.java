/*
 * Event that carries one element id string, supplied once through the constructor and read-only
 * afterwards.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AlbumFacesSwapEvent extends Event {

    private String elementId;

    public String getElementId() {
        return elementId;
    }

    public AlbumFacesSwapEvent(String elementId) {
        this.elementId = elementId;
    }


}
