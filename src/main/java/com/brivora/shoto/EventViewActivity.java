/*
 * Shows one shared event (an Envelope) as a grid of its photos and videos, which can be grouped by
 * date, by contributor, by place or by album. Loading runs as a chain of background tasks. getData
 * reads the envelope from the local store, or falls back to getEventData to fetch it from the
 * server; getDetails then gathers assets, cover, flags, comments and friends; setFilteredData
 * sorts the assets into sections for one of two adapters. Each task field stays non-null while its
 * task runs, and refreshEnvelope uses these fields to ignore event-bus refresh requests during a
 * load. A single-thread scheduler queues a re-fetch of the envelope every 20 seconds until the
 * screen closes, and the resulting events trigger a reload or a new-assets banner.
 */
package com.brivora.shoto;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.fenchtose.tooltip.Tooltip;
import com.fenchtose.tooltip.TooltipAnimation;
import com.google.android.material.appbar.AppBarLayout;
import com.brivora.shoto.adapters.lists.AssetTimelineAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.feature.footer.AlbumFooterView;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.SocialUserCache;
import com.brivora.shoto.lib.controllers.EnvelopeSubmitController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeAssetsChangedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopePhotoRefreshEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeSubmittedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.EventOBAssetsCreatedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.AlbumUtil;
import com.brivora.shoto.lib.util.EnvelopeUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.EnvelopeAlbum;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.FetchAssetCommentsLikesTask;
import com.brivora.shoto.threads.tasks.FetchEnvelopePhotosTask;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.EnvelopeFetchByIdsWorker;
import com.brivora.shoto.views.EventCoverView;
import com.brivora.shoto.views.ListCoverViewEventView;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.contextual.DownloadMenuDialog;
import com.brivora.shoto.views.dialogs.sharing.EventPhotosUnshareDialog;
import com.brivora.shoto.views.dialogs.sharing.EventPhotosUploadDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.ToggleGalleryPhotoView;
import com.brivora.shoto.views.images.ToggleGalleryVideoView;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.brivora.shoto.views.toolTips.TooltipView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventViewActivity extends DetailViewActivity {
    /**
     * Id from the launch extras. The periodic refresh, the server fetch and the footer all key on
     * it, while envelope stays null until a load finds the record.
     */
    String envelopeId;
    SpinnerButton submitButton;
    Envelope envelope;
    protected BaseTextView emptyStateText;
    /**
     * Photos and videos of the envelope, newest first. Each getDetails run rebuilds it and the
     * sort task reads it, so a sort always sees whatever the last details pass stored.
     */
    List<AssetInterface> assetsData = new ArrayList<>();
    /**
     * launchedFetcher lets one banner tap start at most one photo fetch until the next refresh
     * event clears it. launchedFirstTime makes getDetails start its photo fetch only once.
     * coverPhotoSet keeps the first cover image from being replaced on later reloads.
     */
    Boolean launchedFetcher = false, launchedFirstTime = false, coverPhotoSet = false;
    /**
     * seededSocialUsers limits the social-user batch fetch to the first details pass. showInvite
     * comes from the extras and opens the share sheet once after the first load.
     */
    Boolean seededSocialUsers = false, showInvite = false;
    /**
     * Position in the envelope's photo list where the last social-user batch stopped.
     */
    int lastProcessedIndex = 0;
    /**
     * hasPhotos gates the submit dialog. setButtons sets it from whether the envelope has
     * submittable photos, and it stays false until then.
     */
    Boolean hasPhotos = false, showDefault;
    Boolean hasShared;
    Boolean isFromOB = false;
    /**
     * Each task field is set when its task starts and cleared in that task's onPostExecute, so a
     * non-null value means that load or sort is still pending.
     */
    VoidTask getEventHeadersTask = null, getDataTask = null, filterTask = null, getEventDataTask = null;
    /**
     * Created lazily by startEnvelopeFetch and shut down in onDestroy or onBackPressed. Null means
     * no periodic refresh is scheduled.
     */
    ScheduledThreadPoolExecutor envelopeRefreshExecutor = null;
    boolean isAdmin = false;
    SpinnerButton adminView;
    RelativeLayout tooltipWrapper;
    View anchor;
    BaseTextView newAssetsText, sortByAlbums;
    boolean isFooterInsideAdapter = false;
    private ArrayList<String> eventIdList = new ArrayList<>();
    AssetInterface coverPhoto;
    /**
     * Counts calls to attachFooter. The footer is only set up once this is above zero, that is
     * from the second call on.
     */
    int attachFooterCalledTwice = 0;
    /**
     * Last known asset and avatar counts for the footer. -1 means the count hasn't been reported
     * yet.
     */
    int assetCount = -1;
    int avatarCount = -1;
    /**
     * Drag-to-select touch listener, created by handleDrag2 the first time getData runs.
     */
    DragTouchListener_1 dtl;

    @Override
    protected void setupIntent() {
        // When the activity starts without extras, every field keeps its default and envelopeId
        // stays null, so the load tasks find nothing to read.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            isFooterInsideAdapter = b.getBoolean(States.extras.isFooterInsideAdapter.value(), false);
            eventIdList = b.getStringArrayList(States.extras.albumIdList.value());
            envelopeId = b.getString(States.extras.envelopeId.value(), null);
            showShare = b.getBoolean(States.extras.showShare.value(), false);
            isFromOB = b.getBoolean(States.extras.onboarding.value(), false);
            showInvite = b.getBoolean(States.extras.showInvite.value(), false);
            // Marks the next sort as the first pass; the sort task clears the flag when it runs.
            isFirstPass = true;
            AnalyticsLib.track("Opened event view", new EventProperties("eventId", envelopeId));
        }
    }

    @Override
    protected String getUnformattedDate() {
        // Returns an empty string until an envelope has been loaded.
        return envelope != null ? envelope.startedAt : "";
    }

    protected void startEnvelopeFetch() {
        if (envelopeRefreshExecutor == null) {
            // One worker thread is enough because each run only enqueues a task.
            envelopeRefreshExecutor = new ScheduledThreadPoolExecutor(1);
            // The first run starts at once, and each later run starts 20000 ms (20 s) after the
            // previous one ends. A run only queues an EnvelopeFetchByIdsWorker for this envelope
            // on the high-priority queue; the fetch itself happens there.
            envelopeRefreshExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    Set<String> set = new SetNotifier<>();
                    set.add(envelopeId);
                    HighPriorityQueue.getInstance().enqueueTask(new EnvelopeFetchByIdsWorker(set));
                }
            },
                    0,
                    20000,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow also interrupts a run in progress. Setting the field to null lets a later
        // startEnvelopeFetch create a fresh scheduler.
        if (envelopeRefreshExecutor != null) {
            envelopeRefreshExecutor.shutdownNow();
            envelopeRefreshExecutor = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // clear reference to envelope when finish is called.
        envelope = null;
        super.finish();
    }

    @Override
    public void onBackPressed() {

        //close options view only if it is open.
        if (isOptionsViewVisible)
            toggleOptionsView();

            // if in edit mode, remove edit mode.
        else if (isEditable()) {
            dismissEditableView();


        } else {
            // Reached only when neither the options view nor edit mode is showing. It stops the
            // periodic refresh and waits up to one second for a running refresh to end before
            // dropping the scheduler.
            if (envelopeRefreshExecutor != null) {
                envelopeRefreshExecutor.shutdownNow();

                try {
                    envelopeRefreshExecutor.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared, so code
                    // further up the stack still sees it.
                    Thread.currentThread().interrupt();
                    ExceptionHandler.sendException(e);
                }

                envelopeRefreshExecutor = null;
            }

            // Requests cancellation of the header, details and sort tasks that are still pending.
            if (getEventHeadersTask != null)
                getEventHeadersTask.cancel(true);
            if (getDataTask != null)
                getDataTask.cancel(true);
            if (filterTask != null)
                filterTask.cancel(true);

            // After onboarding, back leads to the timeline rather than the previous screen.
            // CLEAR_TOP removes the activities above an existing timeline instance, and the
            // onboarding flag is passed on before this screen finishes.
            if (isFromOB) {
                Intent intent = new Intent(this, TimelineActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(States.extras.onboarding.value(), isFromOB);
                startActivity(intent);
                finish();
            } else
                super.onBackPressed();
        }
    }

    // share the envelope url with other apps, only when there is no cover photo.
    @Override
    protected void showShare() {
        if (envelope != null) {
            String url = envelope.generateUrl();
            // Uses the envelope's own cover when getDetails hasn't stored one. The share sheet
            // opens only when neither cover exists.
            if ((coverPhoto == null ? envelope.getCoverPhoto() : coverPhoto) == null)
                SupportUtil.shareWithOtherApps(this, url);
        }
    }

    @Override
    protected void edit() {
        // The unshare dialog needs the loaded envelope, so nothing opens before the first load
        // ends.
        if (envelope != null)
            new EventPhotosUnshareDialog(this, envelope).slideUp();
    }

    /**
     * Groups assets by contributor and refills the caller's friends list as section keys. Each
     * asset is keyed by its user id or, when that is empty, by its social user id. Ids resolve
     * first through the temporary event-friend map, otherwise as social users. Envelope members
     * with an active Friend row are added as well, the list is sorted, and a "You" entry goes
     * first when any asset belongs to the current user. This method blocks on network fetches, so
     * it runs inside the sort task's background step.
     */
    @Override
    public HashArrayList<Object, AssetInterface> sortDataByUser(List<AssetInterface> dataset, List friends, Trip trip) {
        HashArrayList<Object, AssetInterface> friendsHash = new HashArrayList<>();

        Set<String> userIds = new HashSet<>();

        Set<String> socialUserIds = new HashSet<>();
        String usersId = Constants.user_id();

        boolean hasUserPhotos = false;

        // first collect the user ids and social user ids separately.
        for (AssetInterface assets : dataset) {
            // Once any asset belongs to the current user the flag stays true; later it causes the
            // "You" entry to be added.
            if (!hasUserPhotos)
                hasUserPhotos = assets.isUsers();

            // get the user id of the asset.
            String usersID = assets.getUserId();

            // if user id is not available, fall back to the social user id.
            if (!TextUtils.isEmpty(usersID)) {
                // user id is available, nothing else to collect.

            } else {
                String socialId = assets.getSocialUserId();

                if (!TextUtils.isEmpty(socialId))
                    socialUserIds.add(socialId);

                // With no user id, the social id (possibly empty) becomes the key, which matches
                // the partition loop below.
                usersID = socialId;
            }

            userIds.add(usersID);
        }

        // remove self from the ids.
        userIds.remove(usersId);

        List<Friend> validFriends = new ArrayList<>();
        Set<String> validFriendIds = new HashSet<>();
        List<SocialUser> validSocialUsers = new ArrayList<>();

        Map<String, Friend> tempEventFriendsHash = PreferencesUtil.getTemporaryEventFriendsHash();

        Set<String> fetchSocialUsers = new HashSet<>();

        // Only social ids missing from the cache go into the batched fetch.
        for (String id : socialUserIds) {
            if (SocialUserCache.getInstance().get(id) == null) {
                fetchSocialUsers.add(id);
            }
        }

        // call batched request, for multiple social user ids.
        // try to get social users from social user ids

        Map<String, SocialUser> fetchedSocialUsers = SocialUser.fetchSocialUsers(fetchSocialUsers);

        fetchSocialUsers.clear();
        socialUserIds.clear();

        for (String userId : userIds) {
            Friend friend = tempEventFriendsHash.get(userId);

            // A friend entry is used unless it points back at the current user; otherwise the id
            // is resolved as a social user.
            if (friend != null && !friend.otherId.equals(usersId)) {
                validFriends.add(friend);

                validFriendIds.add(friend.otherId);

            } else {
                // otherwise, we'll have to show things from social users nd social user id's
                SocialUser socialUser = SocialUserCache.getInstance().get(userId);

                // Lookup order is the cache, then the batch just fetched, then one fetchDetails
                // call per remaining id. Ids that no source resolves get no key entry, but their
                // assets are still partitioned below.
                if (socialUser == null) {
                    socialUser = fetchedSocialUsers.get(userId);
                    if (socialUser == null) {
                        socialUser = SocialUser.fetchDetails(userId);
                    }
                }

                if (socialUser != null) {
                    validSocialUsers.add(socialUser);

                    validFriendIds.add(socialUser.socialUserId);

                }
            }
        }

        // partition data now.
        for (AssetInterface assets : dataset) {
            // Same key rule as the collecting loop. For example, an asset with an empty user id
            // and social id "s1" lands in the "s1" list.
            String usersID = assets.getUserId();
            if (TextUtils.isEmpty(usersID)) {
                usersID = assets.getSocialUserId();
            }

            if (!friendsHash.containsKey(usersID)) {
                friendsHash.put(usersID, new ArrayList<AssetInterface>());
            }

            friendsHash.get(usersID).add(assets);

        }

        // friends belongs to the caller and is cleared and refilled in place; the sort task later
        // passes it to the adapter as the ordered section keys.
        friends.clear();

        friends.addAll(validFriends);
        friends.addAll(validSocialUsers);

        // now check for friends that are not present
        Set<String> otherIds = JsonUtil.toSet(envelope.getOtherIds());

        // Active Friend rows whose OtherId is among the envelope's member ids. This brings in
        // members who have not added any assets.
        List<Friend> searchUsers = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(otherIds));

        // search list now.
        List<Friend> colliding = new ArrayList<>();

        // Drops members whose id is already in validFriendIds, so nobody who owns assets appears
        // twice.
        for (Friend searchUser : searchUsers) {
            if (searchUser != null && searchUser.otherId != null && validFriendIds.contains(searchUser.otherId))
                colliding.add(searchUser);
        }

        // remove these users.
        searchUsers.removeAll(colliding);

        // now add all these users.
        friends.addAll(searchUsers);

        // sort the list now.
        Collections.sort(friends, friendComparator);

        // The entry is inserted after sorting, so it stays first whatever the comparator does.
        if (hasUserPhotos) {
            // add a sample user.
            Friend user = new Friend();
            user.userId = usersId;
            user.otherId = usersId;
            user.name = Util.getString(R.string.text_you);
            user.avatarIndex = 0;
            // The "You" entry is a Friend built only in memory, with avatar index 0 and the
            // avatar_E colour.
            user.avatarEnum = States.avatarColors.avatar_E.ordinal();

            friends.add(0, user);
        }

        return friendsHash;
    }


    /**
     * Groups assets under the first envelope album whose photo or video ids include the asset.
     * When none does, the asset's own album id is used, and when that is empty, an empty-string
     * key. The keys list is refilled with the envelope albums that matched an asset plus the Album
     * rows whose ids are in the envelope's album id list, then sorted with
     * envelopeAlbumComparator. Example: an asset listed in envelope album E1 goes under E1's id;
     * one listed nowhere with album id A7 goes under "A7".
     */
    public HashArrayList<Object, AssetInterface> sortDataByAlbum(List<AssetInterface> dataset, List<Model> keys) {
        HashArrayList<Object, AssetInterface> data = new HashArrayList<>();

        Class<EnvelopeAlbum> entityClass1 = EnvelopeAlbum.class;
        Set<String> envelopeAlbumIdList = envelope.getEnvelopeAlbumIdList();
        List<EnvelopeAlbum> envelopeAlbums = ModelUtil.searchIn(entityClass1, "EnvelopeAlbumId", new ModelUtil.ParamsList(envelopeAlbumIdList));
        List<Album> albums = ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(envelopeAlbumIdList));
        // Holds the envelope albums that matched at least one asset; as a set, each album enters
        // the keys once however many assets it holds.
        Set<EnvelopeAlbum> existingEnvelopeAlbums = new SetNotifier<>();
        for (AssetInterface assets : dataset) {

            String envelopeAlbumId = "";
            boolean found = false;
            for (EnvelopeAlbum envelopeAlbum : envelopeAlbums) {
                // The id set is rebuilt for every asset and album pair, so the work grows with
                // assets times albums. The first album that contains the asset wins.
                Set<String> ids = new SetNotifier<>();
                ids.addAll(envelopeAlbum.getPhotoIdList());
                ids.addAll(envelopeAlbum.getVideoIdList());
                // check whether current asset is a part of this envelope album or not.
                if (ids.contains(assets.getAssetId())) {
                    found = true;
                    envelopeAlbumId = envelopeAlbum.envelopeAlbumId;
                    existingEnvelopeAlbums.add(envelopeAlbum);
                    break;
                }
            }

            // if no envelope album holds the asset, take the asset's own album id
            if (!found && !TextUtils.isEmpty(assets.getAlbumId())) {
                envelopeAlbumId = assets.getAlbumId();
            }

            if (!data.containsKey(envelopeAlbumId)) {
                data.put(envelopeAlbumId, new ArrayList<AssetInterface>());
            }

            data.get(envelopeAlbumId).add(assets);

        }

        // keys belongs to the caller and is cleared and refilled in place.
        keys.clear();


        // add these as well.
        keys.addAll(existingEnvelopeAlbums);

        keys.addAll(albums);

        // now sort these too.
        Collections.sort(keys, envelopeAlbumComparator);
        return data;
    }

    /**
     * Groups assets under the name of the first envelope album whose photo or video ids include
     * the asset, else under the localized "somewhere" string. Keys are the distinct place names,
     * sorted with placesComparator. Because names are the keys, two albums with the same name
     * share one section.
     */
    @Override
    public HashArrayList<Object, AssetInterface> sortDataByPlaces(List<AssetInterface> data, List<Object> keys) {
        HashArrayList<Object, AssetInterface> dataHash = new HashArrayList<>();
        HashArrayList<String, String> albumIds = new HashArrayList<>();
        List<EnvelopeAlbum> envelopeAlbums = envelope.getEnvelopeAlbums();

        // Builds each album's asset id list once, so the asset loop below only does lookups.
        for (EnvelopeAlbum album : envelopeAlbums) {
            List<String> albumAssetIds = new ArrayList<>();
            albumAssetIds.addAll(album.getPhotoIdList());
            albumAssetIds.addAll(album.getVideoIdList());
            albumIds.put(album.envelopeAlbumId, albumAssetIds);
        }

        for (AssetInterface assets : data) {
            String place = Util.getString(R.string.somewhere);
            EnvelopeAlbum envelopeAlbum = null;

            for (EnvelopeAlbum album : envelopeAlbums) {
                if (albumIds.get(album.envelopeAlbumId).contains(assets.getAssetId())) {
                    envelopeAlbum = album;
                    break;
                }
            }

            if (envelopeAlbum != null) {
                place = envelopeAlbum.getName();
            }

            if (!dataHash.containsKey(place)) {
                dataHash.put(place, new ArrayList<AssetInterface>());
            }

            dataHash.get(place).add(assets);

        }

        keys.clear();
        keys.addAll(dataHash.keySet());

        Collections.sort(keys, placesComparator);

        return dataHash;
    }

    // sorting happens here.
    @Override
    protected void setFilteredData() {
        // Sorting runs on the full-view executor, and the result goes to an adapter in
        // onPostExecute on the UI thread. filterTask stays set until then, which makes
        // refreshEnvelope ignore refresh events.
        filterTask = new VoidTask() {
            HashArrayList<Object, AssetInterface> sortedPhotosList;
            List<Object> photosSortKeys = new ArrayList<>();
            List data = new ArrayList<>();

            // Filter codes: -1 and 0 sort by date with the flag true, 1 by date with the flag
            // false, 2 by contributor, 3 by place, 4 by album. Codes 2 and 4 put their section
            // keys in data; the others use photosSortKeys. Any other code leaves sortedPhotosList
            // null.
            protected void sortByFilter(int filter) {
                switch (filter) {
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


                    case 4:
                        sortedPhotosList = sortDataByAlbum(assetsData, data);
                        break;


                }

            }


            @Override
            protected Void doInBackground(Void... params) {


                if (isFirstPass)
                    isFirstPass = false;

                sortByFilter(currentFilterType);

                return null;
            }


            @Override
            protected void onPostExecute(Void result) {
                //set data
                // 0. date (descending, newer added first by date), 1. date (ascending, older added first),
                // 2. user, 3. place, 4. albums.
                if (currentFilterType == -1 || currentFilterType == 0 || currentFilterType == 1 || currentFilterType == 3) {

                    // Date and place results go to the sectioned photo adapter, wrapped in
                    // PhotoAdapterData together with the ordered keys. The place filter also
                    // switches off reversed photo ids.
                    PhotoAdapterData sectionPhotosListData = new PhotoAdapterData();
                    if (currentFilterType == 3) {
                        sectionPhotosAdapter.reversePhotoIds(false);
                    }
                    sectionPhotosAdapter.setEnvelopeId(envelopeId);
                    sectionPhotosListData.setAssetHash(sortedPhotosList);
                    sectionPhotosListData.setOrderedCategories(photosSortKeys);
                    sectionPhotosListData.setType(getFilterTypeForAdapter());

                    sectionPhotosAdapter.setData(null, sectionPhotosListData);

                } else if (currentFilterType == 2 || currentFilterType == 4) {
                    // Contributor and album results go to the second adapter, which takes the key
                    // list directly.
                    sectionUserPhotoAdapterAdapter.setEnvelopeId(envelopeId);
                    sectionUserPhotoAdapterAdapter.reversePhotoIds(false);

                    sectionUserPhotoAdapterAdapter.setData(sortedPhotosList, data);

                }

                // Both loading screens stop here, whichever filter ran.
                filterCenteredLoadingScreen.stopLoading();
                centeredLoadingScreen.stopLoading();

                // after all the calculations are done.
                // start the text animation for sliding up and down.
                ((EventCoverView) coverView).startMembersTextHideAnimation();
                // Clearing the field lets refreshEnvelope start a reload again.
                filterTask = null;
            }
        };

        filterTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    @Override
    public void showMapView() {
        // Reads the id from the loaded envelope; the map screen receives only that id.
        String envelopeId = envelope.envelopeId;
        Intent i = new Intent(this, MapActivity.class);
        i.putExtra(States.extras.envelopeId.value(), envelopeId);
        startActivity(i);
    }

    protected void showSubmitToEventDialog() {
        // Without storage permission this call only requests it, and no dialog opens.
        if (PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsStorage())) {
            // hasPhotos reflects envelope.hasSubmittablePhotos from the last details pass. Before
            // any pass it is false, so the toast shows.
            if (hasPhotos) {
                new EventPhotosUploadDialog(this, new EnvelopeSubmitController(envelope)).slideUp();
            } else {
                DynamicLabel dynamicLabel = new DynamicLabel("label:toast:envelope:no_photos",
                        Util.getString(R.string.toast_envelope_no_photos_yet));
                ToastUtil.makeLongToast(dynamicLabel.getBody());
            }
        } else {
            PermissionUtil.requestStoragePermissions(this, PermissionUtil.REQUEST_STORAGE);
        }
    }

    @Override
    protected void inflateViews() {
        super.inflateViews();
        submitButton = (SpinnerButton) findViewById(R.id.submitView);
        submitButton.stopLoading();
        // The button starts dimmed; setButtons brightens it once submittable photos are known.
        submitButton.dimOut(true);
        submitButton.setBackgroundColor(Util.getColor(R.color.white));
        submitButton.setTitleIcon(R.drawable.shoto_icon_add_blue_nocircle);
        submitButton.setTextSize(15);
        submitButton.setTextColor(Util.getColor(R.color.app_blue));
        submitButton.setText(Util.getString(R.string.submit_photos_caps));
        emptyStateText = (BaseTextView) findViewById(R.id.emptyStateText);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        albumFooterView = (AlbumFooterView) findViewById(R.id.album_footer);
        sortByAlbums = (BaseTextView) findViewById(R.id.sortByAlbums);
        // Album grouping is offered only from this view. A tap sets filter 4, re-sorts, then
        // closes the sort options and the options panel.
        sortByAlbums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFilterType = 4;
                setFilter();
                toggleSortOptionsView();
                toggleOptionsView();
            }
        });
        newAssetsText = (BaseTextView) findViewById(R.id.newAssetsText);
        newAssetsText.setVisibility(View.INVISIBLE);
        newAssetsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One tap starts at most one fetch. The next EnvelopePhotoRefreshEvent with new
                // assets resets the flag and shows the banner again.
                if (!launchedFetcher) {
                    launchedFetcher = true;
                    new FetchEnvelopePhotosTask(envelope).executeOnExecutor(AsyncTaskExecutor.getExecutor());
                }
                newAssetsText.setVisibility(View.INVISIBLE);
            }
        });

        // Edit album stays hidden until setButtons learns that the user has submitted assets.
        editAlbum.setVisibility(View.GONE);
        showEmptyView(false);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubmitToEventDialog();
            }
        });

        // Clears cover state and the asset list before loading. Both loading screens keep running
        // until a sort or an empty result stops them.
        resetElement();
        assetsData.clear();

        centeredLoadingScreen.startLoading();
        filterCenteredLoadingScreen.startLoading();

        stickyFooterItemDecoration = new StickyFooterItemDecoration();
        // Three columns; attachFooter drops this decoration again on each call.
        stickyFooterItemDecoration.setColumnCount(3);

        // admin button stays hidden until the user is known to be admin of the event.
        adminView = (SpinnerButton) findViewById(R.id.adminView);
        adminView.stopLoading();
        adminView.setBackgroundColor(Util.getColor(R.color.white));
        adminView.setTitleIcon(R.drawable.shoto_icon_event_admin);
        adminView.setTextSize(15);
        adminView.setTextColor(Util.getColor(R.color.app_blue));
        adminView.setText(Util.getString(R.string.admin_caps));
        adminView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLib.appOpen("apadmin");
                // The admin page URL is built from the web base URL, the envelope code, the
                // current user id and the device token, and is opened in the browser.
                String code = Constants.getWebBaseUrl() + "m-album?code=" + envelope.code + "&user_id=" + Constants.user_id() + "&token=" + Constants.device_token();
                SupportUtil.openInBrowser(v.getContext(), code);
            }
        });
        // Hidden until getData finds that the current user owns the envelope.
        adminView.setVisibility(View.GONE);

        tooltipWrapper = (RelativeLayout) findViewById(R.id.tooltipWrapper);

        anchor = findViewById(R.id.anchor);

        tooltipWrapper.setVisibility(View.GONE);

        // submit pending onboarding photos for the event.
        if (PreferencesUtil.getEventOBPhotosSubmitted() != null) {
            EnvelopeUtil.submitToEventOB();
        }

        if (coverView instanceof EventCoverView) {
            EventCoverView coverView = (EventCoverView) (this.coverView);
            // The cover view reports its avatar count once loaded. Passing the stored assetCount
            // keeps the asset count reported by getDetails. This call and the one at the end of
            // getDetails are the two calls after which attachFooter builds the footer.
            coverView.setIListener(new EventCoverView.IListener() {
                @Override
                public void dataLoaded(int avatarCount) {
                    attachFooter(avatarCount, assetCount);
                }
            });
        }

    }

    @Override
    public void submitPhotosInEvent() {
        // Opens the same permission-checked submit dialog as the submit button.
        showSubmitToEventDialog();
    }

    @Override
    protected void setCoverViewDetails(int photosCount, int videosCount) {
    }

    @Override
    protected void shareAndRequestPhotos() {
        //do nothing
    }

    @Override
    protected void showDownloadMenu() {
        new DownloadMenuDialog(this, envelope).slideUp();
    }

    /**
     * Always returns true.
     */
    public Boolean resetElement() {
        coverView.resetElement();
        return true;
    }

    @Override
    protected void hidePhotos(final Set<AssetInterface> photos) {
        // The background step marks each asset hidden and logs the removal; only the user's own
        // assets also get a server update with status "hidden". Afterwards the adapter drops the
        // items, and an EnvelopeAssetsChangedEvent is posted, which this activity's own handler
        // turns into a reload when no load is running. Then onBackPressed is called, which
        // dismisses the editable view when edit mode is on.
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                for (AssetInterface assets : photos) {
                    assets.hide();
                    AnalyticsLib.removedPhoto(assets.getAssetId());
                    if (assets.isUsers()) {
                        RequestParams requestParams = new RequestParams();
                        requestParams.put("status", "hidden");

                        new ModelUpdaterTask((Model) assets, requestParams).executeBackground();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                sectionPhotosAdapter.removedItems(photos);

                if (envelope != null) {
                    EventBus.getDefault().post(new EnvelopeAssetsChangedEvent(envelope.envelopeId));
                }

                onBackPressed();
            }
        }.
                executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    @Override
    protected int getCustomSpanSize(int position) {
        // The adapter choice mirrors setFilter: filters 2 and 4 use the contributor adapter, and
        // all others, including -1, use the sectioned photo adapter. Example: under filter 2, a
        // position whose view type is 3 returns the grid column count, type 100 returns 3, and a
        // plain asset cell returns 1.
        RecyclerView.Adapter adapter = sectionPhotosAdapter;

        if (currentFilterType == 0)
            adapter = sectionPhotosAdapter;
        else if (currentFilterType == 1)
            adapter = sectionPhotosAdapter;
        else if (currentFilterType == 2)
            adapter = sectionUserPhotoAdapterAdapter;
        else if (currentFilterType == 3)
            adapter = sectionPhotosAdapter;
        else if (currentFilterType == 4)
            adapter = sectionUserPhotoAdapterAdapter;

        // view types 3 and 6 span the full row, view type 100 spans 3 columns.
        if (adapter.getItemViewType(position) == 3 ||
                adapter.getItemViewType(position) == 6) {

            return Util.getNumberOfGridColumns();

        } else if (adapter.getItemViewType(position) == 100) {
            return 3;
        } else {
            return 1;
        }

    }

    @Override
    public void setFilter() {
        // Only codes 1, 2 and 3 log an analytics event; 0 and 4 sort without one.
        switch (currentFilterType) {
            case 1:
                AnalyticsLib.track("Album sorted by date");
                break;


            case 2:
                AnalyticsLib.track("Album sorted by people");
                break;


            case 3:
                AnalyticsLib.track("Album sorted by places");
                break;

        }

        // set the adapter according to filter type. There could be 2 adapters, that needs to be
        // switched out.
        if (currentFilterType == 0 || currentFilterType == 1 || currentFilterType == 3)
            recyclerView.setAdapter(sectionPhotosAdapter);
        else if (currentFilterType == 2 || currentFilterType == 4)
            recyclerView.setAdapter(sectionUserPhotoAdapterAdapter);

        // When the new filter doesn't allow editing but edit mode is on, onBackPressed is called.
        // It dismisses the editable view unless the options view is open, in which case it closes
        // that instead.
        if (!isEditableFilter() && isEditable()) {
            onBackPressed();
        }

        // Shows the loader and hides the empty text before the asynchronous sort; the sort task
        // stops the loader in its onPostExecute.
        filterCenteredLoadingScreen.startLoading();
        showEmptyView(false);
        setFilteredData();
    }

    @Override
    protected void showEmptyView(boolean status) {
        // Showing the empty text also stops the filter loader, because no sort will run to stop
        // it.
        if (status) {
            filterCenteredLoadingScreen.stopLoading();
        }

        emptyStateText.setVisibility((status ? View.VISIBLE : View.GONE));
    }

    /**
     * getDetails passes whether submittable photos exist, whether the user submitted any asset,
     * and whether other people's assets exist, in that order. The submit button dims without
     * submittable photos, and edit album shows only when the user has submitted something.
     */
    public void setButtons(Boolean hasPhotos, Boolean hasShared, Boolean showDefault) {
        this.hasPhotos = hasPhotos;
        this.showDefault = showDefault;
        this.hasShared = hasShared;

        if (hasPhotos) {
            submitButton.dimOut(false);
        } else {
            submitButton.dimOut(true);
        }

        if (hasShared) {
            editAlbum.setVisibility(View.VISIBLE);
        } else {
            editAlbum.setVisibility(View.GONE);
        }


    }

    protected void getEventData() {
        // Fetches the envelope by id from the "/envelopes" endpoint. Each object in the response
        // array replaces envelope, so the last one stays. JSON errors are reported and leave
        // envelope as it was. onPostExecute calls getDetails in every case; while envelope is
        // still null, that only attaches the footer with zero assets.
        getEventDataTask = new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    SyncAPI api = SyncAPI.getInstance();

                    String url = SyncAPI.getUserUrlV2("/envelopes");
                    url += "?" + SyncAPI.parameterize("ids", new String[]{envelopeId});
                    Request request = new Request(url, "user/envelope");

                    String response = api.get(request);
                    if (api.getSuccess()) {
                        JSONArray array = JsonUtil.safeJsonArray(response);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);

                            envelope = Envelope.createEnvelope(object);
                        }
                    }
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                getDetails();
                getEventDataTask = null;
            }
        };

        getEventDataTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    @Override
    protected void getData() {
        // Reads the envelope from the local store. If it is not there, it is fetched from the
        // server, and details load from that result.
        getEventHeadersTask = new VoidTask() {

            // Values read in the background step so that onPostExecute can use them on the UI
            // thread.
            JSONArray albumIds = null;
            int photosCount = 0, videosCount = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {

                if (envelopeId != null) {
                    // Local lookup only. A miss returns early with envelope null, and
                    // onPostExecute then falls back to the server fetch.
                    envelope = Envelope.searchById(envelopeId);

                    if (envelope == null) {
                        return null;
                    }

                    // Ownership of the envelope decides whether the admin button and its tooltip
                    // appear.
                    isAdmin = envelope.isUsers();

                    coverView.setEnvelope(envelope);
                    // The default background shows only until getDetails has set a cover image.
                    if (!coverPhotoSet)
                        coverView.setBackgroundDefault();

                    albumIds = envelope.getEnvelopeAlbumIds();
                    photosCount = envelope.getActivePhotoCount();
                    videosCount = envelope.getActiveVideoCount();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                showEmptyView(false);
                // check if admin of this album, set button as per that.
                if (isAdmin) {
                    adminView.setVisibility(View.VISIBLE);
                }

                if (envelope != null) {
                    setText(photosCount, videosCount);

                    // set hash code
                    if (!TextUtils.isEmpty(envelope.code)) {
                        // Example: code "PARTY" becomes "party", then "Party", shown as "#Party".
                        // The non-empty check guarantees that charAt(0) exists.
                        StringBuilder codeStringBuffer = new StringBuilder(envelope.code.toLowerCase());

                        codeStringBuffer.setCharAt(0, Character.toUpperCase(codeStringBuffer.charAt(0)));

                        ((ListCoverViewEventView) coverView).setHashCode("#" + codeStringBuffer.toString());
                    }

                    coverView.setDetailsAsync();

                    centeredLoadingScreen.stopLoading();

                    // A local hit goes straight to details. A miss with an id goes through
                    // getEventData, which calls getDetails itself.
                    getDetails();
                } else if (envelopeId != null) {
                    getEventData();
                }

                // Called after every getData, but startEnvelopeFetch creates the scheduler only
                // once.
                startEnvelopeFetch();

                getEventHeadersTask = null;
            }
        };

        getEventHeadersTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());

        // getData runs again on each refresh, while the drag listener is set up only once.
        if (dtl == null)
            handleDrag2();


    }

    /**
     * Wires drag-to-select and long-press selection onto the grid, runs a one-time animation of
     * the app bar offset, and keeps the drag listener told whether the app bar is collapsed.
     */
    private void handleDrag2() {
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBar);

        // Dragging across cells selects or clears that range in the sectioned photo adapter.
        dtl = new DragTouchListener_1()
                .withSelectListener(new DragTouchListener_1.OnDragSelectListener() {
                    @Override
                    public void onSelectChange(int start, int end, boolean isSelected) {
                        sectionPhotosAdapter.selectRange(start, end, isSelected);
                    }
                });
        dtl.setAppBarLayout(appBarLayout);
        recyclerView.addOnItemTouchListener(dtl);
        final AssetTimelineAdapter.ItemClickListener itemClickListener = new AssetTimelineAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
            }

            @Override
            public boolean onItemLongClick(View v, int pos, RecyclerView.ViewHolder viewHolder) {
                // A long press turns on edit mode only when the current filter allows editing. It
                // then toggles the pressed photo or video and starts drag selection from that
                // position. Returns false in every case.
                if (isEditableFilter()) {
                    sectionPhotosAdapter.setEditable(true);
                    invalidateOptionsMenu();
                }

                if (viewHolder != null) {
                    AlbumViewSectionedPhotosAdapter.ViewHolder holder = (AlbumViewSectionedPhotosAdapter.ViewHolder) viewHolder;
                    ToggleGalleryPhotoView photo = holder.getImage();
                    ToggleGalleryVideoView video = holder.getVideo();

                    if (photo != null || video != null) {
                        // Maps the adapter position to its item; only asset items are toggled, so
                        // header rows are skipped.
                        Object item = sectionPhotosAdapter.getPositionList().get(pos);
                        if (item instanceof AssetInterface) {

                            AssetInterface asset = (AssetInterface) item;
                            if (!(asset != null)) {
                                //disable
                                ToastUtil.makeShortToast(Util.getString(R.string.cannot_share_received_photo_video));
                            } else {
                                if (photo != null) {
                                    photo.toggle();
                                } else {
                                    video.toggle();
                                }
                            }
                        }

                    }
                    dtl.startDragSelection(pos);
                    return false;
                }

                return false;
            }
        };

        // The listener is registered on the sectioned photo adapter only.
        sectionPhotosAdapter.setClickListener(itemClickListener);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();

        final AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();

        if (behavior != null) {
            // Runs only when the app bar has a behavior. After a 2 s delay it animates the
            // behavior's offset from 0 to 900 px over 400 ms, decelerating, and requests a layout
            // on each frame so the app bar follows.
            ValueAnimator valueAnimator = ValueAnimator.ofInt();
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.addUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            behavior.setTopAndBottomOffset((Integer) animation.getAnimatedValue());
                            appBar.requestLayout();
                        }
                    });
            valueAnimator.setIntValues(0, 900);
            valueAnimator.setDuration(400).setStartDelay(2000);
            valueAnimator.start();
        }

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container12);

        // Returns false, so the container never consumes touches.
        coordinatorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                event.getY();

                return false;
            }
        });

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // Collapsed only at full scroll. Example: with a scroll range of 600, an offset of
                // -600 reports collapsed, while -300 or 0 report expanded.
                if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
                    dtl.setAppBarExpanded(false);

                } else if (verticalOffset == 0) {
                    dtl.setAppBarExpanded(true);

                } else {
                    dtl.setAppBarExpanded(true);

                }
            }
        });

    }

    protected void getDetails() {
        // Builds the asset list, counts, cover, permission flags, and the commenter-to-friend map
        // in the background, then applies them on the UI thread and starts the sort. When envelope
        // is null, both steps skip their work, and only the footer is attached.
        getDataTask = new VoidTask() {
            HashMap<String, Friend> friendHash;
            HashArrayList<String, Like> likes;
            HashArrayList<String, PhotoComment> commentHash;
            int photosCount = 0, videosCount = 0, locationsCount = 0;
            Boolean hasSubmittablePhotos = false, hasSubmittedPhotos = false, hasDownloadablePhotos = false;

            List<com.brivora.shoto.models.Photo> photosData = null;

            @Override
            protected Void doInBackground(Void... params) {
                if (envelope != null) {
                    friendHash = new HashMap<>();

                    // Null lists become empty so the counts and loops below work.
                    photosData = envelope.getPhotos();
                    if (photosData == null) {
                        photosData = new ArrayList<>();
                    }


                    List<Video> videosData = envelope.getVideos();
                    if (videosData == null) {
                        videosData = new ArrayList<>();
                    }

                    assetsData.clear();

                    if (photosData != null) {
                        assetsData.addAll(photosData);
                    }

                    if (videosData != null) {
                        assetsData.addAll(videosData);
                    }

                    // Compares rhs to lhs, so assets with a later start come first.
                    Collections.sort(assetsData, new Comparator<AssetInterface>() {
                        @Override
                        public int compare(AssetInterface lhs, AssetInterface rhs) {
                            return rhs.getStartedAt().compareTo(lhs.getStartedAt());
                        }
                    });

                    // Stops scanning once both flags are true. Assets with no user id count as
                    // downloadable.
                    for (AssetInterface assets : assetsData) {
                        if (assets.getUserId() != null && assets.getUserId().equals(Constants.user_id())) {
                            hasSubmittedPhotos = true;
                        } else {
                            hasDownloadablePhotos = true;
                        }

                        if (hasSubmittedPhotos && hasDownloadablePhotos)
                            break;
                    }

                    photosCount = photosData.size();

                    videosCount = videosData.size();

                    AssetInterface asset = envelope.getCoverPhoto();
                    if (asset != null) {
                        coverPhoto = asset;
                    } else {
                        // Falls back to the first photo in the envelope's own order, not the
                        // sorted list; a video is never picked as the fallback cover.
                        coverPhoto = photosData.isEmpty() ? null : photosData.get(0);
                    }

                    List<Envelope.Location> locations = envelope.getLocationList();
                    if (locations != null) {
                        locationsCount = locations.size();
                    }

                    likes = AlbumUtil.getLikes(photosData);

                    commentHash = AlbumUtil.getComments(photosData);

                    Set<String> commenters = new HashSet<>();

                    // Collects the ids of other users who commented; the current user's comments
                    // are left out.
                    for (PhotoComment comments : commentHash.flatten()) {
                        // get commenter id.
                        if (comments.userId != null && !comments.isUsers()) {
                            commenters.add(comments.userId);
                        }
                    }

                    // Active Friend rows come first, and each id found there is removed. Remaining
                    // ids are looked up in the temporary event friends in preferences, and ids
                    // found in neither get no entry.
                    List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(commenters));
                    for (Friend friend : friends) {
                        friendHash.put(friend.otherId, friend);
                        commenters.remove(friend.otherId);
                    }

                    for (String id : commenters) {
                        // get friend details for this id from temporary hashmap in shared preferences
                        Friend friend = PreferencesUtil.getTemporaryEventFriend(id);
                        if (friend != null)
                            friendHash.put(friend.otherId, friend);
                    }


                    hasSubmittablePhotos = envelope.hasSubmittablePhotos();


                    // First pass only. It runs a network fetch of at most 100 social ids inside
                    // this background step.
                    if (!seededSocialUsers) {
                        getSocialUsersDetails(true);
                        seededSocialUsers = true;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                if (envelope != null) {
                    // set cover photo.
                    if (coverPhoto != null && !coverPhotoSet) {
                        // Photos load the medium-size image; any other asset type loads the
                        // thumbnail.
                        if (coverPhoto instanceof Photo) {
                            coverView.setBackground(coverPhoto, BaseImageView.size.medium);
                        } else {
                            coverView.setBackground(coverPhoto, BaseImageView.size.thumbnail);
                        }

                        coverPhotoSet = true;
                    }

                    setButtons(hasSubmittablePhotos, hasSubmittedPhotos, hasDownloadablePhotos);

                    if (hasDownloadablePhotos) {
                        download.setVisibility(View.VISIBLE);
                    } else {
                        download.setVisibility(View.GONE);
                    }

                    // The first details pass also starts a full photo fetch for the envelope.
                    if (!launchedFirstTime) {
                        launchedFirstTime = true;
                        new FetchEnvelopePhotosTask(envelope).executeOnExecutor(AsyncTaskExecutor.getExecutor());
                    }

                    // With no assets the empty view shows, and the cover text animation starts
                    // here, because no sort task will run to start it.
                    if (assetsData == null || assetsData.isEmpty()) {
                        showEmptyView(true);

                        // after all the calculations are done.
                        // start the text animation for sliding up and down.
                        ((EventCoverView) coverView).startMembersTextHideAnimation();
                    } else {
                        // Re-marks the first pass before the sort runs.
                        isFirstPass = true;

                        setFilteredData();

                    }

                    // The share extra opens the submit dialog once, through the button's click
                    // handler.
                    if (showShare) {
                        showShare = false;
                        submitButton.performClick();
                    }

                    if (showInvite) {
                        showInvite = false;

                        String url = envelope.generateUrl();

                        States.inviteSourceType.envelope.value();

                        SupportUtil.shareWithOtherApps(EventViewActivity.this, url);
                    }

                    // The tooltip check runs 500 ms later on the UI thread.
                    ThreadUtil.postToUiThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupAndShowTooltip();
                        }
                    }, 500);

                    // after the current data has been loaded, start the fetch process for comments and likes for assets.
                    new FetchAssetCommentsLikesTask(assetsData).executeOnExecutor(AsyncTaskExecutor.getExecutor());

                    centeredLoadingScreen.stopLoading();

                }
                getDataTask = null;

                // Runs even when envelope is null, with a count of 0; this is the second source of
                // attachFooter calls.
                attachFooter(avatarCount, photosCount + videosCount);

            }
        };

        getDataTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());

    }

    @Override
    protected void setText(int photosCount, int videosCount) {
        setEnvelopeName();
        setEnvelopeDescription(photosCount, videosCount);
    }

    protected void setEnvelopeName() {
        // Requires a loaded envelope; its only caller here runs after a null check.
        coverView.setCoverTitle(envelope.title);
        setToolbarTitle(envelope.title);
    }

    protected void setEnvelopeDescription(int photosCount, int videosCount) {
        String subtitle = getAssetCountsTextWithDate(photosCount, videosCount);
        coverView.setCoverSubtitle(subtitle);
    }

    /**
     * The result is the date range alone, or the date range, the dot string and the counts text
     * joined by spaces when the counts text is not empty.
     */
    private String getAssetCountsTextWithDate(int photosCount, int videosCount) {
        String dateRange = envelope.getDateRange();
        String assetCountsText = Util.getAssetCountsText(photosCount, videosCount);

        if (!TextUtils.isEmpty(assetCountsText)) {
            dateRange = dateRange + " " + Util.getString(R.string.dot) +
                    " " + assetCountsText;
        }

        return dateRange;
    }

    /**
     * Collects up to 100 non-blank social user ids from the envelope's photos, starting at
     * lastProcessedIndex, going forward or backward, and fetches them in one request.
     */
    protected void getSocialUsersDetails(boolean forward) {
        JSONArray ids = new JSONArray();

        List<com.brivora.shoto.models.Photo> input_photos = envelope.getPhotos();

        int batchStart = 0;
        int endIndex;

        if (forward) {
            for (endIndex = lastProcessedIndex; endIndex < input_photos.size(); endIndex++) {
                Photo photo = input_photos.get(endIndex);

                // if socialUserId is not null, just add that id.
                if (photo.socialUserId != null && !photo.socialUserId.trim().isEmpty()) {
                    ids.put(photo.socialUserId);
                    batchStart++;
                }

                // Example: if every photo from index 0 has a social id, the loop stops at index 99
                // with 100 ids collected.
                if (batchStart == 100)
                    break;
            }
        } else {
            for (endIndex = lastProcessedIndex; endIndex >= 0; endIndex--) {
                Photo photo = input_photos.get(endIndex);

                // if socialUserId is not null, just add that id.
                if (photo.socialUserId != null && !photo.socialUserId.trim().isEmpty()) {
                    ids.put(photo.socialUserId);
                    batchStart++;
                }

                if (batchStart == 100)
                    break;
            }
        }

        // Stores where the scan stopped: the index of the hundredth id, the list size after a
        // complete forward scan, or -1 after a complete backward scan.
        lastProcessedIndex = endIndex;

        // No social ids means no request.
        if (ids.length() == 0)
            return;

        fetchSocialUsers(ids);
    }

    /**
     * Posts the ids to v2/social_users.json and blocks until the response arrives; its only caller
     * here runs it in a background step. Each returned object is updated or created as a
     * SocialUser and cached under its socialUserId.
     */
    private void fetchSocialUsers(JSONArray ids) {
        try {
            SyncAPI api = SyncAPI.getInstance();
            String url = SyncAPI.getAbsoluteUrl("v2/social_users.json");

            JSONObject obj;

            RequestParams params = new RequestParams();
            params.put("ids", ids);

            String response = api.post(new Request(url, ""), params);

            SocialUserCache cache = SocialUserCache.getInstance();
            JSONArray array;
            if (api.getSuccess()) {
                array = JsonUtil.safeJsonArray(response);
                int len = array.length();

                // A bad item is reported and skipped, and the rest still go into the cache.
                for (int i = 0; i < len; i++) {
                    try {
                        obj = array.getJSONObject(i);
                        SocialUser model = SocialUser.updateOrCreate(obj);
                        cache.put(model.socialUserId, model);
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure is reported; the cache keeps whatever was added before it.
            ExceptionHandler.sendException(e);
        }
    }

    private void setupAndShowTooltip() {
        // A visible wrapper means a tooltip is already showing, so a second one is never stacked.
        if (tooltipWrapper.getVisibility() != View.VISIBLE) {
            boolean isEventAdminTooltipVisible = !PreferencesUtil.isAdminTooltipShown() &&
                    isAdmin;

            if (isEventAdminTooltipVisible) {
                tooltipWrapper.setVisibility(View.VISIBLE);

                // Waits for a layout pass so that the widths are measured. The listener removes
                // itself, so this runs once.
                adminView.getViewTreeObserver().
                        addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                ViewTreeObserver observer = adminView.getViewTreeObserver();

                                if (observer != null) {
                                    observer.removeGlobalOnLayoutListener(this);
                                }

                                int centerOfDatePill = adminView.getMeasuredWidth() / 2;
                                int centerOfAnchorView = anchor.getMeasuredWidth() / 2;
                                int anchorY = SupportUtil.getAbsoluteTop(adminView);
                                // Example: an admin button 200 px wide and an anchor 20 px wide
                                // give x = |100 - 10| = 90. The anchor sits 3 dp below the
                                // button's absolute top.
                                anchor.setX(Math.abs(centerOfDatePill - centerOfAnchorView));
                                anchor.setY(anchorY + Util.dpToPx(3));
                                showTooltip();
                            }
                        });
            } else {
                tooltipWrapper.setVisibility(View.GONE);
            }
        }
    }


    // methods to handling tooltip
    private void showTooltip() {
        String title, subtitle;

        title = Util.getString(R.string.tooltip_title_admin_control);
        subtitle = Util.getString(R.string.tooltip_subtitle_admin_control);

        TooltipView toolTipView = new TooltipView(this);
        toolTipView.setTitle(title);
        toolTipView.setSubtitle(subtitle);
        toolTipView.setIconResource(R.drawable.shoto_icon_event_admin_tooltip);

        final Tooltip tooltip = new Tooltip.Builder(this).
                anchor(anchor, 1).
                content(toolTipView).
                into(container).
                withTip(new Tooltip.Tip(Util.dpToPx(15), Util.dpToPx(10), Util.getColor(R.color.white))).
                checkForPreDraw(true).
                autoAdjust(true).
                animate(new TooltipAnimation(1, 500)).
                cancelable(true).
                withListener(new Tooltip.Listener() {
                    @Override
                    public void onDismissed() {
                        tooltipWrapper.setVisibility(View.GONE);
                    }
                }).
                show();

        // Marked as shown as soon as it appears, not when dismissed, so it appears at most once.
        PreferencesUtil.setAdminTooltipShown(true);

        toolTipView.setButtonClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLib.appOpen("admtipdis");
                        tooltip.dismiss();
                        tooltipWrapper.setVisibility(View.GONE);
                    }
                }
        );
    }

    /**
     * Returns false for a null id or while no envelope is loaded.
     */
    protected Boolean envelopeMatches(String ID) {
        Boolean matches = false;

        if (ID != null && envelope != null && envelope.envelopeId.equals(ID))
            matches = true;

        return matches;
    }

    /**
     * Reloads through getData only when the id matches and none of the four tasks is pending, so
     * events that arrive during a load are dropped. The reload is posted so that getData runs on
     * the UI thread whichever thread delivered the event.
     */
    protected void refreshEnvelope(String envelopeId) {
        if (envelopeMatches(envelopeId)) {
            if (getEventHeadersTask == null
                    && getDataTask == null
                    && filterTask == null
                    && getEventDataTask == null) {
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getData();
                    }
                });
            }
        }
    }

    public void onEvent(final EnvelopePhotoRefreshEvent event) {
        // Compares against the envelope carried by the event, and on the UI thread replaces the
        // current one with it.
        if (envelopeMatches(event.getEnvelope().envelopeId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    envelope = event.getEnvelope();
                    LogUtil.controlledLog("NOX", "got EnvelopePhotoRefreshEvent");
                    int newAssetsCount = event.getNewAssetsCount();
                    // The banner shows only for a positive count. Resetting launchedFetcher lets
                    // the next tap start a fetch.
                    if (newAssetsCount > 0) {
                        launchedFetcher = false;
                        newAssetsText.setVisibility(View.VISIBLE);
                        DynamicLabel dynamicLabel = new DynamicLabel("label:envelope:live_update:title",
                                Util.getString(R.string.event_live_update_banner_text),
                                new DynamicLabel.Context("count", Integer.toString(newAssetsCount)));
                        newAssetsText.setText(dynamicLabel.getBody());
                    }
                }
            });

        }
    }

    public void onEvent(EnvelopeUpdatedEvent event) {
        refreshEnvelope(event.getEnvelopeId());
    }

    public void onEvent(EnvelopeSubmittedEvent event) {
        if (event.isSuccess()) {
            refreshEnvelope(event.getEnvelopeId());
        }
    }

    public void onEvent(AssetCommentLikeEvent event) {
        refreshEnvelope(event.getEnvelopeId());
    }

    public void onEvent(EnvelopeAssetsChangedEvent event) {
        refreshEnvelope(event.getEnvelopeId());
    }

    /**
     * Reloads this envelope for any deletion event, as long as an envelope is loaded;
     * refreshEnvelope still drops it during a load.
     */
    public void onEvent(AssetsDeletedEvent event) {
        if (envelope != null) {
            refreshEnvelope(envelopeId);
        }
    }

    /**
     * Submits pending onboarding assets on the UI thread.
     */
    public void onEvent(EventOBAssetsCreatedEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                EnvelopeUtil.submitToEventOB();
            }
        });
    }

    /**
     * Stores the given counts (a value of -1 keeps the stored one) and sets up the footer
     * from the second call on.
     *
     * @param avatarCount
     * @param assetCount
     */

    private void attachFooter(int avatarCount, int assetCount) {
        // The sticky footer decoration is dropped on every call.
        stickyFooterItemDecoration = null;

        if (assetCount != -1)
            this.assetCount = assetCount;

        if (avatarCount != -1)
            this.avatarCount = avatarCount;

        // Example: the cover reports 5 avatars first, which stores 5, moves the counter from 0 to
        // 1 and builds nothing. getDetails then reports 12 assets, which stores 12 and sets up the
        // footer. Any later call sets it up again.
        if (attachFooterCalledTwice > 0) {
            if (isFooterInsideAdapter) {
                setupFooterNew(envelopeId, eventIdList, isFooterInsideAdapter, 2);
            } else {
                setupFooterNew(envelopeId, eventIdList, isFooterInsideAdapter, 2);
            }
        }

        attachFooterCalledTwice = attachFooterCalledTwice + 1;
    }

    @Override
    protected int getMenu() {
        return R.menu.menu_event_activity;
    }

    @Override
    protected String getPageTitle() {
        // Empty title; setEnvelopeName sets the toolbar title from the envelope once it is loaded.
        return "";
    }

    @Override
    protected int getLongPressOptionsMenu() {
        return R.menu.menu_assets_editable_event;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_event_view;
    }
}
