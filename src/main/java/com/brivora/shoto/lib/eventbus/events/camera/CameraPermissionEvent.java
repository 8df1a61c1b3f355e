/*
 * Event reporting a camera permission result as a boolean, optionally paired with an Android
 * Intent.
 */
package com.brivora.shoto.lib.eventbus.events.camera;

import android.content.Intent;

import com.brivora.shoto.lib.eventbus.events.Event;

public class CameraPermissionEvent extends Event {
	boolean permissionGranted = false;
	/**
	 * Public, so it can be read or replaced directly as well as through getIntent.
	 */
	public Intent intent;

	/**
	 * This form leaves the intent null, so subscribers must allow for a missing intent.
	 */
	public CameraPermissionEvent(boolean permissionGranted) {
		this.permissionGranted = permissionGranted;
	}
	public CameraPermissionEvent(boolean permissionGranted,Intent intent) {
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
