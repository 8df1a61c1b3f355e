package com.brivora.shoto.lib.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileUtilTest {

    @Test
    public void scalingKeepsTheAspectRatio() {
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);

        Bitmap fit = FileUtil.createScaledBitmap(wide, 300, 300, FileUtil.ScalingLogic.FIT);
        assertEquals(300, fit.getWidth());
        assertEquals(150, fit.getHeight());

        Bitmap crop = FileUtil.createScaledBitmap(wide, 300, 300, FileUtil.ScalingLogic.CROP);
        assertEquals(300, crop.getWidth());
        assertEquals(300, crop.getHeight());

        // decoding 4000x2000 for a 500x500 crop needs the height, for a fit the width
        assertEquals(4, FileUtil.calculateSampleSize(4000, 2000, 500, 500, FileUtil.ScalingLogic.CROP));
        assertEquals(8, FileUtil.calculateSampleSize(4000, 2000, 500, 500, FileUtil.ScalingLogic.FIT));
    }
}
