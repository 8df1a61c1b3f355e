package com.brivora.shoto.lib.eventbus.events;

import android.content.Intent;

/**
 * Carries an activity result to the Facebook callback managers of the feed cards.
 */
public class FacebookConnectedEvent extends Event {
    private int requestCode;
    private int resultCode;
    private Intent data;

    public FacebookConnectedEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
