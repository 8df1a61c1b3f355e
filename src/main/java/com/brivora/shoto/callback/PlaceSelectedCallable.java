/*
 * Callback that receives the list position of a chosen place.
 */
package com.brivora.shoto.callback;

public interface PlaceSelectedCallable {
    void onPlaceSelected(int position);
}
