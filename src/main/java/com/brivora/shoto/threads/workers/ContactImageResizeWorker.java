/*
 * Copies a contact's full-size photo from the contacts provider to a medium file, then writes a
 * JPEG thumbnail next to it. run builds both paths from the contact id and calls
 * retrieveContactPhoto to fill the medium file. If that file exists, it decodes it, center-crops
 * images of at least 300 by 300 pixels down to 300 by 300, and saves the result as the thumbnail.
 * Errors are reported and not thrown.
 */
package com.brivora.shoto.threads.workers;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.barriers.FileBarrier;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class ContactImageResizeWorker extends Worker {

    String contactId;
    String imageUri;

    public ContactImageResizeWorker(String contactId, String uri) {
        super();
        this.contactId = contactId;
        this.imageUri = uri;
    }


    /**
     * imageUri is parsed as a numeric contact id; a non-numeric value throws
     * NumberFormatException, which is not caught here and reaches the catch in run.
     */
    private void retrieveContactPhoto(String filePath) {

        try {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(imageUri));

            InputStream image = ContactsContract.Contacts.openContactPhotoInputStream(CustomApplication
                    .getContext().getContentResolver(), contactUri, true);

            if (image != null) {
                // Waits for any other writer of this path before claiming it; the finally block
                // releases the claim even when the copy fails.
                FileBarrier.checkWriting(filePath);
                FileBarrier.setWriting(filePath);
                OutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(filePath);

                    // The streams are closed here and again in finally; closeQuietly ignores the
                    // second close.
                    IOUtils.copy(image, fOut);
                    fOut.flush();
                    fOut.close();
                    image.close();
                } finally {
                    IOUtils.closeQuietly(fOut);
                    IOUtils.closeQuietly(image);
                    FileBarrier.finishedWriting(filePath);
                }
            }

        } catch (IOException e) {
            ExceptionHandler.sendException(e);
        }
    }

    @Override
    public void run() {
        LogUtil.controlledLog(this.getClass().getSimpleName(), "Beginning ");
        // Both values are needed: contactId to build the paths and imageUri to find the photo.
        if (TextUtils.isEmpty(contactId) || TextUtils.isEmpty(imageUri)) {
            return;
        }

        try {

            String thumbnails = UploadContactImageWorker.getThumbnailPath(contactId);
            String mediums = UploadContactImageWorker.getMediumPath(contactId);

            retrieveContactPhoto(mediums);

            // The file may be absent because the contact has no photo; an older medium file at
            // this path would still be used.
            if ((new File(mediums)).exists()) {

                Bitmap b = BitmapFactory.decodeFile(mediums);

                Point point = FileUtil.getBitmapDimensions(mediums);
                // A 640 by 480 photo is cropped to 300 by 300, while a 200 by 400 photo is saved
                // unscaled.
                if (point.x >= 300 && point.y >= 300) {
                    b = FileUtil.createScaledBitmap(b, 300, 300, FileUtil.ScalingLogic.CROP);
                }

                if (b != null) {
                    FileOutputStream fos = new FileOutputStream(thumbnails);
                    // Writes JPEG at quality 100 over any existing thumbnail.
                    b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        LogUtil.controlledLog(this.getClass().getSimpleName(), "Finished ");
    }

} // End of ContactImageResizeWorker
