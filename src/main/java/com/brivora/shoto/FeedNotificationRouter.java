/*
 * Picks the screen for a notification's target and starts it: trips open TripViewActivityNew with
 * no id extra, envelopes open EventViewActivityNew with the envelope id, and any other type opens
 * AlbumViewActivityNew with the target id as album id.
 */
package com.brivora.shoto;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Notification;

/**
 * Opens the relevant activity based on the notification.
 */
public class FeedNotificationRouter{
	
public void openActivity(Notification n, Context c,boolean openCurrentAlbum){
	
	Class<?> activity = AlbumViewActivityNew.class;
	
	Bundle extras = new Bundle();
	
	if(n.targetType(States.targetType.trip)){
		activity = TripViewActivityNew.class;
	}
	else if(n.targetType(States.targetType.envelope)){
		activity = EventViewActivityNew.class;
		extras.putString(States.extras.envelopeId.value(), n.targetId);
	}
	else{
		
		extras.putString(States.extras.albumId.value(), n.targetId);
	}
	
	// Every target screen gets this flag, whatever its type.
	extras.putBoolean("forceOpenActivitiesTab", openCurrentAlbum);
	
Intent intent = new Intent(c, activity);
intent.putExtras(extras);
c.startActivity(intent);
}

}
