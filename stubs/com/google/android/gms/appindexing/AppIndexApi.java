// Stand-in for com.google.android.gms.appindexing.AppIndexApi (Google App Indexing): records which
// app pages are being viewed (start .. end) on the device; nothing is sent to Google's index.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;
import java.util.Set;

public final class AppIndexApi {

    private final Set<Action> viewing = new HashSet<>();

    AppIndexApi() {
    }

    public synchronized void start(GoogleApiClient client, Action action) {
        viewing.add(action);
        Log.d("AppIndex", "start " + action);
    }

    public synchronized void end(GoogleApiClient client, Action action) {
        if (!viewing.remove(action)) Log.w("AppIndex", "end without start " + action);
    }
}
