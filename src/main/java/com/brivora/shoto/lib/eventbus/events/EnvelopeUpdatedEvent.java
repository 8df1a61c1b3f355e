/*
 * Event subclass that only carries an envelope id string from its constructor to getEnvelopeId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class EnvelopeUpdatedEvent extends Event {
    private String envelopeId;

    public EnvelopeUpdatedEvent(String envelopeId) {
        this.envelopeId = envelopeId;
    }

    public String getEnvelopeId() {
        return envelopeId;
    }
}
