package com.brivora.shoto.lib.eventbus.events;

/**
 * Event fired when hidden verification is needed and an error occurs
 */
public class HiddenVerificationErrorEvent extends Event {
    /**
     * Carries no error details; subscribers learn only that the error happened.
     */
    public HiddenVerificationErrorEvent() {}
}
