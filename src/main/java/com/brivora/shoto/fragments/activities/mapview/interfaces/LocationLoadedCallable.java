/*
 * Callback interface with one method that receives a single string once a location has loaded.
 */
package com.brivora.shoto.fragments.activities.mapview.interfaces;

public interface LocationLoadedCallable {
    void onLocationLoaded(String ok);
}
