/*
 * Shows a journal opened from a notification: the notification id from the intent is looked up,
 * its items become album ids, and the active albums among them are loaded, with the first one
 * treated as the main album. Two background tasks run in a chain. getData loads the header (read
 * marks, cover asset, new-member count), and its onPostExecute starts getPhotos, which loads the
 * user's photos and videos across all those albums, newest first. The results go to the all-photos
 * fragment through a BaseAllPhotosModel, and to the activities fragment and cover view, which all
 * share one selected-assets set. Event handlers rerun the load when the main album changes.
 */
package com.brivora.shoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.brivora.shoto.fragments.AlbumAllPhotosFragment;
import com.brivora.shoto.fragments.activities.ActivitiesFragment;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AllPhotosFragmentListener;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumEditedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumStatusEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumUnsharedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.ShareUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.SingleImageSharedEvent;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.BaseAllPhotosModel;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.FetchAssetCommentsLikesTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.ListCoverViewMatchedAlbumView;
import com.brivora.shoto.views.MatchedAlbumCoverViewNew;
import com.brivora.shoto.views.dialogs.EditAlbumViewDialog;
import com.brivora.shoto.views.dialogs.contextual.DownloadMenuDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class JournalViewActivityNew extends DetailViewActivityNew implements AlbumAllPhotosFragment.DetailActivityListener {

    /**
     * Assets from every album in the journal. getPhotos clears and refills this same list
     * instance, so the fragments and cover view given it see each reload.
     */
    List<AssetInterface> assetsData = new ArrayList<>();
    /**
     * Set from the notification's photo count, not from the size of assetsData; the video count is
     * handled the same way.
     */
    int totalPhotoCount = 0;
    int totalVideoCount = 0;

    /**
     * Cover picked in the background tasks: the user's own cover photo if one exists, else the
     * newest asset. It is applied once, guarded by isCoverSet.
     */
    AssetInterface coverAsset = null;
    Share share;
    Notification notification;

    /**
     * Ids of the loaded assets. resetElement replaces it with an empty set before each load, and
     * getPhotos fills it.
     */
    Set<String> assetIds;

    Boolean hasDownloadablePhotos = false;

    /**
     * Selection shared with the all-photos fragment, activities fragment and cover view. It is
     * rebuilt after each photo load with every asset selected.
     */
    SetNotifier<AssetInterface> selectedAssets;

    /**
     * Active shares the user has in the journal's albums, grouped by friend id. It is created
     * lazily and kept across reloads.
     */
    HashArrayList<String, Share> friendsShareHash;

    Map<String, Share> requestedFriendsShareHash;

    AllPhotosFragmentListener allPhotosListener;

    boolean showSwapFullView = false;
    boolean showViewShareFullView = false;
    boolean showTagShareFullView = false;
    /**
     * Album ids taken from the notification's items; they are used as the IN list when loading
     * shares.
     */
    Set<String> albumIds;

    /**
     * Each task field is non-null only while its task is running; refreshPhotos checks
     * getAlbumHeadersTask to avoid starting a second header load.
     */
    VoidTask getAlbumHeadersTask = null;
    VoidTask getPhotosTask = null;
    VoidTask filterTask = null;

    /**
     * Active albums named by the notification; element 0 becomes the main album.
     */
    List<Album> albums;

    boolean isCoverSet = false;
    boolean fromAMCover = false;
    boolean fromAMButton = false;
    boolean fromSwappable = false;
    /**
     * Holds the latest previous read time among the journal's albums. Shares updated after it
     * count as new members.
     */
    String lastOpen = "";
    String notificationId = "";
    /**
     * Number of distinct friends whose shares on the main album changed after lastOpen; it drives
     * the cover counter.
     */
    int newMembersCount = 0;

    /**
     * Photo and video counts taken from the notification in the header task, and copied into the
     * totals by getPhotos.
     */
    int myPhotos = 0;
    int myVideos = 0;

    @Override
    protected int getLayout() {
        return R.layout.activity_album_view_new;
    }

    @Override
    protected String getPageTitle() {
        return "";
    }

    /**
     * Left empty, so timer period updates from the parent have no effect in this view.
     */
    @Override
    protected void setTimerPeriodShare(long timerPeriodShare) {
    }

    //
    // Lifecycle methods
    //

    @Override
    protected void setupViews() {
        // Tabs and cover are reset before the loading spinner starts. dataChanged then hides the
        // share button until both friends and assets are selected.
        super.setupViews();
        setTabs();
        toolbar.setNavigationIcon(R.drawable.shoto_default_back);
        resetElement();

        centeredLoadingScreen.startLoading();
        dataChanged();
    }

    @Override
    protected void inflateViews() {
        super.inflateViews();
        // The journal offers no add-photos action, and addPhotos below does nothing.
        addPhotos.setVisibility(View.GONE);
    }

    @Override
    public void dataChanged() {
        // The share button is null until views are inflated, so calls made earlier are ignored.
        if (matchedAlbumShareButton == null) {
            return;
        }

        Set<AssetInterface> selectedList = null;
        if (allPhotosListener != null) {
            selectedList = allPhotosListener.getSelectedList();
        }
        // The share button shows only when at least one friend and at least one asset are
        // selected. A missing listener counts as no selected assets.
        if (selectedFriends != null && !selectedFriends.isEmpty() && selectedList != null && !selectedList.isEmpty()) {
            matchedAlbumShareButton.setVisibility(View.VISIBLE);
        } else {
            matchedAlbumShareButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setFilteredData() {
        getAllPhotosFragment().initDataFromActivity(getBaseAllPhotosModel());
        getAllPhotosFragment().showPhotos(false);
        // The view-status call for activity notifications is sent at most once per activity
        // instance, even though every reload passes through here.
        if (!sentNotificationSeen) {
            sentNotificationSeen = true;
            sendViewStatusForActivityNotifications();
        }
    }

    /**
     * Snapshots the current view state into a model for the all-photos fragment. The loading
     * screen and app bar are wrapped in weak references, so the model does not keep those views
     * alive by itself.
     */
    public BaseAllPhotosModel getBaseAllPhotosModel() {
        BaseAllPhotosModel model = new BaseAllPhotosModel();
        model.setAlbum(album);
        model.setCurrentFilterType(currentFilterType);
        model.setDeeplinkRequest(deeplinkRequest);
        model.setFriend(friend);
        model.setFromNotification(fromNotification);
        model.setDisableSharing(isShareDialogShown);
        model.setShowRequest(showRequest);
        model.setShowShare(showShare);
        model.setDeeplinkShare(deeplinkShare);
        model.setShouldShowMatchedUsers(shouldShowMatchedUsers);
        model.setCenteredLoadingScreen(new WeakReference<>(centeredLoadingScreen));
        model.setAppBar(new WeakReference<>(appBar));
        model.setAssetsData(assetsData);
        model.setFriendsShareHash(friendsShareHash);
        model.setRequestedFriendsShareHash(requestedFriendsShareHash);
        model.setShowReceived(showReceived);
        model.setReceivedMap(sharedAlbumIdToFriendIdsHash);
        model.setWallpaperMenu(wallpaperMenu);
        return model;
    }

    @Override
    protected void setupIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The notification id defaults to null when absent; Notification.searchById then
            // decides whether anything loads. isFirstPass is only set when extras exist.
            notificationId = extras.getString(States.extras.notificationId.value(), null);
            showShare = extras.getBoolean(States.extras.showShare.value(), false);
            showRequest = extras.getBoolean(States.extras.showRequest.value(), false);
            isFirstPass = true;
        }
    }

    @Override
    protected void setCoverViewDetails(int x, int matched, long ms) {
        setAlbumName();
    }

    protected void setAlbumName() {
        if (album != null) {
            setToolbarTitle(album.getTitle());
        }
    }

    //
    // Overriding Dialog Menu Methods
    //

    @Override
    protected void edit() {
        new EditAlbumViewDialog(this, album).slideUp();
        toggleOptionsView();
    }

    @Override
    protected void showDownloadMenu() {
        toggleOptionsView();
        AnalyticsLib.track("Opened Album View - Download Photos");
        new DownloadMenuDialog(this, album).slideUp();
    }

    @Override
    protected void showMapView() {
        // Only the main album's id is passed to the map, not the other albums in the journal.
        String albumId = album.albumId;
        Intent mapView = new Intent(this, MapActivity.class);
        mapView.putExtra(States.extras.albumId.value(), albumId);
        startActivity(mapView);
        toggleOptionsView();
        AnalyticsLib.track("Opened Album View - Show on Map");
    }

    // Resetting Matched Album Element
    public Boolean resetElement() {
        coverView.resetElement();
        sortByPeople.setVisibility(View.GONE);
        editAlbum.setVisibility(View.GONE);

        // A fresh set is used for each load, so getPhotos adds ids only for the current assets.
        assetIds = new HashSet<>();
        return true;
    }

    @Override
    protected void getData() {
        // Header load. It runs off the UI thread on the full-view executor, and its onPostExecute
        // starts getPhotos, so photos are never loaded before albums and notification counts are
        // known.
        getAlbumHeadersTask = new VoidTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                resetElement();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                newMembersCount = 0;
                // A missing notification leaves notification null, which sends onPostExecute to
                // its not-found toast and finish.
                notification = Notification.searchById(notificationId);
                if (notification != null) {
                    notification.getLabel();
                    JSONArray items = notification.getItems();
                    albumIds = JsonUtil.toSet(items);
                    // Only albums with status active among the notification's items are loaded.
                    albums = ModelUtil.searchIn(Album.class,"AlbumId", "Status = 'active'", new ModelUtil.ParamsList(albumIds));
                    // With no active album, the rest of the header setup is skipped and
                    // notification stays set.
                    if(albums.isEmpty()) {
                        return null;
                    }
                    album = albums.get(0);
                    if(!markedRead) {
                        for(Album al: albums) {
                            if(al != null) {
                                // Keeps the greatest earlier readAt, compared as strings, before
                                // the albums are re-stamped. From the initial empty value, any
                                // non-null readAt compares greater, so lastOpen ends as the latest
                                // prior read time.
                                if(lastOpen != null && al.readAt != null && lastOpen.compareTo(al.readAt) < 0) {
                                    lastOpen = al.readAt;
                                }
                                // Each album is stamped as read now. markedRead keeps this from
                                // repeating on later reloads.
                                al.readAt(TimeUtil.getISODate());
                                markedRead = true;
                            }
                        }
                    }
                    markedRead = true;

                    // Setting cover photo and text
                    coverView.setNotification(notification);

                    // Until a cover is applied, the default background shows and a user-owned
                    // cover photo is searched, from the hidden-cover list for hidden albums.
                    if(!isCoverSet) {
                        coverView.setBackgroundDefault();
                    }
                    if (!isCoverSet) {
                        List<Photo> coverPhotos;
                        if (hiddenAlbum) {
                            coverPhotos = album.getHiddenCoverPhoto();
                        } else {
                            coverPhotos = album.getCoverPhoto();
                        }

                        if (!coverPhotos.isEmpty()) {
                            for (AssetInterface coverAsset1 : coverPhotos) {
                                if (coverAsset1.isUsers()) {
                                    coverAsset = coverAsset1;
                                    break;
                                }
                            }
                        }
                    }
                    matchedFriends = new ArrayList<>();

                    if(lastOpen == null) {
                        lastOpen = TimeUtil.getISODate();
                    }
                    // Counts distinct friends with a share on the main album updated after
                    // lastOpen. For example, two friends with newer shares make newMembersCount 2,
                    // and the cover shows a counter of 2.
                    List<String> otherIds = ModelUtil.search(Share.class, "DISTINCT OtherId", "AlbumId = ? AND UpdatedAt > ?", new String[] {album.albumId, lastOpen});
                    newMembersCount += otherIds.size();

                    myPhotos = notification.getPhotoCount();
                    myVideos = notification.getVideoCount();

                    // Matched users stay hidden in this view, and the flag reaches the fragment
                    // through getBaseAllPhotosModel.
                    shouldShowMatchedUsers = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A null notification means nothing could be loaded, so the activity shows a toast
                // and closes instead of loading photos.
                if(notification != null) {
                    // Setting counter for number of matches
                    if(newMembersCount > 0) {
                        ((MatchedAlbumCoverViewNew) coverView).setCount(newMembersCount);
                    } else {
                        ((MatchedAlbumCoverViewNew) coverView).hideCounter();
                    }
                    ((ListCoverViewMatchedAlbumView) coverView).setForceHideFriendsList(false);

                    // The cover background is applied once, on the UI thread; isCoverSet stops
                    // later loads from replacing it.
                    if(!isCoverSet && coverAsset != null) {
                        isCoverSet = true;
                        coverView.setBackground(coverAsset);
                    }

                    centeredLoadingScreen.stopLoading();
                    getPhotos();
                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.album_not_found_message));
                    finish();
                }
                // Clearing the field lets refreshPhotos start another header load.
                getAlbumHeadersTask = null;
            }
        };

        getAlbumHeadersTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Loads the user's photos and videos across every album in the journal, then hands them to the
     * fragments and cover view. It is only called from the header task's onPostExecute.
     */
    protected void getPhotos() {
        getPhotosTask = new VoidTask() {
            Set<String> friendIds = null;

            // Collects the user's active shares in the journal's albums, records them per friend,
            // and returns the active friends found.
            protected List<Friend> getFriends() {
                friendIds = new HashSet<>();
                if(friendsShareHash == null) {
                    friendsShareHash = new HashArrayList<>();
                }
                List<Object> shareArgs = new ArrayList<>();
                shareArgs.add(States.status.active.value());
                shareArgs.add(Constants.user_id());
                shareArgs.addAll(albumIds);
                // Arguments bind in order: status, user id, then one album id per placeholder,
                // matching the IN list built by placeholders.
                List<Share> news = new Select().from(Share.class).where("Status = ? AND UserId = ? AND AlbumId IN (" + placeholders(albumIds.size()) + ")", shareArgs.toArray()).execute();
                for (Share share : news) {
                    friendIds.add(share.otherId);
                    List<Share> friendsShares = friendsShareHash.get(share.otherId);
                    // A share already listed for that friend is not put again, so reloads into the
                    // kept map do not duplicate it.
                    if (friendsShares == null || !friendsShares.contains(share)) {
                        friendsShareHash.put(share.otherId, share);
                    }
                }

                // Getting all the friends
                return ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(friendIds));
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if (notification != null) {
                    Set<String> itemIds = new HashSet<>();
                    for (Album activeAlbum : albums) {
                        itemIds.add(activeAlbum.albumId);
                    }
                    // The user id fills the first slot and album ids follow. With two albums, args
                    // has length 3 and the clause ends with IN (?, ?). The same args are used for
                    // the photo and video queries.
                    Object[] args = new Object[itemIds.size() + 1];
                    args[0] = Constants.user_id();
                    int index = 1;
                    for (String itemId : itemIds) {
                        args[index++] = itemId;
                    }
                    String clause = "Status = 'active' AND UserId = ? AND AlbumId IN (" + placeholders(itemIds.size()) + ")";
                    List<Photo> photoItems = new Select().from(Photo.class).where(clause, args).execute();
                    List<Video> videoItems = new Select().from(Video.class).where(clause, args).execute();

                    assetsData.clear();
                    if (photoItems != null) {
                        assetsData.addAll(photoItems);
                    }
                    if (videoItems != null) {
                        assetsData.addAll(videoItems);
                    }

                    // Sorted newest first by start time (rhs compared with lhs), so
                    // assetsData.get(0) is the most recent asset and serves as the fallback cover.
                    Collections.sort(assetsData, new Comparator<AssetInterface>() {
                        @Override
                        public int compare(AssetInterface lhs, AssetInterface rhs) {
                            return rhs.getStartedAt().compareTo(lhs.getStartedAt());
                        }
                    });
                    for (AssetInterface asset : assetsData) {
                        assetIds.add(asset.getAssetId());
                    }
                    // Recommended friends come from the shares loaded here and are ordered by the
                    // inherited friend comparator.
                    recommendedFriends = getFriends();
                    Collections.sort(recommendedFriends, friendComparator);

                    hasDownloadablePhotos = false;
                    receivedAssetsMap.clear();
                    if (!isCoverSet && album != null) {
                        List<Photo> coverPhotos;
                        if (hiddenAlbum) {
                            coverPhotos = album.getHiddenCoverPhoto();
                        } else {
                            coverPhotos = album.getCoverPhoto();
                        }

                        if (!coverPhotos.isEmpty()) {
                            for (AssetInterface coverAsset1 : coverPhotos) {
                                if (coverAsset1.isUsers()) {
                                    coverAsset = coverAsset1;
                                    break;
                                }
                            }
                        }
                        // If no user-owned cover photo exists, the newest loaded asset becomes the
                        // cover.
                        if(coverAsset == null && !assetsData.isEmpty()) {
                            coverAsset = assetsData.get(0);
                        }
                    }
                    // An empty result posts an album-deleted event for the current albumId.
                    if (assetsData.isEmpty()) {
                        EventBus.getDefault().post(new AlbumDeletedEvent(albumId));
                    }

                    // Totals come from the notification counts, not from how many assets were
                    // loaded.
                    totalPhotoCount = myPhotos;
                    totalVideoCount = myVideos;
                    myAssetCount = myPhotos + myVideos;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Without a main album nothing is shown; the task field is cleared so a later
                // refresh can still run.
                if (album == null) {
                    getPhotosTask = null;
                    return;
                }

                if (!isCoverSet && coverAsset != null) {
                    isCoverSet = true;
                    coverView.setBackground(coverAsset);
                }


                // A new selection set starts with every loaded asset selected, and the same
                // instance is given to each view below.
                selectedAssets = new SetNotifier<>();
                selectedAssets.addAll(assetsData);

                getAllPhotosFragment().setSelectedAssets(selectedAssets);

                ((ActivitiesFragment)getActivitiesFragment()).setData(comingFrom, album, assetsData, selectedAssets, matchedFriends, myAssetCount, 0, false, showSwapFullView, showViewShareFullView, showTagShareFullView, notificationId);
                ((MatchedAlbumCoverViewNew) coverView).setAssetsData(assetsData, selectedAssets);
                coverView.setDetailsAsync();

                matchedAlbumShareButton.setVisibility(View.GONE);
                download.setVisibility(View.GONE);

                long expiresIn = 0L;
                // expiresIn is the time in milliseconds between publicEndedAt and now, or 0 when
                // the album has no public end time.
                if (!TextUtils.isEmpty(album.publicEndedAt)) {
                    expiresIn = (long) TimeUtil.timeDiff(album.publicEndedAt, TimeUtil.getISODate(), TimeUnit.MILLISECONDS);
                }
                setText(totalPhotoCount, totalVideoCount, expiresIn);

                // setFilteredData is called after the counts are set. Comments and likes are then
                // fetched for the loaded assets on a separate executor.
                setFilteredData();
                new FetchAssetCommentsLikesTask(assetsData).executeOnExecutor(AsyncTaskExecutor.getExecutor());
                getPhotosTask = null;
            }
        };
        getPhotosTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Builds a comma-separated list of question marks for SQL IN clauses; for example, 3 gives "?,
     * ?, ?". For 0 the loop does not run and the result is empty.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append('?');
        }
        return builder.toString();
    }

    @Override
    protected void setProgressViewGroup() {
    }

    @Override
    protected void shareAndRequestPhotos() {
        // A missing selection is treated as empty. Sharing needs a loaded notification, at least
        // one selected asset and at least one selected friend.
        Set<AssetInterface> selectedList = null;
        if (allPhotosListener != null) {
            selectedList = allPhotosListener.getSelectedList();
        }
        if (selectedList == null) {
            selectedList = new HashSet<>();
        }
        if (notification != null && !selectedList.isEmpty() && !selectedFriends.isEmpty()) {
            Set<String> assetIds = new HashSet<>();
            for (AssetInterface asset : selectedList) {
                assetIds.add(asset.getAssetId());
            }
            showShareDialog(assetIds);
        }
    }

    //
    // Interface methods
    //

    protected Fragment getActivitiesFragment() {
        // The activities tab is page 1 of the pager, and getPhotos casts it to ActivitiesFragment.
        return viewPagerAdapter.getItem(1);
    }

    /**
     * Callers must have a loaded notification. The dialog gets no album, only asset ids and the
     * journal type, and the notification id links the share to this journal.
     */
    protected void showShareDialog(Set<String> assetIds) {
        SoundHelper.getInstance().playTap();
        PhotosShareDialog dialog = new PhotosShareDialog(this, (AlbumInterface) null, assetIds.toArray(new String[assetIds.size()]), PhotosShareDialog.TYPE_JOURNAL);
        dialog.setNotificationId(notification.notificationId);
        dialog.slideUp();
    }

    @Override
    protected void addPhotos() {
       // nothing to do here
    }

    @Override
    protected String getUnformattedDate() {
        // Uses the main album, so it requires getData to have set album.
        return album.getUnformattedDate();
    }

    @Override
    public void invalidateMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public void onAssetsSelected(final Set<AssetInterface> list) {
        // Selection changes count only while an editable filter is active. The update is posted to
        // the UI thread because it changes views; with 3 assets the title reads 3 followed by the
        // selected string.
        if (isEditableFilter()) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    if (list != null) {
                        if(isEditable()) {
                            if (getSupportActionBar() != null) {
                                String selected = list.size() + " " + Util.getString(R.string.selected);
                                toolbarTitle.setText(selected);
                            }
                        }
                    }
                    dataChanged();
                }
            });
        }
    }

    @Override
    public void toggleViewPager(boolean toggle) {
        viewPager.setPagingEnabled(toggle);
    }

    @Override
    public boolean getEditableFilter() {
        return isEditableFilter();
    }

    protected void refreshPhotos(final String albumId) {
        // Only events for the main album's id trigger a reload. The reload is skipped while a
        // header task is already running, and getData then chains into getPhotos.
        if(albumMatches(albumId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    if (matchedAlbumShareButton != null) {
                        matchedAlbumShareButton.stopLoading();
                    }
                    if (getAlbumHeadersTask == null) {
                        JournalViewActivityNew.this.albumId = albumId;
                        getData();
                    }
                }
            });
        }
    }

    @Override
    public void showMemberTextHideAnimation() {
        ((MatchedAlbumCoverViewNew) coverView).startMembersTextHideAnimation();
    }

    protected Boolean albumMatches(String otherAlbumId) {
        // A null on either side counts as no match.
        if(otherAlbumId == null || albumId == null) {
            return false;
        }
        return albumId.equals(otherAlbumId);
    }

    @Override
    public void onBackPressed() {
        // Back closes the options view first, then edit mode, then shows a pending share dialog
        // once. Only after those does it cancel running loads and leave.
        if (isOptionsViewVisible) {
            toggleOptionsView();
        } else if (isEditable()) {
            dismissEditableView();
        } else if (showShareDialog && !isShareDialogShown) {
            showShareDialog();
        } else {
            // Running loads are cancelled before leaving, so their background work can stop early.
            if(getAlbumHeadersTask != null) {
                getAlbumHeadersTask.cancel(true);
            }

            if(getPhotosTask != null) {
                getPhotosTask.cancel(true);
            }

            if(filterTask != null) {
                filterTask.cancel(true);
            }
            super.onBackPressed();
        }
    }

    //
    // Events
    //

    public void onEvent(final AlbumViewersChangedEvent event) {
        // The album is read from the event on the UI thread. refreshPhotos does its own album
        // check and posts again.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                refreshPhotos(event.getAlbum().albumId);
            }
        });
    }

    public void onEvent(final AlbumUnsharedEvent event) {
        refreshPhotos(event.getAlbumId());
    }

    public void onEvent(AssetCommentLikeEvent event) {
        refreshPhotos(event.getAlbumId());
    }

    public void onEvent(final SingleImageSharedEvent event) {
        // Refreshes only when the shared asset is among the loaded assets.
        boolean sharedInAlbum = false;
        for (AssetInterface asset : assetsData) {
            if (asset.getAssetId().equals(event.getAssetId())) {
                sharedInAlbum = true;
                break;
            }
        }
        if (album == null || !sharedInAlbum) {
            return;
        }
        refreshPhotos(album.albumId);
    }


    public void onEvent(AlbumStatusEvent event) {
        // Checks only the status, not which album the event is for, and closes the view for any
        // album hidden.
        if (event.getStatus() == States.status.hidden) {
            finish();
        }
    }

    public void onEvent(ShareUpdatedEvent event) {
        if (albumMatches(event.getAlbumId())) {
            refreshPhotos(event.getAlbumId());
        }
    }

    public void onEvent(final AssetsDeletedEvent event) {
        // Only deletions in the main album are handled. The asset is removed from the fragment on
        // the UI thread instead of reloading everything.
        if (album == null || event.getAsset() == null || event.getAsset().getAlbumId() == null || !event.getAsset().getAlbumId().equals(album.albumId)) {
            return;
        }
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (allPhotosListener != null) {
                    allPhotosListener.removeItem(event.getAsset());
                }
            }
        });
    }

    public void onEvent(final AlbumEditedEvent event) {
        // The event's element id is compared with the main album's id before a reload.
        if (albumMatches(event.getElementId())) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPhotos(event.getElementId());
                }
            });
        }
    }
}
