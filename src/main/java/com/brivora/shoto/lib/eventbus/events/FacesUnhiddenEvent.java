/*
 * Event subclass holding a Set of Face models, kept by reference and returned unchanged by
 * getFaces.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Face;

import java.util.Set;

public class FacesUnhiddenEvent extends Event {
    private Set<Face> faces;

    public FacesUnhiddenEvent(Set<Face> faces) {
        this.faces = faces;
    }

    public Set<Face> getFaces() {
        return faces;
    }
}
