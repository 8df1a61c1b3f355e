/*
 * Event subclass carrying only an envelope id string, set once in the constructor and exposed
 * through getEnvelopeId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class EnvelopeAssetsChangedEvent extends Event {
    private String envelopeId;

    public EnvelopeAssetsChangedEvent(String envelopeId) {

        this.envelopeId = envelopeId;
    }

    public String getEnvelopeId() {
        return envelopeId;
    }
}
