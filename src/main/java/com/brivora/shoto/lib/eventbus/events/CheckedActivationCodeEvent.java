/*
 * Event carrying a Boolean success result, which is null if null is passed in.
 */
package com.brivora.shoto.lib.eventbus.events;

public class CheckedActivationCodeEvent extends Event {
    private Boolean success;

    public CheckedActivationCodeEvent(Boolean success) {
        this.success = success;
    }

    public Boolean getSuccess() {
        return success;
    }

}
