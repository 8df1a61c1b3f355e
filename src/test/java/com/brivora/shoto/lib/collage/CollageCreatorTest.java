package com.brivora.shoto.lib.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.brivora.shoto.lib.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageCreatorTest {

    @Test
    public void threePhotosFillTheirRegions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        List<File> photos = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            photo.eraseColor(colors[i]);
            File file = new File(context.getCacheDir(), "photo" + i + ".png");
            FileUtil.writeBitmap(photo, file.getAbsolutePath());
            photos.add(file);
        }

        String path = new CollageCreator().createCollage(photos, photos.size() - 1, context);

        assertNotNull(path);
        Bitmap collage = BitmapFactory.decodeFile(path);
        int size = collage.getWidth();
        // the three-photo layout: a left column, and a right column split into top and bottom
        assertColor(Color.RED, collage.getPixel(size / 4, size / 2));
        assertColor(Color.GREEN, collage.getPixel(size * 3 / 4, size / 4));
        assertColor(Color.BLUE, collage.getPixel(size * 3 / 4, size * 3 / 4));
        assertColor(Color.WHITE, collage.getPixel(size / 2, size / 2));
    }

    private static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 8);
        assertEquals(Color.green(expected), Color.green(actual), 8);
        assertEquals(Color.blue(expected), Color.blue(actual), 8);
    }
}
