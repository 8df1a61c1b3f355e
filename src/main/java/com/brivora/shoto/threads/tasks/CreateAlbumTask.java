/*
 * Creates a new album on the server, then chains AddPhotosToAlbumTask to put the selected photos
 * into it. The constructor keeps only the Photo entries from the selection. doInBackground posts
 * the album details and, on success, starts the add task with the new id and a success message,
 * which that task shows as a toast once the photos are added. When creation fails, nothing further
 * happens.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateAlbumTask extends VoidTask {
    private Context             context;
    private String              albumName;
    private String              locationName;
    private String              latitude;
    private String              longitude;
    private String              albumId;
    private SetNotifier<AssetInterface>      assetInterfaceList;
    private ArrayList<Photo>    photos      = new ArrayList<>();

    public CreateAlbumTask(Context context, String albumName, String locationName, String latitude, String longitude, SetNotifier<AssetInterface> selectedPhotos) {
        this.albumName          = albumName;
        this.locationName       = locationName;
        this.latitude           = latitude;
        this.longitude          = longitude;
        this.assetInterfaceList = selectedPhotos;
        this.context            = context;

        // Keep only the photos.
        for (Object object : selectedPhotos) {
            if( object != null && object instanceof Photo)
                photos.add((Photo)object);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        SyncAPI instance = SyncAPI.getInstance();

        // Build the request parameters
        RequestParams p = new RequestParams();
        p.put("started_at"  , TimeUtil.getISODate());
        p.put("title"       , albumName);
        p.put("lat"         , latitude);
        p.put("lng"         , longitude);
        p.put("name"        , locationName);
        p.put("created_by"  , "user");
        // The coordinates go out twice: as separate lat and lng fields, and as a two-element loc
        // array in latitude, longitude order, both using the strings as given.
        JSONArray array = new JSONArray();
        array.put(latitude);
        array.put(longitude);
        p.put("loc", array);

        // Get the response
        String response = instance.post(new Request(SyncAPI.getUserUrlV2("/albums")), p);
        if (instance.getSuccess()){
            JSONObject json = JsonUtil.safeJsonObject(response);
            albumId         =  json.optString("id");
            // The message text is looked up now from the context; the chained task shows it only
            // if adding the photos succeeds.
            new AddPhotosToAlbumTask(albumId, photos, context.getString(R.string.new_album_created)).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
