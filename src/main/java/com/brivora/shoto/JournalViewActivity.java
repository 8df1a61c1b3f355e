/*
 * Shows the photos and videos behind one notification as a sectioned grid under a cover header.
 * Loading is a chain of background tasks. getData resolves the notification into its albums, cover
 * and new-member count, and its completion starts getPhotos. getPhotos loads the assets, shares
 * and friends, and its completion starts setFilteredData, which sorts the assets for the current
 * filter and feeds one of three adapters. The tasks share the activity's fields (notification,
 * albums, albumIds, assetsData, assetIds, coverAsset), and each clears its own task field when
 * done. The onEvent handlers reload or trim the view when a matching album or asset changes.
 */
package com.brivora.shoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedContributorsPhotosAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedUserPhotosAdapter;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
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
import com.brivora.shoto.views.MatchedAlbumCoverView;
import com.brivora.shoto.views.PhotosShareElementFriend;
import com.brivora.shoto.views.dialogs.EditAlbumViewDialog;
import com.brivora.shoto.views.dialogs.contextual.DownloadMenuDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.listElements.GridItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Detail screen whose content comes from a Notification rather than from a single album id; the
 * first album found through the notification stands in as album for the parent's features.
 */
public class JournalViewActivity extends DetailViewActivity implements ReceivedPhotoOnClickInterface{

    Share share;

    /**
     * Only read here, when it is handed to the contributors adapter for the people filter.
     */
    Map<String, Share> requestedFriendsShareHash;
    /**
     * Shares keyed by the other user's id, where get returns that user's list of shares;
     * getFriends fills it and it is kept across reloads.
     */
    HashArrayList<String, Share> friendsShareHash;

    /**
     * Every loaded photo and video, newest first; each getPhotos run clears and refills it, and
     * every filter sorts from it.
     */
    List<AssetInterface> assetsData = new ArrayList<AssetInterface>();
    /**
     * Set from the notification's counts rather than from assetsData, so the header shows what the
     * notification reports.
     */
    int totalPhotoCount = 0;
    int totalVideoCount = 0;

    /**
     * Header background candidate: the first user-owned cover photo of the primary album, or else
     * the newest loaded asset.
     */
    AssetInterface coverAsset = null;

    Boolean hasDownloadablePhotos = false;

    VoidTask getAlbumHeadersTask = null;

    VoidTask getPhotosTask = null;

    VoidTask filterTask = null;

    /**
     * Once true, the cover background is never replaced; both load tasks check it before choosing
     * and applying a cover.
     */
    boolean isCoverSet = false;

    boolean fromAMCover = false;
    boolean fromAMButton = false;
    boolean fromSwappable = false;

    /**
     * Latest readAt seen across the notification's albums on the first load, kept as an ISO
     * string; shares updated after it count as new members.
     */
    String lastOpen = "";
    Notification notification;
    String notificationId = "";
    /**
     * Reset to zero at the start of each header load, and shown as the cover counter only when
     * positive.
     */
    int newMembersCount = 0;

    /**
     * Photo and video counts copied from the notification during the header load.
     */
    int myPhotos = 0;
    int myVideos = 0;

    /**
     * Albums the notification points at; the first becomes album, which drives the cover and the
     * new-member query.
     */
    List<Album> albums = new ArrayList<>();
    /**
     * Ids bound into the IN clause of getFriends; a journal notification replaces the set, while
     * other kinds add to it.
     */
    Set<String> albumIds = new HashSet<>();
    /**
     * Ids of the loaded assets, used when sharing the whole journal; resetElement replaces it with
     * an empty set before each header load.
     */
    Set<String> assetIds = new HashSet<>();

    /**
     * Rebuilt after each asset load with every asset in it, and handed to the cover view together
     * with assetsData.
     */
    SetNotifier<AssetInterface> selectedAssets;

    @Override
    protected void setupIntent() {
        // Without extras nothing is read, and isFirstPass is only armed when extras are present.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The null default means a missing key sets notificationId to null rather than leaving
            // it empty.
            notificationId = extras.getString(States.extras.notificationId.value(), null);
            showShare = extras.getBoolean(States.extras.showShare.value(), false);
            showRequest = extras.getBoolean(States.extras.showRequest.value(), false);
            isFirstPass = true;
        }
    }

    @Override
    protected void showShare() {
        // Acts only after the header load has set notification. A journal opens the share dialog
        // for every loaded asset id. A friend journal card only shows a toast, because received
        // media can't be reshared. Any other kind does nothing.
        if (notification != null) {
            SoundHelper.getInstance().playTap();
            if (notification.kind(States.notificationType.journal)) {
                showShareDialog(assetIds);
            } else if (notification.kind(States.notificationType.friendJournalCard)) {
                Toast.makeText(this, Util.getString(R.string.cannot_share_received_photo_video), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Needs notification to be non-null, since its id is attached to the dialog; the ids are
     * copied into an array and the dialog opens with no album and no listener.
     */
    protected void showShareDialog(Set<String> assetIds) {
        SoundHelper.getInstance().playTap();

        PhotosShareDialog dialog = new PhotosShareDialog(this, (AlbumInterface)null, assetIds.toArray(new String[assetIds.size()]), PhotosShareDialog.TYPE_JOURNAL, (PhotosShareDialog.PhotoShareDialogListener)null, true, true);
        dialog.setNotificationId(notification.notificationId);
        dialog.slideUp();
    }

    @Override
    protected void setupRecyclerView() {
        // All three section adapters are created up front so setFilteredData can feed whichever
        // one the filter needs; only the photos adapter is attached here.
        layoutManager = new GridLayoutManager(this, Util.getNumberOfGridColumns());
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));

        sectionPhotosAdapter = new AlbumViewSectionedPhotosAdapter();
        sectionUserPhotoAdapterAdapter = new AlbumViewSectionedUserPhotosAdapter();
        sectionedConributorPhotosAdapter = new AlbumViewSectionedContributorsPhotosAdapter();
        recyclerView.setAdapter(sectionPhotosAdapter);

        // Span sizes are delegated to getCustomSpanSize, so a position can take a different number
        // of columns than a photo cell.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return JournalViewActivity.this.getCustomSpanSize(position);
            }
        });

        // Cells are square, with the width derived by Util from a 20 dp argument; all three
        // adapters get the same size.
        ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(20));
        ITEM_HEIGHT = ITEM_WIDTH;

        sectionPhotosAdapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);
        sectionUserPhotoAdapterAdapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);
        sectionedConributorPhotosAdapter.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
        // Selection changes in the photos adapter go to onAssetsSelected, which refreshes the
        // toolbar count.
        sectionPhotosAdapter.setOnDataChangedListener(new ListDataChangedInterface() {
            @Override
            public void dataChanged() {
                JournalViewActivity.this.onAssetsSelected();
            }
        });
    }

    @Override
    protected int getLongPressOptionsMenu() {
        // Invited albums get the editable-event menu; any other case, including no album yet,
        // falls back to the parent's menu.
        if (album != null && album.invited()) {
            return R.menu.menu_assets_editable_event;
        }

        return super.getLongPressOptionsMenu();
    }

    @Override
    protected void onAssetsSelected() {
        // Runs only for editable filters, and posts to the UI thread because it touches the
        // toolbar. For example, 3 selected assets set the title to "3" followed by a space and the
        // localized "selected" string.
        if (isEditableFilter()) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    Set<AssetInterface> assetIds = sectionPhotosAdapter.getSelectedList();
                    if (assetIds != null && isEditable() && getSupportActionBar() != null) {
                        String actionBarTitle = assetIds.size() + " " + Util.getString(R.string.selected);
                        toolbarTitle.setText(actionBarTitle);
                    }
                    dataChanged();
                }
            });
        }
    }

    @Override
    protected void setCoverViewDetails(int photoCount, int videoCount) {
        setAlbumName();
        setAlbumDescription(photoCount, videoCount);
    }

    @Override
    public void finish() {
        // Clearing album makes a still-running getPhotos task skip its UI work, because its
        // onPostExecute checks album first.
        album = null;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: close the options view, leave selection mode, show the
        // pending share dialog once, and only then cancel the tasks and leave.
        if (isOptionsViewVisible) {
            toggleOptionsView();
        } else if (isEditable()) {
            dismissEditableView();
        } else {
            if (showShareDialog && !isShareDialogShown) {
                showShareDialog();
            } else {
                // A task field is non-null only while that task is pending, because each task
                // clears its own field in onPostExecute.
                if (getAlbumHeadersTask != null) {
                    getAlbumHeadersTask.cancel(true);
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
    }

    @Override
    protected String getUnformattedDate() {
        return album.getUnformattedDate();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_journal_view;
    }

    @Override
    protected void shareAndRequestPhotos() {
        // A missing adapter or a null selection is treated as empty. The dialog then opens only
        // when a notification is loaded, at least one asset is selected and at least one friend is
        // selected.
        Set<AssetInterface> assetIds = sectionPhotosAdapter != null ? sectionPhotosAdapter.getSelectedList() : null;
        assetIds = assetIds == null ? new HashSet<AssetInterface>() : assetIds;
        if(notification != null && !assetIds.isEmpty() && !selectedFriends.isEmpty()){
            Set<String> selectedAssetIds = new HashSet<>();
            for(AssetInterface assetInterface: assetIds){
                selectedAssetIds.add(assetInterface.getAssetId());
            }
            showShareDialog(selectedAssetIds);
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // The add-friends button is reused as the share entry point for this view.
        addFriendsButton.setIcon(R.drawable.shoto_icon_new);
        addFriendsButton.setText(Util.getString(R.string.invite_app_add_friends_title).toUpperCase());
        addFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShare();
            }
        });
        resetElement();

        // Both loading screens spin until the load tasks stop them.
        centeredLoadingScreen.startLoading();
        filterCenteredLoadingScreen.startLoading();

        dataChanged();
    }

    public Boolean resetElement() {
        // Clears the cover and hides the people-sort and edit controls. Replacing assetIds drops
        // ids from an earlier load. Always returns true.
        coverView.resetElement();
        sortByPeople.setVisibility(View.GONE);
        editAlbum.setVisibility(View.GONE);
        assetIds = new HashSet<>();
        return true;
    }

    @Override
    protected String getPageTitle() {
        return "";
    }

    @Override
    protected void setFilteredData() {
        // Nothing is sorted until an album is known, because the adapters are fed with it.
        if (album == null) {
            return ;
        }

        filterCenteredLoadingScreen.startLoading();
        // Each run has its own sorted map, key order and contributor list, so results never carry
        // over from an earlier filter.
        filterTask = new VoidTask(){

            HashArrayList<Object, AssetInterface> sortedPhotosList;
            List<Object> photosSortKeys = new ArrayList<>();
            List<Model> data = new ArrayList<>();

            // Filters -1 and 0 sort by date with true, 1 sorts by date with false, 2 groups by
            // user into data, and 3 groups by place; any other value leaves sortedPhotosList null.
            protected void sortByFilter(int filterType){
                switch (filterType){
                    case -1:
                    case 0:
                        sortedPhotosList = sortDataByDate(assetsData, photosSortKeys, true);
                        break;
                    case 1:
                        sortedPhotosList = sortDataByDate(assetsData, photosSortKeys, false);
                        break;
                    case 2:
                        sortedPhotosList = sortDataByUser(assetsData, data, null);
                        break;
                    case 3:
                        sortedPhotosList = sortDataByPlaces(assetsData, photosSortKeys);
                        break;
                    default:
                        break;
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // This is the only place here that turns isFirstPass off.
                if (isFirstPass) {
                    isFirstPass = false;
                }
                sortByFilter(currentFilterType);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Date and place results go to the photos adapter with their key order, the asset
                // count and the full asset list. An unlisted filter value updates no adapter, but
                // the loading screens still stop.
                if(currentFilterType == -1 || currentFilterType == 0 || currentFilterType == 1 || currentFilterType == 3){
                    PhotoAdapterData photoData = new PhotoAdapterData();
                    photoData.setAssetHash(sortedPhotosList);
                    photoData.setOrderedCategories(photosSortKeys);
                    photoData.setMyPhotos(myAssetCount);
                    photoData.setAllAssets(assetsData);
                    photoData.setType(getFilterTypeForAdapter());
                    sectionPhotosAdapter.reversePhotoIds(true);
                    sectionPhotosAdapter.setData(album, photoData);
                } else if (currentFilterType == 2) {
                    sectionedConributorPhotosAdapter.reversePhotoIds(true);
                    // The people filter uses the contributors adapter, which receives the grouped
                    // assets, the contributors, the recommended friends and both share maps.
                    sectionedConributorPhotosAdapter.setData(sortedPhotosList, data, recommendedFriends, friendsShareHash, requestedFriendsShareHash, showReceived, JournalViewActivity.this, albumsIdsInvited, sharedAlbumIdToFriendIdsHash, receivedAssetsMap, album.invited());
                    sectionedConributorPhotosAdapter.setRequestListener(new PhotosShareElementFriend.OnRequestListener() {
                        @Override
                        public void onRequest(Model friend) {
                        }
                    });
                    // The empty view appears only for an invited album where sorting found no
                    // contributors and there are no recommended friends.
                    showEmptyView(album.invited() && data.isEmpty() && recommendedFriends.isEmpty());
                }

                filterCenteredLoadingScreen.stopLoading();
                centeredLoadingScreen.stopLoading();
                filterTask = null;
            }
        };
        filterTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    @Override
    protected void getData() {
        // First stage of the load chain: resolve the notification and its albums in the
        // background, then apply the cover and counter on the UI thread and start getPhotos, or
        // finish with a toast when no notification is found.
        getAlbumHeadersTask = new VoidTask(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the background work, so assetIds is empty before
                // getPhotos refills it.
                resetElement();
            }

            @Override
            protected Void doInBackground(Void... params) {

                newMembersCount = 0;

                notification = Notification.searchById(notificationId);
                if (notification != null) {

                    notification.getLabel();
                    JSONArray items = notification.getItems();
                    // Journal items are album ids. Any other kind lists photo and video ids, and
                    // their albums are reached through those assets.
                    if (notification.kind(States.notificationType.journal)) {
                        albumIds = JsonUtil.toSet(items);
                        // Only active albums are kept, so ids of other albums are dropped here.
                        albums = ModelUtil.searchIn(Album.class, "AlbumId", "Status = 'active'", (new ModelUtil.ParamsList(albumIds)));
                    } else {
                        // Items p1 and p2 give "PhotoId IN (?,?)" with both ids bound, and the
                        // same ids are tried against videos; grouping by AlbumId returns one row
                        // per album.
                        Set<String> itemIdSet = JsonUtil.toSet(items);
                        String[] itemIds = itemIdSet.toArray(new String[itemIdSet.size()]);
                        String itemPlaceholders = placeholders(itemIds.length);

                        List<Photo> photos = new Select().distinct().from(Photo.class)
                                .where("PhotoId" + " IN (" + itemPlaceholders + ")", (Object[]) itemIds)
                                .groupBy("AlbumId")
                                .execute();

                        List<Video> videos = new Select().distinct().from(Video.class)
                                .where("VideoId" + " IN (" + itemPlaceholders + ")", (Object[]) itemIds)
                                .groupBy("AlbumId")
                                .execute();

                        // Collecting into a HashSet merges albums reached by several assets. Its
                        // iteration order decides which album later becomes albums.get(0).
                        Set<Album> albumSet = new HashSet<>();
                        for (Photo photo : photos) {
                            Album album = photo.getAlbum();
                            albumSet.add(album);
                            albumIds.add(album.albumId);
                        }

                        for (Video video : videos) {
                            Album album = video.getAlbum();
                            albumSet.add(album);
                            albumIds.add(album.albumId);
                        }

                        albums = new ArrayList<>();
                        albums.addAll(albumSet);

                    }

                    // With no albums the task stops early, but notification is still set, so
                    // onPostExecute still moves on to getPhotos.
                    if (albums.isEmpty()) {
                        return null;
                    }

                    album = albums.get(0);

                    // Runs once per activity: later reloads keep the lastOpen from the first pass
                    // instead of the time just written, so new members are still counted from
                    // before this visit. ISO strings compare in time order, so lastOpen ends at
                    // the latest readAt; readAt values A earlier than B move lastOpen from empty
                    // to A to B.
                    if (!markedRead) {
                        for (Album album : albums) {
                            if (album != null) {
                                if (lastOpen != null && album.readAt != null && lastOpen.compareTo(album.readAt) < 0) {
                                    lastOpen = album.readAt;
                                }

                                // Each album's read time becomes now.
                                album.readAt(TimeUtil.getISODate());
                                markedRead = true;
                            }
                        }
                    }
                    markedRead = true;

                    coverView.setNotification(notification);

                    // Until a cover has been applied, the default background shows; the candidate
                    // is the first user-owned photo from the album's cover photos, or from its
                    // hidden cover photos when hiddenAlbum is set.
                    if(!isCoverSet){
                        coverView.setBackgroundDefault();
                    }

                    if(!isCoverSet){
                        List<Photo> coverPhotos;
                        if(hiddenAlbum){
                            coverPhotos = album.getHiddenCoverPhoto();
                        }else{
                            coverPhotos = album.getCoverPhoto();
                        }

                        if(!coverPhotos.isEmpty()){
                            for(AssetInterface photo: coverPhotos){
                                if(photo.isUsers()){
                                    coverAsset = photo;
                                    break;
                                }
                            }
                        }
                    }

                    matchedFriends = new ArrayList<>();

                    if (lastOpen == null)
                    {
                        lastOpen = TimeUtil.getISODate();
                    }

                    // Counts distinct other users whose share on the primary album changed after
                    // lastOpen; two updated shares from one friend and one share from another give
                    // 2.
                    List<String> friendIds = ModelUtil.search(Share.class, "DISTINCT OtherId", "AlbumId = ? AND UpdatedAt > ?", new String[]{album.albumId, lastOpen});

                    newMembersCount += friendIds.size();

                    myPhotos = notification.getPhotoCount();

                    myVideos = notification.getVideoCount();

                    // Matched users are never shown for this view; the flag is applied to the
                    // photos adapter in getPhotos.
                    shouldShowMatchedUsers = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (notification != null) {

                    // The counter shows the number of new members, or is hidden when there are
                    // none.
                    if (newMembersCount > 0) {
                        ((MatchedAlbumCoverView) coverView).setCount(newMembersCount);
                    } else {
                        ((MatchedAlbumCoverView) coverView).hideCounter();
                    }

                    ((ListCoverViewMatchedAlbumView) coverView).setForceHideFriendsList(false);

                    // The cover is applied once, and setting isCoverSet makes getPhotos and later
                    // reloads skip it.
                    if (!isCoverSet && coverAsset != null) {
                        isCoverSet = true;
                        coverView.setBackground(coverAsset);
                    }

                    centeredLoadingScreen.stopLoading();
                    // getPhotos starts only after albums and albumIds are set, because its queries
                    // bind them.
                    getPhotos();

                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.album_not_found_message));
                    finish();
                }
                getAlbumHeadersTask = null;
            }
        };
        getAlbumHeadersTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    protected void getPhotos() {
        // Second stage: in the background, load the assets newest first and the friends who share
        // these albums, with the newest asset as the cover fallback. On the UI thread, fill the
        // cover view, update the counts and start sorting and a comments/likes fetch.
        getPhotosTask = new VoidTask(){

            Set<String> friendIds = null;

            // Finds the current user's active shares on any of the albums and records each share
            // under the other user's id. A share already listed is not added again, which matters
            // because the map survives reloads. Returns the active Friend rows for those ids.
            protected List<Friend> getFriends(){
                friendIds = new HashSet<>();
                if (friendsShareHash == null) {
                    friendsShareHash = new HashArrayList<>();
                }
                List<Object> shareArgs = new ArrayList<>();
                shareArgs.add(States.status.active.value());
                shareArgs.add(Constants.user_id());
                shareArgs.addAll(albumIds);
                // Arguments follow the placeholder order: for two albums the clause is "Status = ?
                // AND UserId = ? AND AlbumId IN (?,?)" with the active status, the user id and
                // then both album ids.
                List<Share> shares = new Select().
                        from(Share.class)
                        .where("Status = ? AND UserId = ? AND AlbumId IN (" + placeholders(albumIds.size()) + ")", shareArgs.toArray())
                        .execute();

                for(Share share: shares){
                    friendIds.add(share.otherId);
                    List<Share> foundShares = friendsShareHash.get(share.otherId);
                    if (foundShares == null || !foundShares.contains(share)) {
                        friendsShareHash.put(share.otherId, share);
                    }
                }

                return ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", (new ModelUtil.ParamsList(friendIds)));
            }

            @Override
            protected Void doInBackground(Void... params) {

                if(notification != null) {

                    ArrayList<String> albumIdList = new ArrayList<>();
                    for (Album activeAlbum : albums) {
                        albumIdList.add(activeAlbum.albumId);
                    }
                    // The user id is bound first, then one album id for each placeholder.
                    String query = "Status = 'active' AND UserId = ? AND AlbumId IN (" + placeholders(albumIdList.size()) + ")";
                    List<Object> queryArgs = new ArrayList<>();
                    queryArgs.add(Constants.user_id());
                    queryArgs.addAll(albumIdList);
                    List<Photo> photos;
                    List<Video> videos;
                    // Journals load all of the current user's active assets in the albums; other
                    // kinds load only the listed asset ids that are still active.
                    if (notification.kind(States.notificationType.journal)) {

                        photos = new Select()
                                .from(Photo.class)
                                .where(query, queryArgs.toArray())
                                .execute();

                        videos = new Select()
                                .from(Video.class)
                                .where(query, queryArgs.toArray())
                                .execute();
                    }else{

                        Set<String> itemIdSet = JsonUtil.toSet(notification.getItems());
                        String[] itemIds = itemIdSet.toArray(new String[itemIdSet.size()]);
                        String itemPlaceholders = placeholders(itemIds.length);

                        photos = new Select()
                                .from(Photo.class)
                                .where("Status = 'active' AND " +  "PhotoId" + " IN (" + itemPlaceholders + ")", (Object[]) itemIds)
                                .execute();

                        videos = new Select()
                                .from(Video.class)
                                .where("Status = 'active' AND " +  "VideoId" + " IN (" + itemPlaceholders + ")", (Object[]) itemIds)
                                .execute();
                    }

                    // Clearing first makes a reload replace the list rather than append to it.
                    assetsData.clear();

                    if (photos != null) {
                        assetsData.addAll(photos);
                    }

                    if (videos != null) {
                        assetsData.addAll(videos);
                    }

                    // Newest first
                    Collections.sort(assetsData, new Comparator<AssetInterface>() {
                        @Override
                        public int compare(AssetInterface first, AssetInterface second) {
                            return second.getStartedAt().compareTo(first.getStartedAt());
                        }
                    });

                    for (AssetInterface asset : assetsData) {
                        assetIds.add(asset.getAssetId());
                    }

                    // recommendedFriends is rebuilt on every load and sorted with the parent's
                    // friendComparator.
                    recommendedFriends = getFriends();
                    Collections.sort(recommendedFriends, friendComparator);

                    hasDownloadablePhotos = false;

                    receivedAssetsMap.clear();

                    if(!isCoverSet && album != null){
                        List<Photo> coverPhotos;
                        if(hiddenAlbum){
                            coverPhotos = album.getHiddenCoverPhoto();
                        }else{
                            coverPhotos = album.getCoverPhoto();
                        }

                        if(!coverPhotos.isEmpty()){
                            for(AssetInterface photo: coverPhotos){
                                if(photo.isUsers()){
                                    coverAsset = photo;
                                    break;
                                }
                            }
                        }

                        // If no user-owned cover photo exists, the newest asset is used, since
                        // assetsData is sorted newest first.
                        if(coverAsset == null && !assetsData.isEmpty()){
                            coverAsset = assetsData.get(0);
                        }
                    }
                    // An empty result posts AlbumDeletedEvent for the current albumId.
                    if (assetsData.isEmpty()) {
                        EventBus.getDefault().post(new AlbumDeletedEvent(albumId));
                    }

                    // Counts come from the notification, not from the loaded lists.
                    totalPhotoCount = myPhotos;
                    totalVideoCount = myVideos;
                    myAssetCount = myPhotos + myVideos;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // album is null after finish, or when the header load found no albums; in both
                // cases the UI work is skipped.
                if (album != null) {
                    if(!isCoverSet && coverAsset != null){
                        isCoverSet = true;
                        coverView.setBackground(coverAsset);
                    }
                    // Every asset starts out in the set handed to the cover view.
                    selectedAssets = new SetNotifier<>();
                    selectedAssets.addAll(assetsData);

                    ((MatchedAlbumCoverView) coverView).setAssetsData(assetsData, selectedAssets);
                    coverView.setDetailsAsync();
                    sectionPhotosAdapter.setShouldShowMatchedUsers(shouldShowMatchedUsers);

                    // Share and download buttons stay hidden in this view.
                    matchedAlbumShareButton.setVisibility(View.GONE);
                    download.setVisibility(View.GONE);
                    
                    setText(totalPhotoCount, totalVideoCount);

                    // Sorting is chained here, so it always runs on freshly loaded assetsData.
                    setFilteredData();

                    // Comments and likes are fetched for the loaded assets on a separate executor.
                    new FetchAssetCommentsLikesTask(assetsData).executeOnExecutor(AsyncTaskExecutor.getExecutor());
                }

                getPhotosTask = null;
            }
        };
        getPhotosTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    @Override
    public void hiddenPhotoOnClick(AssetInterface asset) {

    }

    @Override
    public void handleSwapClick(String albumId, String friendId) {

    }

    protected void refreshPhotos(final String albumId) {
        // Reload entry point for the onEvent handlers: it acts only for the current albumId, posts
        // to the UI thread, and skips the reload while a header load is running.
        if (albumMatches(albumId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    if (matchedAlbumShareButton != null) {
                        matchedAlbumShareButton.stopLoading();
                    }
                    if (getAlbumHeadersTask == null) {
                        JournalViewActivity.this.albumId = albumId;

                        getData();
                    }
                }
            });
        }
    }

    @Override
    protected void edit() {
        EditAlbumViewDialog dialog = new EditAlbumViewDialog(this, album);
        dialog.slideUp();
        toggleOptionsView();
    }

    @Override
    protected void showDownloadMenu() {
        toggleOptionsView();
        AnalyticsLib.track("Opened Album View - Download Photos");
        DownloadMenuDialog downloadMenuDialog = new DownloadMenuDialog(this, album);
        downloadMenuDialog.slideUp();
    }

    @Override
    public void showMapView() {
        final String albumId = album.albumId;
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra(States.extras.albumId.value(), albumId);
        startActivity(intent);
        toggleOptionsView();
        AnalyticsLib.track("Opened Album View - Show on Map");
    }

    protected void setAlbumDescription(int photoCount, int videoCount) {
        if(notification != null) {
            // The notification's subtitle gets a dot separator and the counts text appended, but
            // only when the counts text is non-empty.
            String contentSubTitle = Util.getAssetCountsText(photoCount, videoCount);
            String mCoverSubtitle = notification.getnCoverSubtitle();
            if (!TextUtils.isEmpty(contentSubTitle)) {
                mCoverSubtitle += " " + Util.getString(R.string.dot) + " ";
                mCoverSubtitle += contentSubTitle;
            }
            coverView.setCoverSubtitle(mCoverSubtitle);
        }
    }

    protected Boolean albumMatches(final String albumId){
        // False when either id is null, so events without an album id never trigger a reload.
        return (albumId != null && this.albumId != null && this.albumId.equals(albumId));
    }

    /**
     * Builds one bind marker for each value: count 3 gives "?,?,?" and count 1 gives "?". Each id
     * is then bound as an argument instead of being written into the SQL.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append('?');
        }
        return builder.toString();
    }

    protected void setAlbumName(){
        if (notification != null) {
            // The notification's title goes to both the cover and the toolbar.
            coverView.setCoverTitle(notification.getnCoverTitle());
            setToolbarTitle(notification.getnCoverTitle());
        }
    }

    public void onEvent(final AlbumViewersChangedEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // refreshPhotos compares this album id with the current one before reloading.
                refreshPhotos(event.getAlbum().albumId);
            }
        });
    }

    public void onEvent(AlbumUnsharedEvent event) {
        // refreshPhotos itself checks whether the album matches.
        refreshPhotos(event.getAlbumId());
    }

    public void onEvent(AssetCommentLikeEvent event) {
        refreshPhotos(event.getAlbumId());
    }

    // Refresh when a shared asset belongs to this view
    public void onEvent(SingleImageSharedEvent event) {

        // A linear scan of the loaded assets; on a match the reload uses the current album's id.
        boolean contained = false;
        for (AssetInterface asset : assetsData) {
            if (asset.getAssetId().equals(event.getAssetId())) {
                contained = true;
                break;
            }
        }
        if (album != null && contained) {
            refreshPhotos(album.albumId);
        }
    }

    public void onEvent(AlbumStatusEvent event) {
        // Any hidden-status event closes the view, because the event's album is not compared here.
        if (event.getStatus() == States.status.hidden) {
            finish();
        }
    }

    public void onEvent(ShareUpdatedEvent event) {
        // albumMatches is checked here and again inside refreshPhotos.
        if (albumMatches(event.getAlbumId())) {
            refreshPhotos(event.getAlbumId());
        }
    }

    @Override
    public void setFilter() {
        // Logs analytics for filters 0 to 3 only; the parent then applies the filter.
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
        }

        super.setFilter();
    }

    public void onEvent(final AssetsDeletedEvent event) {
        // Removes the asset from the photos adapter without a reload, but only when the asset
        // belongs to the primary album.
        if (album != null && event.getAsset() != null &&
                event.getAsset().getAlbumId() != null &&
                event.getAsset().getAlbumId().equals(album.albumId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sectionPhotosAdapter != null) {
                        sectionPhotosAdapter.removeItem(event.getAsset());
                    }
                }
            });
        }
    }

    public void onEvent(final AlbumEditedEvent event) {
        // The edited element id is compared with the current albumId before a reload is posted.
        if (albumMatches(event.getElementId())){
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPhotos(event.getElementId());
                }
            });
        }
    }
}
