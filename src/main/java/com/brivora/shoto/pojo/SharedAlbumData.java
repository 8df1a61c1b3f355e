/*
 * Generic holder that passes a model, asset count and optional trip up to SmartAlbumData and adds
 * nothing of its own.
 */
package com.brivora.shoto.pojo;

import com.activeandroid.Model;
import com.brivora.shoto.models.Trip;

public class SharedAlbumData<T extends Model> extends SmartAlbumData<T> {

    /**
     * openTrip is not forwarded here, so the parent's two-argument constructor sets it to false.
     */
    public SharedAlbumData(T model, boolean openTrip, int assetsCount) {
        super(model, assetsCount);
    }

    public SharedAlbumData(T model, boolean openTrip, int assetsCount, Trip trip) {
        super(model, openTrip, assetsCount, trip);
    }
}
