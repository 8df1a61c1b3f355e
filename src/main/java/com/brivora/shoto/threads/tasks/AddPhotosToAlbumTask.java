/*
 * Adds photos to an existing album on the server, then mirrors the result in the local database.
 * doInBackground posts the album id with the photo ids and an empty video list. When SyncAPI
 * reports success, it refreshes the stored Album from the returned "album" object and writes the
 * album id into each photo's row. onPostExecute shows the success toast only after a successful
 * call, but posts NewAlbumCreatedEvent in every case.
 */
package com.brivora.shoto.threads.tasks;

import com.activeandroid.query.Update;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.NewAlbumCreatedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPhotosToAlbumTask extends VoidTask {
    private String              albumId;
    private ArrayList<Photo>    photos      = new ArrayList<>();
    private String              successMsg;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the main
     * thread.
     */
    private boolean             success     = false;


    public AddPhotosToAlbumTask(String albumId, ArrayList<Photo> photos, String successMessage) {
        this.albumId    = albumId;
        this.photos     = photos;
        this.successMsg = successMessage;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SyncAPI instance = SyncAPI.getInstance();

        // Create json object
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", albumId);
            // This task never adds videos, so the server always receives an empty video id list.
            jsonObject.put("video_ids", new JSONArray());

            JSONArray photo_ids = new JSONArray();
            for (int i = 0; i < photos.size(); i++) {
                photo_ids.put(photos.get(i).photoId);
            }
            jsonObject.put("photo_ids", photo_ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Get the response
        String response = instance.post(new Request(SyncAPI.getUserUrlV2("/albums/add_media")), jsonObject);
        // Local changes happen only on success; after a failed post the database is left as it was
        // and success stays false.
        if (instance.getSuccess()){
            success = true;
            // Update the local album.
            JSONObject retrieved = JsonUtil.safeJsonObject(response);
            JSONObject json      = JsonUtil.safeJsonObject(retrieved.optJSONObject("album").toString());

            Album.updateOrCreate(JsonUtil.convertJson(json));

            // Set the album Id in the photos within local database.
            setAlbumIDinPhotos(albumId);
        }

        return null;
    }

    private void setAlbumIDinPhotos(String albumId) {
        for (Photo photo : photos) {
            // One UPDATE per photo, matched on the PhotoId column rather than the local row id, so
            // a photo with no stored row matches nothing.
            new Update(Photo.class).set("AlbumId = ?", albumId).where("PhotoId = ?", photo.photoId).execute();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if(success) {
            ToastUtil.makeShortToast(successMsg);
        }

        // Posted after a failure too, so a listener cannot take it as proof that the photos were
        // added.
        EventBus.getDefault().post(new NewAlbumCreatedEvent(albumId));
    }
}
