/*
 * Event subclass for a favourite change, built either for one asset (id, photo flag, enabled flag)
 * or as a whole-list refresh request.
 */
package com.brivora.shoto.lib.eventbus.events;

public class FavouriteChangedEvent extends Event {
    private String assetId;
    private boolean isPhoto;
    private boolean isEnabled;
    private boolean refreshAll;

    public FavouriteChangedEvent(String assetId, boolean isPhoto, boolean isEnabled) {
        super();
        this.assetId = assetId;
        this.isPhoto = isPhoto;
        this.isEnabled = isEnabled;
        this.refreshAll = false;
    }

    /**
     * This form leaves assetId null and isPhoto and isEnabled false, so readers must check
     * isRefreshAll first to tell the two forms apart.
     */
    public FavouriteChangedEvent(boolean refreshAll) {
        this.refreshAll = refreshAll;
    }

    public String getAssetId() {
        return assetId;
    }

    public boolean isPhoto() {
        return isPhoto;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isRefreshAll() {
        return refreshAll;
    }
}
