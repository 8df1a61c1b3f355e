/*
 * Image-load notices: loaded, error, fully loaded, and cleared.
 */
package com.brivora.shoto.interfaces;

public interface ImageLoadedCallback {
    void onLoaded();

    void onError();

    void onFullyLoaded();


    void onCleared();
}
