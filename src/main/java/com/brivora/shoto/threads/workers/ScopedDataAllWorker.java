/*
 * Requests only the albums and photos parts of the user's data-all endpoint and writes just their
 * locations into the local Photo and Album tables. Each table is updated with one compiled UPDATE
 * statement that is reused for every row inside a single transaction. An AllDataFetchedEvent is
 * posted at the end whether or not the request succeeded, so listeners learn the fetch finished
 * even when nothing was written.
 */
package com.brivora.shoto.threads.workers;

import com.activeandroid.ActiveAndroid;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AllDataFetchedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteStatement;

public class ScopedDataAllWorker extends DataAllWorker {

    @Override
    public void run() {
        RequestParams params = new RequestParams();
        JSONArray filters = new JSONArray();
        filters.put("albums");
        filters.put("photos");
        params.put("filter", filters);
        SyncAPI sync = SyncAPI.getInstance();
        String result = sync.get(new Request(SyncAPI.getUserUrlV2("/data/all"), "data/all"), params);
        Boolean success = sync.getSuccess();
        if (success) {
            JSONObject jResult = JsonUtil.safeJsonObject(result);
            JSONArray jPhotos = JsonUtil.safeJsonArray(jResult, "photos");
            JSONArray jAlbums = JsonUtil.safeJsonArray(jResult, "albums");
            try {
                // If the photo step throws out of its own handling, the album step is skipped;
                // iterateObject catches loop errors itself, so this mainly covers compiling and
                // closing the statement.
                setPhotoLocations(jPhotos);
                setAlbumLocation(jAlbums);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }
        EventBus.getDefault().post(new AllDataFetchedEvent());
    }

    protected void setPhotoLocations(JSONArray jPhotos) {
        // Compiled once and closed in finally, so the statement is released even if iteration
        // throws.
        SQLiteStatement binds = ActiveAndroid.getDatabase().compileStatement("UPDATE OR FAIL Photo SET Location = ? WHERE PhotoId = ?");
        try {
            iterateObject(jPhotos, binds);
        } finally {
            binds.close();
        }
    }

    protected void setAlbumLocation(JSONArray jAlbums) {
        SQLiteStatement binds = ActiveAndroid.getDatabase().compileStatement("UPDATE OR FAIL Album SET Location = ? WHERE AlbumId = ?");
        try {
            iterateObject(jAlbums, binds);
        } finally {
            binds.close();
        }
    }

    protected void iterateObject(JSONArray jCollection, SQLiteStatement binds) {
        ActiveAndroid.beginTransaction();
        try {
            int size = jCollection.length();
            for (int i = 0; i < size; i += 1) {
                JSONObject jObj = jCollection.getJSONObject(i);
                JSONArray location = new JSONArray();
                Double lng = JsonUtil.safeJsonDouble(jObj, "lng");
                Double lat = JsonUtil.safeJsonDouble(jObj, "lat");
                // Location is stored as a JSON array of longitude then latitude: lng 151.2 and lat
                // -33.9 become [151.2,-33.9]. If either value is missing, the empty array [] is
                // written and replaces any earlier location.
                if (lng != null && lat != null) {
                    location.put(0, lng);
                    location.put(1, lat);
                }
                String[] bindArgs = new String[]{location.toString(), JsonUtil.safeJsonString(jObj, "id")};
                binds.bindAllArgsAsStrings(bindArgs);
                // UPDATE OR FAIL that matches no row changes nothing, so ids unknown locally are
                // passed over.
                binds.execute();
            }
            // Any exception in the loop skips this call, so endTransaction rolls back every row of
            // this collection, not only the failing one.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

}
