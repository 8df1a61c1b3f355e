package com.brivora.shoto.interfaces;

/**
 * Handles a tap on a hidden photo, or a swap request carrying an asset id and a friend's mobile
 * number.
 */
public interface ReceivedPhotoOnClickInterface {
    void hiddenPhotoOnClick(AssetInterface asset);

    void handleSwapClick(String assetId, String friendMobileNumber);
}
