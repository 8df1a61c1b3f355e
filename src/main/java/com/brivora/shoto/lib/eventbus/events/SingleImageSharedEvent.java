/*
 * Event about a shared asset. The one-argument constructor sets only the asset id, leaving isPhoto
 * false, model null and success null. The full constructor also records the photo flag, the
 * ActiveAndroid model and the outcome.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.activeandroid.Model;

public class SingleImageSharedEvent extends Event {
    private String assetId;
    private boolean isPhoto;
    private Model model;
    /**
     * success is a boxed Boolean, so unboxing getSuccess() on an event from the short constructor
     * throws.
     */
    private Boolean success;

    public SingleImageSharedEvent(String assetId) {
        this.assetId = assetId;
    }

    public SingleImageSharedEvent(String assetId, boolean isPhoto, Model model,Boolean success) {
        this.assetId = assetId;
        this.isPhoto = isPhoto;
        this.model = model;
        this.success = success;
    }

    public String getAssetId() {
        return assetId;
    }

    public boolean isPhoto() {
        return isPhoto;
    }

    public Model getModel() {
        return model;
    }

    public Boolean getSuccess() {
        return success;
    }
}
