/*
 * Event carrying an envelope model state, fixed by the constructor, plus an envelope that stays
 * null until setEnvelope is called.
 */
package com.brivora.shoto.lib.eventbus.events.allphotos;

import com.brivora.shoto.lib.eventbus.events.Event;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.pojo.EnvelopeModelState;

public class EnvelopeEmptyStateEvent extends Event {
    EnvelopeModelState envelopeModelState;

    public EnvelopeEmptyStateEvent(EnvelopeModelState envelopeModelState) {
        this.envelopeModelState = envelopeModelState;
    }

    public EnvelopeModelState getEnvelopeModelState() {
        return envelopeModelState;
    }

    /**
     * Package-private with no getter, so only code in this package can read it directly.
     */
    Envelope envelope;
    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }
}
