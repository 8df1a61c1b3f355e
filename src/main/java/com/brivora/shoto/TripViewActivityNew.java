/*
 * Shows one trip, a group of albums, as a detail screen with a cover, a photo grid and an
 * activities tab. setupIntent reads the launch extras. getData then loads the trip, its albums,
 * matched friends and sharing flags on a background executor, and its onPostExecute chains to
 * getPhotos. getPhotos loads and sorts the assets, counts received ones per sender, decides
 * received mode, picks a cover and marks albums read, then pushes everything to the cover view and
 * fragments on the UI thread. Event-bus handlers rerun getData when an event concerns this trip or
 * one of its albums, and onBackPressed cancels whichever task fields are still set.
 */
package com.brivora.shoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.activeandroid.query.Select;
import com.brivora.shoto.adapters.fragments.AlbumFragmentAdapter;
import com.brivora.shoto.adapters.fragments.TripFragmentAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.fragments.AlbumAllPhotosFragment;
import com.brivora.shoto.fragments.AlbumAllPhotosTripsFragment;
import com.brivora.shoto.fragments.activities.TripActivitiesFragment;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.controllers.RequestDataController;
import com.brivora.shoto.lib.controllers.ShareAndRequestController;
import com.brivora.shoto.lib.eventbus.events.AlbumEditedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPublicEvent;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.ShareUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.SingleImageSharedEvent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.eventbus.events.TripStatusEvent;
import com.brivora.shoto.lib.eventbus.events.activities.RichMediaFailedEvent;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.BaseAllPhotosModel;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.ListCoverViewMatchedAlbumView;
import com.brivora.shoto.views.MatchedAlbumCoverViewNew;
import com.brivora.shoto.views.dialogs.EditAlbumViewDialog;
import com.brivora.shoto.views.dialogs.PhotosSwapDialog;
import com.brivora.shoto.views.dialogs.bottomsheet.CreateRichMediaDialog;
import com.brivora.shoto.views.dialogs.bottomsheet.RichMediaMessageDialog;
import com.brivora.shoto.views.dialogs.bottomsheet.SharedAsStoryDialog;
import com.brivora.shoto.views.dialogs.contextual.DownloadMenuDialog;
import com.brivora.shoto.views.dialogs.contextual.SmartShareAllSettingDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Adds trip-specific loading and sharing to the shared detail screen; the received-photo click
 * callbacks start the share-back check for the tapped sender.
 */
public class TripViewActivityNew extends DetailViewActivityNew implements ReceivedPhotoOnClickInterface {

    /**
     * Id of the trip to load, from the extras or replaced by an AlbumEditedEvent; tripMatches
     * compares event ids against it.
     */
    String tripId;
    /**
     * Reloaded from the database on each getData run and null when no row matches, which makes
     * getData's onPostExecute toast and finish; finish also clears it.
     */
    Trip trip;
    /**
     * Wraps the loaded trip and supplies the albums, photos, videos, per-user counts and cover
     * photo used by both loading tasks and by the download and share dialogs.
     */
    TripGroupDecorator decorator;

    /**
     * Other user id to shares: seeded from requestData, then getFriends merges in the user's own
     * active shares from every album of the trip.
     */
    HashArrayList<String, Share> friendsShareHash;
    Map<String, Share> requestedFriendsShareHash;
    RequestDataController requestData;
    BaseTextView sortByAlbums;
    /**
     * Never null once getData finds the trip; its first entry becomes album, and the menus use
     * that entry for the share and rich-media toggles.
     */
    List<Album> albums;
    Friend requestedFriend;
    Share share;
    String requestedUserId;
    /**
     * Own plus received counts, recomputed at the end of each getPhotos run and shown by setText.
     */
    int totalPhotoCount = 0;
    int totalVideoCount = 0;
    Boolean hiddenTrip = false;

    /**
     * Keeps albums from being stamped as read more than once per screen, so reloads caused by
     * events leave lastOpen as it was on first open.
     */
    Boolean markedRead = false;
    /**
     * UI-thread list of the loaded assets; replaced only in getPhotos' onPostExecute and read by
     * the events, the share analytics and showFullImage.
     */
    List<AssetInterface> assetsData = new ArrayList<>();
    /**
     * Asset used as the cover background; chosen once and then kept in place by isCoverSet.
     */
    AssetInterface coverAsset = null;
    Boolean hasDownloadablePhotos = false;
    /**
     * Each field holds a running task and is set back to null at the end of that task's
     * onPostExecute; onBackPressed cancels whichever are still set.
     */
    VoidTask getTripHeadersTask = null, getPhotosTask = null, filterTask = null, receivedPhotosDataTask = null, shareBackTask = null;
    /**
     * Set once a cover background is applied, so later reloads neither pick another cover nor fall
     * back to the default background.
     */
    boolean isCoverSet = false;
    /**
     * Entry-point flags; the first three only choose the initiator label in shareAndRequestPhotos,
     * while fromRouting also reopens the timeline in finish and lets getPhotos open the full
     * image.
     */
    boolean fromAMCover = false,  fromAMButton = false, fromSwappable = false, fromRouting=false;
    /**
     * Full-view flags from the extras; getPhotos narrows the first two before passing all three to
     * the activities fragment.
     */
    boolean showSwapFullView = false;
    boolean showViewShareFullView = false;
    boolean showTagShareFullView = false;
    /**
     * The user's own photo and video counts, set in getData and read by getPhotos for the swap
     * check and the totals.
     */
    int myPhotos = 0, myVideos = 0;
    /**
     * Text compared against album read stamps; getPhotos raises it to the latest readAt before
     * marking albums read, and getData counts members whose shares were updated after it.
     */
    String lastOpen = "";
    boolean isFooterInsideAdapter = false;
    /**
     * Photo to open in full view after loading, used only when the screen was opened through
     * routing.
     */
    private String currentPhotoId = null;
    /**
     * Filled from the albumIdList extra.
     */
    private ArrayList<String> tripIdList = new ArrayList<>();

    @Override
    protected int getLayout() {
        return R.layout.activity_trip_view_new;
    }

    @Override
    public void finish() {
        // The trip is dropped before super.finish, so later checks on it see null.
        trip = null;
        // A screen opened by routing returns to the timeline's trips view rather than to whatever
        // screen lies beneath it.
        if (fromRouting) {
            Intent intent = new Intent(this, TimelineActivity.class);
            intent.putExtra("view", "trips");
            startActivity(intent);
        }
        super.finish();
    }

    @Override
    protected void setupIntent() {
        // Without storage permission the screen requests it and closes at once, leaving every
        // extra unread.
        if (!PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsStorage())) {
            PermissionUtil.requestStoragePermissions(this, PermissionUtil.REQUEST_STORAGE);
            finish();
            return;
        }
        Bundle bundle = getIntent().getExtras();
        // With no extras every field keeps its default, and neither the analytics event nor the
        // tab switch is sent.
        if (bundle != null) {
            isFooterInsideAdapter = bundle.getBoolean(States.extras.isFooterInsideAdapter.value(), false);
            tripIdList = bundle.getStringArrayList(States.extras.albumIdList.value());
            tripId = bundle.getString(States.extras.tripId.value(), null);
            hiddenTrip = bundle.getBoolean(States.extras.hiddenAlbum.value(), false);
            showRequest = bundle.getBoolean(States.extras.showRequest.value(), false);
            requestedUserId = bundle.getString(States.extras.userId.value(), null);
            deeplinkShare = bundle.getBoolean(States.extras.deeplinkShare.value(), false);
            deeplinkRequest = bundle.getBoolean(States.extras.deeplinkRequest.value(), false);
            fromRouting = bundle.getBoolean(States.extras.fromRouting.value(), false);
            currentPhotoId = bundle.getString(States.extras.currentPhotoId.value(), null);
            friendId = bundle.getString(States.extras.friendId.value(), null);
            notificationId = bundle.getString(States.extras.notificationId.value(), null);
            // Overwritten only when the key is present, so the inherited default stays otherwise.
            if (bundle.containsKey(States.extras.showContributorTab.value())) {
                showContributorTab = bundle.getBoolean(States.extras.showContributorTab.value());
            }
            // These flags are read under literal keys rather than States.extras names, so callers
            // must put them under the same strings.
            comingFrom = bundle.getString("comingFrom", "");
            fromAMCover = bundle.getBoolean("fromAMCover", false);
            fromAMButton = bundle.getBoolean("fromAMButton", false);
            fromSwappable = bundle.getBoolean("fromSwappable", false);
            forceOpenActivitiesTab = bundle.getBoolean("forceOpenActivitiesTab", false);
            showSwapFullView = bundle.getBoolean("showSwapFullView", false);
            showViewShareFullView = bundle.getBoolean("showViewShareFullView", false);
            showTagShareFullView = bundle.getBoolean("showTagShareFullView", false);
            collapseAppBarInitially = bundle.getBoolean("collapseAppBarInitially", false);

            AnalyticsLib.track("Opened trip", new EventProperties("trip_id", tripId));
            isFirstPass = true;

            // When the activities tab is forced open, the all-photos tab event is not sent.
            if (!forceOpenActivitiesTab) {
                tabSwitchEvent("allphotosactivitytab");
            }
        }
    }

    @Override
    protected void showShareDialog() {
        // The first two conditions open the dialog for any trip that is not invited; the third
        // adds nothing for an invited trip, so for invited trips the dialog opens only when
        // basedOnMyFriendsOnly holds.
        boolean shouldShareBasedOnParent = !trip.invited();

        boolean shouldShareBasedOnTrip = !trip.invited();

        boolean shouldEnableSharingBasedOnAlbumContents = !trip.invited() && (hasDownloadablePhotos || (myAssetCount > 0)) ? true : false;

        // True only when the user owns the first album and its privacy_2 equals the friendsOf
        // value, ignoring case.
        boolean basedOnMyFriendsOnly = (album != null && Constants.user_id().equals(album.userId) && (!TextUtils.isEmpty(album.privacy_2)) && album.privacy_2.equalsIgnoreCase(States.privacy.friendsOf.value())) ? true : false;
        if (shouldShareBasedOnParent || shouldShareBasedOnTrip || shouldEnableSharingBasedOnAlbumContents || basedOnMyFriendsOnly) {
            showAddViewersTripDialog();
        } else {
            ToastUtil.makeLongToast(Util.getString(R.string.cannot_share_received_trip));
        }
    }

    /**
     * Reads a fresh Trip row on the dialog executor so the share dialog gets the stored state
     * instead of the in-memory field; trip must be loaded before this runs.
     */
    private void showAddViewersTripDialog() {
        new VoidTask() {
            Trip mTrip = null;

            @Override
            protected Void doInBackground(Void... params) {
                mTrip = Trip.searchById(trip.tripId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Mode 2 and setShareFacePhotoWithLink(true) configure the dialog for sharing the
                // whole trip.
                PhotosShareDialog photoShareDialog = new PhotosShareDialog(TripViewActivityNew.this, mTrip, 2);
                photoShareDialog.setShareFacePhotoWithLink(true);
                photoShareDialog.slideUp();
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    @Override
    protected String getActivityNotificationKinds() {
        // The two trip notification kinds, tripPhotosAdded and tripInvite, joined by makeQuery
        // into the IN list used below.
        return ModelUtil.makeQuery(new String[]{States.notificationType.tripPhotosAdded.value(), States.notificationType.tripInvite.value()});
    }

    @Override
    protected String getActivityNotificationsWhereClause() {
        // Restricts activity notifications to valid ones of those kinds whose target is this trip;
        // trip must already be loaded.
        return "UpdatedRecently = '" + States.notificationState.valid.value() + "' AND (Kind IN (" + getActivityNotificationKinds() + ")) AND TargetId = '" + trip.tripId + "' AND Type = 'activity'";
    }

    @Override
    protected void openShareDialog(final String assetIds[], int type) {
        new VoidTask() {
            Trip mTrip = null;

            @Override
            protected Void doInBackground(Void... params) {
                mTrip = Trip.searchById(trip.tripId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                PhotosShareDialog photoShareDialog = new PhotosShareDialog(TripViewActivityNew.this, mTrip, assetIds, type, false);
                photoShareDialog.slideUp();
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    @Override
    protected int getLongPressOptionsMenu() {
        return super.getLongPressOptionsMenu();
    }

    @Override
    protected void setCoverViewDetails(int imageCount, int videoCount, long period) {
        setTripName();
        setTripDescription(imageCount, videoCount);
    }

    @Override
    protected void setTimerPeriodShare(long period) {
        // Zero or a negative period hides the countdown; a positive one shows it. The tooltip is
        // started in both cases.
        if (period <= 0) {
            coverView.timerVisibility(false);
        } else {
            coverView.timerVisibility(true);
            coverView.setTimer(period);
        }
        showTimerTooltip();
    }

    @Override
    protected void showTimerTooltip() {
        tooltipManager.start();
    }

    @Override
    protected String getUnformattedDate() {
        // Empty string until the trip is loaded, which the subtitle builder then receives as the
        // date.
        return (trip != null) ? trip.startedAt : "";
    }

    @Override
    protected void edit() {
        // Closes the options view before the edit dialog slides up.
        toggleOptionsView();
        new EditAlbumViewDialog(this, trip).slideUp();
    }

    @Override
    protected void showShare() {
        showShareDialog();
    }

    @Override
    protected void showDownloadMenu() {
        toggleOptionsView();
        new DownloadMenuDialog(this, decorator).slideUp();
    }

    @Override
    protected void showMapView() {
        // This local shadows the field and takes the id from the loaded trip.
        String tripId = trip.tripId;
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra(States.extras.tripId.value(), tripId);
        startActivity(intent);
    }

    @Override
    public void setFilter() {
        // Filter types 0 to 4 each send their analytics events; type 4, the album sort, is set by
        // the sortByAlbums button. Other values send nothing, and super.setFilter applies the
        // filter in every case.
        switch (currentFilterType) {
            case 0:
                AnalyticsLib.track("Opened Album View - Timeline");
                break;
            case 1:
                AnalyticsLib.track("Album sorted by date");
                break;
            case 2:
                AnalyticsLib.track("Opened Album View - Contributors");
                AnalyticsLib.track("Album sorted by people");
                break;
            case 3:
                AnalyticsLib.track("Opened Album View - Places");
                AnalyticsLib.track("Album sorted by places");
                break;
            case 4:
                AnalyticsLib.track("Opened Album View - Albums (Trips)");
                break;

        }
        super.setFilter();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the options view, then leaves edit mode, then shows a pending share
        // dialog, and only after that cancels the tasks and leaves.
        if (isOptionsViewVisible) {
            toggleOptionsView();
        } else if (isEditable()) {
            dismissEditableView();
        } else if (showShareDialog && !isShareDialogShown) {
            showShareDialog();
        } else {
            // Every task still held is cancelled before leaving, so that loading work started for
            // this screen is stopped on the way out.
            if (receivedPhotosDataTask != null) {
                receivedPhotosDataTask.cancel(true);
            }
            if (shareBackTask != null) {
                shareBackTask.cancel(true);
            }

            if (getTripHeadersTask != null) {
                getTripHeadersTask.cancel(true);
            }

            if (getPhotosTask != null) {
                getPhotosTask.cancel(true);
            }

            if (filterTask != null) {
                filterTask.cancel(true);
            }

            super.onBackPressed();
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        // Sticky footer laid out for a three-column grid.
        stickyFooterItemDecoration = new StickyFooterItemDecoration();
        stickyFooterItemDecoration.setColumnCount(3);
        albumFooterView = findViewById(R.id.album_footer);

        sortByAlbums = findViewById(R.id.sortByAlbums);
        // Switches to filter type 4, applies it, then closes the sort options and the options
        // view.
        sortByAlbums.setOnClickListener(v -> {
            currentFilterType = 4;
            setFilter();
            toggleSortOptionsView();
            toggleOptionsView();

        });
        // The loading screen is started here and stays up until the photos fragment shows its
        // data.
        setTabs();
        resetElement();
        centeredLoadingScreen.startLoading();
    }

    @Override
    protected void inflateViews() {
        super.inflateViews();
        // Adding photos is not offered on a trip; addPhotos below is also empty.
        addPhotos.setVisibility(View.GONE);
    }

    /**
     * Re-enables and undims the edit button, which an invited trip disables; always returns true.
     */
    public Boolean resetElement() {
        coverView.resetElement();
        editAlbum.setEnabled(true);
        editAlbum.setAlpha(1f);
        return true;
    }

    @Override
    protected void setFilteredData() {
        // The fragment gets a new model snapshot built from the current fields and then shows the
        // photos.
        getAllPhotosFragment().initDataFromActivity(getBaseAllPhotosModel());
        getAllPhotosFragment().showPhotos(true);

        // View status for activity notifications is sent once per screen, on the first filtered
        // data.
        if (!sentNotificationSeen) {
            sentNotificationSeen = true;
            sendViewStatusForActivityNotifications();
        }
    }

    @Override
    int getFilterTypeForAdapter() {
        // The album sort (type 4) maps to the place header type in the sectioned adapter; other
        // types use the inherited mapping.
        return currentFilterType == 4 ?
                AlbumViewSectionedPhotosAdapter.StringHeaderType.place.value() : super.getFilterTypeForAdapter();
    }

    @Override
    protected void getData() {
        // First loading stage: trip, albums, matched friends, counters and sharing flags, all on
        // the full-view executor.
        getTripHeadersTask = new VoidTask() {
            // Per-run values, reset each time getData creates a new task.
            boolean isSwapped = false;
            boolean isInvited = false;
            int newMembersCount = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before loading so that buttons dimmed by a previous
                // invited state start enabled.
                resetElement();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Reloaded every run, so events that call getData pick up changes in the database.
                trip = Trip.searchById(tripId);
                if (trip != null) {
                    decorator = new TripGroupDecorator(trip);
                    albums = decorator.getAlbums();
                    if (albums == null) {
                        albums = new ArrayList<>();
                    }
                    // The first album stands in for the whole trip wherever the inherited code
                    // expects a single album.
                    album = albums.isEmpty() ? null : albums.get(0);

                    requestData = new RequestDataController(trip);

                    // View updates are posted because doInBackground runs off the UI thread; the
                    // default background applies only while no cover is set.
                    ThreadUtil.postToUiThread(() -> {
                        coverView.setTrip(trip);
                        if (!isCoverSet) {
                            coverView.setBackgroundDefault();
                        }
                    });

                    // Only a cover photo owned by the user is kept here; otherwise getPhotos picks
                    // one later.
                    if (!isCoverSet) {
                        coverAsset = decorator.getCoverPhoto();
                        if (coverAsset != null && !coverAsset.isUsers()) {
                            coverAsset = null;
                        }
                    }
                    Set<String> allAlbumIds = trip.getAlbumIds();
                    matchedFriends = new ArrayList<>();
                    isInvited = trip.invited();
                    // For an invited trip, matchedFriends holds at most one active friend whose id
                    // is the cover asset's owner.
                    if (isInvited) {
                        if (coverAsset != null) {
                            String status = States.status.active.value();
                            List<Friend> friends = new Select().from(Friend.class).where("OtherId = ? AND Status = ?", coverAsset.getUserId(), status).limit(1).execute();
                            matchedFriends.addAll(friends);
                        }
                    } else {
                        // For the user's own trip, it collects distinct other users holding a
                        // share with recommended CreatedStatus in any of the trip's albums, then
                        // keeps those who are active friends.
                        String status = States.status.recommended.value();
                        List<String> userIds = ModelUtil.getColumnIn(Share.class, "DISTINCT OtherId", "AlbumId", new ModelUtil.ParamsList(allAlbumIds), "CreatedStatus = '" + status + "'");
                        if (!userIds.isEmpty()) {
                            matchedFriends.addAll(ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(userIds)));
                            // Counts distinct other uploaders of active photos and of active
                            // videos separately; for 3 recommended users, 2 photo senders and 1
                            // video sender, 3 equals 2 + 1 and isSwapped becomes true. A user who
                            // sent both counts twice.
                            int albumAssorId = ModelUtil.getColumnIn(Photo.class, "DISTINCT UserId", "AlbumId", new ModelUtil.ParamsList(allAlbumIds),
                                    "Status = '" + States.status.active.value() + "' AND UserId != '" + Constants.user_id() + "'").size();
                            int results = ModelUtil.getColumnIn(Video.class, "DISTINCT UserId", "AlbumId", new ModelUtil.ParamsList(allAlbumIds),
                                    "Status = '" + States.status.active.value() + "' AND UserId != '" + Constants.user_id() + "'").size();
                            isSwapped = ((userIds.size() == albumAssorId + results));
                        }
                    }

                    // The arguments are ordered to match the placeholders: lastOpen first, then
                    // one per album id. With two albums the clause becomes "UpdatedAt > ? AND
                    // AlbumId IN (?,?)".
                    String lastOpen_ = lastOpen;
                    List<String> updatedArgs = new ArrayList<>();
                    updatedArgs.add(lastOpen_);
                    updatedArgs.addAll(allAlbumIds);
                    List<String> userIds_ = ModelUtil.search(Share.class, "DISTINCT OtherId",
                            "UpdatedAt > ? AND AlbumId IN (" + placeholders(allAlbumIds.size()) + ")",
                            updatedArgs.toArray(new String[0]));
                    // Adds to the per-run counter, which starts at zero in each new task.
                    newMembersCount += userIds_.size();
                    // Passing false gives the user's own counts, which getPhotos uses for the swap
                    // check and the totals.
                    myPhotos = decorator.getPhotoCount(Constants.user_id(), false);
                    myVideos = decorator.getVideoCount(Constants.user_id(), false);
                    hasSharedWithTaggedFaces = false;

                    // Only when opened from a face_tagged_photos notification: true when the user
                    // has an active share to that notification's subject in any album of the trip.
                    // getPhotos then suppresses the view-share full view.
                    if (!TextUtils.isEmpty(notificationId)) {
                        Notification n = Notification.searchById(notificationId);
                        if (n != null && n.kind(States.notificationType.face_tagged_photos)) {
                            String otherId_ = n.subjectId;
                            List<String> taggedArgs = new ArrayList<>();
                            taggedArgs.add(otherId_);
                            taggedArgs.addAll(allAlbumIds);
                            hasSharedWithTaggedFaces = otherId_ != null && ModelUtil.search(Share.class, "AlbumId",
                                    "Status = 'active' AND OtherId = ? AND AlbumId IN (" + placeholders(allAlbumIds.size()) + ")",
                                    taggedArgs.toArray(new String[0])).size() > 0;
                        }
                    }

                    // True when any album of the trip has a share with recommended CreatedStatus.
                    String status = States.status.recommended.value();
                    hasMatches = ModelUtil.searchIn(Share.class, "AlbumId", "CreatedStatus = '" + status + "'",
                            new ModelUtil.ParamsList(allAlbumIds)).size() > 0;

                    // True when any album of the trip has an active share with a non-empty
                    // RequestedAt.
                    String sharedStatus = States.status.active.value();
                    hasSharedEver = ModelUtil.searchIn(Share.class, "AlbumId", "RequestedAt IS NOT NULL AND RequestedAt != '' AND Share.Status = '" + sharedStatus + "'",
                            new ModelUtil.ParamsList(allAlbumIds)).size() > 0;

                    // Set false here, so onPostExecute takes the counter branch for this load.
                    shouldShowMatchedUsers = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A missing trip toasts and closes the screen instead of loading photos.
                if (trip != null) {
                    if (shouldShowMatchedUsers) {
                        ((ListCoverViewMatchedAlbumView) coverView).setForceHideFriendsList(true);
                    } else {
                        // Shows the count of members new since lastOpen, or hides the counter when
                        // there are none.
                        if (newMembersCount > 0) {
                            ((MatchedAlbumCoverViewNew) coverView).setCount(newMembersCount);
                        } else {
                            ((MatchedAlbumCoverViewNew) coverView).hideCounter();
                        }
                        ((ListCoverViewMatchedAlbumView) coverView).setForceHideFriendsList(false);
                    }
                    // Invited trips cannot be edited or added to, so both buttons are disabled and
                    // dimmed.
                    if (trip.invited()) {
                        editAlbum.setEnabled(false);
                        editAlbum.setAlpha(0.5f);
                        addPhotos.setEnabled(false);
                        addPhotos.setAlpha(0.5f);
                    }
                    // Applies an own cover photo found in this stage, once.
                    if (coverAsset != null && !isCoverSet) {
                        isCoverSet = true;
                        coverView.setBackground(coverAsset);
                    }

                    // Photos load only after this stage, because getPhotos reads trip, decorator,
                    // requestData, albums and the own counts set above.
                    getPhotos();

                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.trip_not_found_message));
                    finish();
                }
                // Cleared on both paths so onBackPressed no longer cancels a finished task.
                getTripHeadersTask = null;
            }
        };
        getTripHeadersTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Second loading stage: assets, per-sender received counts, received or swap mode, cover, read
     * state and the final UI hand-off.
     */
    protected void getPhotos() {
        getPhotosTask = new VoidTask() {

            // Per-run counters; they stay zero when requestData is null, except the received
            // counts, which then come from the decorator.
            int receivedPhotos = 0, receivedVideos = 0, requestedPhotos = 0, unrequestedPhotos = 0, requestAgainPhotos = 0, recommendedCounts = 0;
            boolean requestAgain = false;
            Set<String> friendIds = null;
            List<AssetInterface> loadedAssets = new ArrayList<>();

            // Builds friendsShareHash from requestData and the user's own active shares in the
            // trip's albums. friendIds is filled from requestData's keys before the merge, so the
            // returned active friends come only from those keys.
            protected List<Friend> getFriends() {
                friendIds = new HashSet<>();
                if (requestData != null) {
                    friendsShareHash = requestData.getFriendsShareHash();
                    requestedFriendsShareHash = requestData.getRequestedFriendsShareHash();
                    friendIds.addAll(friendsShareHash.keySet());
                    requestAgain = requestData.requestAgain();
                }
                Set<String> allAlbumIds = trip.getAlbumIds();

                // Without requestData the hash starts empty, so only the user's own shares fill
                // it.
                if (friendsShareHash == null)
                    friendsShareHash = new HashArrayList<>();
                List<Object> shareArgs = new ArrayList<>();
                shareArgs.add(States.status.active.value());
                shareArgs.add(Constants.user_id());
                shareArgs.addAll(allAlbumIds);
                // Arguments follow the placeholders: status, user id, then one per album id.
                List<Share> shares = new Select().from(Share.class).where("Status = ? AND UserId = ? AND AlbumId IN (" + placeholders(allAlbumIds.size()) + ")", shareArgs.toArray()).execute();
                for (Share share : shares) {
                    List<Share> hashShares = friendsShareHash.get(share.otherId);
                    // A share already listed under the same other id is not added twice; this
                    // relies on Share equality.
                    if ((hashShares == null) || !hashShares.contains(share)) {
                        friendsShareHash.put(share.otherId, share);
                    }
                }
                return ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(friendIds));
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if (requestData != null) {
                    receivedPhotos = requestData.getReceivedPhotosCount();
                    receivedVideos = requestData.getReceivedVideosCount();
                    requestedPhotos = requestData.getRequestedPhotosCount();
                    unrequestedPhotos = requestData.getUnrequestedPhotosCount();
                    recommendedCounts = requestData.getRecommendedCount();
                }
                // Fallback received counts from the decorator, with true meaning assets not owned
                // by the user.
                if (requestData == null) {
                    receivedPhotos = decorator.getPhotoCount(Constants.user_id(), true);
                    receivedVideos = decorator.getVideoCount(Constants.user_id(), true);
                }
                List<Photo> photos = decorator.photos();
                List<Video> videos = decorator.videos();

                loadedAssets.clear();
                if (photos != null) {
                    loadedAssets.addAll(photos);
                }

                if (videos != null) {
                    loadedAssets.addAll(videos);
                }
                // Newest first by comparing the startedAt values; every asset needs a non-null
                // startedAt for this sort.
                Collections.sort(loadedAssets, (ai1, ai2) -> ai2.getStartedAt().compareTo(ai1.getStartedAt()));

                recommendedFriends = getFriends();
                Collections.sort(recommendedFriends, friendComparator);
                hasDownloadablePhotos = false;

                // Rebuilt on each run as sender id to (photos, videos); a sender with 2 photos and
                // 1 video ends as (2, 1). The user's own assets are skipped.
                receivedAssetsMap.clear();

                for (AssetInterface assetInterface : loadedAssets) {
                    if (assetInterface.isDownloadable())
                        hasDownloadablePhotos = true;

                    if (!assetInterface.isUsers()) {
                        Pair<Integer, Integer> pair = receivedAssetsMap.get(assetInterface.getUserId());
                        if (pair == null)
                            pair = new Pair<>(0, 0);
                        int recievedPhotos = pair.first;
                        int recievedVideos = pair.second;
                        if (assetInterface instanceof Photo)
                            recievedPhotos++;
                        else if (assetInterface instanceof Video)
                            recievedVideos++;
                        pair = new Pair<>(recievedPhotos, recievedVideos);
                        receivedAssetsMap.put(assetInterface.getUserId(), pair);
                    }
                }
                Set<String> allAlbumIds = trip.getAlbumIds();
                // The swap path is on unless the split variable equals 1; with its default of 0 it
                // is on.
                boolean isTripBasedSwapEnabled = Split.getInstance().getVariable("number:show_received_photos_before_share", Integer.valueOf(0)).intValue() != 1;

                // Received mode is the default and stays on unless the swap query below finds a
                // match.
                showReceived = true;

                // Each album id is bound to its own "?". When this query finds a
                // recommended share and the user has assets of their own, the screen switches out
                // of received mode (showReceived false).
                List<Object> swapArgs = new ArrayList<Object>(allAlbumIds);
                // Appended after the album ids to match the order of the placeholders in the query
                // below.
                swapArgs.add(Constants.user_id());
                swapArgs.add(States.status.recommended.value());
                // Needs the swap path enabled, at least one own photo or video, and a recommended
                // share by the user in some album of the trip.
                if (isTripBasedSwapEnabled && (myPhotos + myVideos > 0) && new Select().from(Share.class).where("AlbumId IN(" + placeholders(allAlbumIds.size()) + ") AND UserId = ? AND Status = ?", swapArgs.toArray()).exists()) {
                    showReceived = false;
                    // Rebuilt per run; it holds every album of the trip when the trip is invited
                    // and is empty otherwise.
                    albumsIdsInvited.clear();
                    if (trip.invited()) {
                        albumsIdsInvited.addAll(allAlbumIds);
                    }
                    // Album ids of the trip that are not invited, are active, and hold an active
                    // photo or video owned by the user whose Network is not 6.
                    List<String> recievedPhotosVideoAlbumIds = ModelUtil.getColumnIn(Album.class, "AlbumId", "(Invited IS NULL OR Invited = 0) AND Album.Status = 'active' AND (EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Network != 6 AND Photo.Status = 'active' AND Photo.UserId = '" + Constants.user_id() + "') OR EXISTS (SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Network != 6 AND Video.Status = 'active' AND Video.UserId = '" + Constants.user_id() + "'))", new ModelUtil.ParamsList(allAlbumIds));
                    // The ids are joined by makeSafeQuery for the quoted IN list in the next
                    // query.
                    String recievedPhotosVideoAlbumIdsString = ModelUtil.makeSafeQuery(recievedPhotosVideoAlbumIds.toArray(new String[recievedPhotosVideoAlbumIds.size()]));

                    // Other users the user actively shares with in those albums.
                    List<String> friendIds_ = ModelUtil.search(Share.class,
                            "OtherId",
                            "AlbumId IN ('" + recievedPhotosVideoAlbumIdsString + "') AND UserId = '" + Constants.user_id() + "' AND Status = '" + States.status.active.value() + "'",
                            new String[0]);
                    sharedAlbumIdToFriendIdsHash.clear();

                    // Every album of the trip maps to the same friend list, which the fragment
                    // receives as the received map.
                    for (String albumIdInvited :
                            allAlbumIds) {
                        sharedAlbumIdToFriendIdsHash.put(albumIdInvited, friendIds_);
                    }
                }

                // Fallback cover when none is set yet: the newest asset the user owns, else the
                // newest asset overall. With assets [received, own, own], the first own one wins.
                if (!isCoverSet && coverAsset == null && !loadedAssets.isEmpty()) {
                    if (coverAsset == null && !loadedAssets.isEmpty()) {
                        for (AssetInterface assetInterface : loadedAssets) {
                            if (assetInterface.isUsers()) {
                                coverAsset = assetInterface;
                                break;
                            }
                        }
                    }
                    if (coverAsset == null && !loadedAssets.isEmpty()) {
                        coverAsset = loadedAssets.get(0);
                    }
                }

                // Before stamping each album read now, lastOpen is raised to the latest earlier
                // readAt, so the new-member count compares against the last visit instead of this
                // one.
                if (!markedRead) {
                    for (Album album : albums) {
                        if (album != null) {
                            if (lastOpen != null && album.readAt != null && lastOpen.compareTo(album.readAt) < 0) {
                                lastOpen = album.readAt;
                            }
                            album.readAt(TimeUtil.getISODate());
                            // Set only when at least one album is non-null, so a trip with no
                            // albums retries on the next load.
                            markedRead = true;
                        }
                    }
                }

                if (requestedUserId != null) {
                    requestedFriend = Friend.searchByOtherId(requestedUserId);
                }
                // Negative counts from the request data are clamped to zero before they reach the
                // full-view and count logic.
                if (unrequestedPhotos < 0) {
                    unrequestedPhotos = 0;
                }

                if (requestedPhotos < 0) {
                    requestedPhotos = 0;
                }
                // Totals are own plus received; 4 own photos and 6 received give 10.
                totalPhotoCount = myPhotos + receivedPhotos;
                totalVideoCount = myVideos + receivedVideos;
                myAssetCount = myPhotos + myVideos;

                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                // The shared list is replaced only on the UI thread, so readers there never see a
                // half-filled list.
                assetsData.clear();
                assetsData.addAll(loadedAssets);
                if (trip != null) {
                    // The cover view and the photos fragment each get their own notifier set, both
                    // starting with every asset.
                    SetNotifier<AssetInterface> coverSelectedAssets = new SetNotifier<>();
                    coverSelectedAssets.addAll(assetsData);

                    ((MatchedAlbumCoverViewNew) coverView).setAssetsData(assetsData, coverSelectedAssets);
                    coverView.setDetailsAsync();

                    SetNotifier<AssetInterface> setNotifier = new SetNotifier<>();
                    setNotifier.addAll(assetsData);

                    getAllPhotosFragment().setSelectedAssets(setNotifier);
                    ((TripActivitiesFragment) getFragmentForActivities()).setTrip(trip);
                    // The view-share full view is dropped once the tagged person already has a
                    // share, and the swap full view whenever requested photos exist.
                    showViewShareFullView = showViewShareFullView && !hasSharedWithTaggedFaces;
                    showSwapFullView = showSwapFullView && requestedPhotos == 0;

                    // Smart share settings are hidden for an invited first album.
                    if (album != null && album.invited) {
                        smartShareSettings.setVisibility(View.GONE);
                    }

                    getFragmentForActivities()
                            .setData(comingFrom, album, assetsData, setNotifier, matchedFriends, myAssetCount, recommendedCounts, forceOpenActivitiesTab, showSwapFullView,
                                    showViewShareFullView, showTagShareFullView, notificationId);

                    // The share progress group is keyed by the trip id here, while
                    // setProgressViewGroup uses the first album's id.
                    buildShareViewGroup(trip.tripId);

                    if (getAllPhotosFragment().getSectionPhotosAdapter() != null) {
                        getAllPhotosFragment().getSectionPhotosAdapter().setShouldShowMatchedUsers(shouldShowMatchedUsers);
                    }
                    matchedAlbumShareButton.setVisibility(View.GONE);

                    // Without matched users to show, only the analytics event fires; otherwise the
                    // matched friends are preselected in the adapter.
                    if (!shouldShowMatchedUsers || matchedFriends.isEmpty()) {
                        AnalyticsLib.track("Album shared view");
                    } else {
                        selectedFriends.clear();
                        selectedFriends.addAll(matchedFriends);
                        if (getAllPhotosFragment().getSectionPhotosAdapter() != null) {
                            getAllPhotosFragment().getSectionPhotosAdapter().setMatchedFriends(matchedFriends, selectedFriends, addButtonListener);
                        }
                    }

                    // Invited trips get dimmed controls and may get the disappearing-album story
                    // dialog.
                    if (trip.invited()) {
                        editAlbum.setEnabled(false);
                        editAlbum.setAlpha(0.5f);
                        addPhotos.setEnabled(false);
                        addPhotos.setAlpha(0.5f);

                        openSharedAsStoryDialog(assetsData);

                    }
                    if (coverAsset != null && !isCoverSet) {
                        isCoverSet = true;
                        coverView.setBackground(coverAsset);
                    }
                    // The download button shows only when at least one loaded asset is
                    // downloadable.
                    if (hasDownloadablePhotos) {
                        download.setVisibility(View.VISIBLE);
                    } else {
                        download.setVisibility(View.GONE);
                    }
                    // Milliseconds from now until the first album's public end; zero when there is
                    // no album or no end time.
                    long timer = (album == null || TextUtils.isEmpty(album.publicEndedAt)) ? 0 : (long) TimeUtil.timeDiff(album.publicEndedAt,
                            TimeUtil.getISODate(), TimeUnit.MILLISECONDS);
                    setText(totalPhotoCount, totalVideoCount, timer);

                    // Runs last, so the model snapshot it builds includes every value computed
                    // above.
                    setFilteredData();

                    // A routed launch with a photo id opens that photo in full view once the
                    // assets are known.
                    if (!TextUtils.isEmpty(currentPhotoId) && fromRouting) {
                        showFullImage();
                    }
                }
                getPhotosTask = null;
            }
        };
        getPhotosTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    protected void showFullImage() {
        Intent intent = new Intent(this, SingleImageActivity.class);
        // A copy of the assets is handed over through GlobalCache, while the intent carries only
        // the photo id and the routing flag.
        List<AssetInterface> assets_ = new ArrayList<>();
        assets_.addAll(assetsData);

        GlobalCache.getInstance().setSingleImageViewAssets(assets_);
        intent.putExtra(States.extras.currentPhotoId.value(), currentPhotoId);
        intent.putExtra(States.extras.fromRouting.value(), true);
        startActivity(intent);
    }

    /**
     * Third task, started from the received-photo callbacks: checks whether the user never shared
     * this album back to the sender.
     */
    protected void shareBackTask(String albumId, String userId) {
        shareBackTask = new VoidTask() {
            boolean isTripUnShared = false;

            @Override
            protected Void doInBackground(Void... params) {
                // Stored in the friend field, which showShareBackDialog reads.
                friend = Friend.searchByOtherId(userId);
                if (friend != null) {
                    String status = States.status.active.value();
                    // True when the user has no active share of this album to the friend.
                    boolean isReceivedButUnsharedAlbum = !(new Select().from(Share.class).where("AlbumId = ? AND OtherId = ? AND UserId = ? AND Status = ?", albumId, friend.otherId, Constants.user_id(), status).exists());

                    if (isReceivedButUnsharedAlbum && trip != null && !trip.invited()) {
                        isTripUnShared = true;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The share-back dialog appears only when neither a share nor a request flow was
                // asked for at launch.
                boolean basedOnShareAndRequest = isTripUnShared && !showShare && !showRequest;
                if (basedOnShareAndRequest) {
                    showShareBackDialog();
                }
                shareBackTask = null;
            }
        };
        shareBackTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    @Override
    protected void showShareBackDialog() {
        // Needs swap mode (showReceived false), a known friend and a loaded trip; without own
        // assets only a toast is shown.
        if (!showReceived && (friend != null) && (trip != null)) {
            if (myAssetCount > 0) {
                List<Friend> newSharedFriends = new ArrayList<>();
                newSharedFriends.add(friend);
                PhotosSwapDialog dialog = new PhotosSwapDialog(this, trip, album, newSharedFriends);
                dialog.setShouldRequest(false);
                dialog.slideUp();
            } else {
                ToastUtil.makeLongToast(Util.getString(R.string.no_photo_to_share_message));
            }
        }
    }

    @Override
    public void hiddenPhotoOnClick(AssetInterface assetInterface) {
        // The task is created and started on the UI thread.
        ThreadUtil.postToUiThread(() -> {
            shareBackTask(assetInterface.getAlbumId(), assetInterface.getUserId());
        });
    }

    @Override
    public void handleSwapClick(String albumId, String otherId) {
        ThreadUtil.postToUiThread(() -> {
            shareBackTask(albumId, otherId);
        });
    }

    @Override
    protected void shareAndRequestPhotos() {
        // A null selection is treated as empty.
        Set<AssetInterface> selectedList = (getAllPhotosFragment().getSectionPhotosAdapter().getSelectedList() != null) ?
                getAllPhotosFragment().getSectionPhotosAdapter().getSelectedList() : null;

        if (selectedList == null) {
            selectedList = new HashSet<>();
        }
        // Nothing is submitted unless at least one asset and one friend are selected.
        if (!selectedList.isEmpty() && !selectedFriends.isEmpty()) {
            ShareAndRequestController controller = new ShareAndRequestController(decorator);
            controller.setSelectedPeople(selectedFriends);
            controller.setSelectedAssets(new ArrayList<>(selectedList));
            controller.setFromRequest(true);
            controller.setSinglePhotoSharing(false);
            controller.setShouldUpload(true);
            controller.submit(this);

            if (assetsData != null && !assetsData.isEmpty()) {
                // Share of loaded assets that were selected, as a percentage; 3 of 12 gives 25.0.
                float percentage = (selectedList.size() / (float) assetsData.size()) * 100;
                String albumId = trip.tripId != null ? trip.tripId : "";
                String initator = "matchedalbum";
                // Initiator label precedence: ambutton, then amcover, then swappable, else
                // matchedalbum.
                if (fromAMButton) {
                    initator = "ambutton";
                } else if (fromAMCover) {
                    initator = "amcover";
                } else if (fromSwappable) {
                    initator = "swappable";
                }
                EventProperties eventProperties = new EventProperties("percentage", percentage + "",
                        "trip-id", albumId, "friends", selectedFriends.size() + "", "initiater", initator);
                AnalyticsLib.track("Swapped album match", eventProperties);
            }
        }
    }

    @Override
    protected void setProgressViewGroup() {
        if ((album != null) && (album.albumId != null)) {
            buildShareViewGroup(album.albumId);
        }
    }

    /**
     * Finds the newest active photo sent by someone else in the trip and flags the screen when the
     * user has not shared that album back to a friend sender.
     */
    protected void getReceivedPhotosData() {
        receivedPhotosDataTask = new VoidTask() {
            boolean isAlbumUnRead = false;

            @Override
            protected Void doInBackground(Void... params) {
                // Album ids are bound one placeholder each, as in getPhotos.
                String statusActive = States.status.active.value();
                List<Object> receivedArgs = new ArrayList<>();
                if (trip != null) {
                    receivedArgs.addAll(trip.getAlbumIds());
                }
                // Placeholders follow the order of the arguments: one per album id, then status,
                // then the user id excluded as owner.
                String whereClause = "AlbumId IN (" + placeholders(receivedArgs.size()) + ") AND Status = ? AND UserId != ?";
                receivedArgs.add(statusActive);
                receivedArgs.add(Constants.user_id());

                Photo receivedPhoto = new Select().from(Photo.class).where(whereClause, receivedArgs.toArray()).orderBy("StartedAt DESC").executeSingle();

                if (receivedPhoto != null) {
                    friend = Friend.searchByOtherId(receivedPhoto.userId);
                    if (friend != null) {
                        String status = States.status.active.value();
                        share = (Share) new Select().from(Share.class).where("AlbumId = ? AND OtherId = ? AND UserId = ? AND Status = ?", receivedPhoto.albumId, friend.otherId, Constants.user_id(), status).executeSingle();
                        if (share == null && trip != null && !trip.invited()) {
                            isAlbumUnRead = true;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                // Read by onBackPressed, which then shows the share dialog once before leaving; it
                // needs a notification launch, no share or request flow, and no dialog already
                // shown.
                showShareDialog = isAlbumUnRead && fromNotification && !showShare && !showRequest && !isShareDialogShown;
                receivedPhotosDataTask = null;
            }
        };
        receivedPhotosDataTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Builds a comma-separated list of "?" placeholders; 3 gives "?,?,?" and 0 gives an empty
     * string.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    protected void setTripName() {
        // Title and toolbar are set together, and only when the trip has names.
        if (trip.getAllNames() != null) {
            coverView.setCoverTitle(trip.getFormattedTitle());
            setToolbarTitle(trip.getFormattedTitle());
        }
    }

    protected void setTripDescription(int photoCount, int videoCount) {
        // Subtitle combines the trip's start date with the photo and video counts.
        coverView.setCoverSubtitle(Util.getAssetCountsTextWithDate(getUnformattedDate(), photoCount, videoCount));
    }

    public void onEvent(TripSharedEvent event) {
        // Acts only for this trip; a save without new content just toasts, while new content
        // clears the tag-share full view and reloads.
        if ((trip != null) && (event.getTrip() != null) && (event.getTrip().tripId.equals(trip.tripId))) {
            trip = event.getTrip();
            if (!event.getNewContent()) {
                ToastUtil.makeShortToast(Util.getString(R.string.toast_trip_saved));
            } else {
                ThreadUtil.postToUiThread(() -> {
                    showTagShareFullView = false;
                    getData();
                });
            }
        }
    }

    /**
     * Reloads when the id belongs to a loaded album or to the trip's album ids, and returns
     * whether a reload started.
     */
    protected Boolean refreshAlbums(String albumId) {
        if ((trip != null) && (albums != null)) {
            for (Album album : albums) {
                if (album.albumId.equals(albumId)) {
                    getData();
                    return true;
                }
            }

            if (trip.getAlbumIds().contains(albumId)) {
                getData();
                return true;
            }
        }
        return false;
    }

    /**
     * Photo changes in any album of the trip trigger a reload on the UI thread.
     */
    public void onEvent(AlbumPhotosChangedEvent event) {
        ThreadUtil.postToUiThread(() -> {
            refreshAlbums(event.getAlbumId());
        });
    }

    /**
     * Comment or like changes reload the trip when they fall in one of its albums.
     */
    public void onEvent(AssetCommentLikeEvent event) {
        ThreadUtil.postToUiThread(() -> {
            refreshAlbums(event.getAlbumId());
        });
    }

    /**
     * Only a successful public change reloads.
     */
    public void onEvent(AlbumPublicEvent event) {
        ThreadUtil.postToUiThread(() -> {
            if (event.getSuccess()) {
                refreshAlbums(event.getAlbumId());
            }
        });
    }

    /**
     * Requests for this trip's id reload the trip.
     */
    public void onEvent(ElementRequestedEvent event) {
        ThreadUtil.postToUiThread(() -> {
            if (tripMatches(event.getElementId())) {
                getData();
            }
        });
    }

    /**
     * Reloads only when the shared asset is one shown here, and then clears the tag-share full
     * view.
     */
    public void onEvent(SingleImageSharedEvent event) {
        ThreadUtil.postToUiThread(() -> {
            boolean toShowShareTaggedPhoto = false;
            for (AssetInterface assetInterface : assetsData) {
                if (assetInterface.getAssetId().equals(event.getAssetId())) {
                    toShowShareTaggedPhoto = true;
                    break;
                }
            }
            if (toShowShareTaggedPhoto) {
                showTagShareFullView=false;
                getData();
            }
        });
    }

    /**
     * A hidden status closes the screen.
     */
    public void onEvent(TripStatusEvent event) {
        ThreadUtil.postToUiThread(() -> {
            if (event.getStatus() == States.status.hidden) {
                finish();
            }
        });
    }

    /**
     * Share updates reload when they belong to one of the trip's albums.
     */
    public void onEvent(ShareUpdatedEvent event) {
        ThreadUtil.postToUiThread(() -> {
            if (albumMatches(event.getAlbumId())) {
                getData();
            }
        });
    }

    /**
     * Reloads when every album id of the event belongs to this trip; an event with no album ids
     * also passes containsAll.
     */
    public void onEvent(AssetsDeletedEvent event) {
        ThreadUtil.postToUiThread(() -> {
            if ((trip != null) && (trip.getAlbumIds() != null) && (trip.getAlbumIds().containsAll(event.getAlbumIds()))) {
                getData();
            }
        });
    }

    /**
     * Matched before posting; the assigned id equals the current one because tripMatches required
     * it.
     */
    public void onEvent(AlbumEditedEvent event) {
        if (tripMatches(event.getElementId())) {
            ThreadUtil.postToUiThread(() -> {
                tripId = event.getElementId();
                getData();
            });
        }
    }

    public void onEvent(RichMediaFailedEvent event) {
        // Matches the failing notification's target against this trip's id before showing the
        // failure message.
        if (tripMatches(event.getNotification().targetId)) {
            ThreadUtil.postToUiThread(() -> {
                RichMediaMessageDialog selectedRichMediaFailedDialog = new RichMediaMessageDialog(this, event.getMessage());
                selectedRichMediaFailedDialog.show();
                selectedRichMediaFailedDialog.setData(0);
            });
        }
    }

    /**
     * False for a null id, a missing trip or a trip without album ids.
     */
    protected Boolean albumMatches(String albumId) {
        return albumId != null && trip != null && trip.getAlbumIds() != null && trip.getAlbumIds().contains(albumId);
    }

    protected Boolean tripMatches(String tripId) {
        // Plain string equality with the field tripId; false when either side is null.
        return tripId != null && this.tripId != null && this.tripId.equals(tripId);
    }

    @Override
    protected AlbumAllPhotosFragment getFragmentForAdapter() {
        // The all-photos page uses the trip variant of the fragment.
        return new AlbumAllPhotosTripsFragment();
    }

    /**
     * Builds a new snapshot on each call; views are wrapped in WeakReferences so the model does
     * not keep them alive.
     */
    public BaseAllPhotosModel getBaseAllPhotosModel() {
        BaseAllPhotosModel baseAllPhotosModel = new BaseAllPhotosModel();
        baseAllPhotosModel.setAlbum(album);
        baseAllPhotosModel.setCurrentFilterType(currentFilterType);
        baseAllPhotosModel.setDeeplinkRequest(deeplinkRequest);
        baseAllPhotosModel.setFriend(friend);
        baseAllPhotosModel.setFromNotification(fromNotification);
        baseAllPhotosModel.setDisableSharing(isShareDialogShown);
        baseAllPhotosModel.setShowRequest(showRequest);
        baseAllPhotosModel.setShowShare(showShare);
        baseAllPhotosModel.setDeeplinkShare(deeplinkShare);
        baseAllPhotosModel.setShouldShowMatchedUsers(shouldShowMatchedUsers);
        baseAllPhotosModel.setCenteredLoadingScreen(new WeakReference<>(centeredLoadingScreen));
        baseAllPhotosModel.setAppBar(new WeakReference<>(appBar));
        baseAllPhotosModel.setTrip(trip);
        baseAllPhotosModel.setDecorator(decorator);
        baseAllPhotosModel.setAssetsData(assetsData);
        baseAllPhotosModel.setFriendsShareHash(friendsShareHash);
        baseAllPhotosModel.setRequestedFriendsShareHash(requestedFriendsShareHash);
        baseAllPhotosModel.setRequestedFriend(requestedFriend);
        baseAllPhotosModel.setShowReceived(showReceived);
        baseAllPhotosModel.setReceivedMap(sharedAlbumIdToFriendIdsHash);
        baseAllPhotosModel.setWallpaperMenu(wallpaperMenu);
        return baseAllPhotosModel;
    }

    @Override
    public void invalidateMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Empty because adding photos is not offered on a trip.
     */
    @Override
    protected void addPhotos() {
    }

    @Override
    protected void handleAllPhotosMenu(Menu menu, ActionBar actionBar) {
        // Group 0 is removed before the menu is inflated; the share and rich-media items follow
        // the first album, and stay as inflated when there are no albums.
        menu.removeGroup(0);
        getMenuInflater().inflate(getMenu(), menu);
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.shoto_icon_defaul_left_back);
            actionBar.setTitle(getPageTitle());
        }
        MenuItem shareTrip = menu.findItem(R.id.shareAlbum);
        MenuItem richMediaMenu = menu.findItem(R.id.richMedia);
        if (albums != null && albums.size() > 0) {
            toggleMenuButton(albums.get(0), shareTrip);
            toggleRichMediaMenu(albums.get(0), richMediaMenu);
        }
    }

    @Override
    protected void handleLongPressMenu(Menu menu, ActionBar actionBarShare) {
        super.handleLongPressMenu(menu, actionBarShare);
        MenuItem shareTrip = menu.findItem(R.id.share);
        // The share item follows the first album's state, as in the all-photos menu.
        if (albums != null && albums.size() > 0) {
            toggleMenuButton(albums.get(0), shareTrip);
        }
    }

    @Override
    protected String getPageTitle() {
        // Empty, so the action bar shows no page title.
        return "";
    }

    @Override
    public void onAssetsSelected(Set<AssetInterface> totalSelected) {
        // The selection count replaces the title only in an editable filter while editing;
        // dataChanged runs whenever the filter is editable.
        if (isEditableFilter()) {
            ThreadUtil.postToUiThread(() -> {
                if (totalSelected != null && isEditable()) {
                    if (getSupportActionBar() != null) {
                        String candidates = totalSelected.size() + " " + Util.getString(R.string.selected);
                        toolbarTitle.setText(candidates);
                    }
                }
                dataChanged();
            });
        }
    }

    @Override
    public void toggleViewPager(boolean enable) {
        viewPager.setPagingEnabled(enable);
    }

    @Override
    public boolean getEditableFilter() {
        return isEditableFilter();
    }

    @Override
    public void showMemberTextHideAnimation() {
        ((MatchedAlbumCoverViewNew) coverView).startMembersTextHideAnimation();
    }

    @Override
    protected AlbumFragmentAdapter getPagerAdapter() {
        // Created once and reused for the lifetime of the screen.
        if (viewPagerAdapter == null) {
            viewPagerAdapter = new TripFragmentAdapter(getSupportFragmentManager());
        }
        return viewPagerAdapter;
    }

    @Override
    protected void openSmartShareAllSettings() {
        // Smart-share settings are opened for the whole trip id rather than a single album.
        new SmartShareAllSettingDialog(this, tripId).show();
    }

    @Override
    protected void openSharedAsStoryDialog(List<AssetInterface> assetData) {
        // Shown only for an invited first album with a public end time and at least one asset, and
        // only until the preference records that it was shown.
        if (album != null && album.invited() && assetData != null && assetData.size() > 0 && !TextUtils.isEmpty(album.getPublicEndedAt()) && !PreferencesUtil.getDisappearingDialogForAlbumShown()) {
            SharedAsStoryDialog sharedAsStoryDialog = new SharedAsStoryDialog(this);
            sharedAsStoryDialog.setData(assetData.get(0).getAssetId(), assetData.get(0), new SharedAsStoryDialog.SharedAsStoryDialogCallback() {
                @Override
                public void onDialogShown() {
                    PreferencesUtil.setDisappearingDialogForAlbumShown(true);
                }

                @Override
                public void onForceClose() {

                }
            });
            sharedAsStoryDialog.show();
        }
    }

    @Override
    protected void showCreateRichMediaDialog() {
        // The dialog gets a new decorator built from tripId rather than the loaded one, and the
        // tap is tracked as a trip.
        if (trip != null) {
            CreateRichMediaDialog createRichMedia = new CreateRichMediaDialog(this);
            createRichMedia.setAlbumInterface(new TripGroupDecorator(tripId));
            createRichMedia.setCallback(this::handleRichMediaCallback);
            createRichMedia.show();
            AnalyticsLib.track("RM_IconTapped", new EventProperties("Type", "Trip"));
        }
    }
}
