package com.brivora.shoto.lib.collage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivora.shoto.lib.collage.data.CollageRegionData;
import com.brivora.shoto.lib.collage.utils.CollageRegion;
import com.brivora.shoto.lib.util.ExifUtil;
import com.brivora.shoto.lib.util.FileUtil;

/**
 * Decodes an image for one region, subsampled to about the size the region has in the rendered
 * collage and turned upright. Runs on the calling thread.
 */
public class CollageBigImageLoaderNC {
    private final CollageRegion region;
    private final String imagePath;

    public CollageBigImageLoaderNC(CollageRegion region, String imagePath) {
        this.region = region;
        this.imagePath = imagePath;
    }

    /**
     * Null when the file cannot be decoded.
     */
    public CollageRegionData performLoad() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int size = CollagePreviewCreatorLoaderNC.COLLAGE_SIZE;
        int regionWidth = Math.max(1, (int) ((region.getRight() - region.getLeft()) * size));
        int regionHeight = Math.max(1, (int) ((region.getBottom() - region.getTop()) * size));
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, FileUtil.calculateSampleSize(options.outWidth, options.outHeight,
                regionWidth, regionHeight, FileUtil.ScalingLogic.CROP));

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return null;
        }
        return new CollageRegionData(imagePath, ExifUtil.rotateBitmap(imagePath, bitmap));
    }
}
