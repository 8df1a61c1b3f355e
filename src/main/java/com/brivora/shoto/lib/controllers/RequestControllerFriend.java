/*
 * A request controller for a single Friend, optionally tied to a Notification, with a null album
 * in every constructor. submit() runs a RequestFriendTask on the shared executor instead of the
 * parent's RequestTask.
 */
package com.brivora.shoto.lib.controllers;

import android.content.Context;

import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.RequestFriendTask;

public class RequestControllerFriend extends RequestController {
	Friend friend;
	Notification notification = null;
	/**
	 * The one-argument constructor keeps this default of true, and the other two constructors set
	 * it from their argument.
	 */
	boolean showShareAlert = true;
	
	public RequestControllerFriend(Friend friend) {
		super(null);
		this.friend = friend;
	}
	
	public RequestControllerFriend(Friend friend, Notification notification, boolean showShareAlert) {
		super(null);
		this.friend = friend;
		this.notification = notification;
		this.showShareAlert = showShareAlert;
	}
	
	public RequestControllerFriend(Friend friend, boolean showShareAlert) {
		super(null);
		this.friend = friend;
		this.showShareAlert = showShareAlert;
	}

    public Friend getFriend() {
        return friend;
    }
	public Notification getNotification() {
		return notification;
	}
	
	@Override
	public void submit(Context ctx) {
		// The context is passed directly rather than wrapped in a WeakReference as the parent
		// does.
		new RequestFriendTask(this, showShareAlert, ctx).executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
		
		// Dialogs are always closed here, whatever closeOnSave holds.
		close();
	}
}
