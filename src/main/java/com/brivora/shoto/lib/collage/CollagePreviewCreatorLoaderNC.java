package com.brivora.shoto.lib.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.collage.data.CollageFillData;
import com.brivora.shoto.lib.collage.data.CollageRegionData;
import com.brivora.shoto.lib.collage.utils.CollageRegion;
import com.brivora.shoto.lib.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Renders a filled collage to a square JPEG in the app's public album, each image cut to fill its
 * region on a white background. Runs on the calling thread.
 */
public class CollagePreviewCreatorLoaderNC {
    /**
     * Side of the rendered collage in pixels.
     */
    static final int COLLAGE_SIZE = 1080;

    private final CollageFillData fillData;

    public CollagePreviewCreatorLoaderNC(Context context, CollageFillData fillData) {
        this.fillData = fillData;
    }

    /**
     * Returns the path of the written file, Pictures/ALBUM_NAME/COLLAGE_timeStamp.jpg.
     */
    public String performLoad() throws IOException {
        Bitmap collage = Bitmap.createBitmap(COLLAGE_SIZE, COLLAGE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collage);
        canvas.drawColor(Color.WHITE);

        for (CollageRegion region : fillData.getCollageRegions()) {
            CollageRegionData data = fillData.getRegionData(region);
            if (data == null) {
                continue;
            }
            int left = (int) Math.round(region.getLeft() * COLLAGE_SIZE);
            int top = (int) Math.round(region.getTop() * COLLAGE_SIZE);
            int width = (int) Math.round(region.getRight() * COLLAGE_SIZE) - left;
            int height = (int) Math.round(region.getBottom() * COLLAGE_SIZE) - top;
            Bitmap cell = FileUtil.createScaledBitmap(data.getBitmap(), width, height, FileUtil.ScalingLogic.CROP);
            canvas.drawBitmap(cell, left, top, null);
            cell.recycle();
        }

        File albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Constants.ALBUM_NAME);
        albumDir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String outputPath = new File(albumDir, "COLLAGE_" + timeStamp + ".jpg").getAbsolutePath();
        FileUtil.writeBitmap(collage, outputPath);
        collage.recycle();
        return outputPath;
    }
}
