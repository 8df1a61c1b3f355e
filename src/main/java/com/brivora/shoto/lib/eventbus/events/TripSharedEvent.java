/*
 * Event about a shared Trip, carrying a newContent flag, an optional ActiveAndroid model and a
 * success flag. success starts true and only the four-argument constructor can change it, so
 * events from the other two constructors always report success.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.activeandroid.Model;
import com.brivora.shoto.models.Trip;

public class TripSharedEvent extends Event {
    private Trip trip;
    /**
     * newContent and success are boxed Booleans; a caller passing null stores null, and unboxing
     * the getter's result would then throw.
     */
    private Boolean newContent = false;
    private Model model;
    private Boolean success = true;


    public TripSharedEvent(Trip trip, Boolean newContent) {
        this.trip = trip;
        this.newContent = newContent;
        this.model = null;
    }

    public TripSharedEvent(Trip trip, Boolean newContent, Model model){
        this.trip = trip;
        this.newContent = newContent;
        this.model = model;
    }

    /**
     * success comes before model in this signature, whereas the three-argument form ends with
     * model.
     */
    public TripSharedEvent(Trip trip, Boolean newContent, Boolean success, Model model){
        this.trip = trip;
        this.newContent = newContent;
        this.success = success;
        this.model = model;
    }


    public Trip getTrip() {
        return trip;
    }


    public Boolean getNewContent() {
        return newContent;
    }

    public Model getModel() {
        return model;
    }

    public Boolean getSuccess() {
        return success;
    }
}
