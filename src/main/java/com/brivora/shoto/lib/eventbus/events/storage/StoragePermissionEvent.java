/*
 * Event reporting whether storage permission was granted, with an optional Intent; getIntent
 * returns null after the one-argument constructor, and other packages must read the flag through
 * isPermissionGranted because its field has package access.
 */
package com.brivora.shoto.lib.eventbus.events.storage;

import android.content.Intent;

import com.brivora.shoto.lib.eventbus.events.Event;

public class StoragePermissionEvent extends Event {

    boolean permissionGranted = false;
    public Intent intent;
    public StoragePermissionEvent(boolean permissionGranted) {
        this.permissionGranted = permissionGranted;
    }

    public StoragePermissionEvent(boolean permissionGranted, Intent intent) {
        this.permissionGranted = permissionGranted;
        this.intent = intent;
    }

    public boolean isPermissionGranted() {
        return permissionGranted;
    }

    public Intent getIntent() {
        return intent;
    }
}
