// Stand-in for com.google.android.libraries.places.api.Places (Google Places SDK): entry point of the
// places client. No Places server is reached; see PlacesClient.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        apiKey = key;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    public static PlacesClient createClient(Context context) {
        return new PlacesClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
