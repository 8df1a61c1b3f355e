/*
 * Runs the user's profile screen, which shows the name, phone number and avatar above one
 * scrolling list of friends and phone contacts, with entry points for invites, rewards, hidden
 * photos, settings and hiding friends. getData fills the header on the UI thread. It then builds
 * the list in a VoidTask on ListAdapterExecutor, in this order: friends with recommended shares,
 * friends who requested photos, all remaining friends, then contacts or a permission placeholder.
 * onPostExecute swaps the new list into dataList, which the adapter shares, only when it differs
 * from the current one. runnableGetData re-posts itself on handlerGetData to reload while the view
 * exists. Edit mode lives in the adapter and drives the options menu, the toolbar title and the
 * hide button. ToolTipManager steps through one-time tips saved in preferences and blocks list
 * scrolling while it runs.
 */
package com.brivora.shoto.fragments.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.fenchtose.tooltip.Tooltip;
import com.google.android.material.appbar.AppBarLayout;
import com.brivora.shoto.AbstractAppCompatActivity;
import com.brivora.shoto.EditProfileActivity;
import com.brivora.shoto.HiddenPhotosActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.SettingsActivity;
import com.brivora.shoto.adapters.lists.profile.ProfileFriendsAdapter;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback;
import com.brivora.shoto.interfaces.InviteUserCallback;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.ProfileHideCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SplitFetchEvent;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;
import com.brivora.shoto.lib.eventbus.events.UserNameChangedEvent;
import com.brivora.shoto.lib.eventbus.events.profile.LoadAvatarAfterOnboardEvent;
import com.brivora.shoto.lib.eventbus.events.timer.TimerEvent;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.ContactsInviteUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.InvitedUser;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.pojo.HeaderModel;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.IconTabView;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.images.ProfileAvatarIconView;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.brivora.shoto.views.toolTips.ToolTipSmallView;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ProfileHideCallback so HideUtil can report back through onFriendsHide, which leaves
 * edit mode and reloads the list.
 */
public class ProfileFragmentNew extends BaseFriendFragment implements ProfileHideCallback {
    /**
     * Debounces updateProfile: both setUserVisibleHint and onResume remove any pending run before
     * posting a new one 500 ms later.
     */
    final Handler handlerUpdateProfile = new Handler();
    /**
     * Drives the periodic reload loop in runnableGetData. A Handler built with no arguments posts
     * to the Looper of the thread that constructs the fragment.
     */
    final Handler handlerGetData = new Handler();
    AppBarLayout appBarLayout;
    BaseToolbar toolbar;
    BaseTextView actionBarTitle;
    AlphaBaseText hideBtn;
    CoordinatorLayout coordinatorLayout;
    View settings;
    BaseRecyclerView rv;
    LinearLayout llInvite, llHidden, llRewards;
    RelativeLayout rlCamera;
    BaseTextView tvName, tvNumber;
    ProfileAvatarIconView profileAvatarIconView;
    BaseAppCompatImageView imageAvatar;
    BaseTextView btnInvite;
    BaseTextView tvLoadingText;
    ProfileFriendsAdapter adapter;
    /**
     * The same list object is handed to the adapter. It mixes HeaderModel, Friend, Contact and
     * ContactPermission entries, and it is only replaced on the UI thread in onPostExecute.
     */
    List<Object> dataList = new ArrayList<>();
    /**
     * Keyed by friend otherId, giving the recommended photo and video counts shown for that
     * friend. It is refilled from the background result on every load, even when the list itself
     * is unchanged.
     */
    Map<String, AssetData> assetDataMap = new HashMap<>();

    /**
     * Replaced with the adapter's selected list when the invite button is tapped, so clearing it
     * also clears the adapter's selection.
     */
    List<Object> selectedList = new ArrayList<>();

    ToolTipManager toolTipManager = new ToolTipManager();
    /**
     * The section headers carry ids 0 and 1. The contact header also keeps the select-all state,
     * which is reset after an invite or a deselect.
     */
    HeaderModel headerModelFriend = new HeaderModel(Util.getString(R.string.friends), 0);
    HeaderModel headerModelContact = new HeaderModel(Util.getString(R.string.phone_contacts), 1);
    /**
     * Set from the split variable in the SplitFetchEvent handler and applied to the rewards row by
     * that handler and by updateProfile.
     */
    boolean hasRewards = false;

    /**
     * Stored as one Runnable instance so removeCallbacks can find and cancel an earlier post of
     * it.
     */
    final Runnable updateProfileRunnable = this::updateProfile;

    boolean shouldHideToolbar = false;

    View root;
    /**
     * Rechecked on the UI thread at the start of every getData. The background task reads it, and
     * the tooltip chain needs it to be true before any tip is shown.
     */
    boolean contactPermissionGranted = false;
    String TAG = getClass().getSimpleName();

    /**
     * Last offset reported by the AppBarLayout. 0 means fully expanded; any other value means the
     * title area is at least partly collapsed.
     */
    int verticalOffset = 0;
    TimerEvent timerEvent = new TimerEvent();
    /**
     * Set by runTimer and cleared after every tick, so it forces at most one extra load.
     */
    boolean shouldGetData = false;
    /**
     * The contacts from the last applied load. The invite button compares the selection against
     * them to set the isCSVUser flag.
     */
    List<Contact> mContacts = new ArrayList<>();
    /**
     * Each tick reloads only while the fragment is visible to the user. For example, a visible
     * fragment with an empty adapter reloads and checks again in 5 s, a visible one with rows
     * reloads and waits 10 s, and a hidden one skips loading and waits 10 s.
     */
    final Runnable runnableGetData = new Runnable() {
        @Override
        public void run() {
            // Default delay before the next tick, used when no load was forced and the list was
            // not empty.
            long postPone = 10000L;
            if (shouldGetData && getUserVisibleHint()) {
                getData();
                postPone = 5000L;
            } else if ((getUserVisibleHint() && adapter.getItemCount() == 0) && getActivity() != null) {
                getData();
                postPone = 5000L;
            } else if (getUserVisibleHint() && adapter.getItemCount() > 0 && getActivity() != null) {
                getData();
            }
            shouldGetData = false;
            // Removing before posting keeps at most one pending copy, even when runGetDataHandler
            // posted another one meanwhile.
            handlerGetData.removeCallbacks(runnableGetData);
            handlerGetData.postDelayed(runnableGetData, postPone);
            // A TimerEvent is posted on every tick, whether or not a load happened.
            EventBus.getDefault().post(timerEvent);
        }
    };
    private IconTabView iconTabView;
    /**
     * The distance the activity's bottom tab bar slides down while contacts or friends are
     * selected, so the invite button is not covered.
     */
    private float iconTabHeight = Util.dpToPx(95);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs, because that is where the toolbar is switched
        // between normal and edit mode.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The order matters: initViews must run before getData writes to tvNumber and before
        // setListener attaches to the views.
        root = inflater.inflate(R.layout.fragment_profile_new, container, false);
        initViews();
        getData();
        setListener();
        // runTimer sets shouldGetData, so the immediate tick posted by runGetDataHandler loads
        // again right after the first getData.
        runTimer();

        runGetDataHandler();
        return root;
    }

    /**
     * Restarts the reload loop: any pending tick is dropped and one runs at once on the handler's
     * thread.
     */
    public void runGetDataHandler() {
        handlerGetData.removeCallbacks(runnableGetData);
        handlerGetData.post(runnableGetData);
    }

    @Override
    public void onDestroyView() {
        // Stops the loop before the views go away, so no tick touches a destroyed view hierarchy.
        handlerGetData.removeCallbacks(runnableGetData);
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Refreshes the profile 500 ms after the page becomes visible, replacing any refresh
            // still pending.
            handlerUpdateProfile.removeCallbacks(updateProfileRunnable);
            handlerUpdateProfile.postDelayed(updateProfileRunnable, 500);
        } else {
            // when item is not visible remove all selection from contacts
            deselectAllPhoneContacts();
        }

        // A non-zero offset means the app bar is not fully expanded, so the title is shown again
        // when the page switches.
        if (getActivity() != null && actionBarTitle != null && verticalOffset != 0) {
            showToolbarAndShiftToMiddle();
        }

        // isVisible checks that the fragment is added and its view is shown, so the tip is not
        // started for a page that has no view yet.
        if (isVisibleToUser && isVisible()) {
            toolTipManager.shouldShowToolTip = true;
            toolTipManager.start();
        } else {
            toolTipManager.shouldShowToolTip = false;
            if (toolTipManager.tooltip != null) {
                toolTipManager.tooltip.dismiss();
            }
        }
    }


    /**
     * Casts the host to AbstractAppCompatActivity, so this fragment must be hosted by one. The
     * title display is enabled and the up button is off.
     */
    protected void setupActionbar() {
        ((AbstractAppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        final ActionBar ab = ((AbstractAppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setHomeButtonEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shares the debounced refresh with setUserVisibleHint, so resuming a visible page runs
        // updateProfile once.
        handlerUpdateProfile.removeCallbacks(updateProfileRunnable);
        handlerUpdateProfile.postDelayed(updateProfileRunnable, 500);
    }

    private void initViews() {
        toolbar = root.findViewById(R.id.toolbar);
        actionBarTitle = root.findViewById(R.id.actionBarTitle);
        hideBtn = root.findViewById(R.id.hideBtn);
        settings = root.findViewById(R.id.settings);
        rv = root.findViewById(R.id.rv);
        rlCamera = root.findViewById(R.id.rl_camera);
        llInvite = root.findViewById(R.id.ll_invite);
        llHidden = root.findViewById(R.id.ll_hidden);
        llRewards = root.findViewById(R.id.ll_rewards);
        tvName = root.findViewById(R.id.tv_name);
        tvNumber = root.findViewById(R.id.tv_number);
        profileAvatarIconView = root.findViewById(R.id.profile_avatar);
        imageAvatar = root.findViewById(R.id.image);
        btnInvite = root.findViewById(R.id.btn_invite);
        appBarLayout = root.findViewById(R.id.appBar);
        tvLoadingText = root.findViewById(R.id.tv_loading_text);
        coordinatorLayout = root.findViewById(R.id.coordinatorLayout);

        // Scrolling is disabled while the tooltip chain runs, so the tip anchors stay where they
        // were measured.
        final LinearLayoutManager llm = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                // Disable scroll for recycler view for tool tip
                return !toolTipManager.isRecursionGoing;
            }
        };
        rv.setLayoutManager(llm);
        // The adapter gets the fragment's dataList instance. onPostExecute also hands it over
        // again through setDataList.
        adapter = new ProfileFriendsAdapter(dataList);

        adapter.setListener(new ProfileFriendsAdapter.ProfileFriendsAdapterListener() {
            @Override
            public void onSearchClick() {
                deselectAllPhoneContacts();
            }

            // Selecting all contacts shows the invite button and deselecting all hides it.
            @Override
            public void onSelectAllClick(boolean isSelected) {
                if (isSelected)
                    toggleInviteButton(true);
                else
                    toggleInviteButton(false);
            }

            @Override
            public void onToggleHideContact(List<Object> selectedItemList) {
                // Rebuilds the options menu so onCreateOptionsMenu can update the toolbar for the
                // current edit state.
                getActivity().invalidateOptionsMenu();
            }
        });

        // Friend selection changes the title to a count, for example 3 selected items show "3
        // selected".
        adapter.setOnDataChangedListener(new ListDataChangedInterface() {
            @Override
            public void dataChanged() {

                if (actionBarTitle.getVisibility() != View.VISIBLE)
                    actionBarTitle.setVisibility(View.VISIBLE);
                String selectedString = "" + adapter.getSelectedList().size() + " " +
                        Util.getString(R.string.selected);
                actionBarTitle.setText(selectedString);

            }
        });

        // Any contact selection shows the invite button; an empty selection hides it and slides
        // the tab bar back.
        adapter.setOnDataChangedListenerForContact(new ListDataChangedInterface() {
            @Override
            public void dataChanged() {
                if (actionBarTitle.getVisibility() != View.VISIBLE) {
                    actionBarTitle.setVisibility(View.VISIBLE);
                }
                LogUtil.controlledLog("ZEUS", "adapter.getSelectedList().size() : " + adapter.getSelectedList().size());
                if (adapter.getSelectedList().size() > 0) {
                    toggleInviteButton(true);
                } else {
                    toggleInviteButton(false);
                }
            }
        });

        rv.setAdapter(adapter);
        // The adapter holds the activity only through a weak reference, so it does not keep the
        // activity reachable.
        adapter.setWeakActivity(new WeakReference<>(getActivity()));
        rv.toggleAnimation(false);
        // The app bar starts disabled. ToolTipManager.start enables it only while the tip chain is
        // running.
        toggleScrolling(false);

        /*
        * To avoid event from passing to recyclerview item underneath it
        * */
        coordinatorLayout.setOnTouchListener((view, motionEvent) -> toolTipManager.isRecursionGoing);


    }

    /**
     * Refreshes the header on the UI thread, then rebuilds the friend and contact list in the
     * background. The UI thread applies the result only when it differs from what is shown.
     */
    public void getData() {
        String number = PreferencesUtil.getPhone();

        setValidName();
        tvNumber.setText(number);

        // With no avatar id saved, the static placeholder image covers the avatar view; otherwise
        // the avatar is loaded and the placeholder hidden.
        if (PreferencesUtil.getAvatarId().isEmpty()) {
            imageAvatar.setVisibility(View.VISIBLE);
        } else {
            profileAvatarIconView.setAvatarFromApi();
            imageAvatar.setVisibility(View.GONE);
        }
        // Read on the UI thread before the task starts, because the background code uses it to
        // decide on the permission row.
        contactPermissionGranted = PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsContact());

        // Process friends and contacts in background
        new VoidTask() {
            // These task fields are filled off the UI thread and only read in onPostExecute, after
            // the background work has finished.
            List<Object> tempDataList = new ArrayList<>();
            List<Contact> contacts = new ArrayList<>();
            Map<String, AssetData> tempAssetDataMap = new HashMap<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // Dismissed friends still count for photo and video totals through AllFriendId,
                // but only non-dismissed ones are searched for recommended shares.
                Set<String> allRecommendedAndActiveFriendIds = new HashSet<>();
                Set<String> AllFriendId = new HashSet<>();
                List<Friend> allActiveAndSuggestedFriendModels = Friend.getAllActiveAndSuggestedFriendModels();
                // This sorted order carries through to every friend group built below.
                Friend.sort(allActiveAndSuggestedFriendModels);
                for (Friend f : allActiveAndSuggestedFriendModels) {
                    AllFriendId.add(f.otherId);

                    // only friends that were not dismissed are looked up for shares
                    if (f.dismissedAt == null || TextUtils.isEmpty(f.dismissedAt)) {
                        allRecommendedAndActiveFriendIds.add(f.otherId);
                    }
                }

                Set<String> sharedWithFriendIds;
                ArrayList<Friend> sharedFriends = new ArrayList<>();

                // tempAssetDataMap is filled here on the background thread and copied into
                // assetDataMap in onPostExecute.
                HashArrayList<String, Share> shares = new HashArrayList<>();
                String status = States.status.recommended.value();
                // Fetches the recommended shares of all non-dismissed friends in one query.
                List<Share> allShares = ModelUtil.searchIn(Share.class, "OtherId", "Status = '" + status + "'", new ModelUtil.ParamsList(allRecommendedAndActiveFriendIds.toArray(new String[allRecommendedAndActiveFriendIds.size()])));
                String userId = Constants.user_id();
                // Distinct album ids in which the current user has active photos, then the same
                // for videos. Only shares of these albums count.
                List<String> photoAlbumIds = ModelUtil.search(Photo.class, "DISTINCT AlbumId", "Status = 'active' AND UserId = '" + userId + "'", new String[0]);
                String userId1 = Constants.user_id();
                List<String> videoAlbumIds = ModelUtil.search(Video.class, "DISTINCT AlbumId", "Status = 'active' AND UserId = '" + userId1 + "'", new String[0]);
                List<String> allAlbumId = new ArrayList<>();
                allAlbumId.addAll(photoAlbumIds);
                allAlbumId.addAll(videoAlbumIds);

                // keep only shares of albums the user has active media in
                for (Share share : allShares) {
                    if (allAlbumId.contains(share.albumId)) {
                        // HashArrayList groups shares by friend id; shares.get later returns the
                        // list of shares for one friend.
                        shares.put(share.otherId, share);
                    }
                }
                // Holds every friend with at least one share of an album the user has active media
                // in.
                sharedWithFriendIds = shares.keySet();

                // From a different table just fetch the photo count for each userId with just one query
                HashMap<String, Integer> photoCountMap = new HashMap<>();
                // Active photos are counted per friend from a single query instead of one query
                // per friend. Missing keys mean zero.
                List<Photo> allPhotos = ModelUtil.searchIn(Photo.class, "UserId", "Status = 'active'", new ModelUtil.ParamsList(AllFriendId));
                for (Photo photo : allPhotos) {
                    Integer count = photoCountMap.get(photo.userId);
                    if (count == null) {
                        count = 0;
                    }
                    count++;
                    photoCountMap.put(photo.userId, count);
                }

                // From a different table just fetch the video count for each userId with just one query
                HashMap<String, Integer> videoCountMap = new HashMap<>();
                List<Video> allVideos = ModelUtil.searchIn(Video.class, "UserId", "Status = 'active'", new ModelUtil.ParamsList(AllFriendId));
                for (Video video : allVideos) {
                    Integer count = videoCountMap.get(video.userId);
                    if (count == null) {
                        count = 0;
                    }
                    count++;
                    videoCountMap.put(video.userId, count);
                }

                // Keeps the sorted order while narrowing the list to friends who have qualifying
                // shares.
                for (Friend friend : allActiveAndSuggestedFriendModels) {
                    if (sharedWithFriendIds.contains(friend.otherId)) {
                        sharedFriends.add(friend);
                    }
                }

                ArrayList<Friend> finalFriendList = new ArrayList<>();
                for (Friend friend : sharedFriends) {
                    // Friends with invalid names are left out of this group but can still appear
                    // in the remaining-friends group.
                    if (friend.invalidName()) continue;
                    List<Share> albumShares = shares.get(friend.otherId);
                    HashSet<String> sharedAlbumIds = new HashSet<>();
                    int recommendedImages = 0;
                    int recommendesVideos = 0;
                    for (Share share : albumShares) {
                        // add returns false for an album already seen, so an album shared twice is
                        // counted once.
                        if (sharedAlbumIds.add(share.albumId)) {
                            recommendedImages += share.getRecommendedPhotosCount();
                            recommendesVideos += share.getRecommendedVideosCount();
                        }
                    }

                    Integer photoCount = photoCountMap.get(friend.otherId);
                    if (photoCount == null) photoCount = 0;
                    Integer videoCount = videoCountMap.get(friend.otherId);
                    if (videoCount == null) videoCount = 0;
                    // Subtracts the friend's own active media and clamps at zero. For example, 12
                    // recommended photos minus 5 active ones gives 7, while 3 recommended videos
                    // minus 4 clamps to 0. The total of 7 is above 0, so the friend is listed with
                    // AssetData(7, 0).
                    recommendedImages -= photoCount;
                    if (recommendedImages <= 0) {
                        recommendedImages = 0;
                    }

                    recommendesVideos -= videoCount;
                    if (recommendesVideos <= 0) {
                        recommendesVideos = 0;
                    }
                    // A friend whose counts both drop to 0 gets no asset data here and moves down
                    // to the remaining-friends group.
                    if (recommendedImages + recommendesVideos > 0) {
                        AssetData assetData = new AssetData(recommendedImages, recommendesVideos);
                        tempAssetDataMap.put(friend.otherId, assetData);
                        finalFriendList.add(friend);
                    }
                }

                List<String> requestPhotoSubjectIds = new ArrayList<>();
                // Photo-request notifications. Their subjects are added only when they have no
                // active photos or videos.
                List<Notification> requestedNotifications = new Select()
                        .from(Notification.class)
                        .where("Kind = '" + States.notificationType.requestPhotos.value() + "'")
                        .execute();

                HashMap<String, Pair<Integer, Integer>> subjectTempCounts = new HashMap<>();

                for (Notification n : requestedNotifications) {
                    String subjectId = n.subjectId;
                    Integer photoCount = photoCountMap.get(subjectId);
                    if (photoCount == null) photoCount = 0;
                    Integer videoCount = videoCountMap.get(subjectId);
                    if (videoCount == null) videoCount = 0;
                    if (photoCount + videoCount == 0) {
                        requestPhotoSubjectIds.add(subjectId);
                    }

                    try {
                        // The notification message is parsed as JSON for the pc and vc counts. A
                        // parse failure is reported and leaves no entry, so that friend later gets
                        // counts of 0 and 0.
                        JSONObject data = new JSONObject(n.message);
                        int recommendedPhotoCount = JsonUtil.safeJsonInt(data, "pc");
                        int recommendedVideoCount = JsonUtil.safeJsonInt(data, "vc");
                        subjectTempCounts.put(n.subjectId, new Pair<>(recommendedPhotoCount, recommendedVideoCount));
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }
                }

                // Loads the Friend rows for the requesting subjects in one query.
                List<Friend> external_recommendations = ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(requestPhotoSubjectIds));
                // add counts for requesting friends that have no asset data yet
                for (Friend f : external_recommendations) {
                    // Share-based counts win: notification counts are used only for friends that
                    // have no asset data yet.
                    if (!tempAssetDataMap.containsKey(f.otherId)) {
                        Pair<Integer, Integer> counts = subjectTempCounts.get(f.otherId);
                        if (counts == null) counts = new Pair<>(0, 0);
                        AssetData assetData = new AssetData(counts.first, counts.second);
                        tempAssetDataMap.put(f.otherId, assetData);
                    }
                }

                // Remove external notifications that are already displayed as recommendations from server so they don't get added twice
                external_recommendations.removeAll(finalFriendList);
                // Requesting friends come after the share-based group. The removeAll above keeps a
                // friend from appearing in both groups.
                finalFriendList.addAll(external_recommendations);

                List<Friend> recommendationsAndOthers = new ArrayList<>();
                // Removing the friends already placed leaves each friend in exactly one group; the
                // rest keep the sorted order.
                allActiveAndSuggestedFriendModels.removeAll(finalFriendList);

                for (Friend f : allActiveAndSuggestedFriendModels) {
                    recommendationsAndOthers.add(f);
                }
                finalFriendList.addAll(recommendationsAndOthers);

                // Contacts are read here on the background thread, together with the friend data.
                contacts = ContactsInviteUtil.getContacts();
                // Each section header is added only when its section has rows.
                if (finalFriendList.size() > 0) {
                    tempDataList.add(headerModelFriend);
                    tempDataList.addAll(finalFriendList);
                }
                if (contacts != null && contacts.size() > 0) {
                    tempDataList.add(headerModelContact);
                    tempDataList.addAll(contacts);
                } else {
                    // The placeholder row appears only when there are no contacts and no
                    // permission. With permission but no contacts, the section is simply left out.
                    if (!contactPermissionGranted) {
                        ContactPermission mContactPermission = new ContactPermission();
                        tempDataList.add(mContactPermission);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                assetDataMap.clear();
                assetDataMap.putAll(tempAssetDataMap);
                // List equality compares element by element, so an identical reload skips the
                // rebind and the full notifyDataSetChanged.
                if (!dataList.equals(tempDataList)) {
                    mContacts = contacts;
                    dataList.clear();
                    dataList.addAll(tempDataList);
                    adapter.setAssetDataMap(assetDataMap);
                    adapter.setDataList(dataList);
                    adapter.notifyDataSetChanged();
                }

                // The loading text is hidden once any row exists. Nothing here shows it again.
                if (dataList.size() > 0) {
                    tvLoadingText.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    private void setListener() {
        // Tapping the camera area or the avatar both log the event and open profile editing.
        rlCamera.setOnClickListener(v -> {
            AnalyticsLib.track("editprofile");
            Intent intent = new Intent(getContext(), EditProfileActivity.class);
            startActivity(intent);
        });

        profileAvatarIconView.setOnClickListener(v -> {
            AnalyticsLib.track("editprofile");
            Intent intent = new Intent(getContext(), EditProfileActivity.class);
            startActivity(intent);
        });

        llInvite.setOnClickListener(v -> {
            SoundHelper.getInstance().playTap();
            // Opens the share dialog in smart-invite mode with no album, then clears any contact
            // selection.
            PhotosShareDialog shareDialog = new PhotosShareDialog((Context) getActivity(), (AlbumInterface) null, PhotosShareDialog.TYPE_SMART_INVITE);
            shareDialog.slideUp();
            AnalyticsLib.track("invitef");
            deselectAllPhoneContacts();
        });
        llHidden.setOnClickListener(v -> {
            AnalyticsLib.track("hiddenphotos");
            // Util.openHidden runs the verification. Only onVerificationSuccess opens the hidden
            // photos screen, passing the authenticated extra.
            Util.openHidden(getContext(), new HiddenPhotosVerificationCallback() {
                @Override
                public void onVerificationSuccess() {
                    Intent hiddenIntent = new Intent(getContext(), HiddenPhotosActivity.class);
                    hiddenIntent.putExtra("authenticated", true);
                    getContext().startActivity(hiddenIntent);
                }

                @Override
                public void onVerificationError() {

                }

                @Override
                public void onVerificationExited() {

                }
            }, true);
        });
        llRewards.setOnClickListener(view -> {
            SoundHelper.getInstance().playTap();
            // Clears the rewards indicator flag before opening the rewards screen.
            PreferencesUtil.setShouldShowRewardsIndicator(false);
            Util.openRewards(getContext());
            AnalyticsLib.track("Referral & Rewards");
        });

        btnInvite.setOnClickListener(view -> {

            // This is the same list that deselectAllPhoneContacts clears, so clearing it after a
            // response also clears the adapter's selection.
            selectedList = adapter.getSelectedList();
            List<InvitedUser> invitedUsers = new ArrayList<>();
            // Only Contact entries are invited; any selected friends are skipped.
            for (Object contact : selectedList) {
                if (contact instanceof Contact) {
                    InvitedUser invitedUser = InvitedUser.createFromContact((Contact) contact);
                    invitedUsers.add(invitedUser);
                }
            }
            boolean isCSVUser = false;
            // Marks the invite as a full contact-list invite when every contact from the last
            // applied load is selected, for example after select-all.
            if (selectedList.containsAll(mContacts))
                isCSVUser = true;

            // No request is sent when the selection holds no contacts.
            if (invitedUsers.size() > 0) {
                SyncAPI.inviteUser(invitedUsers, null, isCSVUser, new InviteUserCallback() {

                    @Override
                    public void gotResponse(JSONObject response) {
                        // A successful response resets the selection, the contact header's
                        // select-all state and the invite button. The toast is shown only while an
                        // activity is attached.
                        selectedList.clear();
                        headerModelContact.setAllSelected(false);
                        adapter.notifyDataSetChanged();
                        toggleInviteButton(false);
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), Util.getString(R.string.invite_sent), Toast
                                    .LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure() {

                    }
                });

                AnalyticsLib.track("invitetap",
                        new EventProperties("usercount", invitedUsers.size()));
            }
        });

        settings.setOnClickListener(view -> {
            SoundHelper.getInstance().playTap();
            Intent intent = new Intent(getContext(), SettingsActivity.class);
            getContext().startActivity(intent);
            AnalyticsLib.track("Settings");
        });


        // The offset is stored before the edit-mode check, so verticalOffset stays current even
        // while edit mode keeps the title unchanged.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, offset) -> {
            verticalOffset = offset;
            if (isEditable()) {
                return;
            }
            // An absolute offset equal to the total scroll range means fully collapsed; 0 means
            // fully expanded.
            if (Math.abs(offset) == appBarLayout.getTotalScrollRange()) {
                // Collapsed
                showToolbarAndShiftToMiddle();
            } else if (offset == 0) {
                hideToolbarTittle();
                // Expanded
            } else {
                showToolbarAndShiftToMiddle();
                // Somewhere in between
            }
        });

        // The hide button is wired only if the layout contains it.
        if (hideBtn != null) {
            hideBtn.setOnClickListener(view -> {
                performHideOperation();
            });
        }
    }

    /**
     * Does nothing unless the fragment is shown to the user. It collects the selected entries that
     * are ActiveAndroid Model rows and passes them to hideProfiles, or shows a toast when nothing
     * is selected.
     */
    public void performHideOperation() {
        if (!(getUserVisibleHint() && isVisible())) {
            return;
        }
        List<Object> selected = adapter.getSelectedList();
        if (selected != null && !selected.isEmpty()) {
            Set<Model> friendsToHide = new HashSet<>();
            for (Object obj : selected) {
                if (obj instanceof Model) {
                    friendsToHide.add((Model) obj);
                }
            }
            // Collecting into a HashSet drops duplicate rows before hiding.
            hideProfiles(friendsToHide);
        } else {
            ToastUtil.makeLongToast(Util.getString(R.string.no_friends_selected_for_the_action));
        }
    }

    private void hideProfiles(Set<Model> selectedProfiles) {
        AnalyticsLib.track("hidefriend");
        // Passes this fragment as the callback; onFriendsHide then leaves edit mode and reloads
        // the list.
        HideUtil.hideFriends(getActivity(), selectedProfiles, this);
    }

    /**
     * Called when the app bar is fully expanded. Outside edit mode, a visible title is made
     * invisible, but only while the page is shown to the user.
     */
    public void hideToolbarTittle() {
        /*
        In edit mode the action bar title always stays visible.
        * */
        if (adapter.isEditable()) {
            actionBarTitle.setVisibility(View.VISIBLE);
            return;
        }

        if (actionBarTitle.getVisibility() == View.VISIBLE) {
            shouldHideToolbar = true;
            if (getUserVisibleHint()) {
                actionBarTitle.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Called while the app bar is collapsed or partly collapsed. Outside edit mode, an invisible
     * title is made visible again if the page is shown to the user.
     */
    public void showToolbarAndShiftToMiddle() {
        if (adapter.isEditable()) {
            return;
        }
        /*
        Show the title again if it was hidden.
        * */
        if (actionBarTitle.getVisibility() == View.INVISIBLE) {
            shouldHideToolbar = false;
            if (getUserVisibleHint()) {
                actionBarTitle.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Refreshes the name and number from preferences, asks the server for the profile, and applies
     * the last known rewards visibility.
     */
    public void updateProfile() {
        PreferencesUtil.getName();
        String number = PreferencesUtil.getPhone();
        setValidName();
        tvNumber.setText(number);

        //Load User Profile From Server
        SyncAPI.updateUserProfile();

        llRewards.setVisibility(hasRewards ? View.VISIBLE : View.GONE);
    }

    /**
     * Skipped in edit mode so the selection count in the title is not overwritten. An empty name
     * shows a placeholder in the message color and the title falls back to the "me" string.
     */
    public void setValidName() {
        if (isEditable()) {
            return;
        }
        String name = PreferencesUtil.getName();
        if (name.isEmpty()) {
            String invalidName = Util.getString(R.string.edit_user_name_blank);
            tvName.setTextColor(Util.getColor(R.color.message_text));
            tvName.setText(invalidName);
            actionBarTitle.setText(Util.getString(R.string.me));
        } else {
            tvName.setText(name);
            actionBarTitle.setText(name);
            tvName.setTextColor(Util.getColor(R.color.text_color_def));
        }

    }

    protected void hideSettings() {
        settings.setVisibility(View.GONE);
    }

    protected void showSettings() {
        settings.setVisibility(View.VISIBLE);
    }

    protected void showHideBtn() {
        hideBtn.setVisibility(View.VISIBLE);
    }

    protected void hideHideBtn() {
        hideBtn.setVisibility(View.GONE);
    }

    /**
     * Returns false before onCreateView has created the adapter.
     */
    @Override
    public boolean isEditable() {
        if (adapter != null) {
            return adapter.isEditable();
        }
        return false;
    }

    @Override
    public void setEditable(boolean editable) {
        adapter.setEditable(editable);
    }

    /**
     * Runs again after every invalidateOptionsMenu. Edit mode swaps settings for the hide button,
     * sets a cross icon that leaves edit mode, and 200 ms later offers the hide-button tip if it
     * was never shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        showSettings();
        if (isEditable()) {
            hideSettings();
            showHideBtn();
            toolbar.setNavigationIcon(R.drawable.shoto_icon_cross_blue);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
            ThreadUtil.postToUiThreadDelayed(() -> {
                if (!PreferencesUtil.getFriendsHideBtnTipShown()) {
                    toolTipManager.shouldShowToolTip = true;
                    toolTipManager.showTapHereToHideTooltip();
                }
            }, 200);

        } else {
            showSettings();
            hideHideBtn();
            String name = PreferencesUtil.getName();
            // An empty saved name falls back to the "me" string for the title.
            name = TextUtils.isEmpty(name) ? Util.getString(R.string.me) : name;
            actionBarTitle.setText(name);
            toolbar.setNavigationIcon(null);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns true when the back press was used to leave edit mode, and false to let the host
     * handle it normally.
     */
    @Override
    public boolean onBackPressed() {
        if (adapter.isEditable()) {
            adapter.setEditable(false);
            getActivity().invalidateOptionsMenu();
            // Restores the title when the app bar is not fully expanded, matching what the offset
            // listener would show.
            if (getActivity() != null && getActivity().findViewById(R.id.actionBarTitle) != null && verticalOffset != 0) {
                showToolbarAndShiftToMiddle();
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the whole selected list, friends included, and resets select-all and the invite
     * button. It does nothing if nothing is selected or the adapter does not exist yet.
     */
    public void deselectAllPhoneContacts() {
        if (adapter != null && adapter.getSelectedList().size() > 0) {
            adapter.getSelectedList().clear();
            headerModelContact.setAllSelected(false);
            toggleInviteButton(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls the list to the first row and expands the app bar with animation.
     */
    public void scrollToTop() {
        rv.scrollToPosition(0);
        appBarLayout.setExpanded(true, true);
    }

    @Override
    public void onFriendsDelete() {

    }

    @Override
    public void onFacesDelete() {

    }

    /**
     * Called after friends are hidden. In edit mode it leaves edit mode and reloads, so the hidden
     * friends disappear from the list.
     */
    @Override
    public void onFriendsHide() {
        if (isEditable()) {
            onBackPressed();
            getData();
        }
    }

    @Override
    public void onFacesHide() {

    }

    @Override
    public void onFriendsUnhide() {

    }

    @Override
    public void onFacesUnhide() {

    }

    /**
     * Only sets a flag; the next tick of runnableGetData performs the load.
     */
    @Override
    public void runTimer() {
        shouldGetData = true;
    }

    /**
     * Reacts only to name changes of the current user. It updates the text on the UI thread, and
     * only when the shown name differs from the saved one.
     */
    public void onEvent(UserNameChangedEvent event) {
        if (event.getUserId().equals(Constants.user_id())) {
            ThreadUtil.postToUiThreadDelayed(() -> {
                if (!(tvName.getText().toString().equals(PreferencesUtil.getName()))) {
                    setValidName();
                }
            }, 0);
        }
    }

    public void onEvent(SplitFetchEvent event) {
        ThreadUtil.postToUiThread(() -> {
            // The rewards row is shown only when the split variable equals 1; the constant
            // supplies the default value.
            hasRewards = Split.getInstance().getVariable("number:show_rewards", Integer.valueOf(Constants.SHOW_REWARDS_DEFAULT_VALUE)).intValue() == 1;
            llRewards.setVisibility(hasRewards ? View.VISIBLE : View.GONE);
            // Rewards visibility changes which tip comes next, so the chain is restarted unless it
            // is already running.
            if (!toolTipManager.isRecursionGoing) {
                toolTipManager.start();
            }
        });
    }

    public void onEvent(UserAvatarChangedEvent event) {
        imageAvatar.setVisibility(View.GONE);
    }

    /**
     * After onboarding, the avatar view is refreshed when an avatar id exists; otherwise the
     * placeholder image stays visible.
     */
    public void onEvent(LoadAvatarAfterOnboardEvent event) {
        if (PreferencesUtil.getAvatarId().isEmpty()) {
            imageAvatar.setVisibility(View.VISIBLE);
        } else {
            profileAvatarIconView.setFriend(null, true);
            imageAvatar.setVisibility(View.GONE);
        }
    }

    /**
     * Enables or disables the AppBarLayout, which the tooltip chain uses to lock the header while
     * it is idle.
     */
    public void toggleScrolling(boolean toEnable) {
        appBarLayout.setEnabled(toEnable);
    }

    /**
     * The button visibility follows the argument, but the tab bar position follows the adapter's
     * selection size. The tab bar slides down 95 dp over 300 ms when anything is selected and back
     * otherwise. The view is looked up in the host activity once and then cached.
     */
    final void toggleInviteButton(boolean isVisible) {

        btnInvite.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (iconTabView == null && getActivity() != null) {
            iconTabView = getActivity().findViewById(R.id.iconTabView);
        }
        if (iconTabView != null) {
            if (adapter.getSelectedList().size() > 0) {
                iconTabView.animate().translationY(iconTabHeight).setDuration(300).start();
            } else {
                iconTabView.animate().translationY(0).setDuration(300).start();
            }
        }
    }

    /**
     * Shows one tip at a time in a fixed order: invite, then rewards if its row is visible, then
     * long-press on a friend, then hidden photos. Dismissing a tip saves its preference and calls
     * start again 700 ms later to show the next one.
     */
    class ToolTipManager {
        /**
         * Type ids stored in currentType and mapped to their preference flags by updatePreference.
         */
        final int TYPE_INVITE = 0;
        final int TYPE_REWARD = 1;
        final int TYPE_TAP_HERE_TO_VIEW_HIDDEN_PHOTOS = 2;
        final int TYPE_LONG_PRESS_TIP = 3;
        Tooltip tooltip;
        SimpleTooltip simpleTooltip;
        boolean shouldShowToolTip = true;
        int currentType = TYPE_INVITE;
        /**
         * True while the chain is active. During that time it blocks list scrolling and consumes
         * touches on the coordinator layout.
         */
        boolean isRecursionGoing = false;

        public void start() {
            boolean shouldStart = isVisible() && getUserVisibleHint();
            boolean isInvited = PreferencesUtil.getInviteTipShown();
            boolean isRewardedTipShown = PreferencesUtil.getRewardTipShown();
            boolean isHiddenPhotosTipShown = PreferencesUtil.getTapHereToViewHiddenPhotosTipShown();
            boolean isFriendsHideTipShown = PreferencesUtil.getFriendsHideTipShown();

            boolean isAllCompleted = isInvited && isRewardedTipShown && isHiddenPhotosTipShown && isFriendsHideTipShown;

            // The chain stops when the invite, hidden-photos and hide tips are done and the
            // rewards row is hidden, or when all four tips are done. Otherwise it runs only if
            // contacts permission is granted; without permission, the previous value is kept.
            if (isInvited && isHiddenPhotosTipShown && isFriendsHideTipShown && llRewards.getVisibility() == View.GONE) {
                //All Completed
                toggleScrolling(false);
                isRecursionGoing = false;
            } else if (isInvited && isHiddenPhotosTipShown && isFriendsHideTipShown && isRewardedTipShown) {
                //All Completed
                toggleScrolling(false);
                isRecursionGoing = false;
            } else if (contactPermissionGranted) {
                toggleScrolling(true);
                isRecursionGoing = true;
            }
            if (!shouldStart)
                return;
            if (!isRecursionGoing)
                return;
            if (!contactPermissionGranted)
                return;

            View view = null;
            String text = Util.getString(R.string.tap_here_to_invite_friends);
            // Picks the first tip not yet shown. The text is set to the invite string in advance
            // in case no branch matches.
            if (!isInvited) {
                view = llInvite.findViewById(R.id.tv_invite);
                text = Util.getString(R.string.tap_here_to_invite_friends);
                currentType = TYPE_INVITE;
            } else if (!isRewardedTipShown && llRewards.getVisibility() == View.VISIBLE) {
                view = llRewards.findViewById(R.id.tv_rewards);
                text = Util.getString(R.string.tap_here_to_view_rewards);
                currentType = TYPE_REWARD;
            } else if (!isFriendsHideTipShown) {
                text = Util.getString(R.string.long_tap_to_auto_hide_all_photos_of_this_person);
                // Anchors the long-press tip on the avatar of the first Friend row. If that row is
                // not laid out, view stays null and no tip is shown.
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i) instanceof Friend) {
                        // The Friend's row is looked up by adapter position; it is null until
                        // that row is laid out on screen.
                        View row = rv.getLayoutManager().findViewByPosition(i);
                        view = row != null ? row.findViewById(R.id.avatar) : null;
                        break;
                    }
                }
                currentType = TYPE_LONG_PRESS_TIP;
            } else if (!isHiddenPhotosTipShown) {
                view = llHidden.findViewById(R.id.tv_hidden_photos);
                text = Util.getString(R.string.tap_here_to_hide_people);
                currentType = TYPE_TAP_HERE_TO_VIEW_HIDDEN_PHOTOS;
            }

            // Nothing is shown without an anchor view or once all tips are done; the chain waits
            // for the next call to start.
            if (view == null || isAllCompleted) {
                return;
            }

            if (!shouldShowToolTip) {
                return;
            }
            // The tip is placed inside the coordinator layout. When it is dismissed, the listener
            // clears it, saves the current type as shown and schedules the next start 700 ms
            // later.
            tooltip = getTipBuilder(view, getTooltipView(text), coordinatorLayout, R.color.tool_tip_friends)
                    .withListener(() -> {
                        if (tooltip != null) {
                            tooltip.dismiss();
                            tooltip = null;
                            shouldShowToolTip = true;
                            updatePreference(currentType);

                            rv.postDelayed(() -> {
                                start();
                            }, 700);
                        }
                    }).show();

        }

        /**
         * Saves the preference flag that matches a tip type. Unknown types change nothing.
         */
        public void updatePreference(int type) {
            switch (type) {
                case TYPE_INVITE:
                    PreferencesUtil.setInviteTipShown(true);
                    break;
                case TYPE_REWARD:
                    PreferencesUtil.setRewardTipShown(true);
                    break;
                case TYPE_TAP_HERE_TO_VIEW_HIDDEN_PHOTOS:
                    PreferencesUtil.setTapHereToViewHiddenPhotosTipShown(true);
                    break;
                case TYPE_LONG_PRESS_TIP:
                    PreferencesUtil.setFriendsHideTipShown(true);
                    break;
            }
        }

        /**
         * Shows the hide-button tip once, with the same guards as the chain plus a check that no
         * other tip is open.
         */
        public void showTapHereToHideTooltip() {

            boolean shouldStart = isVisible() && getUserVisibleHint();

            if (!shouldStart) {
                return;
            }
            if (!contactPermissionGranted) {
                return;
            }
            if (PreferencesUtil.getFriendsHideBtnTipShown()) {
                return;
            }
            if (!shouldShowToolTip) {
                return;
            }
            if (tooltip != null) {
                return;
            }
            String text = Util.getString(R.string.tap_here_to_hide_people);
            tooltip = getTipBuilder(hideBtn, getTooltipView(text), (ViewGroup) root, R.color.tool_tip).withListener(() -> {
                if (tooltip != null) {
                    tooltip.dismiss();
                    tooltip = null;
                    shouldShowToolTip = false;
                    PreferencesUtil.setFriendsHideBtnTipShown(true);
                }
            }).show();
            // The tip is marked as shown as soon as it appears, so it is not offered again even if
            // it is never dismissed.
            shouldShowToolTip = false;
            PreferencesUtil.setFriendsHideBtnTipShown(true);
        }

        /**
         * Builds the small tip view; its button dismisses the current tooltip, which also runs the
         * dismiss listener set by the caller.
         */
        protected View getTooltipView(String text) {
            ToolTipSmallView tipTextView = new ToolTipSmallView(getActivity());
            tipTextView.setTitle(text);

            tipTextView.setButtonClickListener(view -> {
                if (tooltip != null) {
                    tooltip.dismiss();
                }
            });
            return tipTextView;
        }
    }

    /**
     * Recommended photo and video counts for one friend. They come either from shares minus the
     * friend's own active media, or from the pc and vc values of a request notification.
     */
    public class AssetData {
        int photoCount = 0;
        int videoCount = 0;

        public AssetData(int photoCount, int videoCount) {
            this.photoCount = photoCount;
            this.videoCount = videoCount;
        }

        public int getPhotoCount() {
            return photoCount;
        }

        public int getVideoCount() {
            return videoCount;
        }

    }

    /**
     * Marker row added to dataList when there are no contacts and contacts permission is not
     * granted.
     */
    public class ContactPermission {


    }

}
