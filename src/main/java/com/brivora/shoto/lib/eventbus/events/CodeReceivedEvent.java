/*
 * Event carrying one code string, set at construction and read via getCode.
 */
package com.brivora.shoto.lib.eventbus.events;

public class CodeReceivedEvent extends Event {
    private String code;

    public CodeReceivedEvent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
