package com.brivora.shoto.interfaces;

/**
 * Handles a tap on a hidden photo, or a swap request carrying an album id and a friend's id.
 */
public interface ReceivedPhotoOnClickInterface {
    void hiddenPhotoOnClick(AssetInterface asset);

    void handleSwapClick(String albumId, String friendId);
}
