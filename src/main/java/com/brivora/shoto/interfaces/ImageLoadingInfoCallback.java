/*
 * The load notices of ImageLoadedCallback minus onError, plus an orientation and duration report.
 */
package com.brivora.shoto.interfaces;

public interface ImageLoadingInfoCallback {
    void onImgeInfoSet(int orientation, int duration);

    void onLoaded();

    void onFullyLoaded();

    void onCleared();
}
