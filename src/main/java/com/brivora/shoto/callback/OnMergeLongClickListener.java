package com.brivora.shoto.callback;

import com.brivora.shoto.models.Face;

/**
 * Notifies that a long click has occurred
 */
public interface OnMergeLongClickListener {

    /**
     * Receives the long-clicked face together with an active flag.
     */
    public void onLongClickListener(boolean active, Face face);
}
