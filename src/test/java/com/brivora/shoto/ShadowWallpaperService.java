package com.brivora.shoto;

import android.app.IWallpaperManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of the phone's wallpaper service: keeps the picture set last. Robolectric's own
 * shadow of WallpaperManager names a class of a newer Android (android.app.wallpaper.WallpaperDescription),
 * so with sdk 35 WallpaperManager can't load. Use with {@code @Config(shadows = ShadowWallpaperService.class)}.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperService {
    public static volatile Bitmap wallpaper;

    @Implementation
    protected void __constructor__(IWallpaperManager service, Context context, Handler handler) {
    }

    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
        wallpaper = fullImage;
        return 1;
    }
}
