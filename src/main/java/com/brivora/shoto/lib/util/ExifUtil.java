/*
 * Rotates or mirrors a decoded bitmap to match the EXIF orientation tag of its source file.
 * rotateBitmap gets the tag from getExifOrientation, which reaches android.media.ExifInterface
 * through reflection and falls back to 1 on any reflection failure. For values 2 to 8 it builds a
 * Matrix, creates a transformed copy and recycles the input, so after a change callers must use
 * only the returned bitmap. For 1, unknown values, out-of-memory or an IOException, the input is
 * returned as it was.
 */
package com.brivora.shoto.lib.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ExifUtil {
    public static Bitmap rotateBitmap(String src, Bitmap bitmap) {
        try {
            int orientation = getExifOrientation(src);

            // Returns the same object with no copy, as does the default branch.
            if (orientation == 1) {
                return bitmap;
            }

            Matrix matrix = new Matrix();
            switch (orientation) {
                case 2:
                    matrix.setScale(-1, 1);
                    break;
                case 3:
                    matrix.setRotate(180);
                    break;
                case 4:
                    // Rotating 180 and then mirroring horizontally amounts to a vertical flip: (x,
                    // y) maps to (-x, -y), then to (x, -y).
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case 5:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case 6:
                    // For the 90-degree cases the copy swaps width and height, so a 4000x3000
                    // input becomes 3000x4000.
                    matrix.setRotate(90);
                    break;
                case 7:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case 8:
                    matrix.setRotate(-90);
                    break;
                default:
                    return bitmap;
            }

            try {
                // With filter set to true the transformed pixels are smoothed; createBitmap shifts
                // the rotated result back into positive coordinates.
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // Frees the source right away; after this the caller's reference to it can no
                // longer be drawn.
                bitmap.recycle();
                return oriented;
            } catch (OutOfMemoryError e) {
                // We have no memory to rotate. Return the original bitmap.
                ExceptionHandler.sendException(e);
            }
        } catch (IOException e) {
            ExceptionHandler.sendException(e);
        }

        return bitmap;
    }

    private static int getExifOrientation(String src)
            throws IOException {
        // Defaults to 1, so any failure below leaves the bitmap untouched.
        int orientation = 1;

        try {
            Class<?> cls = Class.forName("android.media.ExifInterface");
            Object exif = cls.getConstructor(String.class).newInstance(src);
            Method getAttributeInt = cls.getMethod("getAttributeInt", String.class,
                    int.class);
            Field tagOrientationField = cls.getField("TAG_ORIENTATION");
            String tagOrientation = (String) tagOrientationField.get(null);
            // The last argument is the value returned when the file has no orientation tag.
            orientation = (Integer) getAttributeInt.invoke(exif, tagOrientation, 1);
        } catch (ClassNotFoundException e) {
            ExceptionHandler.sendException(e);
        } catch (SecurityException e) {
            ExceptionHandler.sendException(e);
        } catch (NoSuchMethodException e) {
            ExceptionHandler.sendException(e);
        } catch (IllegalArgumentException e) {
            ExceptionHandler.sendException(e);
        } catch (InstantiationException e) {
            ExceptionHandler.sendException(e);
        } catch (IllegalAccessException e) {
            ExceptionHandler.sendException(e);
        } catch (InvocationTargetException e) {
            ExceptionHandler.sendException(e);
        } catch (NoSuchFieldException e) {
            ExceptionHandler.sendException(e);
        }

        return orientation;
    }
}
