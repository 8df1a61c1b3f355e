package com.brivora.shoto.lib.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

public class BitmapUtil {

    /**
     * A width x height bitmap scaled to fill and cut from the centre of the source.
     */
    public static Bitmap centerCrop(Bitmap bitmap, int width, int height) {
        return ThumbnailUtils.extractThumbnail(bitmap, width, height);
    }
}
