/*
 * Yes/no gate: returns whether to proceed, given an originatedFrom string.
 */
package com.brivora.shoto.interfaces;

public interface CheckEnvelopeJoinInterface {
    boolean shouldProceed(String originatedFrom);
}
