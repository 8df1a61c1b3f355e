/*
 * Event subclass reporting an envelope id and a success flag; the flag is primitive, so isSuccess
 * can never return null.
 */
package com.brivora.shoto.lib.eventbus.events;

public class EnvelopeSubmittedEvent extends Event {
      private String envelopeId;
      private boolean success;

    public EnvelopeSubmittedEvent(String envelopeId, boolean success) {

        this.envelopeId = envelopeId;
        this.success = success;
    }

    public String getEnvelopeId() {
        return envelopeId;
    }

    public boolean isSuccess() {
        return success;
    }
}
