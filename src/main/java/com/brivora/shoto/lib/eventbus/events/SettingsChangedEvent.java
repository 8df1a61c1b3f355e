package com.brivora.shoto.lib.eventbus.events;

import org.json.JSONObject;

/**
 * Event carrying the JSONObject of changed settings. The getter returns the same object that was
 * passed in, not a copy.
 */
public class SettingsChangedEvent extends Event {

    private JSONObject settings;

    public JSONObject getChangedSettings() {
        return settings;
    }

    public SettingsChangedEvent(JSONObject changed) {
        this.settings = changed;
    }

}
