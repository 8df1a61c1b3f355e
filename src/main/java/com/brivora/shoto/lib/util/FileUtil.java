package com.brivora.shoto.lib.util;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Environment;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Video;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's file locations (resized copies, avatars, downloads) and file and bitmap helpers.
 */
public class FileUtil {

    /**
     * CROP fills the whole target and cuts off what overflows; FIT keeps the whole source inside
     * the target.
     */
    public enum ScalingLogic {
        CROP, FIT
    }

    /**
     * The app's own storage: the folder resized copies live in.
     */
    public static String getBasePath() {
        return Util.getResizedImagePath();
    }

    public static String getAvatarPath(String userId) {
        return getBasePath() + "/Users/" + userId + "/avatar.jpg";
    }

    /**
     * Folder of an asset's resized copies (thumbnail, medium, large, richMedia), created if
     * missing.
     */
    public static String getResizedBasePath(AssetInterface asset) {
        String kind = asset instanceof Video ? "/Videos/" : "/Photos/";
        return makeDirs(getBasePath() + "/Users/" + asset.getUserId() + kind + asset.getAssetId());
    }

    public static String getResizedBasePath(String photoId, String userId) {
        return makeDirs(getBasePath() + "/Users/" + userId + "/Photos/" + photoId);
    }

    /**
     * Public gallery folder that downloaded photos and videos are saved to, created if missing.
     */
    public static String getDownloadPath() {
        return makeDirs(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Constants.ALBUM_NAME).getAbsolutePath());
    }

    public static String getDownloadPath(String assetId, String userId) {
        return getDownloadPath() + "/" + userId + "_" + assetId + ".jpg";
    }

    public static String getVideoDownloadPath(String assetId, String userId) {
        return getDownloadPath() + "/" + userId + "_" + assetId + ".mp4";
    }

    /**
     * Name of the folder holding the file, e.g. "Screenshots" for /Pictures/Screenshots/a.png. The
     * sources the library tabs look for by name read as those names: "WhatsApp" for any of
     * WhatsApp's media folders and "camera" for the camera's.
     */
    public static String getFolderName(String path) {
        if (path.contains("WhatsApp")) {
            return "WhatsApp";
        }
        File parent = new File(path).getParentFile();
        String name = parent != null ? parent.getName() : "";
        return "Camera".equalsIgnoreCase(name) ? "camera" : name;
    }

    /**
     * Creates the folder with a .nomedia file, so the gallery does not index it.
     */
    public static void createNoMedia(String folderPath) {
        try {
            File noMedia = new File(makeDirs(folderPath), ".nomedia");
            if (!noMedia.exists()) {
                noMedia.createNewFile();
            }
        } catch (IOException e) {
            ExceptionHandler.sendException(e);
        }
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Copies src over dst, creating dst's folder. A null buffer uses an 8 KB one.
     */
    public static void copyFile(File src, File dst, byte[] buffer) throws IOException {
        if (buffer == null) {
            buffer = new byte[8192];
        }
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Writes the bitmap as PNG for a .png path, else as JPEG.
     */
    public static void writeBitmap(Bitmap bitmap, String path) throws IOException {
        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(format, 90, out);
        }
    }

    public static Point getBitmapDimensions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2) of the photo as it is
     * shown, its EXIF rotation applied; 0 for a square or unreadable image.
     */
    public static int getCameraPhotoOrientation(String path) {
        Point size = getBitmapDimensions(path);
        try {
            int rotation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (rotation >= ExifInterface.ORIENTATION_TRANSPOSE) {
                size.set(size.y, size.x);
            }
        } catch (IOException e) {
            ExceptionHandler.sendException(e);
        }
        if (size.x <= 0 || size.y <= 0 || size.x == size.y) {
            return Configuration.ORIENTATION_UNDEFINED;
        }
        return size.y > size.x ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Capture time from the EXIF data in ms, or 0 when it has none.
     */
    public static long getDateTaken(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (date == null) {
            date = exif.getAttribute(ExifInterface.TAG_DATETIME);
        }
        if (date == null) {
            return 0;
        }
        try {
            Date parsed = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date);
            return parsed != null ? parsed.getTime() : 0;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * inSampleSize that decodes a srcWidth x srcHeight image no smaller than needed for
     * createScaledBitmap with the same logic.
     */
    public static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        float srcAspect = (float) srcWidth / srcHeight;
        float dstAspect = (float) dstWidth / dstHeight;
        boolean widthLimits = (srcAspect > dstAspect) == (scalingLogic == ScalingLogic.FIT);
        return widthLimits ? srcWidth / dstWidth : srcHeight / dstHeight;
    }

    /**
     * CROP gives exactly dstWidth x dstHeight, cut from the centre; FIT gives the largest size
     * with the source's aspect ratio that fits inside dstWidth x dstHeight.
     */
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        int srcWidth = unscaledBitmap.getWidth();
        int srcHeight = unscaledBitmap.getHeight();
        float srcAspect = (float) srcWidth / srcHeight;
        float dstAspect = (float) dstWidth / dstHeight;

        Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
        Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);
        if (scalingLogic == ScalingLogic.CROP) {
            if (srcAspect > dstAspect) {
                int cropWidth = (int) (srcHeight * dstAspect);
                srcRect.left = (srcWidth - cropWidth) / 2;
                srcRect.right = srcRect.left + cropWidth;
            } else {
                int cropHeight = (int) (srcWidth / dstAspect);
                srcRect.top = (srcHeight - cropHeight) / 2;
                srcRect.bottom = srcRect.top + cropHeight;
            }
        } else if (srcAspect > dstAspect) {
            dstRect.bottom = Math.max(1, Math.round(dstWidth / srcAspect));
        } else {
            dstRect.right = Math.max(1, Math.round(dstHeight * srcAspect));
        }

        Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        new Canvas(scaledBitmap).drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    private static String makeDirs(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }
}
