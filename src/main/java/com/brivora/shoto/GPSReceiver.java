/*
 * Starts GPSService on the first broadcast this receiver instance gets; the flag keeps later
 * broadcasts to the same instance from starting it again.
 */
package com.brivora.shoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for gps services
 */
public class GPSReceiver extends BroadcastReceiver {

    Boolean started = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!started) {
            context.startService(new Intent(context, GPSService.class));
            started=true;
        }
    }


}
