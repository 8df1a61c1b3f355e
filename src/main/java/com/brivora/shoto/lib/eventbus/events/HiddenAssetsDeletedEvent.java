/*
 * Event subclass carrying a Set of AssetInterface objects; getAssets returns the same set
 * reference the constructor received.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.interfaces.AssetInterface;

import java.util.Set;

public class HiddenAssetsDeletedEvent extends Event {

    private Set<AssetInterface> assets;

    public HiddenAssetsDeletedEvent(Set<AssetInterface> assets) {
        this.assets = assets;
    }

    public Set<AssetInterface> getAssets() {
        return assets;
    }
}
