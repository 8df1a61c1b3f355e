/*
 * Holds an ActiveAndroid model together with its asset count, a flag for opening it as a trip, and
 * an optional Trip. The constructors set these values and getters read them back.
 */
package com.brivora.shoto.pojo;

import com.activeandroid.Model;
import com.brivora.shoto.models.Trip;

public class SmartAlbumData<T extends Model> {
    private T model;
    private boolean openTrip;
    /**
     * Both constructors overwrite this default with the value passed in.
     */
    private int assetsCount = 0;
    /**
     * Package-visible, unlike the other fields, and null unless the four-argument constructor
     * received a trip.
     */
    Trip trip;

    /**
     * Used for non-trip data: openTrip is false and trip stays null.
     */
    public SmartAlbumData(T model, int assetsCount) {
        this.model = model;
        this.openTrip = false;
        this.assetsCount = assetsCount;
    }

    public SmartAlbumData(T model, boolean openTrip, int assetsCount, Trip trip) {
        this.model = model;
        this.openTrip = openTrip;
        this.assetsCount = assetsCount;
        this.trip = trip;
    }

    public Trip getTrip() {
        return trip;
    }

    public T getModel() {
        return model;
    }

    public int getAssetsCount() {
        return assetsCount;
    }

    public boolean isOpenTrip() {
        return openTrip;
    }
}
