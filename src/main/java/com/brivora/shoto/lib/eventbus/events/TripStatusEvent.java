/*
 * Event carrying a trip id, its States.status value and a list of assets. The list reference is
 * stored and returned as is, so later changes the caller makes to that list show through
 * getAssets.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;

import java.util.List;

public class TripStatusEvent extends Event {
    private String tripId;
    private States.status status;
    private List<AssetInterface> assets;

    public TripStatusEvent(String tripId, States.status status, List<AssetInterface> assets) {
        this.tripId = tripId;
        this.status = status;
        this.assets = assets;
    }

    public String getTripId() {
        return tripId;
    }

    public States.status getStatus() {
        return status;
    }

    public List<AssetInterface> getAssets() {
        return assets;
    }
}
