/*
 * Opens one asset, all assets, or an asset given by a URL string.
 */
package com.brivora.shoto.interfaces;

public interface GroupPhotosCallback {
    void onOpenAsset(AssetInterface asset);

    void onOpenAllAssets();

    void onOpenAssetWithUrl(String url);
}
