/*
 * Event carrying one code id string, set in the constructor and read through getCodeId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class CreatedActivationCodeEvent extends Event {

    private String codeId;

    public CreatedActivationCodeEvent(String codeId) {
        this.codeId = codeId;
    }

    public String getCodeId() {
        return codeId;
    }
}
