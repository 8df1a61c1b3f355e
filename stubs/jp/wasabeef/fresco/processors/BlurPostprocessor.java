// Stand-in for fresco-processors (jp.wasabeef.fresco.processors), which no registry serves.
// Blurs the decoded image in place with three box-blur passes of radius 25 (close to a Gaussian blur).
package jp.wasabeef.fresco.processors;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.request.BasePostprocessor;

public class BlurPostprocessor extends BasePostprocessor {

    private static final int RADIUS = 25;

    public BlurPostprocessor(Context context) {
    }

    @Override
    public void process(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] scratch = new int[Math.max(w, h)];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            for (int y = 0; y < h; y++) blurLine(pixels, y * w, 1, w, scratch);
            for (int x = 0; x < w; x++) blurLine(pixels, x, w, h, scratch);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Averages each of the n pixels at start, start + step, ... with its RADIUS neighbours each side. */
    private static void blurLine(int[] px, int start, int step, int n, int[] out) {
        long a = 0, r = 0, g = 0, b = 0;
        int count = 0;
        for (int i = -RADIUS; i < n; i++) {
            int add = i + RADIUS, drop = i - RADIUS - 1;
            if (add >= 0 && add < n) {
                int c = px[start + add * step];
                a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
                count++;
            }
            if (drop >= 0 && drop < n) {
                int c = px[start + drop * step];
                a -= c >>> 24; r -= (c >> 16) & 0xFF; g -= (c >> 8) & 0xFF; b -= c & 0xFF;
                count--;
            }
            if (i >= 0)
                out[i] = (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
        }
        for (int i = 0; i < n; i++) px[start + i * step] = out[i];
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public CacheKey getPostprocessorCacheKey() {
        return new SimpleCacheKey("blur=" + RADIUS);
    }
}
