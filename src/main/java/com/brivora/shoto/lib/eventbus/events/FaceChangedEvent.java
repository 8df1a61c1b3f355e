/*
 * Event subclass carrying a Face model and a flag saying whether the change was a deletion.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Face;

public class FaceChangedEvent extends Event {
    private Face face;
    private boolean deleted;

    /**
     * The one-argument form always records the change as not a deletion; only the two-argument
     * form can set deleted to true.
     */
    public FaceChangedEvent(Face face) {
        super();
        this.face = face;
        this.deleted = false;
    }

    public FaceChangedEvent(Face face, boolean deleted) {
        this.face = face;
        this.deleted = deleted;
    }

    public Face getFace() {
        return face;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
