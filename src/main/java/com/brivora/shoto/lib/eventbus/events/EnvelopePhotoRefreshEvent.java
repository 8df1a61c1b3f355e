/*
 * Event subclass holding an Envelope model together with an int count of new assets; the count is
 * stored as passed, with no check on zero or negative values.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.models.Envelope;

public class EnvelopePhotoRefreshEvent extends Event {

    private Envelope envelope;
    private int newAssetsCount;

    public EnvelopePhotoRefreshEvent(Envelope envelope, int newAssetsCount) {
        this.envelope = envelope;
        this.newAssetsCount = newAssetsCount;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    public int getNewAssetsCount() {
        return newAssetsCount;
    }
}
