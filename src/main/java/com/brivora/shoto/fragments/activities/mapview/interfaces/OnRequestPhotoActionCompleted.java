package com.brivora.shoto.fragments.activities.mapview.interfaces;

import com.brivora.shoto.models.Notification;

/**
 * Interface class for find the click of the photo requested cards.
 */
public interface OnRequestPhotoActionCompleted {
    /**
     * Called once a card's action completes, with the Notification that card belongs to.
     */
    void onActionCompleted(Notification notification);
}
