/*
 * Holds a weak reference to the album view activity, so the presenter by itself never keeps that
 * activity from being garbage collected.
 */
package com.brivora.shoto.presenter;

import com.brivora.shoto.AlbumViewActivityNew;

import java.lang.ref.WeakReference;

public class AlbumViewActivityPresenter {

    WeakReference<AlbumViewActivityNew> weakActivity;
    public AlbumViewActivityPresenter (WeakReference<AlbumViewActivityNew> weakActivity) {
        this.weakActivity = weakActivity;
    }
}
