/*
 * Opens an AssetInterface using the supplied Context.
 */
package com.brivora.shoto.interfaces;

import android.content.Context;

public interface OpenAssetInterface {
    void onOpenAsset(Context activity, AssetInterface asset);
}
