package com.brivora.shoto.lib.eventbus.events;

/**
 * Posted when the server has placed the verification call. code is the one the user hears.
 */
public class CreatedActivationCallEvent extends Event {
    private String id;
    private String code;

    public CreatedActivationCallEvent(String id, String code) {
        this.id = id;
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
