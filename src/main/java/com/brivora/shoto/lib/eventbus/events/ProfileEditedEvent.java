package com.brivora.shoto.lib.eventbus.events;

import android.content.Intent;

/**
 * The image editor's activity result, handed from the hosting activity to the avatar pickers,
 * which tell their own launch apart by the request code.
 */
public class ProfileEditedEvent extends Event {
    private int requestCode;
    private int resultCode;
    private Intent intent;

    public ProfileEditedEvent(int requestCode, int resultCode, Intent intent) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.intent = intent;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getIntent() {
        return intent;
    }
}
