/*
 * Event carrying a set of assets, stored as the same set instance the caller passed to the
 * constructor.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.interfaces.AssetInterface;

import java.util.Set;

public class AssetsHideEvent extends Event {
    Set<AssetInterface> assets;

    public AssetsHideEvent(Set<AssetInterface> assets) {
        this.assets = assets;
    }

    public Set<AssetInterface> getAssets() {
        return assets;
    }
}
