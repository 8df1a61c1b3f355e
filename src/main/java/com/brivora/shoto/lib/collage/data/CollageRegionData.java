package com.brivora.shoto.lib.collage.data;

import android.graphics.Bitmap;

/**
 * The image loaded for one region.
 */
public class CollageRegionData {
    private final String imagePath;
    private final Bitmap bitmap;

    public CollageRegionData(String imagePath, Bitmap bitmap) {
        this.imagePath = imagePath;
        this.bitmap = bitmap;
    }

    public String getImagePath() {
        return imagePath;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
