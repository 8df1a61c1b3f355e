package com.brivora.shoto.pojo;

import com.brivora.shoto.lib.analytics.EventProperties;

/**
 * An analytics event held back by the activity tab until its items are shown, then tracked
 * with AnalyticsLib.track(name, properties).
 */
public class ActivityFragmentEventModal {
    private final String eventName;
    private final EventProperties eventProperties;

    public ActivityFragmentEventModal(String eventName, EventProperties eventProperties) {
        this.eventName = eventName;
        this.eventProperties = eventProperties;
    }

    public String getEventName() {
        return eventName;
    }

    public EventProperties getEventProperties() {
        return eventProperties;
    }
}
