/*
 * Event carrying one MapViewDataModel, set at construction and returned unchanged by the getter.
 * The field is package-visible, so same-package code can reach it directly.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel;

public class RemoveRequestPhotosEvent extends Event {
    MapViewDataModel mapViewDataModel;

    public RemoveRequestPhotosEvent(MapViewDataModel mapViewDataModel) {
        this.mapViewDataModel = mapViewDataModel;
    }

    public MapViewDataModel getMapViewDataModel() {
        return mapViewDataModel;
    }
}
