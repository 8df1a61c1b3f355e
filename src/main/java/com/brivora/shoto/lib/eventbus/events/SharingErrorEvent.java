/*
 * Event carrying a target id. Constructing it also sends a "sharing failed" analytics track call,
 * so each instance logs once even if no listener handles it.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.lib.analytics.AnalyticsLib;

public class SharingErrorEvent extends Event {
    private String targetId;

    public SharingErrorEvent(String targetId) {
        this.targetId = targetId;

        AnalyticsLib.track("sharing failed");
    }

    public String getTargetId() {
        return targetId;
    }
}
