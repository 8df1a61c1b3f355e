/*
 * Event subclass pairing an envelope id with an isNew flag, both set by the constructor and
 * returned as given by their getters.
 */
package com.brivora.shoto.lib.eventbus.events;

public class EnvelopeCreatedEvent extends Event {
    String envelopeId;
    boolean isNew;

    public EnvelopeCreatedEvent(String envelopeId, boolean isNew) {
        this.envelopeId = envelopeId;
        this.isNew = isNew;
    }

    public String getEnvelopeId() {
        return envelopeId;
    }

    public boolean isNew() {
        return isNew;
    }
}
