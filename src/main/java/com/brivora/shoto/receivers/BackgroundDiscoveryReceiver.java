/*
 * Starts the background discovery service on a received broadcast, at most once per receiver
 * instance.
 */
package com.brivora.shoto.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackgroundDiscoveryReceiver extends BroadcastReceiver {

    Boolean started = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The flag is per instance, so it only stops repeat starts on this same receiver object.
        if (!started) {
            Intent newIntent = new Intent(context, BackgroundDiscoveryService.class);
            context.startService(newIntent);
            started = true;
        }

    }

}
