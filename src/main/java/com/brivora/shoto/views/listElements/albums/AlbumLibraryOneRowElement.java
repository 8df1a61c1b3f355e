/*
 * Shows one album, or the trip that groups it, as a list row: a header with date, title and share
 * button above a single-row grid of thumbnails. setAlbum stores the album, looks up its trip in
 * GlobalCache unless told to ignore trips, fills the header at once and then starts a DetailsTask
 * on the list executor. That task reloads the album from the database, works out asset counts,
 * decides whether received content is hidden, and loads a few recent photos and videos. It hands
 * them to the adapter on the UI thread only if the row still shows the same album id. The element
 * registers on the EventBus when built, and matching album or trip events rerun the same task so
 * the row stays current.
 */
package com.brivora.shoto.views.listElements.albums;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.adapters.lists.albums.AlbumLibraryAlbumPhotosAdapter;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AlbumRefreshInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.controllers.RequestDataController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumNameChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPrivacyChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumReadEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumSharedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumUnsharedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoSharedEvent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.AlbumHeaderView;
import com.brivora.shoto.views.AlbumLibraryHeaderView;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.GridItemDecoration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlbumLibraryOneRowElement extends LinearLayout implements AlbumRefreshInterface {

    /**
     * Read once when the class loads, so every row uses the same column count for both the grid
     * layout manager and the adapter's item cap.
     */
    protected static final int DEFAULT_GRID_ITEM_COUNT = Util.getNumberOfGridColumns();

    AlbumHeaderView headerView;
    BaseRecyclerView recyclerView;
    Album album;
    Trip trip;
    Boolean isTop;
    Boolean ignoreTrip;
    AlbumLibraryAlbumPhotosAdapter adapter;
    /**
     * Count of the user's own assets from the last DetailsTask run. The share button reads it, so
     * until a task finishes it holds the value from an earlier run, or 0 on a new element.
     */
    int myPhotos;
    /**
     * Filled by DetailsTask and handed to the adapter. When showReceived is false,
     * albumsIdsReceived holds the album ids whose received content is limited, and the hash maps
     * each of those ids to the friend ids whose assets stay visible.
     */
    Boolean showReceived = true;
    List<String> albumsIdsReceived = new ArrayList<>();
    HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();

    int PADDING = Util.getCellPadding();
    /**
     * Starting values only; setupAdapter replaces both with a square thumbnail size.
     */
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

    public AlbumLibraryOneRowElement(Context context) {
        super(context);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated into this view with attachToRoot true, so setupElements must find an
        // AlbumLibraryHeaderView with id headerView and a BaseRecyclerView with id gridView among
        // this layout's children.
        View view = inflater.inflate(getLayout(), this, true);
        setupElements(view);
        // Subscribes the onEvent methods below; events for other albums or trips are filtered out
        // by albumMatches or tripMatches.
        EventBus.getDefault().register(this);
    }

    protected void setupElements(View view) {
        headerView = (AlbumLibraryHeaderView) view.findViewById(R.id.headerView);
        headerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbumActivity(v.getContext());
            }
        });
        headerView.setShareButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumInterface album = null;
                if (trip != null) {
                  album = new TripGroupDecorator(trip);
                } else {
                  album = AlbumLibraryOneRowElement.this.album;
                }
                // Both flags are false exactly when the content is invited, judged on the trip
                // group when the row shows a trip. So the toast appears only for invited content
                // where myPhotos is 0; an invited album with 3 own photos opens the dialog, and
                // content that is not invited always opens it.
                boolean cantAddMedia = !album.invited();
                boolean cantInviteFriends = !album.invited();
                boolean returnData = myPhotos > 0;

                // received (invited) content without own photos cannot be shared
                if (!cantAddMedia && !cantInviteFriends && !returnData) {
                    if (trip != null) {
                        ToastUtil.makeLongToast(Util.getString(R.string.cannot_share_received_trip));
                    } else {
                        ToastUtil.makeLongToast(Util.getString(R.string.cannot_share_received_album));
                    }
                } else if (trip != null) {
                    showAddViewersTripDialog();
                } else {
                    showAddViewersAlbumDialog();
                }
            }
        });
        recyclerView = (BaseRecyclerView) view.findViewById(R.id.gridView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new BaseGridlayoutManager(view.getContext(), DEFAULT_GRID_ITEM_COUNT));
        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(),true));
        // Item animations are off, so replacing data on refresh redraws without animating.
        recyclerView.setItemAnimator(null);

        adapter = new AlbumLibraryAlbumPhotosAdapter();
        // Tapping a thumbnail opens the same screen as tapping the header.
        adapter.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbumActivity(v.getContext());
            }
        });
        recyclerView.setAdapter(adapter);
        // Called last because it reads the recycler's layout params and configures the adapter
        // created just above.
        setupAdapter();
    }

    protected void setupAdapter() {
        // Square thumbnails: the width comes from Util.getPhotoThumbWidth given 20dp in pixels,
        // and the height copies it.
        ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(20));
        ITEM_HEIGHT = ITEM_WIDTH;

        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // One thumbnail plus one padding, so the grid shows a single row.
        params.height = ITEM_HEIGHT + PADDING;
        recyclerView.setLayoutParams(params);

        // The adapter is capped at one row's worth of items, matching the column count.
        adapter.setDefaultMaxItems(DEFAULT_GRID_ITEM_COUNT);
        adapter.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
    }

    private void showAddViewersTripDialog() {
        final PhotosShareDialog dialog = new PhotosShareDialog(getContext(), trip, 2);
        dialog.slideUp();
    }

    private void showAddViewersAlbumDialog() {
        // Only the album path records an analytics event.
        AnalyticsLib.track("Opened Album View - Share within Shoto");
        final PhotosShareDialog dialog = new PhotosShareDialog(getContext(), album, 2);
        dialog.slideUp();
    }

    protected void openAlbumActivity(Context context) {
        // A row whose album belongs to a trip opens the trip screen with the trip id. Otherwise it
        // opens the album screen with the album id, which needs setAlbum to have run first.
        if (trip != null) {
            Intent intent = new Intent(context, TripViewActivityNew.class);
            intent.putExtra(States.extras.tripId.value(), trip.tripId);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, AlbumViewActivityNew.class);
            intent.putExtra(States.extras.albumId.value(), album.albumId);
            context.startActivity(intent);
        }
    }

    /**
     * Clears the header only when switching between two different non-null albums. A first album,
     * a null, or the same album id returns false and leaves the header as is; setAlbum ignores the
     * result.
     */
    public Boolean resetElement(Album newAlbum) {
        if (this.album != null && newAlbum != null && !this.album.albumId.equals(newAlbum.albumId)) {
            headerView.resetElement();
            return true;
        }
        return false;
    }

    public void setAlbum(Album album, Boolean isTop, boolean ignoreTrip) {
        resetElement(album);
        this.album = album;
        this.isTop = isTop;
        this.ignoreTrip = ignoreTrip;
        // The trip field is refreshed from the cache only when ignoreTrip is false.
        if (!this.ignoreTrip) {
            trip = getTrip();
        }
        AlbumInterface album2;
        if (trip != null) {
            album2 = new TripGroupDecorator(trip);
        } else {
            album2 = album;
        }
        // Share is disabled for invited content, judged on the trip group when there is one.
        if (album2.invited()) {
          headerView.disableShareButton();
        } else {
          headerView.enableShareButton();
        }
        // Header text comes from the current data at once; counts and thumbnails follow when
        // DetailsTask finishes.
        setHeaderText();
        setAsyncDetails(album.albumId);
    }

    protected Trip getTrip() {
        if (album == null) {
            return null;
        }
        // Null when no album is set or the cache has no trip for it.
        return GlobalCache.getInstance().getTripForAlbum(album.albumId);
    }

    protected RequestDataController setupRequestView(boolean noTrip) {
        // Here this always returns a new controller, so DetailsTask's fallback for a null
        // controller applies only if an overriding class returns null.
        return new RequestDataController(album, noTrip);
    }

    protected void setHeaderText() {
        headerView.setDate(trip != null ? trip.getDateRange() : album.getFormattedDate());
        headerView.setTitle(trip != null ? trip.getFormattedTitle() : album.getTitle());
    }

    /**
     * The counts are not used here; this only refreshes the header text.
     */
    protected void setHeadersFooters(int myPhotosNum, int acceptedPhotosNum, int requestedPhotosNum, int unrequestedPhotosNum) {
        setHeaderText();
    }

    protected void setAsyncDetails(String albumId) {
        final DetailsTask task = new DetailsTask(albumId);
        // Each call starts a new task. Earlier tasks for a different album id stop themselves
        // through shouldContinue.
        task.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    /**
     * Gathers everything off the UI thread into its own fields, then applies them in
     * onPostExecute.
     */
    protected class DetailsTask extends VoidTask {

        /**
         * Each task has its own list, so a stale task cannot add to another task's thumbnails.
         */
        List<AssetInterface> assets = new ArrayList<>();
        RequestDataController requestData;
        TripGroupDecorator decorator;
        String albumId;
        int totalPhotos;
        int receivedPhotos = 0;
        int requestedPhotos = 0;
        int unrequestedPhotos = 0;
        boolean isInvited = false;

        public DetailsTask(String albumId) {
            this.albumId = albumId;
        }

        protected Boolean shouldContinue() {
            // True only while the row still shows the album this task was created for. setAlbum
            // can change that at any time, so the task checks it between database steps and before
            // touching the adapter.
            return album != null && albumId != null && album.albumId.equals(albumId);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (!shouldContinue()) {
                    return null;
                }
                // Replaces the row's album with a fresh copy from the database. If this lookup
                // yields null, the next line throws and the catch reports it; shouldContinue then
                // fails, so the adapter is left untouched.
                album = Album.searchByAlbumId(albumId);


                isInvited = album.invited();
                // For a trip, invitation status comes from the trip rather than the album.
                if (!ignoreTrip) {
                    trip = getTrip();
                    if (trip != null) {
                        isInvited = trip.invited();
                    }
                }
                boolean noTrip = trip == null;
                requestData = setupRequestView(noTrip);
                totalPhotos = 0;
                // The controller's counts are used when it exists; otherwise receivedPhotos is
                // worked out further down from the album or trip group.
                if (requestData != null) {
                    receivedPhotos = requestData.getReceivedAssetsCount();
                    requestedPhotos = requestData.getRequestedPhotosCount();
                    unrequestedPhotos = requestData.getUnrequestedPhotosCount();
                }

                // The received-content check runs unless the Split variable equals 1; with the
                // default of 0 it runs.
                boolean check = Split.getInstance().getVariable("number:show_received_photos_before_share", 0) != 1;
                // Reset on every run so an earlier album's hidden state does not carry over. It
                // becomes false only if the user has a share with recommended status here.
                showReceived = true;
                if (check) {
                    if (trip != null) {
                        Set<String> albumIds = trip.getAlbumIds();
                        String[] trip_album_args = albumIds.toArray(new String[albumIds.size()]);
                        // For a trip, a recommended share on any of its albums limits received
                        // content for all of them. Every album id then maps to the same list of
                        // friends, drawn from active shares across the whole trip.
                        if (new Select().from(Share.class).where("AlbumId IN(" + ModelUtil.makeQuery(trip_album_args) + ") AND UserId = ? AND Status = ?", Constants.user_id(), States.status.recommended.value()).exists()) {
                            showReceived = false;
                            albumsIdsReceived.clear();
                            albumsIdsReceived.addAll(albumIds);
                            List<String> friendIds = ModelUtil.search(Share.class, "OtherId", "AlbumId IN (" + ModelUtil.makeQuery(trip_album_args) + ") AND UserId = '" + Constants.user_id() + "' AND Status = '" + States.status.active.value() + "'", new String[0]);
                            sharedAlbumIdToFriendIdsHash.clear();
                            for (String sharedAlbumId : albumIds) {
                                sharedAlbumIdToFriendIdsHash.put(sharedAlbumId, friendIds);
                            }
                        }
                    } else {
                        // Same check for a single album, with friends taken from the user's active
                        // shares on it.
                        if (new Select().from(Share.class).where("AlbumId = ? AND UserId = ? AND Status = ?", album.albumId, Constants.user_id(), States.status.recommended.value()).exists()) {
                            showReceived = false;
                            albumsIdsReceived.clear();
                            albumsIdsReceived.add(album.albumId);
                            List<String> friendIds = ModelUtil.search(Share.class, "OtherId", "AlbumId = '" + album.albumId + "' AND UserId = '" + Constants.user_id() + "' AND Status = '" + States.status.active.value() + "'", new String[0]);
                            sharedAlbumIdToFriendIdsHash.clear();
                            sharedAlbumIdToFriendIdsHash.put(album.albumId, friendIds);
                        }
                    }
                }

                if (!shouldContinue()) {
                    return null;
                }

                decorator = null;
                if (trip != null) {
                    decorator = new TripGroupDecorator(trip);
                }
                // Counts cover the whole trip when there is one, else the album alone.
                AlbumInterface album2 = decorator != null ? decorator : album;
                // The same call with true supplies receivedPhotos below when there is no
                // controller.
                myPhotos = album2.getAssetCount(Constants.user_id(), false);

                if (requestData == null) {
                    receivedPhotos = album2.getAssetCount(Constants.user_id(), true);
                }
                if (!shouldContinue()) {
                    return null;
                }
                List<Photo> p = null;
                List<Video> vids = null;
                if (decorator != null) {
                    // Up to 12 active photos across the trip's albums; the single-album query
                    // orders them newest StartedAt first.
                    p = ModelUtil.searchIn(Photo.class, "AlbumId", "Status = '" + States.status.active.value() + "'", new ModelUtil.ParamsList(decorator.getAlbumIds()), false, 12);
                } else {
                    p = new Select().from(Photo.class).where("AlbumId = ? AND Status = ?", album.albumId, States.status.active.value()).orderBy("StartedAt DESC").limit(12).execute();
                }
                if (!shouldContinue()) {
                    return null;
                }
                assets.addAll(p);
                int size = p.size();
                // Videos only top up a short list. With 4 photos up to 2 videos are added, and
                // with 6 or more none, so the list holds either up to 12 photos or at most 6 mixed
                // items.
                if (size < 6) {
                    if (decorator != null) {
                        vids = ModelUtil.searchIn(Video.class, "AlbumId", "Status = '" + States.status.active.value() + "'", new ModelUtil.ParamsList(decorator.getAlbumIds()), false, 6 - size);
                    } else {
                        vids = new Select().from(Video.class).where("AlbumId = ? AND Status = ?", album.albumId, States.status.active.value()).orderBy("StartedAt DESC").limit(6 - size).execute();
                    }
                    if (vids != null) {
                        assets.addAll(vids);
                    }
                }
                if (!shouldContinue()) {
                    return null;
                }
                // Collected first and removed after the loop, since removing from the list while
                // iterating it would throw.
                Set<AssetInterface> assetsToRemove = new HashSet<>();

                // hide received assets from friends not shared with when received photos are not shown
                for (AssetInterface assetInterface : assets) {
                List<String> hashedFriendIds = sharedAlbumIdToFriendIdsHash.get(assetInterface.getAlbumId());
                    // An asset is hidden only when received content is limited, it belongs to
                    // someone else, and its owner is not among the friends mapped to its album. An
                    // album with no mapping hides every asset from other users.
                    if (!showReceived && !assetInterface.isUsers() && (hashedFriendIds == null || !hashedFriendIds.contains(assetInterface.getUserId()))) {
                        assetsToRemove.add(assetInterface);
                    }
                }
                assets.removeAll(assetsToRemove);

                // Controller counts are clamped so negative values never reach the header.
                if (unrequestedPhotos < 0) {
                    unrequestedPhotos = 0;
                }

                if (requestedPhotos < 0) {
                    requestedPhotos = 0;
                }
                // Only hidden assets among those loaded here are subtracted; for example 5 own
                // plus 7 received with 3 hidden gives 9.
                totalPhotos = myPhotos + receivedPhotos - assetsToRemove.size();

            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Checked again on the UI thread because setAlbum may have moved the row to another
            // album while the task ran.
            if (shouldContinue()) {
                setHeadersFooters(myPhotos, receivedPhotos, requestedPhotos, unrequestedPhotos);
                // When the row shows a trip, the trip group is passed instead of the album; the
                // fifth argument is always null here.
                adapter.setData(assets, totalPhotos, decorator != null ? decorator : album, showReceived, null, albumsIdsReceived, sharedAlbumIdToFriendIdsHash);
            }
        }

    }


    @Override
    public void onEvent(PhotoSharedEvent photoSharedEvent) {
        // do nothing right now, for subclasses
    }

    @Override
    public void onEvent(AlbumCreatedEvent event) {
        // do nothing right now, for subclasses
    }

    @Override
    public void onEvent(AlbumDeletedEvent event) {
        // do nothing right now, for subclasses
    }

    public void onEvent(final AlbumUnsharedEvent event) {
        if (albumMatches(event.getAlbumId())) {
            // Posted so the task is started from the UI thread, whichever thread delivered the
            // event.
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(event.getAlbumId());
                }
            });
        }
    }

    @Override
    public void onEvent(AlbumLocationUpdatedEvent event) {
        // do nothing right now, for subclasses
    }

    public void onEvent(ElementRequestedEvent event) {
        // An empty id means neither the album nor its trip matched, and nothing is refreshed.
        String id = "";
        if (albumMatches(event.getElementId())) {
            id = event.getElementId();
        } else if (tripMatches(event.getElementId())) {
            // A trip match refreshes this row's own album, since DetailsTask works from the album
            // id.
            id = album.albumId;
        }
        if (!TextUtils.isEmpty(id)) {
            final String finalId = id;
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(finalId);
                }
            });
        }
    }

    @Override
    public void onEvent(AlbumPrivacyChangedEvent event) {
        // do nothing right now, for subclasses
    }

    protected Boolean albumMatches(String albumId) {
        return album != null && albumId != null && album.albumId.equals(albumId);
    }


    protected Boolean tripMatches(String tripId) {
        // Looks up the trip from the cache instead of using the trip field, so it matches even
        // when setAlbum was told to ignore trips.
        Trip trip = getTrip();
        return trip != null && tripId != null && trip.tripId.equals(tripId);
    }

    @Override
    public void onEvent(AlbumSharedEvent event) {
        if (albumMatches(event.getAlbumId())) {
            final AlbumSharedEvent finalEvent = event;
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(finalEvent.getAlbumId());
                }
            });
        }
    }

    public void onEvent(TripSharedEvent event) {
        if (tripMatches(event.getTrip().tripId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    // Refreshes by this row's album id, since DetailsTask works from that id.
                    setAsyncDetails(album.albumId);
                }
            });
        }
    }

    @Override
    public void onEvent(final AlbumPhotosChangedEvent event) {
        if (albumMatches(event.getAlbumId())) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(event.getAlbumId());
                }
            });
        }
    }

    @Override
    public void onEvent(final AlbumViewersChangedEvent event) {
        // Viewer and name events carry the album object, so its id is read from there.
        if (albumMatches(event.getAlbum().albumId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(event.getAlbum().albumId);
                }
            });
        }
    }

    @Override
    public void onEvent(final AlbumReadEvent event) {
        if (albumMatches(event.getAlbumId())) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(event.getAlbumId());
                }
            });
        }
    }

    @Override
    public void onEvent(final AlbumNameChangedEvent event) {
        if (albumMatches(event.getAlbum().albumId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(event.getAlbum().albumId);
                }
            });
        }
    }

    /**
     * The constructor inflates whatever this returns, so a replacement layout needs the same view
     * ids.
     */
    protected int getLayout() {
        return R.layout.list_item_album_library_timeline2;
    }

}
