/*
 * Saves a given bitmap to disk as a quality-100 JPEG and can also write an EXIF orientation tag.
 * When a friend is set, the file is that friend's avatar. Otherwise the file is named after the
 * type under the photo's resized folder, found from the photo id and user id. The three
 * constructors fill in either the friend or those photo fields.
 */
package com.brivora.shoto.threads.workers;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.models.Friend;

import java.io.File;
import java.io.FileOutputStream;

public class ImageDownloadWorker extends Worker {

    /**
     * A value of -1 skips the EXIF write. The value is unboxed when compared, so a null value
     * throws and ends in the catch block after the JPEG is already written.
     */
    Integer orientation;
    Bitmap bitmap;
    String photoId;
    String userId;
    String type;
    AssetInterface photo = null;
    Friend friend;

    public ImageDownloadWorker(
            Bitmap bitmap,
            AssetInterface element,
            String type,
            Integer orientation
    ) {
        this.photo = element;
        // element must not be null, because its ids are read right away.
        photoId = element.getAssetId();
        userId = element.getUserId();
        this.bitmap = bitmap;
        this.type = type;
        this.orientation = orientation;
    }

    public ImageDownloadWorker(Bitmap bitmap, Friend friend, Integer orientation) {
        this.friend = friend;
        this.bitmap = bitmap;
        this.orientation = orientation;
    }

    public ImageDownloadWorker(Bitmap bitmap, String photoId, String userId, String type, Integer orientation) {
        this.photoId = photoId;
        this.userId = userId;
        this.bitmap = bitmap;
        this.type = type;
        this.orientation = orientation;
    }

    /**
     * The friend path wins over the photo path. With no friend, the file is the type plus ".jpg",
     * for example "medium.jpg" when type is "medium".
     */
    private String getPath(){
        return friend != null ?
                FileUtil.getAvatarPath(friend.otherId) :
                FileUtil.getResizedBasePath(photoId, userId) + "/" + type + ".jpg";
    }

    @Override
    public void run() {

        LogUtil.controlledLog(this.getClass().getSimpleName(), "Beginning");

        try {
            String fileName = getPath();
            File image = new File(fileName);

            if (!image.exists())
                image.createNewFile();

            // The stream is closed in the finally block even if compress throws.
            FileOutputStream out = new FileOutputStream(image);
            try {
                this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }

            // save exif
            if(this.orientation != -1) {
                ExifInterface exifWriter = new ExifInterface(image.getAbsolutePath());
                exifWriter.setAttribute(ExifInterface.TAG_ORIENTATION, "" + this.orientation);
                exifWriter.saveAttributes();
            }

        } catch (Exception e) {
            // Any failure is reported and the worker still logs that it has finished.
            ExceptionHandler.sendException(e);
        }

        LogUtil.controlledLog(this.getClass().getSimpleName(), "Finished");
    }

}
