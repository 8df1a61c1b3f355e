/*
 * Event reporting whether contacts and storage permission was granted; the constructor never sets
 * the public intent field, so it stays null.
 */
package com.brivora.shoto.lib.eventbus.events.storage;

import android.content.Intent;

import com.brivora.shoto.lib.eventbus.events.Event;

public class ContactsAndStoragePermissionEvent extends Event {

    public boolean permissionGranted = false;
    public Intent intent;
    public ContactsAndStoragePermissionEvent(boolean permissionGranted) {
        this.permissionGranted = permissionGranted;
    }
}
