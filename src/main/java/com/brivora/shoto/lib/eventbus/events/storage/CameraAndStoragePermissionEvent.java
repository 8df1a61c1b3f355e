/*
 * Event reporting whether camera and storage permission was granted, with an optional Intent; the
 * one-argument constructor leaves intent null, so getIntent can return null and callers must check
 * before using it.
 */
package com.brivora.shoto.lib.eventbus.events.storage;

import android.content.Intent;

import com.brivora.shoto.lib.eventbus.events.Event;

public class CameraAndStoragePermissionEvent extends Event {

    boolean permissionGranted = false;
    public Intent intent;
    public CameraAndStoragePermissionEvent(boolean permissionGranted) {
        this.permissionGranted = permissionGranted;
    }

    public CameraAndStoragePermissionEvent(boolean permissionGranted, Intent intent) {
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
