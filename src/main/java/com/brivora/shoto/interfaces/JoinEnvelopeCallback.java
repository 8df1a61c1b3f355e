/*
 * Reports either a joined Envelope with a code-based flag, or an int error code.
 */
package com.brivora.shoto.interfaces;

import com.brivora.shoto.models.Envelope;

public interface JoinEnvelopeCallback {
    void onEventJoined(Envelope originalEvent, boolean codeBased);
    void onEventJoinError(int errorCode);
}
