/*
 * Merges a selection of albums and trips into the album newAlbumId, first on the server and then
 * in the local database. The selection may hold Album, Trip or SmartAlbumData objects.
 * doInBackground flattens them into a list of album ids and a list of trip ids and sends both in
 * one PUT; only if that succeeds does it point local photo, video and share rows at the new album.
 * When the selection holds trips only, the merged album ids are also collected in
 * mergedTripAlbumIDs and the trips' album lists are emptied. onPostExecute then posts a
 * MergeAlbumStatusEvent with those ids, or shows a toast on failure.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;
import android.util.Log;

import com.activeandroid.query.Update;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.MergeAlbumStatusEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.pojo.SmartAlbumData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MergeAlbumTask extends VoidTask{

    /**
     * Mixed list. Every loop skips entries that are not Album, Trip or SmartAlbumData.
     */
    private ArrayList<Object> albums;
    private Context context;
    private String newAlbumId;
    private String newAlbumName;
    private boolean success = false;
    private Object selectedObject;
    /**
     * Only mergeTrips fills this list, so it stays empty unless the selection contains no plain
     * album.
     */
    private List<String> mergedTripAlbumIDs = new ArrayList<>();

    public MergeAlbumTask(Context context, ArrayList<Object> albums, String newAlbumName,
                          String newAlbumId, SetNotifier<Object> results, Object selectedObject) {
        this.albums = albums;
        this.context = context;
        this.newAlbumName = newAlbumName;
        this.newAlbumId = newAlbumId;
        this.selectedObject = selectedObject;
    }

    @Override
    protected Void doInBackground(Void... param) {

        JSONArray albumJSONArray = new JSONArray();
        JSONArray tripArray = new JSONArray();
        // Example: [Album "a1", Trip "t1" holding "a2" and "a3"] gives albumJSONArray
        // [{"id":"a1"},{"id":"a2"},{"id":"a3"}] and tripArray ["t1"].
        for (int i = 0; i < albums.size(); i++) {
            Object object = albums.get(i);
            if (object instanceof SmartAlbumData) {
                SmartAlbumData smartAlbumData = (SmartAlbumData) object;
                // An open trip is handled like a Trip: its trip id is recorded and its album ids
                // are expanded one by one.
                if (smartAlbumData.isOpenTrip()) {
                    try {
                        tripArray.put(smartAlbumData.getTrip().tripId);
                        JSONArray finalAlbumIds = smartAlbumData.getTrip().getAlbumIdsFromTrips(smartAlbumData.getTrip().albumIds);
                        if (finalAlbumIds != null && finalAlbumIds.length() > 0) {
                            for (int j = 0; j < finalAlbumIds.length(); j++) {
                                String id = finalAlbumIds.getString(j);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", id);
                                albumJSONArray.put(jsonObject);
                            }
                        }

                    } catch (JSONException e) {
                        // A JSONException stops only the current entry. Ids already added stay in
                        // the arrays, and the loop moves on to the next entry.
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // A non-trip SmartAlbumData is cast to Album here, so the cast fails for
                        // any other wrapped model.
                        jsonObject.put("id", ((Album) smartAlbumData.getModel()).getAlbumId());
                        albumJSONArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if (object instanceof Album) {
                Album albumObject = (Album) object;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", albumObject.getAlbumId());
                    albumJSONArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else if (object instanceof Trip) {
                Trip tripObject = (Trip) object;
                try {
                    tripArray.put(tripObject.tripId);
                    JSONArray finalAlbumIds = tripObject.getAlbumIdsFromTrips(tripObject.albumIds);

                    if (finalAlbumIds != null && finalAlbumIds.length() > 0) {
                        for (int j = 0; j < finalAlbumIds.length(); j++) {
                            String id = finalAlbumIds.getString(j);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("id", id);
                            albumJSONArray.put(jsonObject);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        SyncAPI api = SyncAPI.getInstance();
        Request request = new Request(SyncAPI.mergeAlbum("/albums/" + newAlbumId + "/merge"));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", newAlbumId);
            // The album batch is sent as the JSON text of the array, while trip_batch_ids is sent
            // as a nested array.
            jsonObject.put("batch", albumJSONArray.toString());
            jsonObject.put("trip_batch_ids", tripArray);
            JSONObject tempjson = new JSONObject();
            tempjson.put("title", newAlbumName);
            // The new title travels under album.title; mergeAlbumTrip writes the same title
            // locally.
            jsonObject.put("album", tempjson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        api.put(request, jsonObject);

        // Local rows change only after the server accepts the merge, so a failed request leaves
        // the database untouched.
        if (api.getSuccess()) {
            success = true;
            updateDataIntoLocalDatabase(albumJSONArray, tripArray);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        if (success) {
            EventBus.getDefault().post(new MergeAlbumStatusEvent("Items merged successfully.", mergedTripAlbumIDs));
        } else {
            ToastUtil.makeShortToast(context.getString(R.string.unable_to_merge));
        }
    }

    private void updateDataIntoLocalDatabase(JSONArray albumJsonArray, JSONArray tripJsonArray) {
        // With at least one plain album, only the rows are moved. With trips only, mergeTrips also
        // records the album ids and empties the trips.
        if (checkForAnyAlbumAvailable()) {
            mergeAlbumTrip();
        } else {
            mergeTrips(albumJsonArray, tripJsonArray);
        }
    }

    /**
     * Returns true at the first Album or non-trip SmartAlbumData. Trips and open trips never
     * count, and an empty selection gives false.
     */
    private boolean checkForAnyAlbumAvailable() {
        boolean isAlbumAvail = false;
        for (int i = 0; i < albums.size(); i++) {
            Object object = albums.get(i);
            if (object instanceof SmartAlbumData) {
                SmartAlbumData smartAlbumData = (SmartAlbumData) object;
                if (!smartAlbumData.isOpenTrip()) {
                    isAlbumAvail = true;
                    break;
                }

            } else if (object instanceof Album) {
                isAlbumAvail = true;
                break;
            }
        }

        return isAlbumAvail;
    }

    private void mergeAlbumTrip() {
        ArrayList<Album> allAlbums = getAllAlbums();
        // Photo, video and share rows are updated one at a time by their ids. An album with
        // nothing in it only triggers the title update.
        for (Album albumObject : allAlbums) {
            List<Photo> photoInSelectedAlbum = albumObject.getPhotosFromAlbumId(albumObject.albumId);
            if (photoInSelectedAlbum != null && photoInSelectedAlbum.size() > 0) {
                for (Photo photo : photoInSelectedAlbum) {
                    new Update(Photo.class).set("AlbumId = ?", newAlbumId)
                            .where("PhotoId = ?", photo.photoId).execute();
                }
            }

            List<Video> videoInSelectedAlbum = albumObject.getVideosFromAlbumId(albumObject.albumId);
            if (videoInSelectedAlbum != null && videoInSelectedAlbum.size() > 0) {
                for (Video video : videoInSelectedAlbum) {
                    new Update(Video.class).set("AlbumId = ?", newAlbumId)
                            .where("VideoId = ?", video.videoId).execute();
                }
            }

            List<Share> sharesInAlbum = albumObject.getAllSharesFromAlbumId(albumObject.albumId);
            if (sharesInAlbum != null && sharesInAlbum.size() > 0) {
                for (Share share : sharesInAlbum) {
                    new Update(Share.class).set("AlbumId = ?", newAlbumId)
                            .where("ShareId = ?", share.shareId).execute();
                }
            }
            // This runs once per album with the same values, so the result matches a single
            // update. With no albums at all, the title is never written locally.
            new Update(Album.class).set("Title = ?", newAlbumName)
                    .where("AlbumId = ?", newAlbumId).execute();
        }
    }

    /**
     * Here trips are expanded through getTripAlbums, whereas doInBackground uses
     * getAlbumIdsFromTrips on albumIds, so the two lists come from different calls. An album
     * listed both directly and inside a trip appears twice, which only repeats identical updates.
     */
    private ArrayList<Album> getAllAlbums() {
        ArrayList<Album> allAlbums = new ArrayList<>();
        for (int i = 0; i < albums.size(); i++) {
            Object object = albums.get(i);
            if (object instanceof SmartAlbumData) {
                SmartAlbumData smartAlbumData = (SmartAlbumData) object;
                if (smartAlbumData.isOpenTrip()) {
                    List<Album> albumSelectedAlbums = smartAlbumData.getTrip().getTripAlbums();
                    if (albumSelectedAlbums != null && albumSelectedAlbums.size() > 0) {
                        allAlbums.addAll(albumSelectedAlbums);
                    }
                } else {
                    allAlbums.add((Album) smartAlbumData.getModel());
                }

            } else if (object instanceof Album) {
                allAlbums.add((Album) object);

            } else if (object instanceof Trip) {
                List<Album> albumSelectedAlbums = ((Trip) object).getTripAlbums();
                if (albumSelectedAlbums != null && albumSelectedAlbums.size() > 0) {
                    allAlbums.addAll(albumSelectedAlbums);
                }
            }
        }
        return allAlbums;
    }

    private void mergeTrips(JSONArray albumJsonArray, JSONArray tripJsonArray) {
        mergeAlbumTrip();
        // Cleared first so the list holds only this run's ids. optString yields "" for an entry
        // that has no id.
        mergedTripAlbumIDs.clear();
        try {
            for (int j = 0; j < albumJsonArray.length(); j++) {
                mergedTripAlbumIDs.add(albumJsonArray.getJSONObject(j).optString("id"));
                Log.e(">>>>>", albumJsonArray.getJSONObject(j).optString("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Each merged trip keeps its row, but its AlbumIds column is set to an empty JSON
            // array.
            for (int i = 0; i < tripJsonArray.length(); i++) {
                new Update(Trip.class).set("AlbumIds = ?", new JSONArray())
                        .where("TripId = ?", tripJsonArray.get(i)).execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
