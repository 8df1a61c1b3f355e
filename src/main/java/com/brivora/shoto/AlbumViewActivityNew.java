package com.brivora.shoto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.fragments.AlbumAllPhotosFragment;
import com.brivora.shoto.fragments.activities.ActivitiesFragment;
import com.brivora.shoto.interfaces.AssetInterface;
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
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumEditedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumNameChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPrivacyChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPublicEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumStatusEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumSwapEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumUnsharedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.NewAlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.ShareUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.SingleImageSharedEvent;
import com.brivora.shoto.lib.eventbus.events.activities.RichMediaFailedEvent;
import com.brivora.shoto.lib.eventbus.events.activities.UnreadActivitiesCountEvent;
import com.brivora.shoto.lib.eventbus.events.activities.UnreadAllPhotosCountEvent;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.LogUtil;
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
import com.brivora.shoto.models.Video;
import com.brivora.shoto.pojo.RichMediaModel;
import com.brivora.shoto.presenter.AlbumViewActivityPresenter;
import com.brivora.shoto.presenter.workers.PhotoCreatorPresenter;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.RichMediaExecutor;
import com.brivora.shoto.threads.tasks.FetchAssetCommentsLikesTask;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.ListCoverViewMatchedAlbumView;
import com.brivora.shoto.views.MatchedAlbumCoverViewNew;
import com.brivora.shoto.views.dialogs.CreateAlbumDialog;
import com.brivora.shoto.views.dialogs.EditAlbumViewDialog;
import com.brivora.shoto.views.dialogs.bottomsheet.RichMediaMessageDialog;
import com.brivora.shoto.views.dialogs.bottomsheet.SharedAsStoryDialog;
import com.brivora.shoto.views.dialogs.contextual.DownloadMenuDialog;
import com.brivora.shoto.views.dialogs.contextual.SmartShareAllSettingDialog;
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

/**
 * Album detail screen. getData loads the header figures, and its onPostExecute chains into
 * getPhotos, which fills the asset list and the tabs. The onEvent methods react to album-level
 * events and stop arriving once onDestroy unregisters the bus.
 */
public class AlbumViewActivityNew extends DetailViewActivityNew implements AlbumAllPhotosFragment.DetailActivityListener {
    boolean enableSmartShare = false;
    boolean isCoverSet = false;
    boolean fromAMCover = false;
    boolean fromAMButton = false;
    boolean fromSwappable = false;
    boolean fromRouting = false;
    boolean showSwapFullView = false;
    boolean showViewShareFullView = false;
    boolean showTagShareFullView = false;
    boolean hasDownloadablePhotos = false;
    int newMembersCount = 0;
    int myPhotos = 0;
    int myVideos = 0;
    int totalPhotoCount = 0;
    int totalVideoCount = 0;
    int totalSharedPhotosCount = 0;
    int totalSharedVideosCount = 0;
    int unsharedCount = 0;
    String lastOpen = "";
    Share share;
    AssetInterface coverAsset = null;
    List<AssetInterface> assetsData = new ArrayList<>();
    HashArrayList<String, Share> friendsShareHash;
    Map<String,Share> requestedFriendsShareHash;
    boolean isFooterInsideAdapter = false;
    VoidTask getAlbumHeadersTask = null;
    VoidTask getPhotosTask = null;
    VoidTask filterTask = null;
    VoidTask receivedPhotosDataTask = null;
    VoidTask shareBackTask = null;
    RequestDataController requestData;
    private String currentPhotoId = null;
    private boolean swapSuccess = false;
    AlbumViewActivityPresenter presenter;
    private ArrayList<String> albumIdList = new ArrayList<>();
    protected boolean mIsCreated = false;
    SetNotifier<AssetInterface> selectedAssets;

    @Override
    protected String getPageTitle() {
        return null;
    }

    @Override
    protected String getUnformattedDate() {
        return null;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_album_view_new;
    }


    @Override
    protected void setFilteredData() {
        // The fragment receives a fresh model on every load. Activity notifications are reported
        // as seen only once per activity instance, guarded by sentNotificationSeen.
        getAllPhotosFragment().initDataFromActivity(getBaseAllPhotosModel());
        getAllPhotosFragment().showPhotos(false);
        if(!sentNotificationSeen) {
            sentNotificationSeen = true;
            sendViewStatusForActivityNotifications();
        }
    }


    @Override
    protected void setupIntent() {

        // Storage permission is needed for some photo menu options
        if (!PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsStorage())) {
            // The activity closes right after asking for permission, so none of the extras below
            // are read. The album opens only on a later launch.
            PermissionUtil.requestStoragePermissions(this, PermissionUtil.REQUEST_STORAGE);
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            albumId = extras.getString(States.extras.albumId.value(), null);
            // Smart share defaults to on when the key is missing. When there are no extras at all,
            // the field keeps its false initial value.
            enableSmartShare = extras.getBoolean(States.extras.enableSmartShare.value(), true);
            isFooterInsideAdapter = extras.getBoolean(States.extras.isFooterInsideAdapter.value(), false);
            // This may be null when the extra is absent. setupViews checks it before adding the
            // sticky footer.
            albumIdList = extras.getStringArrayList(States.extras.albumIdList.value());
            shareId = extras.getString(States.extras.shareId.value(), null);
            friendId = extras.getString(States.extras.friendId.value(), null);
            friendsPhotos = extras.getString(States.extras.friendsPhotos.value(), null);
            hiddenAlbum = extras.getBoolean(States.extras.hiddenAlbum.value(), false);
            fromNotification = extras.getBoolean(States.extras.notification.value(), false);
            showShare = extras.getBoolean(States.extras.showShare.value(), false);
            showRequest = extras.getBoolean(States.extras.showRequest.value(), false);
            deeplinkShare = extras.getBoolean(States.extras.deeplinkShare.value(), false);
            deeplinkRequest = extras.getBoolean(States.extras.deeplinkRequest.value(), false);
            fromRouting = extras.getBoolean(States.extras.fromRouting.value(), false);
            currentPhotoId = extras.getString(States.extras.currentPhotoId.value(), null);
            notificationId = extras.getString(States.extras.notificationId.value(), null);

            // Only an explicit extra overrides disableSharing and showContributorTab. Otherwise
            // they keep the values they already hold.
            if (extras.containsKey(States.extras.disableSharing.value())) {
                disableSharing = extras.getBoolean(States.extras.disableSharing.value(), false);
            }

            if (extras.containsKey(States.extras.showContributorTab.value())) {
                showContributorTab = extras.getBoolean(States.extras.showContributorTab.value());
            }
            comingFrom = extras.getString("comingFrom", "");
            fromAMCover = extras.getBoolean("fromAMCover", false);
            fromAMButton = extras.getBoolean("fromAMButton", false);
            fromSwappable = extras.getBoolean("fromSwappable", false);
            showSwapFullView = extras.getBoolean("showSwapFullView", false);
            showViewShareFullView = extras.getBoolean("showViewShareFullView", false);
            showTagShareFullView = extras.getBoolean("showTagShareFullView", false);
            forceOpenActivitiesTab = extras.getBoolean("forceOpenActivitiesTab", false);
            collapseAppBarInitially = extras.getBoolean("collapseAppBarInitially", false);
            AnalyticsLib.track("Opened Album", new EventProperties("album_id", albumId));

            // isFirstPass is only set when the album was opened with extras.
            isFirstPass = true;
        }

        // The presenter holds the activity weakly, so it does not keep a finished activity alive.
        presenter = new AlbumViewActivityPresenter(new WeakReference<>(this));

        // When the activities tab is forced open, no tab-switch event for the photos tab is sent.
        if(!forceOpenActivitiesTab) {
            tabSwitchEvent("allphotosactivitytab");
        }
    }

    @Override
    protected void setupViews(){
        super.setupViews();
        // The sticky footer with a three-column grid is only used when a list of album ids was
        // passed in.
        if (albumIdList != null) {
            stickyFooterItemDecoration = new StickyFooterItemDecoration();
            stickyFooterItemDecoration.setColumnCount(3);
        }

        setTabs();

        toolbar.setNavigationIcon(R.drawable.shoto_default_back);
        // resetElement re-enables editing before loading starts. An invited album disables it
        // again in getPhotos.
        resetElement();
        centeredLoadingScreen.startLoading();
        addPhotos.setVisibility(View.VISIBLE);
        dataChanged();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The rich media retry runs once per activity instance, not on every resume.
        if (!mIsCreated) {
            mIsCreated = true;
            retryRichMediaUploading();
        }
    }

    @Override
    protected void setProgressViewGroup() {
        if(album != null && album.albumId != null) {
            buildShareViewGroup(album.albumId);
        }
    }


    /**
     * Loads header data in the background: cover, matched friends, new-member count and shared
     * counts. Its onPostExecute starts getPhotos, which relies on requestData, myPhotos and
     * myVideos set here.
     */
    @Override
    protected void getData() {
        getAlbumHeadersTask = new VoidTask() {
            boolean isInvited = false;
            boolean isSwapped = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                resetElement();
            }

            @Override
            protected Void doInBackground(Void... params) {
                newMembersCount = 0;
                album = Album.searchByAlbumId(albumId);
                if (album != null) {

                    // Mark as seen notification
                    if (!markedRead) {
                        lastOpen = album.readAt;
                        album.readAt(TimeUtil.getISODate());
                    }
                    markedRead = true;

                    // The server receives the current time.
                    Map<String, String> updateAttributes = Collections.singletonMap("read_at", TimeUtil.getISODate());
                    RequestParams updateRequestParams = new RequestParams(updateAttributes);
                    final ModelUpdaterTask updaterTask = new ModelUpdaterTask(album, updateRequestParams);
                    updaterTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());

                    requestData = new RequestDataController(album, true);

                    // The cover view is touched on the UI thread because doInBackground runs off
                    // it.
                    ThreadUtil.postToUiThread(() -> {
                        coverView.setAlbum(album);
                        if (!isCoverSet) {
                            coverView.setBackgroundDefault();
                        }
                    });

                    // The cover is chosen once per activity. It is the first of the user's own
                    // cover photos, and getPhotos falls back to the newest asset.
                    if (!isCoverSet) {
                        List<Photo> coverPhotos;
                        if (hiddenAlbum) {
                            coverPhotos = album.getHiddenCoverPhoto();
                        } else {
                            coverPhotos = album.getCoverPhoto();
                        }
                        if (!coverPhotos.isEmpty()) {
                            for (AssetInterface coverPhoto : coverPhotos) {
                                if (coverPhoto.isUsers()) {
                                    coverAsset = coverPhoto;
                                    break;
                                }
                            }
                        }
                    }

                    matchedFriends = new ArrayList<>();
                    isInvited = album.invited();

                    // For an invited album, the only matched friend is the active friend who owns
                    // the cover asset. When there is no cover asset, the list stays empty.
                    if (isInvited) {
                        if (coverAsset != null) {
                            List<Friend> friend = new Select().from(Friend.class)
                                    .where("OtherId = ? AND Status = ?",
                                            coverAsset.getUserId(),
                                            States.status.active.value())
                                    .limit(1).execute();
                            matchedFriends.addAll(friend);
                        }
                    } else {
                        List<String> updatedShares = ModelUtil.search(Share.class,"DISTINCT OtherId",
                                "AlbumId = ? AND CreatedStatus = ?", new String[]{album.albumId, States.status.recommended.value()});

                        if (!updatedShares.isEmpty()) {
                            List<Friend> updatedFriends = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(updatedShares));
                            matchedFriends.addAll(updatedFriends);

                            int readyPhotoUserCount = ModelUtil.search(Photo.class,"DISTINCT UserId",
                                    "AlbumId = ? AND Status = ? AND UserId != ?" , new String[]{album.albumId,
                                            States.status.active.value(), Constants.user_id()}).size();
                            int readyVideoUserCount = ModelUtil.search(Video.class,"DISTINCT UserId",
                                    "AlbumId = ? AND Status = ? AND UserId != ?" , new String[]{album.albumId,
                                            States.status.active.value(), Constants.user_id()}).size();
                            // isSwapped holds when the number of distinct recommended friends
                            // equals the number of other users with active photos plus those with
                            // active videos. For example, 2 friends against 1 photo owner and 1
                            // video owner is true. A user with both photos and videos counts
                            // twice.
                            isSwapped = updatedShares.size() == (readyPhotoUserCount + readyVideoUserCount);
                        }
                    }

                    // When there is no previous read time, the comparison uses the current time.
                    if(lastOpen == null) {
                        lastOpen = TimeUtil.getISODate();
                    }

                    List<String> newUserShares = ModelUtil.search(Share.class,"DISTINCT OtherId",
                            "AlbumId = ? AND UpdatedAt > ? AND Status != ?", new String[]{album.albumId,
                                    lastOpen, States.status.deleted.value()});
                    newMembersCount = newMembersCount + newUserShares.size();
                    myPhotos = album.getPhotoCount(Constants.user_id(), false);
                    myVideos = album.getVideoCount(Constants.user_id(), false);

                    hasMatches = new Select()
                            .from(Share.class)
                            .where("CreatedStatus = ? AND AlbumId = ? AND Status != ?",
                                    States.status.recommended.value(),
                                    album.albumId,
                                    States.status.deleted.value()
                            )
                            .exists();

                    // This counts only active shares that were actually requested, meaning
                    // RequestedAt is non-null and non-empty.
                    hasSharedEver = new Select().from(Share.class)
                            .where("RequestedAt IS NOT NULL AND RequestedAt != '' AND Status = ? AND AlbumId = ?",
                                    States.status.active.value(), album.albumId).exists();

                    //Number of photos or videos that are shared with a particular AlbumID
                    List<Share> shares = new Select().from(Share.class).where("Status = ? AND AlbumId = ?",
                            States.status.active.value(), album.albumId).execute();
                    List<Photo> photos = new Select().from(Photo.class).where("UserId = ? AND Status = ? AND AlbumId = ?",
                            Constants.user_id(), States.status.active.value(), album.albumId).execute();
                    List<Video> videos = new Select().from(Video.class).where("UserId = ? AND Status = ? AND AlbumId = ?",
                            Constants.user_id(), States.status.active.value(), album.albumId).execute();

                    Set<String> photoIdSet = new HashSet<>();
                    Set<String> videoIdSet = new HashSet<>();
                    for (Photo photo : photos) {
                        photoIdSet.add(photo.photoId);
                    }
                    for (Video video : videos) {
                        videoIdSet.add(video.videoId);
                    }

                    Set<String> sharedPhotoIdSet = new HashSet<>();
                    Set<String> sharedVideoIdSet = new HashSet<>();
                    for (Share share : shares) {
                        sharedPhotoIdSet.addAll(share.getPhotoIdSet());
                        sharedVideoIdSet.addAll(share.getVideoIdSet());
                    }

                    // Only the user's own active assets count as shared. If own photos are {a,b,c}
                    // and shares list {b,c,x}, the result is 2.
                    sharedPhotoIdSet.retainAll(photoIdSet);
                    sharedVideoIdSet.retainAll(videoIdSet);

                    totalSharedPhotosCount = sharedPhotoIdSet.size();
                    totalSharedVideosCount = sharedVideoIdSet.size();
                    hasSharedWithTaggedFaces = false;

                    // hasSharedWithTaggedFaces can only become true when the album was opened from
                    // a face_tagged_photos notification and an active share to that notification's
                    // subject exists.
                    if(!TextUtils.isEmpty(notificationId)){
                        final Notification notification = Notification.searchById(notificationId);
                        if(notification != null && notification.kind(States.notificationType.face_tagged_photos)) {
                            hasSharedWithTaggedFaces = new Select().from(Share.class).where("Status = ? AND AlbumId = ? AND OtherId = ?",
                                    States.status.active.value(), album.albumId, notification.subjectId).exists();
                        }
                    }

                    // TODO: Add logic so that if it has valid matches we wont show this
                    shouldShowMatchedUsers = false;

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The cast requires the layout's cover view to be both a MatchedAlbumCoverViewNew
                // and a ListCoverViewMatchedAlbumView.
                if(album != null) {
                    setPhotoCount(album.getAssetCount());
                    if (shouldShowMatchedUsers) {
                        ((ListCoverViewMatchedAlbumView) coverView).setForceHideFriendsList(true);
                    } else {
                        if (newMembersCount > 0) {
                            ((MatchedAlbumCoverViewNew)coverView).setCount(newMembersCount);
                        } else {
                            ((MatchedAlbumCoverViewNew)coverView).hideCounter();
                        }
                        ((ListCoverViewMatchedAlbumView) coverView).setForceHideFriendsList(false);
                    }
                    if (!isCoverSet && coverAsset != null) {
                        isCoverSet = true;
                        coverView.setBackground(coverAsset);
                    }
                    // getPhotos starts only after the header figures are ready. If the album is
                    // missing from the local database, a toast is shown and the screen closes
                    // instead.
                    getPhotos();
                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.album_not_found_message));
                    finish();
                }
                // Clearing the task reference lets refreshPhotos start a new load, since it skips
                // while this is non-null.
                getAlbumHeadersTask = null;
            }
        };
        getAlbumHeadersTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Builds assetsData, sorted newest first, along with the friend list, the received/swap state
     * and the totals. Then it pushes everything to the cover, both tabs and the counters on the UI
     * thread.
     */
    protected void getPhotos() {
        getPhotosTask = new VoidTask() {
            int receivedPhotos = 0;
            int receivedVideos = 0;
            int requestedPhotos = 0;
            int unrequestedPhotos = 0;
            int requestAgainPhotos = 0;
            int friendsCount = 0;
            int recommendedCounts = 0;
            boolean requestAgain = false;

            Set<String> friendIds = null;

            // Merges the user's own active shares for this album into friendsShareHash, keyed by
            // the other user's id, and skips shares already listed under that key. The friend
            // lookup uses only the ids that came from requestData.
            protected List<Friend> getFriends() {
                friendIds = new HashSet<String>();
                if(requestData != null) {
                    friendsShareHash = requestData.getFriendsShareHash();
                    requestedFriendsShareHash = requestData.getRequestedFriendsShareHash();
                    friendIds.addAll(friendsShareHash.keySet());
                    requestAgain = requestData.requestAgain();
                }

                if(friendsShareHash == null) {
                    friendsShareHash = new HashArrayList<>();
                }

                List<Share> tempshares = new Select().from(Share.class).where("Status = ? AND UserId = ? AND AlbumId = ?",
                        States.status.active.value(), Constants.user_id(), album.albumId).execute();
                for (Share tempshare : tempshares) {
                    List<Share> shares = friendsShareHash.get(tempshare.otherId);

                    if (shares == null || !shares.contains(tempshare)) {
                        friendsShareHash.put(tempshare.otherId, tempshare);
                    }
                }

                return ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(friendIds));
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (album != null) {
                    if(requestData != null) {
                        receivedPhotos = requestData.getReceivedPhotosCount();
                        receivedVideos = requestData.getReceivedVideosCount();
                        requestedPhotos = requestData.getRequestedPhotosCount();
                        unrequestedPhotos = requestData.getUnrequestedPhotosCount();

                        recommendedCounts = requestData.getRecommendedCount();
                    }

                    // Without a request controller, received counts come straight from the album.
                    if(requestData == null) {
                        receivedPhotos = album.getPhotoCount(Constants.user_id(), true);
                        receivedVideos = album.getVideoCount(Constants.user_id(), true);
                    }


                    List<Photo> newPhotos;
                    List<Video> newVideos;
                    // A hidden album uses its hidden lists and skips the deleted-asset filter and
                    // the per-user received counts below.
                    if (hiddenAlbum) {
                        newPhotos = album.hiddenPhotos();
                        newVideos = album.hiddenVideos();
                    } else {
                        newPhotos = album.photos();
                        newVideos = album.videos();
                    }
                    assetsData.clear();

                    if (newPhotos != null) {
                        assetsData.addAll(newPhotos);
                    }

                    if (newVideos != null) {
                        assetsData.addAll(newVideos);
                    }

                    hasDownloadablePhotos = false;
                    receivedAssetsMap.clear();
                    List<AssetInterface> assetsToBeDeleted = new ArrayList<>();
                    // Drop deleted assets and count received ones per user
                    if (!hiddenAlbum) {
                        for (AssetInterface asset : assetsData) {
                            if (asset.status(States.status.deleted)) {
                                assetsToBeDeleted.add(asset);
                            } else {
                                if (asset.isDownloadable()) {
                                    hasDownloadablePhotos = true;
                                }

                                if (!asset.isUsers()) {
                                    Pair<Integer, Integer> countPair = receivedAssetsMap.get(asset.getUserId());
                                    if (countPair == null) {
                                        countPair = new Pair<>(0, 0);
                                    }

                                    int photoCounts = countPair.first;
                                    int videoCounts = countPair.second;

                                    if (asset instanceof Photo) {
                                        photoCounts++;
                                    } else if (asset instanceof Video) {
                                        videoCounts++;
                                    }
                                    countPair = new Pair<>(photoCounts, videoCounts);
                                    receivedAssetsMap.put(asset.getUserId(), countPair);
                                }
                            }
                        }
                    }

                    assetsData.removeAll(assetsToBeDeleted);
                    Collections.sort(assetsData, new Comparator<AssetInterface>() {
                        @Override
                        public int compare(AssetInterface asset1, AssetInterface asset2) {
                            // Descending by start time, so index 0 is the newest asset. The cover
                            // fallback below takes that one.
                            return asset2.getStartedAt().compareTo(asset1.getStartedAt());
                        }
                    });

                    recommendedFriends = getFriends();
                    Collections.sort(recommendedFriends, friendComparator);

                    // The split variable equals 1 when received photos should show before sharing.
                    // In that case the swap check is skipped and showReceived stays true.
                    boolean flipAPI = ((int) Split.getInstance().getVariable("number:show_received_photos_before_share", 0)) == 1;
                    showReceived = true;

                    if (!flipAPI) {
                        if ((myPhotos + myVideos) > 0) {
                            boolean readyToSwap = new Select()
                                    .from(Share.class)
                                    .where("AlbumId = ? AND UserId = ? AND Status = ?",
                                            album.albumId, Constants.user_id(), States.status.recommended.value())
                                    .exists();
                            // Received photos are hidden when the user has own assets and still
                            // holds a recommended share in this album. The receive map then lists
                            // friends with active shares, but only for an active album with own
                            // photos.
                            if (readyToSwap) {
                                showReceived = false;
                                albumsIdsInvited.clear();
                                if (album.invited()) {
                                    albumsIdsInvited.add(album.albumId);
                                }
                                sharedAlbumIdToFriendIdsHash.clear();

                                if (album.status(States.status.active) && myPhotos > 0) {
                                    List<String> friendsIds = ModelUtil.search(Share.class, "OtherId",
                                            "AlbumId = ? AND UserId = ? AND Status = ?",
                                            new String[]{album.albumId, Constants.user_id(), States.status.active.value()});

                                    sharedAlbumIdToFriendIdsHash.put(album.albumId, friendsIds);
                                }
                            }
                        }
                    }

                    if (!isCoverSet) {
                        List<Photo> coverPhotosList;
                        if (hiddenAlbum) {
                            coverPhotosList = album.getHiddenCoverPhoto();
                        } else {
                            coverPhotosList = album.getCoverPhoto();
                        }
                        if (!coverPhotosList.isEmpty()) {
                            for (AssetInterface cp : coverPhotosList) {
                                if (cp.isUsers()) {
                                    coverAsset = cp;
                                    break;
                                }
                            }
                        }

                        if (coverAsset == null && !assetsData.isEmpty()) {
                            coverAsset = assetsData.get(0);
                        }
                    }

                    // An album with no remaining assets is announced as deleted.
                    if (assetsData.isEmpty()) {
                        EventBus.getDefault().post(new AlbumDeletedEvent(albumId));
                    }

                    // Negative counts from the controller are clamped to zero.
                    unrequestedPhotos = unrequestedPhotos >= 0 ? unrequestedPhotos : 0;
                    requestedPhotos = requestedPhotos >= 0 ? requestedPhotos : 0;

                    totalPhotoCount = myPhotos + receivedPhotos;
                    totalVideoCount = myVideos + receivedVideos;
                    myAssetCount = myPhotos + myVideos;
                    // Handle Invited
                    if(hiddenAlbum || album.invited() || album.status(States.status.moved)) {
                        requestedPhotos = unrequestedPhotos = 0;
                    }
                    if ((fromNotification)) {
                        // When there is no share id, the friend comes from friendId. Otherwise it
                        // comes from the share's owner.
                        if ((shareId == null || shareId.isEmpty())) {
                            if (friendId != null) {
                                friend = Friend.searchByOtherId(friendId);
                            }
                        } else {
                            share = Share.searchById(shareId);
                            if (share != null) {
                                friend = share.getFriend();
                            }
                        }
                    }

                    // Send analytics about album visit
                    sendAnalyticsEvents();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (album != null) {
                    if (!isCoverSet && coverAsset != null) {
                        isCoverSet = true;
                        coverView.setBackground(coverAsset);
                    }

                    // Setup tagShare
                    selectedAssets = new SetNotifier<>();
                    selectedAssets.addAll(assetsData);
                    getAllPhotosFragment().setSelectedAssets(selectedAssets);

                    // Full-view prompts are dropped once they no longer apply. The view-share
                    // prompt goes after a tagged-face share exists, and the swap prompt goes once
                    // any photos were requested.
                    showViewShareFullView = showViewShareFullView && !hasSharedWithTaggedFaces;
                    showSwapFullView = showSwapFullView && requestedPhotos == 0;

                    ((ActivitiesFragment) getActivitiesFragment()).setData(comingFrom, album, assetsData, selectedAssets, matchedFriends, myAssetCount,
                            recommendedCounts, forceOpenActivitiesTab, showSwapFullView, showViewShareFullView, showTagShareFullView, notificationId);

                    buildShareViewGroup(album.albumId);

                    ((MatchedAlbumCoverViewNew)coverView).setAssetsData(assetsData, selectedAssets);
                    coverView.setDetailsAsync();
                    matchedAlbumShareButton.setVisibility(View.GONE);
                    if (shouldShowMatchedUsers && !matchedFriends.isEmpty()) {
                        selectedFriends.clear();
                        selectedFriends.addAll(matchedFriends);
                        AnalyticsLib.track("Share and get screen view");
                    } else {
                        AnalyticsLib.track("Album shared view");
                    }

                    // Block invited users from shared album from editing album and adding photos to it
                    if (album.invited()) {
                        editAlbum.setEnabled(false);
                        editAlbum.setAlpha(0.5f);

                        addPhotos.setEnabled(false);
                        addPhotos.setAlpha(0.5f);

                        smartShareSettings.setVisibility(View.GONE);

                        // Show disappearing messages dialog for the first time
                        openSharedAsStoryDialog(assetsData);
                    } else {
                        smartShareSettings.setVisibility(View.VISIBLE);
                    }

                    if (hasDownloadablePhotos) {
                        download.setVisibility(View.VISIBLE);
                    } else {
                        download.setVisibility(View.GONE);
                    }

                    // When publicEndedAt is empty or the literal text "null", the timer period is
                    // 0. setTimerPeriodShare hides the timer for any value of 0 or less.
                    long timerPeriod = !TextUtils.isEmpty(album.publicEndedAt) && !album.publicEndedAt.equals("null") ?
                                        (long) TimeUtil.timeDiff(album.publicEndedAt, TimeUtil.getISODate(), TimeUnit.MILLISECONDS) : 0;
                    setText(totalPhotoCount, totalVideoCount, timerPeriod);

                    setFilteredData();
                    // A routed launch with a target photo jumps straight into the full-screen
                    // viewer.
                    if (!TextUtils.isEmpty(currentPhotoId) && fromRouting) {
                        showFullImage();

                    }

                    final FetchAssetCommentsLikesTask fetchAssetCommentsLikesTask = new FetchAssetCommentsLikesTask(assetsData);
                    fetchAssetCommentsLikesTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());
                }

                getPhotosTask = null;

                ((AlbumAllPhotosFragment) getAllPhotosFragment()).feedAllData();
            }
        };
        getPhotosTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }


    /**
     * Restores the cover and re-enables the edit control. Always returns true.
     */
    public Boolean resetElement(){
        coverView.resetElement();
        editAlbum.setEnabled(true);
        editAlbum.setAlpha(1.0f);
        return true;
    }

    @Override
    protected void setCoverViewDetails(int count, int videoCounts, long timerPeriod){
        setAlbumName();
    }

    @Override
    protected void setTimerPeriodShare(long timerPeriod){
        if(timerPeriod <= 0)
            coverView.timerVisibility(false);
        else {
            coverView.timerVisibility(true);
            coverView.setTimer(timerPeriod);
        }
        showTimerTooltip();
    }

    @Override
    protected void showTimerTooltip(){
        tooltipManager.start();
    }

    // Shows the album title in the toolbar
    protected void setAlbumName(){
        if(album != null) {
            setToolbarTitle(album.getTitle());
        }
    }

    @Override
    protected void edit() {
        new EditAlbumViewDialog(this, album).slideUp();
        toggleOptionsView();
    }

    @Override
    protected void addPhotos() {
        toggleOptionsView();
        new CreateAlbumDialog(this, album.albumId).slideUp();
    }

    @Override
    protected void showDownloadMenu() {
        toggleOptionsView();
        AnalyticsLib.track("Opened Album View - Download Photos");
        new DownloadMenuDialog(this, album).slideUp();
    }


    @Override
    protected void showMapView() {
        String albumId = album.albumId;

        Intent mapIntent = new Intent(this, MapActivity.class);
        mapIntent.putExtra(States.extras.albumId.value(), albumId);
        startActivity(mapIntent);
        toggleOptionsView();

        AnalyticsLib.track("Opened Album View - Show on Map");
    }

    @Override
    protected void shareAndRequestPhotos() {
        // A missing listener or selection is treated as an empty set.
        Set<AssetInterface> mSelectedAssets = null;
        if (allPhotosListener != null) {
            mSelectedAssets = allPhotosListener.getSelectedList();
        }

        if (mSelectedAssets == null) {
            mSelectedAssets = new HashSet<>();
        }

        // Nothing is submitted unless both assets and friends are selected.
        if (mSelectedAssets.isEmpty() || selectedFriends.isEmpty()) {
            return;
        }

        final ShareAndRequestController controller = new ShareAndRequestController(album);

        controller.setSelectedPeople(selectedFriends);
        controller.setSelectedAssets(new ArrayList<>(mSelectedAssets));
        controller.setFromRequest(true);
        controller.setSinglePhotoSharing(false);
        controller.setShouldUpload(true);

        controller.submit(this);

        if (assetsData != null && !assetsData.isEmpty()) {
            // Percentage of the album's assets that were selected. For example, 6 of 24 gives
            // 25.0.
            float swapPercentage = (float) mSelectedAssets.size() / (float) assetsData.size() * 100f;

            String albumId = album.albumId;
            if (albumId == null) {
                albumId = "";
            }

            // The AM button wins over the AM cover, and the cover wins over swappable. Otherwise
            // the default label is used.
            String initiater = "matchedalbum";
            if (fromAMButton) initiater = "ambutton";
            else if (fromAMCover) initiater = "amcover";
            else if (fromSwappable) initiater = "swappable";

            AnalyticsLib.track("Swapped album match", new EventProperties(
                    "percentage", Float.toString(swapPercentage),
                    "album-id", albumId,
                    "friends", selectedFriends.size() + "",
                    "initiater", initiater));
        }
    }

    protected void showFullImage() {
        // The asset list goes to the viewer through GlobalCache rather than the intent.
        final Intent intent = new Intent(this, SingleImageActivity.class);
        List<AssetInterface> assetInterfaces = new ArrayList<>();
        assetInterfaces.addAll(assetsData);
        GlobalCache.getInstance().setSingleImageViewAssets(assetInterfaces);
        intent.putExtra(States.extras.currentPhotoId.value(), currentPhotoId);
        intent.putExtra(States.extras.fromRouting.value(), true);
        startActivity(intent);
    }

    private void updateTabsCount(int allPhotosCount, int activitiesCount) {
        updatePhotosCount(allPhotosCount);
        updateActivitiesCount(activitiesCount);
    }

    @Override
    protected void showShare() {
        AnalyticsLib.track("Opened Album View - Shared Tapped");
        AnalyticsLib.track("albumshareicontap");
        // Both flags are true exactly when the album is not invited.
        boolean isOwnAlbum = !album.invited();
        boolean hasOwnAssets = !album.invited();
        boolean hasMedia = !album.invited() && (hasDownloadablePhotos || myAssetCount > 0);
        // && binds tighter than ||. A friendsOf-privacy album can always be shared; any other
        // album needs to be not invited and have downloadable or own media.
        if (album.privacy(States.privacy.friendsOf) || (hasOwnAssets || isOwnAlbum) && hasMedia) {
            showAddViewersAlbumDialog();
        } else {
            ToastUtil.makeLongToast(Util.getString(R.string.cannot_share_received_album));
        }
    }

    protected void showAddViewersAlbumDialog() {
        AnalyticsLib.track("Opened Album View - Share within Shoto");

        // The album is reloaded from the database in the background so the dialog gets the stored
        // copy. The dialog type differs for invited albums.
        VoidTask executor = new VoidTask() {
            Album mAlbum = null;
            int photosShareDialogType = 2;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (album.invited) photosShareDialogType = PhotosShareDialog.TYPE_INVITED_ALBUM;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                mAlbum = Album.searchByAlbumId(album.albumId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                PhotosShareDialog.PhotoShareDialogListener listener = new PhotosShareDialog.PhotoShareDialogListener() {
                    @Override
                    public void shareStarted(List<Object> selectedList) {
                        AnalyticsLib.track("photosshared", new EventProperties("Tab", Util.getString(R.string.all_photos)));
                    }

                    @Override
                    public void onAdvanceSettingsScreenOpened(boolean shouldClose, boolean isSingle) {

                    }

                    @Override
                    public void onMembersAddedInEvent(PhotosShareDialog dialog, boolean success) {

                    }
                };

                PhotosShareDialog dialog = new PhotosShareDialog(AlbumViewActivityNew.this, mAlbum, photosShareDialogType, enableSmartShare, listener);
                dialog.setShareFacePhotoWithLink(true);
                dialog.slideUp();
            }
        };

        executor.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Assumes the activities tab sits at index 1 of the pager.
     */
    protected Fragment getActivitiesFragment() {
        return viewPagerAdapter.getItem(1);
    }


    @Override
    protected boolean isEditableFilter() {
        return super.isEditableFilter();
    }

    @Override
    public void invalidateMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public void onAssetsSelected(final Set<AssetInterface> list) {
        // The title changes only in editable mode. dataChanged runs for every selection change
        // while filtering is editable.
        if (isEditableFilter()) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    if (list != null) {
                        if (isEditable()) {
                            if (getSupportActionBar() != null) {
                                int size = list.size();
                                String message = size + " " + Util.getString(R.string.selected);
                                toolbarTitle.setText(message);
                            }
                        }
                    }

                    dataChanged();
                }
            });
        }
    }

    @Override
    public void toggleViewPager(boolean isScrollable){
        viewPager.setPagingEnabled(isScrollable);
    }

    @Override
    public boolean getEditableFilter() {
        return isEditableFilter();
    }

    @Override
    public void showMemberTextHideAnimation() {

        ((MatchedAlbumCoverViewNew) coverView).startMembersTextHideAnimation();
    }

    public BaseAllPhotosModel getBaseAllPhotosModel(){
        BaseAllPhotosModel model = new BaseAllPhotosModel();
        model.setAlbum(album);
        model.setCurrentFilterType(currentFilterType);
        model.setDeeplinkRequest(deeplinkRequest);
        model.setFriend(friend);
        model.setFromNotification(fromNotification);
        // The model's disableSharing comes from isShareDialogShown, not from the disableSharing
        // extra.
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
        // The receive map is empty unless getPhotos found the album ready to swap.
        model.setReceivedMap(sharedAlbumIdToFriendIdsHash);
        model.setWallpaperMenu(wallpaperMenu);
        return model;
    }

    protected Boolean albumMatches(String aId) {
        // False when either id is null.
        return aId != null && albumId != null && albumId.equals(aId);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops onEvent delivery once the activity is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Pending loads are cancelled before leaving so none of them delivers results to the
        // closing screen.
        if(receivedPhotosDataTask != null) receivedPhotosDataTask.cancel(true);
        if(shareBackTask != null) shareBackTask.cancel(true);
        if(getAlbumHeadersTask != null) getAlbumHeadersTask.cancel(true);
        if(getPhotosTask != null) getPhotosTask.cancel(true);
        if(filterTask != null) filterTask.cancel(true);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Screens opened from the AM button or cover are told when the user leaves without a
        // successful swap.
        if (!swapSuccess && (fromAMButton || fromAMCover)) {
            EventBus.getDefault().post(new AlbumSwapEvent(album, new ArrayList<>(), false, swapSuccess));
        }
        // album is cleared after the swap event is built.
        album = null;

        // A routed launch opens the albums view of the timeline when the album closes.
        if (fromRouting) {
            Intent timelineIntent = new Intent(this, TimelineActivity.class);
            timelineIntent.putExtra("view", "albums");
            startActivity(timelineIntent);
        }
        super.finish();
    }

    @Override
    protected String getActivityNotificationKinds() {
        String activityTypes = ModelUtil.makeQuery(new String[]{States.notificationType.photosAdded.value(), States.notificationType.albumInvite.value(),
                States.notificationType.sharedPhoto.value(), States.notificationType.sharedPhotosAction.value()});
        return activityTypes;
    }

    @Override
    protected String getActivityNotificationsWhereClause() {
        // Requires album to be set. The album id is written directly into the clause text.
        return "UpdatedRecently = '" + States.notificationState.valid.value() + "' AND (Kind IN (" + getActivityNotificationKinds() + "))" +
                " AND TargetId = '" + album.albumId + "' AND Type = 'activity'";
    }

    // EventBus Messages

    protected void refreshPhotos(final String aId) {
        // Events for other albums are ignored.
        if (albumMatches(aId)) {
            ThreadUtil.postToUiThread(() -> {
                if (matchedAlbumShareButton != null) {
                    matchedAlbumShareButton.stopLoading();
                }
                // A header load already in progress is not restarted, and this refresh is not
                // queued behind it.
                if (getAlbumHeadersTask == null) {
                    albumId = aId;
                    getData();
                }
            });
        }
    }

    @Override
    protected void handleAllPhotosMenu(Menu menu, ActionBar actionBar) {
        // Clearing the default group first keeps repeated menu invalidations from duplicating
        // items.
        menu.removeGroup(Menu.NONE);
        getMenuInflater().inflate(getMenu(), menu);

        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.shoto_icon_defaul_left_back);
            actionBar.setTitle(getPageTitle());
        }

        MenuItem shareItem=menu.findItem(R.id.shareAlbum);
        MenuItem richMedia = menu.findItem(R.id.richMedia);
        toggleMenuButton(album, shareItem);
        toggleRichMediaMenu(album, richMedia);
    }

    @Override
    protected void handleLongPressMenu(Menu menu, ActionBar actionBar) {
        super.handleLongPressMenu(menu, actionBar);
        MenuItem shareMediaItem = menu.findItem(R.id.share);

        // Only invited albums adjust the share item. friendsOf shows it, friends hides it, and any
        // other privacy keeps what the base class set.
        if (album != null && album.invited() && shareMediaItem != null) {
            //Handle Album Privacy
            if (album.privacy(States.privacy.friendsOf)) {
                shareMediaItem.setVisible(true);
            } else if (album.privacy(States.privacy.friends)) {
                shareMediaItem.setVisible(false);
            }
        }
    }

    @Override
    public void openSmartShareAllSettings() {
        ArrayList<String> albumList = new ArrayList<>();
        albumList.add(album.albumId);
        new SmartShareAllSettingDialog(AlbumViewActivityNew.this, albumList).show();
    }

    @Override
    protected void openShareDialog(String assetIds[], int photoShareDialogType) {
        VoidTask executor = new VoidTask() {
            Album mAlbum = null;

            @Override
            protected Void doInBackground(Void... voids) {
                mAlbum = Album.searchByAlbumId(album.albumId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                new PhotosShareDialog(AlbumViewActivityNew.this, mAlbum, assetIds, photoShareDialogType, (PhotosShareDialog.PhotoShareDialogListener) null).slideUp();
            }
        };

        executor.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Re-uploads pending rich media kept in preferences. Entries without a file URI are skipped,
     * as are entries whose name already matches a local photo or video.
     */
    private void retryRichMediaUploading() {
        VoidTask voidTask=new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                PhotoCreatorPresenter presenter = new PhotoCreatorPresenter();
                List<RichMediaModel> assets = PreferencesUtil.getRichMediaAssets();
                List<RichMediaModel> assetToRemove = new ArrayList<>();
                for (RichMediaModel model: assets) {
                    if(!TextUtils.isEmpty(model.getFileUri())) {
                        boolean photoExists = new Select()
                                .from(Photo.class)
                                .where("Name = ?", model.getName())
                                .exists();

                        boolean videoExists = new Select()
                                .from(Video.class)
                                .where("Name = ?", model.getName())
                                .exists();
                        if(photoExists || videoExists) {
                            assetToRemove.add(model);
                        }

                    }else {
                        assetToRemove.add(model);
                    }
                }
                // Only the in-memory list is trimmed here.
                assets.removeAll(assetToRemove);

                for (RichMediaModel model: assets) {
                    presenter.uploadFile(model.getName(), Uri.parse(model.getFileUri()));
                }

                return null;
            }
        };
        voidTask.executeOnExecutor(RichMediaExecutor.getExecutor());
    }

    public void onEvent(AlbumPhotosChangedEvent event) {
        refreshPhotos(event.getAlbumId());
    }

    public void onEvent(AlbumPrivacyChangedEvent event) {
        refreshPhotos(event.getAlbumId());
    }

    public void onEvent(AlbumNameChangedEvent event) {
        if (albumMatches(event.getAlbum().albumId)) {
            ThreadUtil.postToUiThread(() -> {
                album = event.getAlbum();
                setAlbumName();
            });
        }
    }

    public void onEvent(AlbumLocationUpdatedEvent event) {
        if (albumMatches(event.getAlbum().albumId)) {
            ThreadUtil.postToUiThread(() -> {
                album = event.getAlbum();
                setAlbumName();
            });
        }
    }

    /**
     * The album id is not checked here; refreshPhotos filters it.
     */
    public void onEvent(AlbumViewersChangedEvent event) {
        showTagShareFullView = false;
        ThreadUtil.postToUiThread(() -> refreshPhotos(event.getAlbum().albumId));
    }

    public void onEvent(AlbumUnsharedEvent event) {
        refreshPhotos(event.getAlbumId());
    }

    public void onEvent(AssetCommentLikeEvent event) {
        refreshPhotos(event.getAlbumId());
    }

    public void onEvent(AlbumPublicEvent event) {
        if (event.getSuccess()) {
            refreshPhotos(event.getAlbumId());
        }
    }

    public void onEvent(ElementRequestedEvent event) {
        LogUtil.controlledLog("NOX", "Album View got ElementRequestedEvent");
        refreshPhotos(event.getElementId());
        // swapSuccess is taken from every ElementRequestedEvent, whatever its element id. finish
        // reads it.
        swapSuccess = event.getSuccess();
    }

    public void onEvent(SingleImageSharedEvent event) {
        boolean refresh = false;

        // The album is refreshed only when the shared asset is one of the assets shown here.
        for (AssetInterface asset : assetsData) {
            if (asset.getAssetId().equals(event.getAssetId())) {
                refresh = true;
                break;
            }
        }

        if (album != null && refresh) {
            // Never show the tooltip on share
            showTagShareFullView = false;
            refreshPhotos(album.albumId);
        }
    }

    public void onEvent(AlbumStatusEvent event) {
        // Any hidden-status event closes this screen; the event's album is not compared.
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
        // Removes only the deleted asset from the list, without a full reload.
        if ( album != null && event.getAsset() != null && event.getAsset().getAlbumId() != null && event.getAsset().getAlbumId().equals(album.albumId)) {
            ThreadUtil.postToUiThread(() -> {
                if (allPhotosListener != null) {
                    allPhotosListener.removeItem(event.getAsset());
                }
            });
        }
    }

    public void onEvent(AlbumEditedEvent event) {
        if (albumMatches(event.getElementId())) {
            ThreadUtil.postToUiThread(() -> refreshPhotos(event.getElementId()));
        }

    }

    public void onEvent(NewAlbumCreatedEvent event) {
        // Refreshes the current album whichever album was created, unless album was cleared.
        ThreadUtil.postToUiThread(() -> {
            if (album != null) {
                refreshPhotos(album.albumId);
            }
        });
    }

    public void onEvent(UnreadActivitiesCountEvent event) {
        updateActivitiesCount(event.getCount());
    }

    public void onEvent(UnreadAllPhotosCountEvent event) {
        updatePhotosCount(event.getCount());
    }

    public void onEvent(RichMediaFailedEvent event) {
        // The failure belongs to this album when the notification's target id matches.
        if (albumMatches(event.getNotification().targetId)) {
            ThreadUtil.postToUiThread(() -> {
                RichMediaMessageDialog richMediaMessageDialog = new RichMediaMessageDialog(this, event.getMessage());
                richMediaMessageDialog.show();
                richMediaMessageDialog.setData(0);
            });
        }
    }

    public void sendAnalyticsEvents(){
        if(album != null) {
            // Unshared counts are own assets minus shared ones. With 10 photos of which 4 are
            // shared and 2 videos of which 1 is shared, this gives 5 shared and 7 unshared.
            setEventDataFromAlbumActivity(Util.getString(R.string.album),
                    totalSharedPhotosCount + totalSharedVideosCount,
                    (myPhotos - totalSharedPhotosCount) + (myVideos - totalSharedVideosCount),
                    totalPhotoCount + totalVideoCount);
        }
    }

    @Override
    protected void openSharedAsStoryDialog(final List<AssetInterface> assets) {
        // Shown only for an invited album that has assets and a public end time. It shows at most
        // once ever, because onDialogShown sets the preference.
        if (album.invited() && assets != null && assets.size() > 0
                && !TextUtils.isEmpty(album.getPublicEndedAt()) && !PreferencesUtil.getDisappearingDialogForAlbumShown()) {

            SharedAsStoryDialog sharedAsStoryDialog = new SharedAsStoryDialog(this);
            // The dialog previews the first asset, which is the newest after sorting.
            sharedAsStoryDialog.setData(assets.get(0).getAssetId(), assets.get(0), new SharedAsStoryDialog.SharedAsStoryDialogCallback() {
                @Override
                public void onForceClose() {
                }

                @Override
                public void onDialogShown() {
                    PreferencesUtil.setDisappearingDialogForAlbumShown(true);
                }
            });
            sharedAsStoryDialog.show();
        }
    }
}
