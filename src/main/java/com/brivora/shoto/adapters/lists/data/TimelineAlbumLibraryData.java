/*
 * Loads the timeline's album lists from the local SQLite database on a background executor and
 * hands them to an AdapterDataControlsCallback as two categories: 0 for all qualifying albums and
 * 1 for received (invited) albums. getAlbums and getTrips follow the same path: set the fetching
 * flag, run raw queries that fill two lists and the allCount/receivedCount fields, then in
 * onPostExecute pass each list through setAdapterData and clear the flag. getTrips runs only once
 * the global cache holds trip data; otherwise it asks the cache to refresh trips and delivers
 * nothing.
 */
package com.brivora.shoto.adapters.lists.data;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.brivora.shoto.interfaces.AdapterDataControlsCallback;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.TimelineTabItemsCountChangedEvent;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.threads.queues.executors.TimelineExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class TimelineAlbumLibraryData{

    AdapterDataControlsCallback callback;

    /**
     * A new fetch starts only when none is running on this instance; a call made while one runs is
     * dropped, not queued.
     */
    protected Boolean shouldRefresh(){
        return !getCurrentlyFetching();
    }

    /**
     * Row counts of the latest queries. Both are reset at the start of each background load and
     * read by setAdapterData to tell an empty library from a non-empty one.
     */
    int allCount = 0;
    int receivedCount = 0;

    protected SQLiteDatabase getDatabase(){
        return ActiveAndroid.getDatabase();
    }

    private TimelineAlbumLibraryData(){

    }

    /**
     * Each call builds a fresh instance, so the fetching flag, counts and callback belong to that
     * instance and are not shared with other callers.
     */
    public static TimelineAlbumLibraryData getInstance(){
       return new TimelineAlbumLibraryData();
    }

    /**
     * Decides from both counts, not from the list passed in. If either query returned rows, the
     * list is delivered even when it is itself empty; only when both counts are zero is an empty
     * data set reported. Example: allCount 4 and receivedCount 0 gives onSetCursorData for
     * category 0 with four albums and for category 1 with an empty list. Either way the loader
     * state is switched off afterwards, so each fetch switches it off twice.
     */
    protected void setAdapterData(List<Album> data, int category){
        Boolean hasData = (allCount != 0 || receivedCount != 0);
        if(data != null && hasData){
            callback.onSetCursorData(data, category);
        }else if(!hasData){
            callback.onEmptyDataSet();
        }

        callback.onLoaderStateChanged(false);
    }

    /**
     * Guards against overlapping fetches. It is set true before a task is started and cleared in
     * onPostExecute, after both categories are delivered.
     */
    AtomicBoolean currentlyFetching = new AtomicBoolean(false);

    protected synchronized  Boolean getCurrentlyFetching(){
        return currentlyFetching.get();
    }

    protected synchronized void setCurrentlyFetching(Boolean value){
        currentlyFetching.set(value);
    }

    /**
     * setAdapterData calls the callback directly, so it has to be set before a fetch finishes.
     */
    public void setCallback(AdapterDataControlsCallback callback) {
        this.callback = callback;
    }

    public void getAlbums() {

        if(shouldRefresh()){

            // Set before the task is queued, so a second call arriving before the background work
            // starts is already refused.
            setCurrentlyFetching(true);

            new VoidTask(){

                List<Album> albums;
                List<Album> receivedAlbums;

                @Override
                protected Void doInBackground(Void... params) {
                    // Reset at the start of the background work, so a null cursor leaves a count
                    // at zero rather than a value from an earlier load.
                    allCount = 0;
                    receivedCount = 0;
                    albums = new ArrayList<Album>();
                    receivedAlbums = new ArrayList<Album>();
                    TimeUtil.Timer timer = new TimeUtil.Timer();

                    SQLiteDatabase db = getDatabase();

                    // Active albums with at least one active photo or video whose Network is not
                    // 6. Invited albums sort by CreatedAt and the others by StartedAt, newest
                    // first, in one combined order; Id is also exposed as _id.
                    String query =
                    "SELECT *, " +
                    "Id AS _id, " +
                    "(CASE WHEN (Invited = 1) THEN Album.CreatedAt ELSE Album.StartedAt END) AS SortColumn " +
                            "FROM Album" +
                            " WHERE Status = '" + States.status.active.value() + "' " +
                            "AND (" +
                                "EXISTS" +
                                " (SELECT Id FROM Photo" +
                                  " WHERE Photo.AlbumId = Album.AlbumId" +
                                  " AND Photo.Status = 'active' AND Photo.Network != 6" +
                                 ") OR " +
                                "EXISTS " +
                                "(SELECT Id FROM Video" +
                                " WHERE Video.AlbumId = Album.AlbumId" +
                                " AND Video.Status = 'active' AND Video.Network != 6" +
                                ")" +
                            ") ORDER BY SortColumn DESC ";

                    Cursor cursor = db.rawQuery(query, null);

                    if(cursor != null){
                        // allCount is the cursor's row count, taken before rows are read. With
                        // zero rows moveToFirst is false and the list stays empty.
                        allCount = cursor.getCount();
                        if(cursor.moveToFirst()){
                            do{
                                Album album = new Album();
                                album.loadFromCursor(cursor);
                                albums.add(album);
                            }while(cursor.moveToNext());
                        }

                        cursor.close();
                    }

                    // Posted from the background work with the number of qualifying albums, before
                    // the received query runs.
                    EventBus.getDefault().post(new TimelineTabItemsCountChangedEvent(1, allCount, "albums"));

                    timer.logDuration("GOT TIMELINE ALBUM LIBRARY DATA");

                    // The second query runs only if at least one active invited album exists.
                    // Otherwise receivedCount stays 0 and category 1 gets an empty list.
                    if(new Select().from(Album.class).where("Status ='active' AND Invited = 1").exists()){

                        //fetch received albums that contain at least one active photo or video
                        timer.beginTiming();

                        // Received albums are invited and active, with any active photo or video.
                        // Unlike the first query this one has no Network filter, and it always
                        // sorts by CreatedAt.
                        query =
                        "SELECT *, " +
                        "Id AS _id, " +
                        "Album.CreatedAt AS SortColumn " +
                                "FROM Album" +
                                        " WHERE Invited = 1 AND Status = '" + States.status.active.value() + "' " +
                                        "AND (" +
                                        "EXISTS" +
                                        " (SELECT Id FROM Photo" +
                                        " WHERE Photo.AlbumId = Album.AlbumId" +
                                        " AND Photo.Status = 'active'" +
                                        ") OR " +
                                        "EXISTS " +
                                        "(SELECT Id FROM Video" +
                                        " WHERE Video.AlbumId = Album.AlbumId" +
                                        " AND Video.Status = 'active'" +
                                        ")" +
                                        ") ORDER BY SortColumn DESC ";

                        cursor = db.rawQuery(query, null);

                        if(cursor != null){
                            receivedCount = cursor.getCount();
                            if(cursor.moveToFirst()){
                                do{
                                    Album album = new Album();
                                    album.loadFromCursor(cursor);
                                    receivedAlbums.add(album);
                                }while(cursor.moveToNext());
                            }

                            cursor.close();
                        }

                        timer.logDuration("GOT TIMELINE RECEIVED ALBUM LIBRARY DATA");
                    }

                    // Replaced on every getAlbums run with the distinct AlbumId values of shares
                    // whose CreatedStatus is recommended.
                    GlobalCache.getInstance().setAlbumIdsWithShares(ModelUtil.<Share>search(Share.class, "DISTINCT AlbumId", "CreatedStatus = 'recommended'", new String[0]));

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Runs after the background work. Category 0 is delivered before category 1,
                    // and only then is the flag cleared so the next call can fetch.
                    setAdapterData(albums, 0);
                    setAdapterData(receivedAlbums, 1);
                    setCurrentlyFetching(false);
                }
            }.executeOnExecutor(TimelineExecutor.getExecutor());
        }
    }

    /**
     * Same two-query shape as getAlbums, but limited to the album ids of trips held in the global
     * cache.
     */
    public void getTrips() {

        // Without trip data no fetch starts and no callback fires; refreshTrips is requested
        // instead, and this method does not retry by itself.
        if(GlobalCache.getInstance().hasFetchedTripData()){

            if(shouldRefresh()){
                setCurrentlyFetching(true);

                new VoidTask(){
                    List<Album> albums = new ArrayList<Album>();
                    List<Album> receivedAlbums = new ArrayList<Album>();

                    @Override
                    protected Void doInBackground(Void... params) {

                        allCount = 0;
                        receivedCount = 0;
                        albums = new ArrayList<Album>();
                        receivedAlbums = new ArrayList<Album>();

                        TimeUtil.Timer timer = new TimeUtil.Timer();

                        // The second element of the cached trip header data holds the trip album
                        // ids. makeSafeQuery turns them into the body of the IN list that both
                        // queries use.
                        List<String> tripAlbumIds = GlobalCache.getInstance().getTripHeaderData().second;

                        SQLiteDatabase db = getDatabase();

                        String queryAlbums = ModelUtil.makeSafeQuery(tripAlbumIds.toArray(new String[tripAlbumIds.size()]));

                        // Unlike getAlbums there is no album Status filter: any listed album with
                        // an active photo or video whose Network is not 6 qualifies. ORDER BY is
                        // appended when the query runs.
                        String query =
                                "SELECT *, " +
                                        "Id AS _id, " +
                                        "(CASE WHEN Invited = 1 THEN Album.CreatedAt ELSE Album.StartedAt END) AS SortColumn " +
                                        "FROM Album" +
                                        " WHERE AlbumId IN (" + queryAlbums + ")" +
                                        " AND (" +
                                        "EXISTS" +
                                        " (SELECT Id FROM Photo" +
                                        " WHERE Photo.AlbumId = Album.AlbumId" +
                                        " AND Photo.Status = 'active' AND Photo.Network != 6" +
                                        ") OR " +
                                        "EXISTS " +
                                        "(SELECT Id FROM Video" +
                                        " WHERE Video.AlbumId = Album.AlbumId" +
                                        " AND Video.Status = 'active' AND Video.Network != 6" +
                                        ")" +
                                        ")";

                        Cursor cursor = db.rawQuery(query + " ORDER BY SortColumn DESC", null);

                        if(cursor != null){
                            allCount = cursor.getCount();
                            if(cursor.moveToFirst()){
                                do{
                                    Album album = new Album();
                                    album.loadFromCursor(cursor);
                                    albums.add(album);
                                }while(cursor.moveToNext());
                            }

                            cursor.close();
                        }

                        timer.logDuration("GOT TIMELINE TRIP LIBRARY DATA");

                        if(new Select().from(Album.class).where("Status ='active' AND Invited = 1").exists()){
                            timer.beginTiming();

                            // Invited albums from the trip list with any active photo or video,
                            // ordered by CreatedAt, newest first.
                            query = "SELECT *, " +
                                    "Id AS _id, " +
                                    "Album.CreatedAt AS SortColumn " +
                                    "FROM Album" +
                                    " WHERE Invited = 1 AND AlbumId IN (" + queryAlbums + ")" +
                                    " AND (" +
                                    "EXISTS" +
                                    " (SELECT Id FROM Photo" +
                                    " WHERE Photo.AlbumId = Album.AlbumId" +
                                    " AND Photo.Status = 'active'" +
                                    ") OR " +
                                    "EXISTS " +
                                    "(SELECT Id FROM Video" +
                                    " WHERE Video.AlbumId = Album.AlbumId" +
                                    " AND Video.Status = 'active'" +
                                    ")" +
                                    ")";

                            cursor = db.rawQuery(query + " ORDER BY SortColumn DESC", null);

                            if(cursor != null){
                                receivedCount = cursor.getCount();
                                if(cursor.moveToFirst()){
                                    do{
                                        Album album = new Album();
                                        album.loadFromCursor(cursor);
                                        receivedAlbums.add(album);
                                    }while(cursor.moveToNext());
                                }

                                cursor.close();
                            }

                            timer.logDuration("GOT TIMELINE RECEIVED TRIP LIBRARY DATA");
                        }


                        // Filled only when the cache holds no share album ids yet, whereas
                        // getAlbums replaces them on each run.
                        if(GlobalCache.getInstance().getAlbumIdsWithShares() == null || GlobalCache.getInstance().getAlbumIdsWithShares().isEmpty()){
                            List<String> shareAlbumIds = ModelUtil.<Share>search(Share.class, "DISTINCT AlbumId", "CreatedStatus = 'recommended'", new String[0]);
                            GlobalCache.getInstance().setAlbumIdsWithShares(shareAlbumIds);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        setAdapterData(albums, 0);
                        setAdapterData(receivedAlbums, 1);
                        setCurrentlyFetching(false);
                    }
                }.executeOnExecutor(TimelineExecutor.getExecutor());
            }
        }else{
            GlobalCache.getInstance().refreshTrips();
        }
    }
}
