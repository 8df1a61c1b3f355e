/*
 * Kinds of smart share setting, each tied to a string resource id returned by getRes; their names
 * are the "type" strings in SmartShareSettings JSON.
 */
package com.brivora.shoto.feature.smartShare.model;

import com.brivora.shoto.R;

public enum SmartShareType {
    SMART_OPTIONS(R.string.smart_options),
    PUBLIC_OPTIONS(R.string.smart_public),
    STORY_OPTIONS(R.string.smart_story),
    QUALITY_OPTIONS(R.string.smart_quality),
    NONE(R.string.empty);

    private final int res;

    SmartShareType(int res) {
        this.res = res;
    }

    public int getRes() {
        return res;
    }
}
