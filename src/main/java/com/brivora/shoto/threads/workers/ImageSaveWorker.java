/*
 * Writes a bitmap to a JPEG file and stamps its EXIF orientation. run marks the path in
 * FileBarrier, pads any odd width or height by one pixel, compresses at quality 90 (80 for
 * medium), closes the stream and clears the mark, then writes the orientation tag. The worker owns
 * the bitmap: it is recycled when run ends, whether or not the save succeeds, so callers must hand
 * over a copy they no longer need.
 */
package com.brivora.shoto.threads.workers;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.brivora.shoto.lib.barriers.FileBarrier;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.views.images.BaseImageView;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaveWorker extends Worker {

    String path;
    Bitmap bitmap;
    BaseImageView.size size;
    String orientation;

    /**
     * JPEG quality from 0 to 100; the constructor lowers it to 80 for the medium size.
     */
    int quality = 90;

    public ImageSaveWorker(Bitmap bitmap, String path, String orientation, BaseImageView.size size) {
        this.path = path;
        this.bitmap = bitmap;
        this.orientation = orientation;
        this.size = size;

        if(size == BaseImageView.size.medium) {
            quality = 80;
        }
    }

    public void run() {

        if (bitmap == null) {
            return;
        }

        FileOutputStream out = null;
        // Tracks whether this run still holds the barrier mark, so finally clears it once on
        // failure paths and not a second time after a normal finish.
        boolean writing = false;
        try {

            FileBarrier.checkWriting(path);
            FileBarrier.setWriting(path);
            writing = true;
            out = new FileOutputStream(path);

            // Scale to even dimensions before encoding
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            boolean encode = false;
            if(width % 2 != 0) {
                // For example, 301 by 200 becomes 302 by 200 and is rescaled with filtering; 300
                // by 200 is left untouched.
                width = width + 1;
                encode = true;
            }
            if(height % 2 != 0) {
                height = height + 1;
                encode = true;
            }
            if(encode) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                // The original is recycled as soon as the scaled copy exists; the field now points
                // to the copy, which finally recycles.
                bitmap.recycle();
                bitmap = scaled;
            }

            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            // The stream is closed here so the file is complete before the mark is cleared and
            // EXIF is written; the second close in finally has no effect on an already closed
            // stream.
            out.close();

            FileBarrier.finishedWriting(path);
            writing = false;

            // Runs after the barrier mark is cleared; an EXIF failure is reported by the catch and
            // leaves the JPEG in place.
            setOrientation();

        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (writing) {
                FileBarrier.finishedWriting(path);
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Writes the orientation string as given, such as the "1" that ImageResizeWorker passes, and
     * rewrites the file's attributes.
     */
    private void setOrientation() throws IOException {
        ExifInterface ei = new ExifInterface(path);
        ei.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        ei.saveAttributes();
    }
}
