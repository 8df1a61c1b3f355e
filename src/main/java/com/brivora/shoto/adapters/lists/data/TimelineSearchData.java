/*
 * Runs the timeline text search over the local database and pushes grouped results to a
 * TimelineSearchAdapter held through a weak reference. setCurrentFilter stores the escaped text
 * and starts getData. getData then runs on ListAdapterExecutor and queries albums and trips,
 * envelopes and friends by LIKE matches, as enabled by setSearchTypes. It groups the matches by
 * SearchResultsCategory and also appends them to a recent-results map that is trimmed to maxRecent
 * items per entry. onPostExecute shows either the fresh results or the stored recent ones,
 * depending on showLastResult and on whether a filter is set. One shared instance holds this
 * state, and trip data has to be in the global cache before any search runs.
 */
package com.brivora.shoto.adapters.lists.data;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.adapters.lists.TimelineSearchAdapter;
import com.brivora.shoto.adapters.lists.TimelineSearchAdapter.SearchResultsCategory;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class TimelineSearchData extends Data{
    private static TimelineSearchData instance = null;


    /**
     * Holds the filter with each single quote doubled, ready to sit inside an SQL string literal.
     * Empty means there are no search terms.
     */
    String currentFilter = "";

    /**
     * Choose which categories a search queries. They are read when the background work runs, not
     * captured when the search starts.
     */
    Boolean searchAlbums = false;
    Boolean searchEnvelopes = false;
    Boolean searchFriends = false;
    /**
     * When true and the filter is empty, a search ends by showing the stored recent data instead
     * of the fresh results.
     */
    boolean showLastResult = false;

    /**
     * Cap on the number of items kept per entry of the recent map when it is trimmed after a
     * search.
     */
    private int maxRecent = 5;

    /**
     * Recent results for the recent view. After a search, lastOrderedCategories lists only the
     * recent category.
     */
    HashArrayList<SearchResultsCategory, Model> lastData = new HashArrayList<SearchResultsCategory, Model>();
    List<SearchResultsCategory> lastOrderedCategories = new ArrayList<SearchResultsCategory>();

    /**
     * Map to which every search appends its matches under the recent category. After trimming it
     * becomes lastData.
     */
    HashArrayList<SearchResultsCategory, Model> tmpLastData = new HashArrayList<SearchResultsCategory, Model>();

    private TimelineSearchData(){
    }

    /**
     * Created on the first call and reused after that, so filter, search types and recent data
     * persist between screens that use it.
     */
    public static TimelineSearchData getInstance(){
        if (instance == null)
        {
            instance = new TimelineSearchData();
        }

        return instance;
    }

    public void setSearchTypes(Boolean albums, Boolean envelopes, Boolean friends, boolean showLastResult){
        searchAlbums = albums;
        searchFriends = friends;
        searchEnvelopes = envelopes;
        this.showLastResult = showLastResult;
    }

    /**
     * Weak, so this long-lived instance does not keep a closed adapter alive. Results are dropped
     * once the adapter is gone.
     */
    WeakReference<TimelineSearchAdapter> adapterRef;

    public void setAdapter(WeakReference<TimelineSearchAdapter> ref){
        adapterRef = ref;
    }

    protected Boolean filterIsSet(){
        return !TextUtils.isEmpty(currentFilter);
    }

    public void setCurrentFilter(String filter){

        // Example: Joe's becomes Joe''s, so the quote stays inside the LIKE literal. Null or empty
        // becomes empty, which makes the background work skip all queries.
        currentFilter = !TextUtils.isEmpty(filter) ? filter.replaceAll("'", "''") : "";

        // Every filter change starts a search. While a search is running, the new filter is
        // searched once that search ends.
        getData(null);
    }

    //search functions
    @Override
    public VoidTask getData(Executor executor) {

        // Without cached trip data no search starts and refreshTrips is requested instead, because
        // the trip album ids are needed to build the album query.
        if(GlobalCache.getInstance().hasFetchedTripData()){
            if(shouldRefresh()){
                setCurrentlyFetching(true);

                // Each task fills its own fresh containers, so matches from an earlier search are
                // not mixed in. The task always runs on ListAdapterExecutor, and this method
                // returns null.
                new VoidTask(){
                    HashArrayList<SearchResultsCategory, Model> data = new HashArrayList<SearchResultsCategory, Model>();

                    List<SearchResultsCategory> orderedCategories = new ArrayList<SearchResultsCategory>();

                    // The filter as it was when this search started; every query of this search uses it.
                    final String currentFilter = TimelineSearchData.this.currentFilter;

                    @Override
                    protected Void doInBackground(Void... params) {

                        if(!TextUtils.isEmpty(currentFilter)){

                            // Unescaped copy passed to setQuery on each result, e.g. Joe''s back
                            // to Joe's. The SQL text keeps the escaped form.
                            String filter = currentFilter.replaceAll("''", "'");

                            TimeUtil.Timer timer = new TimeUtil.Timer();

                            List<String> tripAlbumIds = GlobalCache.getInstance().getTripHeaderData().second;
                            String queryAlbums = ModelUtil.makeSafeQuery(tripAlbumIds.toArray(new String[tripAlbumIds.size()]));

                            if(searchAlbums){
                                // Albums with an active photo or video that belong to no trip and
                                // whose Title, Name or Location contains the filter. Albums that
                                // are in trips are reached through the trip query below instead.
                                String query =
                                        "(EXISTS (SELECT " +
                                           "Id FROM Photo" +
                                           " WHERE Photo.AlbumId = Album.AlbumId" +
                                           " AND Photo.Status = 'active')" +
                                            " OR " +
                                           "EXISTS (SELECT " +
                                           "Id FROM Video" +
                                           " WHERE Video.AlbumId = Album.AlbumId" +
                                           " AND Video.Status = 'active'" +
                                            ")" +
                                                ")" +
                                        " AND AlbumId NOT IN (" + queryAlbums + ")" +
                                        " AND (" +
                                        "Title LIKE " + "'%" + currentFilter + "%'" +
                                        " OR " +
                                        "Name LIKE " + "'%" + currentFilter + "%'" +
                                        " OR " +
                                        "Location LIKE " + "'%" + currentFilter + "%')";

                                List<Album> albums = new Select().from(Album.class).where(query).orderBy("Name ASC").execute();

                                List<Model> recentAdd = new ArrayList<>();
                                //skip albums with an album id that was already added
                                Set<String> albumSet = new HashSet<>();
                                // Index passed to tmpLastData.put, taken from the entry count
                                // before adding; with an empty map it is -1.
                                int lastIndex = tmpLastData.entrySet().size() - 1;

                                for (Album album : albums) {
                                    // HashSet.add returns false for an albumId already seen, so
                                    // only the first row per albumId, in Name order, is kept and
                                    // decorated with counts and the query.
                                    if (albumSet.add(album.albumId)){
                                        data.put(SearchResultsCategory.albums, album);
                                        album.setVideosCount(album.getVideoCount());
                                        album.setPhotosCount(album.getPhotoCount());
                                        album.setQuery(filter);
                                        recentAdd.add(album);
                                    }
                                }

                                tmpLastData.put(SearchResultsCategory.recent, recentAdd, lastIndex);

                                query =
                                        "Title LIKE " + "'%" + currentFilter + "%'" +
                                        " OR " +
                                        "Names LIKE " + "'%" + currentFilter + "%'";


                                // Trips whose Title or Names contain the filter, in Title order.
                                List<Trip> trips = new Select().from(Trip.class).where(query).orderBy("Title ASC").execute();

                                List<Model> recentAddTrip = new ArrayList<>();
                                Set<String> tripAlbumSet = new HashSet<>();
                                int recentTripIndex = tmpLastData.entrySet().size() - 1;

                                for (Trip trip : trips) {
                                    TripGroupDecorator decorator = new TripGroupDecorator(trip);
                                    int videoCount = decorator.getVideoCount();
                                    int photoCount = decorator.getPhotoCount();
                                    // only add trips that have photos or videos
                                    if(videoCount+photoCount > 0){
                                        tripAlbumSet.addAll(trip.getAlbumIds());
                                        data.put(SearchResultsCategory.trips, trip);
                                        trip.setVideosCount(videoCount);
                                        trip.setPhotosCount(photoCount);
                                        trip.setQuery(filter);
                                        recentAddTrip.add(trip);
                                    }
                                }

                                tmpLastData.put(SearchResultsCategory.recent, recentAddTrip, recentTripIndex);

                            }
                            if(searchEnvelopes){

                                String query = "Title LIKE " + "'%" + currentFilter + "%'";

                                // Envelopes that match by Title are shown under the events
                                // category.
                                List<Envelope> envelopes = new Select().from(Envelope.class).where(query).orderBy("Title ASC").execute();

                                List<Model> recentAdd = new ArrayList<>();
                                int lastIndex = tmpLastData.entrySet().size() - 1;

                                if (envelopes != null)
                                {

                                    for (Envelope envelope : envelopes)
                                    {
                                        envelope.setQuery(filter);
                                        data.put(SearchResultsCategory.events, envelope);
                                        recentAdd.add(envelope);
                                    }
                                }

                                tmpLastData.put(SearchResultsCategory.recent, recentAdd, lastIndex);

                            }
                            if(searchFriends){
                                // Friends whose Name matches, skipping any with hidden status.
                                String query = "Status != '" + States.status.hidden.value() + "' AND Name LIKE " + "'%" + currentFilter + "%'";

                                List<Friend> friends = new Select().from(Friend.class).where(query).orderBy("Name ASC").execute();

                                List<Model> recentAdd = new ArrayList<>();
                                int lastIndex = tmpLastData.entrySet().size() - 1;

                                if (friends != null)
                                {
                                    for (Friend friend : friends)
                                    {
                                        friend.setQuery(filter);
                                        data.put(SearchResultsCategory.friends, friend);
                                        recentAdd.add(friend);
                                    }
                                }
                                tmpLastData.put(SearchResultsCategory.recent, recentAdd, lastIndex);
                            }

                            timer.logDuration("GOT TIMELINE SEARCH");

                            // This is the category order passed to the adapter: trips, then
                            // albums, events and friends, each only if it was searched. A searched
                            // category is listed even when it has no matches.
                            if(searchAlbums){
                                orderedCategories.add(SearchResultsCategory.trips);
                                orderedCategories.add(SearchResultsCategory.albums);
                            }

                            if(searchEnvelopes){
                                orderedCategories.add(SearchResultsCategory.events);
                            }

                            if(searchFriends){
                                orderedCategories.add(SearchResultsCategory.friends);
                            }

                            for (Map.Entry<SearchResultsCategory, List<Model>> entry: tmpLastData.entrySet()) {
                                // LinkedHashSet drops repeated items, judged by Model equality,
                                // while keeping first-seen order, and the list is then capped.
                                // With maxRecent 5, eight distinct items keep the first five and
                                // three keep all three.
                                List<Model> dataSet = new ArrayList<>(new LinkedHashSet<>(entry.getValue()));

                                if (dataSet.size() > 0) {
                                    entry.setValue(dataSet.subList(0, dataSet.size() < maxRecent ? dataSet.size() : maxRecent));
                                } else {
                                    entry.setValue(dataSet);
                                }
                            }

                            // From here on, lastData and tmpLastData refer to the same map, and
                            // the recent view lists only the recent category.
                            lastData = tmpLastData;
                            lastOrderedCategories.clear();
                            lastOrderedCategories.add(SearchResultsCategory.recent);
                        }

                        setCurrentlyFetching(false);

                        return null;
                    }

                    protected Trip getTrip(String albumId){
                        return GlobalCache.getInstance().getTripForAlbum(albumId);
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // With showLastResult off, the fresh results are always shown. With it on,
                        // they are shown only while the live filter (not this task's snapshot) is
                        // non-empty; otherwise the stored recent data is shown.
                        if(!showLastResult){
                            setAdapterData(data, orderedCategories);
                        }else{
                            if(filterIsSet()){
                                setAdapterData(data, orderedCategories);
                            }else{
                                setAdapterData(lastData, lastOrderedCategories);
                            }
                        }

                        setCurrentlyFetching(false);

                        // The filter changed while this search ran, so search again for the newer text.
                        if(!currentFilter.equals(TimelineSearchData.this.currentFilter)){
                            getData(null);
                        }
                    }
                }.executeOnExecutor(ListAdapterExecutor.getExecutor());
            }
        }else{
            GlobalCache.getInstance().refreshTrips();
        }


        return null;
    }

    /**
     * Pushes the stored recent data as it stands. Before any search has run, lastOrderedCategories
     * is still empty.
     */
    public void showRecentIfPossible(){
        setAdapterData(lastData, lastOrderedCategories);
    }

    /**
     * Does nothing if no adapter was set or it has been collected.
     */
    protected void setAdapterData(HashArrayList<SearchResultsCategory, Model> data, List<SearchResultsCategory> orderedCategories){
        if (adapterRef != null && adapterRef.get() != null){
            adapterRef.get().setData(data, orderedCategories);
        }
    }

    public void setShowLastResult(boolean showLastResult) {
        this.showLastResult = showLastResult;
    }

    /**
     * Once a search has run, lastData is the same map as tmpLastData, so this also empties the map
     * that later searches append to.
     */
    public void clearRecent(){
        lastOrderedCategories.clear();
        lastData.clear();
    }

    /**
     * Takes effect at the next trimming; recent lists already stored keep their length until then.
     */
    public void setMaxRecent(int maxRecent) {
        this.maxRecent = maxRecent;
    }
}
