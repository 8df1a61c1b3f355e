/*
 * Imports one media file, named by its path, into local photo or video records. seed loads every
 * stored Name so known files can be recognised, and then looks the path up in both the photo and
 * video media-store tables. Before the batches are built, a cached location for that path is
 * attached to the first matching entry. run sends any batches to the server and refreshes the
 * analytics model counts.
 */
package com.brivora.shoto.threads.workers;

import android.database.Cursor;
import android.location.Location;
import android.util.SparseArray;

import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.CursorUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundPhotoImporter extends PhotoCreatorWorker {

    String path;

    public BackgroundPhotoImporter(String path) {
        this.path = path;
    }

    @Override
    public void seed() {

        // The 1=1 filter matches all rows, so every stored photo and video Name goes into the
        // inherited alreadySavedPaths before the cursors are read.
        List<String> photoRecords = ModelUtil.search(Photo.class, "Name", "1=1", new String[]{});
        List<String> videoRecords = ModelUtil.search(Video.class, "Name", "1=1", new String[]{});

        alreadySavedPaths.addAll(photoRecords);
        alreadySavedPaths.addAll(videoRecords);

        // Look up the media store entries for this single file path
        CursorUtil cursorUtil = new CursorUtil();

        // Matches media-store rows whose _data column equals the path exactly.
        Cursor photoCursor = cursorUtil.getPhotoCursor("_data = ?", new String[]{path});

        if (photoCursor != null) {
            SparseArray<JSONObject> photoDatumList = new SparseArray<>();

            iteratePhotoCursor(photoCursor, photoDatumList);

            // The location is only added when the global cache holds an entry for this exact path,
            // and only to the first entry in the list.
            if (photoDatumList.size() > 0 && GlobalCache.getInstance().getLocationHashMap()
                    .containsKey(path)) {
                JSONObject photo = photoDatumList.valueAt(0);

                Location location = GlobalCache.getInstance().getLocationHashMap().get(path);

                if (locationValid(location.getLatitude(), location.getLongitude())) {
                    try {
                        JSONArray loc = new JSONArray();
                        // Longitude goes before latitude, the usual GeoJSON order.
                        loc.put(location.getLongitude());
                        loc.put(location.getLatitude());

                        photo.put("loc", loc);
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }
                }
            }

            createPhotoBatches(photoDatumList);
        }

        // The video table is queried even when the photo lookup found a match.
        Cursor videoCursor = cursorUtil.getVideoCursor("_data = ?", new String[]{path});

        if (videoCursor != null) {
            SparseArray<JSONObject> videoDatumList = new SparseArray<>();

            iterateVideoCursor(videoCursor, videoDatumList);

            if (videoDatumList.size() > 0 && GlobalCache.getInstance().getLocationHashMap()
                    .containsKey(path)) {
                JSONObject video = videoDatumList.valueAt(0);

                Location location = GlobalCache.getInstance().getLocationHashMap().get(path);

                if (locationValid(location.getLatitude(), location.getLongitude())) {
                    try {
                        JSONArray loc = new JSONArray();
                        loc.put(location.getLongitude());
                        loc.put(location.getLatitude());

                        video.put("loc", loc);
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }
                }
            }

            createVideoBatches(videoDatumList);
        }
    }

    @Override
    public void run() {
        try {
            seed();

            // Skips the network post and the count refresh when neither cursor produced any data.
            if (photosDatum.length() > 0 ||
                    videosDatum.length() > 0) {

                postBatches(photosDatum, videosDatum, photoNames, videoNames);

                AnalyticsLib.setModelCounts();
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }
}
