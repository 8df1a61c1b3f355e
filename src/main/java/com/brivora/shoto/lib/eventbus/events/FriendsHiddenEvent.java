/*
 * Event subclass carrying a Set of ActiveAndroid Model objects, typed to the Model base class
 * rather than any one subclass.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.activeandroid.Model;

import java.util.Set;

public class FriendsHiddenEvent extends Event {


    private Set<Model> models;

    public FriendsHiddenEvent(Set<Model> models) {
        this.models = models;
    }

    public Set<Model> getModels() {
        return models;
    }
}
