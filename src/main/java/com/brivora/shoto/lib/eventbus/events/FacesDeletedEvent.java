/*
 * Event subclass that wraps a List of Face models; getFaceList returns the same list reference
 * given to the constructor.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Face;

import java.util.List;

public class FacesDeletedEvent extends Event {
    private List<Face> faceList;

    public List<Face> getFaceList() {
        return faceList;
    }

    public FacesDeletedEvent(List<Face> faceList) {
        super();
        this.faceList = faceList;
    }
}
