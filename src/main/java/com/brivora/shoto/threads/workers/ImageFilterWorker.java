/*
 * Registers a filtered image with the server as a new photo. run first calls getPath, which reads
 * the MediaStore row for the filtered image's content Uri and fills bytes and index, so it must
 * run before createPhoto, which reads both fields. While a FileBarrier write mark is held on that
 * path, createPhoto posts the start time, id and location of the source photo along with these
 * values. On success the returned record is stored locally, tied to the source photo's album and
 * to the local file. Unless an exception is thrown first, album events are posted whether or not
 * the request succeeded.
 */
package com.brivora.shoto.threads.workers;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.barriers.FileBarrier;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.models.Photo;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class ImageFilterWorker extends Worker {

    /**
     * Byte size of the filtered image from MediaStore, set by getPath; it stays 0 if the query
     * fails before reading it.
     */
    long bytes = 0;
    /**
     * MediaStore _ID of the filtered image, sent as "index" and stored as the new photo's localId.
     */
    int index = 0;
    Photo photo;
    /**
     * Set only when the server post succeeds, so getNewPhoto returns null after a failed or
     * unfinished run.
     */
    Photo newPhoto;

    /**
     * Content Uri that getPath queries for the file path, size and id.
     */
    Uri filteredPhoto;

    public ImageFilterWorker(Photo photo, Uri filteredPhoto) {
        this.photo = photo;
        this.filteredPhoto = filteredPhoto;
    }

    /**
     * Reads the first row of the query for the DATA, SIZE and _ID columns. Any exception, such as
     * a missing column from getColumnIndexOrThrow, is reported and leaves path null, with bytes
     * and index keeping their earlier values; the cursor is closed in finally either way.
     */
    private String getPath() {
        String path = null;
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media._ID};

            cursor = CustomApplication.getContext().getContentResolver()
                    .query(filteredPhoto, proj, null, null, null);
            int columnIndex_ID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int column_size = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            // With no rows, the getString below throws, and the catch reports it.
            cursor.moveToFirst();

            path = cursor.getString(column_index);
            bytes = cursor.getLong(column_size);
            index = cursor.getInt(columnIndex_ID);

        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Builds the request from the source photo and the values getPath stored, posts it, and on
     * success saves the server's photo locally. Every exception is reported here rather than
     * thrown to run.
     */
    private void createPhoto(String path) {

        try {

            RequestParams params = new RequestParams();
            params.put("started_at", photo.startedAt);
            params.put("photo_id", photo.photoId);

            params.put("bytes", bytes);
            params.put("index", index);


            JSONArray location = photo.getLocation();

            // The "loc" parameter is added only when the source photo has location entries.
            if (location.length() > 0) {
                params.put("loc", location);
            }

            SyncAPI api = SyncAPI.getInstance();

            String response = api.post(new Request(SyncAPI.getUserUrlV2("/photos"), "users/photos"), params);

            if (api.getSuccess()) {
                // The record built from the response is then given local values: the source
                // photo's album, the MediaStore id and the file path, before it is saved.
                newPhoto = Photo.updateOrCreate(JsonUtil.convertJson(JsonUtil.safeJsonObject(response)));
                newPhoto.albumId = photo.albumId;
                newPhoto.localId = index;
                newPhoto.name = path;
                newPhoto.save();
            }

            // These events are posted even when the request did not succeed, so listeners refresh
            // that album either way.
            EventBus.getDefault().post(new AlbumPhotosChangedEvent(photo.albumId));
            // AlbumCreatedEvent takes a set of album ids; here it holds only the source photo's
            // album.
            Set<String> set=new HashSet<>();
            set.add(photo.albumId);
            EventBus.getDefault().post(new AlbumCreatedEvent(set));
        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
        }
    }

    @Override
    public void run() {
        // Without a source photo there is nothing to register, and run returns before any logging
        // or querying.
        if (photo == null) {
            return;
        }

        LogUtil.controlledLog(this.getClass().getSimpleName(), "Beginning");
        String path = getPath();

        // checkWriting is called on the path before setWriting marks it, so this worker's mark
        // follows whatever the barrier reports for that path.
        FileBarrier.checkWriting(path);

        FileBarrier.setWriting(path);
        try {

            createPhoto(path);

            // createPhoto catches Exception internally, so this call is normally reached after it
            // returns and the path's write mark is cleared.
            FileBarrier.finishedWriting(path);
        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
        }

        LogUtil.controlledLog(this.getClass().getSimpleName(), "FINISHED");
    }

    public Photo getNewPhoto() {
        return newPhoto;
    }
}
