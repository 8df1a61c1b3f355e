/*
 * Feeds a RecyclerView with notification cards, turning each NotificationData type into one card
 * view. setData strips pinned card types from the head of the incoming list and re-inserts album
 * match, discover, avatar upload and restore cards at the top. It then chooses between that full
 * list and a short first-time-loader list, and slots invite and face-tagging cards into the
 * result. updateList later swaps that result into the visible listItems and notifies. A scroll
 * listener requests more pages near the end and dismisses a card whose underlying view was shown,
 * while onItemDismiss keeps the shared FeedData month map and the visible summary sections in
 * step.
 */
package com.brivora.shoto.adapters.lists.notifications;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.FeedData;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.adapters.lists.data.NotificationExtendedData;
import com.brivora.shoto.feature.discover.DiscoverElement;
import com.brivora.shoto.feedFastScroller.views.FeedFastScrollRecyclerView;
import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.interfaces.CustomNotificationInterface;
import com.brivora.shoto.interfaces.ItemTouchHelperAdapter;
import com.brivora.shoto.interfaces.OnLoadMoreListener;
import com.brivora.shoto.interfaces.ViewMoreCallback;
import com.brivora.shoto.lib.SafeArrayList;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FeedDataFetchedEvent;
import com.brivora.shoto.lib.eventbus.events.FeedItemDismissedEvent;
import com.brivora.shoto.lib.eventbus.events.RunNewTagAnimationEvent;
import com.brivora.shoto.lib.eventbus.events.StopListLoadingEvent;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.views.ExpandFeedView;
import com.brivora.shoto.views.FeedHeaderView;
import com.brivora.shoto.views.ListLoadingView;
import com.brivora.shoto.views.LoadMoreView;
import com.brivora.shoto.views.listElements.feed.AlbumMatchViewCard;
import com.brivora.shoto.views.listElements.feed.AutoHideCard;
import com.brivora.shoto.views.listElements.feed.BirthdayCard;
import com.brivora.shoto.views.listElements.feed.CommentCard;
import com.brivora.shoto.views.listElements.feed.CreateEventCard;
import com.brivora.shoto.views.listElements.feed.CustomTitleCard;
import com.brivora.shoto.views.listElements.feed.DidYouKnowCard;
import com.brivora.shoto.views.listElements.feed.EnvelopeFriendInvite;
import com.brivora.shoto.views.listElements.feed.FaceGroupPermissionElement;
import com.brivora.shoto.views.listElements.feed.FacebookCard;
import com.brivora.shoto.views.listElements.feed.FeedElement;
import com.brivora.shoto.views.listElements.feed.FeedElementActionCard;
import com.brivora.shoto.views.listElements.feed.FeedElementAlbumInvite;
import com.brivora.shoto.views.listElements.feed.FeedElementLockedPhotos;
import com.brivora.shoto.views.listElements.feed.FeedElementMultiPhoto;
import com.brivora.shoto.views.listElements.feed.FeedElementPhoto;
import com.brivora.shoto.views.listElements.feed.FeedElementTripCoverSinglePhoto;
import com.brivora.shoto.views.listElements.feed.FeedEnvelopePhotosAddedCard;
import com.brivora.shoto.views.listElements.feed.FeedTagMilestone;
import com.brivora.shoto.views.listElements.feed.FeedTripMileStone;
import com.brivora.shoto.views.listElements.feed.FirstPhotoSentFeedCard;
import com.brivora.shoto.views.listElements.feed.FriendJoinedInviteCard;
import com.brivora.shoto.views.listElements.feed.GenericBigCard;
import com.brivora.shoto.views.listElements.feed.InviteListElement;
import com.brivora.shoto.views.listElements.feed.JoinedEventCard;
import com.brivora.shoto.views.listElements.feed.JournalCard;
import com.brivora.shoto.views.listElements.feed.MemoryCard;
import com.brivora.shoto.views.listElements.feed.MilestoneFeedCard;
import com.brivora.shoto.views.listElements.feed.NearbyEventCard;
import com.brivora.shoto.views.listElements.feed.PeekCard;
import com.brivora.shoto.views.listElements.feed.PeekRequestCard;
import com.brivora.shoto.views.listElements.feed.PhotosRequestedCard;
import com.brivora.shoto.views.listElements.feed.RequestPhotosCard;
import com.brivora.shoto.views.listElements.feed.RestoreBackupCard;
import com.brivora.shoto.views.listElements.feed.SpreadTheLoveCard;
import com.brivora.shoto.views.listElements.feed.StartSharingCard;
import com.brivora.shoto.views.listElements.feed.SwappableJournalCard;
import com.brivora.shoto.views.listElements.feed.TagFacesElement;
import com.brivora.shoto.views.listElements.profile.PostToFeedElement;
import com.brivora.shoto.views.listElements.profile.ProfileAvatarElement;
import com.brivora.shoto.views.listElements.profile.ProfileUploadElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ShotoFeedAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter, FeedFastScrollRecyclerView.SectionedAdapter, FeedFastScrollRecyclerView.MeasurableAdapter {

    /**
     * Each value is both the type stored in a NotificationData and the view type returned by
     * getItemViewType, and onCreateViewHolder turns it into a card view. The numbering skips some
     * values, so a new type needs an unused number and a matching branch in onCreateViewHolder.
     */
    public static final int CARD_TYPE_HEADER = 0;
    public static final int CARD_TYPE_MESSAGE = 1;
    public static final int CARD_TYPE_SINGLE_PHOTO = 2;
    public static final int CARD_TYPE_MULTI_PHOTO = 3;
    public static final int CARD_TYPE_LOADER = 4;
    public static final int CARD_TYPE_JOURNAL = 5;
    public static final int CARD_TYPE_SWAPPABLE_JOURNAL = 6;
    public static final int CARD_TYPE_LIKE = 7;
    public static final int CARD_TYPE_COMMENT = 8;
    public static final int CARD_TYPE_IMPORT_DRIVE = 9;
    public static final int CARD_TYPE_IMPORT_DROPBOX = 10;
    public static final int CARD_TYPE_BACKUP = 11;
    public static final int CARD_TYPE_RATE_US = 12;
    public static final int CARD_TYPE_FRIEND_JOINED = 13;
    public static final int CARD_TYPE_CREATED_EVENT = 14;
    public static final int CARD_TYPE_JOINED_EVENT = 15;
    public static final int CARD_TYPE_EVENT_FIRST_PHOTOS = 16;
    public static final int CARD_TYPE_MEMORY = 17;
    public static final int CARD_TYPE_FRIEND_JOINED_INVITE = 18;
    public static final int CARD_TYPE_FB_CONNECTED_CARD = 19;
    public static final int CARD_TYPE_FB_NOT_CONNECTED_CARD = 20;
    public static final int CARD_TYPE_FRIEND_JOINED_ENVELOPE = 21;
    public static final int CARD_TYPE_NEARBY_ENVELOPE = 22;
    public static final int CARD_TYPE_FRIEND_INVITED_ENVELOPE = 23;
    public static final int CARD_TYPE_PEEK = 25;
    public static final int CARD_TYPE_ALBUM_MATCH = 26;
    public static final int CARD_TYPE_PEEK_REQUEST = 27;
    public static final int CARD_TYPE_USER_BDAY = 28;
    public static final int CARD_TYPE_MEMORY_START_SHARING = 32;
    public static final int CARD_TYPE_MAGIC_SWAP_COMPLETE = 33;
    public static final int CARD_TYPE_GENERIC_BIG = 34;
    public static final int CARD_TYPE_VIEW_MORE = 35;
    public static final int CARD_TYPE_CUSTOM_TITLE = 36;
    public static final int CARD_TYPE_PHOTOS_REQUEST = 37;
    public static final int CARD_TYPE_REQUEST_PHOTOS = 38;
    public static final int CARD_TYPE_MESSAGE_ACTION = 39;
    public static final int CARD_TYPE_DISCOVER = 40;
    public static final int CARD_TYPE_FIRST_TIME_LOADER = 41;
    public static final int CARD_TYPE_AUTO_HIDE = 42;
    public static final int CARD_TYPE_USER_PROFILE = 43;
    public static final int CARD_TYPE_UPLOAD_PROFILE_AVATAR = 44;
    public static final int CARD_TYPE_RESTORE_BACKUP = 45;
    public static final int CARD_TYPE_LOCKED_PHOTOS = 46;
    public static final int CARD_TYPE_PHOTOS = 47;
    public static final int CARD_TYPE_TRIP_SINGLE_PHOTO = 49;
    public static final int CARD_TYPE_MILESTONE = 50;
    public static final int CARD_TYPE_TRIP_MILESTONE = 51;
    public static final int CARD_TYPE_TAG_MILESTONE = 52;
    public static final int CARD_TYPE_INVITE_MILESTONE = 53;
    public static final int CARD_TYPE_CONTACTS_TO_INVITE = 54;
    public static final int CARD_TYPE_UNTAGGED_FACES = 55;
    public static final int CARD_TYPE_FEED_TO_POST = 56;
    public static final int CARD_TYPE_FIRST_PHOTO_SENT = 57;
    public static final int CARD_TYPE_FACE_GROUP_PERMISSION = 58;
    public static final int PREFETCH_CARDS_COUNT = 10;
    /**
     * Used by the scroll listener both as the minimum list size for paging and as the distance
     * from the end at which the next page is requested.
     */
    public static final int VISIBLE_THRESHOLD = 10;
    public static final int SUMMARY_CARDS_COUNT = 3;
    private String TAG = "ShotoFeedAdapter";
    Context context;
    /**
     * Set through onItemUnderlyingViewShown; the next purely downward scroll dismisses this item
     * and clears it.
     */
    Object underlyingViewItem;
    /**
     * The list the RecyclerView actually reads. It is assigned directly only on the first setData
     * call; after that, only updateList replaces it.
     */
    SafeArrayList<NotificationData> listItems;
    LinearLayoutManager manager;
    /**
     * Ids of sections shown in full. isExpanded checks card ids against it, and onItemDismiss
     * checks "VIEW_MORE_" plus the month key.
     */
    Set<Object> viewAllSections;
    ViewMoreCallback viewMoreCallback = null;
    /**
     * getMonthName indexes this array directly, so a month value must lie in 0 to 11, with 0
     * reading the first entry.
     */
    String[] monthNames = {Util.getString(R.string.notification_category_jan), Util.getString(R.string.notification_category_feb),
            Util.getString(R.string.notification_category_mar), Util.getString(R.string.notification_category_apr),
            Util.getString(R.string.notification_category_may), Util.getString(R.string.notification_category_jun),
            Util.getString(R.string.notification_category_jul), Util.getString(R.string.notification_category_aug),
            Util.getString(R.string.notification_category_sep), Util.getString(R.string.notification_category_oct),
            Util.getString(R.string.notification_category_nov), Util.getString(R.string.notification_category_dec)};
    /**
     * Holds the most recently created first-time loader view. A non-null value also makes setData
     * skip the loader-only list.
     */
    ListLoadingView listLoadingView = null;
    /**
     * A single instance is reused for every post from onViewAttachedToWindow.
     */
    RunNewTagAnimationEvent runNewTagAnimationEvent = new RunNewTagAnimationEvent();
    /**
     * 400dp converted to pixels; getViewTypeHeight reports it for every view type.
     */
    int DEFAULT_HEIGHT = Util.dpToPx(400);
    Map<Integer, Integer> heightMap = new HashMap<>();
    /**
     * Filled in the constructor with six kinds. setData's placement loops step over trailing cards
     * of these kinds, so the invite and face cards land before them.
     */
    ArrayList<Integer> rateUsAndSyncCardKinds = new ArrayList<>();
    /**
     * The list most recently built by setData. It becomes visible only when updateList swaps it
     * into listItems.
     */
    SafeArrayList<NotificationData> backupListItems;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * Set after a load-more request and cleared by setLoaded, which setData also calls. This stops
     * the scroll listener from firing repeated requests for the same page.
     */
    private boolean isLoading;
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * Once set, the bottom loader row shows the sunset footer instead of a loading message.
     */
    private boolean allLoaded = false;
    /**
     * firstMonth and firstYear come from setFirstCardDetails; curYear is set once in the
     * constructor from the current date.
     */
    private int firstMonth = -1, firstYear = -1, curYear = -1;
    /**
     * Highest position that setAnimation has animated so far. Nothing here lowers it, so each
     * position slides in at most once.
     */
    private int lastPosition = -1;
    /**
     * One-shot flag read by showAnimationForNewCard, and cleared as soon as that animation starts.
     */
    private boolean showAnimationAtZeroPos = false;
    /**
     * True until the first setData call, which is the only call that assigns listItems directly.
     */
    private boolean hackDoOnlyOnce = true;
    /**
     * Set through setRestoreCard; setData inserts it into the block of top cards.
     */
    private NotificationData restoreCardData = null;
    /**
     * Becomes true 200ms after setListShowing's progress animation ends, which stops binds from
     * posting StopListLoadingEvent.
     */
    private boolean listShowing = false;
    /**
     * firstTimeLoaderListShowing true hides the trailing loader slot. stopLoaderOnBind makes binds stop the list
     * loading.
     */
    private boolean listLoaderShowing = false, firstTimeLoaderListShowing = true,stopLoaderOnBind=false;
    /**
     * Captured in onAttachedToRecyclerView and used by updateList and the sunset footer, so both
     * need the adapter attached first.
     */
    private RecyclerView mRecyclerView;
    /**
     * Candidate invite and face-tagging cards that setData places through addContactTasksCard and
     * addFaceTasksCard.
     */
    private ArrayList<NotificationData> notificationDataToBeAddedLocally;
    /**
     * Raised when a card is inserted on a forced update. Each flag is consumed by the next bind of
     * the matching element, which then reloads.
     */
    private boolean forceReloadInviteCard = false, forceReloadTagCard = false;
    /**
     * Count of cards that setData placed at the head of the list, and therefore the first index
     * the later insertions may use.
     */
    private int nextAvailableIndex = 0;
    /**
     * Snapshot of nextAvailableIndex taken at the end of each setData call.
     */
    private int previousNextAvailableIndex = 0;
    /**
     * Position of the most recent onBindViewHolder call.
     */
    public int currentBindPos = 0;

    /**
     * Picks one of five loader strings uniformly at random.
     */
    public static String getRandomBottomLoaderMessage() {

        // nextInt(5) yields 0 to 4 and each value has a case, so the initial res only satisfies
        // definite assignment.
        int n = new Random().nextInt(5);

        int res = R.string.feed_empty_view_text1;

        switch (n) {
            case 0:
                res = R.string.feed_empty_view_text1;
                break;

            case 1:
                res = R.string.feed_empty_view_text2;
                break;

            case 2:
                res = R.string.feed_empty_view_text3;
                break;


            case 3:
                res = R.string.feed_empty_view_text4;
                break;

            case 4:
                res = R.string.feed_empty_view_text5;
                break;
        }

        return Util.getString(res);

    }

    /**
     * Returns the live visible list rather than a copy; onItemDismiss removes from and inserts
     * into it through this reference.
     */
    public SafeArrayList<NotificationData> getList() {
        return listItems;
    }

    /**
     * Re-arms the scroll listener so the next scroll near the end can request another page.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public void setAllLoaded() {
        allLoaded = true;
    }

    /**
     * Does nothing unless the first-time loader is showing. Otherwise it drives the progress bar
     * to 100, and 200ms after that animation ends it marks the list as showing and the loader as
     * gone.
     */
    public void setListShowing() {

        if(listLoadingView!=null && isListLoaderShowing()){
            listLoadingView.setProgressAnimationWithCallback(100, new AnimationCallbacks() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    ThreadUtil.postToUiThreadDelayed(() -> {
                        listShowing = true;
                        listLoaderShowing = false;
                    }, 200);

                }
            });
        }

    }

    public boolean isListLoaderShowing() {
        return listLoaderShowing;
    }

    public boolean isFirstTimeLoaderListShowing(){
        return firstTimeLoaderListShowing;
    }

    /**
     * True only when the loader is showing, its view exists and the view reports that its own
     * minimum wait has passed.
     */
    public boolean isMinWaitComplete() {
        if (listLoaderShowing && listLoadingView != null && listLoadingView.isMinWaitComplete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The RecyclerView must already have a LinearLayoutManager, because it is cast here and used
     * by the scroll listener. The constructor adds the listener but does not attach this adapter.
     */
    public ShotoFeedAdapter(Context ctx, RecyclerView recyclerView, ViewMoreCallback callback) {

        context = ctx;
        viewMoreCallback = callback;
        underlyingViewItem = null;
        listItems = new SafeArrayList<>();
        backupListItems = new SafeArrayList<>();
        hackDoOnlyOnce = true;
        manager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only a downward scroll with no horizontal movement dismisses the revealed item.
                // The indexOf check skips items that have already left the list, and the dismissal
                // also marks the dismiss demo as complete.
                if (dx == 0 && dy > 0 && underlyingViewItem != null && listItems.indexOf(underlyingViewItem) > -1) {
                    onItemDismiss(listItems.indexOf(underlyingViewItem));
                    underlyingViewItem = null;
                    PreferencesUtil.setFeedDismissDemoComplete(true);
                }

                // Recomputed on every scroll event from the layout manager, so they count the
                // loader slot reported by getItemCount.
                totalItemCount = manager.getItemCount();
                lastVisibleItem = manager.findLastVisibleItemPosition();

                // Requests a page when at least 10 rows exist and the last visible row is within
                // 10 of the end. For example, 30 rows with row 22 visible gives 30 <= 32 and
                // fires. Lists under 10 rows never page.
                if (!isLoading && totalItemCount >= VISIBLE_THRESHOLD && totalItemCount <= (lastVisibleItem + VISIBLE_THRESHOLD)) {

                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered, so paging stays blocked until
                    // setLoaded is called.
                    isLoading = true;

                }
            }
        });

        // Used by headers to append the year, and by onItemDismiss to choose the map key.
        curYear = TimeUtil.getYearInDate(TimeUtil.getISODate());
        listShowing = false;
        // The net effect is listLoaderShowing false and firstTimeLoaderListShowing true, so there is no
        // trailing loader slot until setData clears it.
        listLoaderShowing = firstTimeLoaderListShowing = false;
        firstTimeLoaderListShowing = true;
        stopLoaderOnBind = false;
        // These six kinds are treated as trailing cards when setData picks where the invite and
        // face cards go.
        rateUsAndSyncCardKinds.add(CARD_TYPE_RATE_US);
        rateUsAndSyncCardKinds.add(CARD_TYPE_FB_CONNECTED_CARD);
        rateUsAndSyncCardKinds.add(CARD_TYPE_FB_NOT_CONNECTED_CARD);
        rateUsAndSyncCardKinds.add(CARD_TYPE_BACKUP);
        rateUsAndSyncCardKinds.add(CARD_TYPE_IMPORT_DRIVE);
        rateUsAndSyncCardKinds.add(CARD_TYPE_IMPORT_DROPBOX);

    }

    /**
     * Builds the next list into backupListItems but never notifies; updateList performs the swap
     * and the notify. It mutates the caller's items list in place, and it is synchronized so that
     * two builds do not interleave their index bookkeeping.
     */
    public synchronized void setData(SafeArrayList<NotificationData> items, Set<Object> viewAllSectionsLoc, boolean preventNotifyDataSetChanged, boolean fromUpdate, boolean forcefulUpdate) {

        // Calls flagged as updates leave every field untouched.
        if (fromUpdate) {
            return;
        }

        // Restarts the count of top cards, since every pinned card is inserted fresh below.
        nextAvailableIndex = 0;

        // Only the first 20 entries are scanned. Each removal shortens both the list and loopTill
        // while i stays put, so the window keeps covering the same original entries.
        int loopTill = Math.min(items.size(), 20);

        for (int i = 0; i < loopTill; ) {

            if (i == items.size()) {
                break;
            }

            if (items.get(i).getType() == CARD_TYPE_CONTACTS_TO_INVITE || items.get(i).getType() == CARD_TYPE_UNTAGGED_FACES
                    || items.get(i).getType() == CARD_TYPE_ALBUM_MATCH || items.get(i).getType() == CARD_TYPE_FACE_GROUP_PERMISSION
                    || items.get(i).getType() == CARD_TYPE_UPLOAD_PROFILE_AVATAR
                    || items.get(i).getType() == CARD_TYPE_RESTORE_BACKUP
                    || items.get(i).getType() == CARD_TYPE_DISCOVER){
                // Pinned kinds coming from the data source are removed here, so that the inserts
                // below control their presence and order.
                items.remove(i);
                loopTill -= 1;
                continue;
            } else {
                i++;
            }

        }

        // The short list shown while the first-time loader runs: the album match, discover and
        // avatar cards created below, plus the loader itself.
        SafeArrayList<NotificationData> datas = new SafeArrayList<>();

        boolean containsAlbumMatch = false;

        // Only the slot at nextAvailableIndex is checked, not the whole list.
        if(items != null && !items.isEmpty()
                && (items.size() > nextAvailableIndex) && items.get(nextAvailableIndex).getType() == CARD_TYPE_ALBUM_MATCH){

            containsAlbumMatch = true;

        }

        if(!containsAlbumMatch){

            // The album match card is always created and placed first, which makes
            // containsAlbumMatch true for the divider choice below.
            NotificationData faceTaggingCard = new NotificationData(CARD_TYPE_ALBUM_MATCH, TimeUtil.getISODate());

            if (faceTaggingCard != null) {

                datas.add(faceTaggingCard);
                // Each top card goes at nextAvailableIndex and bumps it, so the order is album
                // match, discover, avatar upload, restore.
                items.add(nextAvailableIndex, faceTaggingCard);
                nextAvailableIndex++;
                containsAlbumMatch = true;

            }


        }

        boolean containsDiscover = false;

        if(items != null && !items.isEmpty()
                && (items.size() > nextAvailableIndex) && items.get(nextAvailableIndex).getType() == CARD_TYPE_DISCOVER){

            containsDiscover = true;

        }

        // Added only when the preference enables discover items.
        if(!containsDiscover && PreferencesUtil.getShowDiscoverItems()){

            NotificationData discoverCard = new NotificationData(CARD_TYPE_DISCOVER, TimeUtil.getISODate());

            if(discoverCard != null) {

                datas.add(discoverCard);
                items.add(nextAvailableIndex, discoverCard);
                nextAvailableIndex++;
                containsDiscover = true;

            }

        }

        boolean containsProfileUpload = false;

        if(items != null && !items.isEmpty()
                && (items.size() > nextAvailableIndex) && items.get(nextAvailableIndex).getType() == CARD_TYPE_UPLOAD_PROFILE_AVATAR){

            containsProfileUpload = true;

        }

        // An empty avatar id is what triggers the upload card.
        String avatar = PreferencesUtil.getAvatarId();

        // The upload card is added to datas before it goes into items, so it also appears in the
        // loader-only list.
        if(!containsProfileUpload && avatar.isEmpty()){

            NotificationData profileUploadCard = new NotificationData(CARD_TYPE_UPLOAD_PROFILE_AVATAR, TimeUtil.getISODate());

            datas.add(profileUploadCard);
            // Tracked each time setData creates the upload card, not only once.
            AnalyticsLib.track("nameppcard");
            // Because the album match card is always present by this point, the top divider ends
            // up removed only when a discover card sits above; without discover it is kept.
            profileUploadCard.setRemoveTopDivider(true);

            if (containsAlbumMatch && containsDiscover) {
                // dont change top divider;
            } else if (containsAlbumMatch && !containsDiscover) {
                profileUploadCard.setRemoveTopDivider(false);
            } else if (!containsAlbumMatch && !containsDiscover) {
                profileUploadCard.setRemoveTopDivider(false);
            }

            items.add(nextAvailableIndex, profileUploadCard);
            nextAvailableIndex++;

        }

        // The restore card is inserted into items only, never into datas, so the loader-only list
        // omits it.
        boolean containsRestore = false;

        if(items != null && !items.isEmpty() && restoreCardData != null
                && (items.size() > nextAvailableIndex) && items.get(nextAvailableIndex).getType() == CARD_TYPE_RESTORE_BACKUP){
            containsRestore = true;

        }

        // The restore card is reused as the same object on every call, which is why the check
        // above looks for it before inserting.
        if(restoreCardData != null && !containsRestore) {

            items.add(nextAvailableIndex, restoreCardData);
            nextAvailableIndex++;
        }

        // Always appended to datas, so the loader-only list ends with the first-time loader row.
        NotificationExtendedData loader = new NotificationExtendedData(CARD_TYPE_FIRST_TIME_LOADER, TimeUtil.getISODate());
        datas.add(loader);

        // The loader-only list is used just once: after the loading view was shown before, or once
        // its view exists, the full items list is kept.
        if(PreferencesUtil.getFeedListLoadingShown() || listLoadingView != null){
            firstTimeLoaderListShowing = false;
        }else{
            // From here on, items refers to the short list, so the invite and face placement below
            // works on datas.
            items = datas;
        }

        // While the first-time loader runs, the real list replaces datas only after the minimum
        // wait and only with more than two items. stopLoaderOnBind then makes binds post
        // StopListLoadingEvent.
        if (listLoaderShowing) {

            if (listLoadingView != null && listLoadingView.isMinWaitComplete() && items.size() > 2) {
                firstTimeLoaderListShowing = false;
                stopLoaderOnBind = true;
            }else{
                firstTimeLoaderListShowing = true;
                items = datas;
            }

        }

        // Only the first call assigns listItems directly; later calls wait for updateList.
        if (hackDoOnlyOnce) {
            listItems = items;
            hackDoOnlyOnce = false;
        }

        // Assigns the same object, not a copy, so the card inserts below land in the list that
        // updateList will swap in.
        backupListItems = items;

        // Stored for isExpanded and for onItemDismiss's view-more checks.
        viewAllSections = viewAllSectionsLoc;

        // Short lists get the invite card after the last non-sync card, longer ones at index 6
        if (backupListItems != null && backupListItems.size() < 11) {

            // Short lists put the invite card right after the last card that is not a sync kind.
            // For example, with nextAvailableIndex 2 and [album, discover, a, b, RATE_US, BACKUP],
            // the scan passes 5 and 4 and stops at b, giving index 4. If every card from the top
            // block onward is a sync kind, it goes at nextAvailableIndex.
            int insertPos = 6;

            // The scan stops at the top block, so an invite card never lands among the pinned
            // cards.
            for (int i = backupListItems.size() - 1; i >= nextAvailableIndex; i--) {

                NotificationData data = backupListItems.get(i);

                if (rateUsAndSyncCardKinds.contains(data.getType())) {
                    insertPos = nextAvailableIndex;
                } else {
                    insertPos = i + 1;
                    break;
                }

            }

            // Requires at least two cards past the top block. For example, size 4 with
            // nextAvailableIndex 3 gives 3 > 3, which is false, so no card is placed and the
            // default 6 is never used.
            if ((backupListItems.size() - 1) > nextAvailableIndex) {

                addContactTasksCard(insertPos, forcefulUpdate);
                // Advanced whenever this guard passes, whether or not addContactTasksCard actually
                // inserted a card. The face card scan below therefore starts one slot later.
                nextAvailableIndex++;
            }

        } else {

            // Lists of 11 or more take the invite card at the fixed index 6.
            if (notificationDataToBeAddedLocally != null) {
                addContactTasksCard(6, forcefulUpdate);
            }

        }

        // The same scan as for the invite card, but with a default of 11 and a cutoff at 17 cards.
        // Longer lists use the fixed index 11.
        if (backupListItems != null && backupListItems.size() < 17) {

            int insertPos = 11;

            for (int i = backupListItems.size() - 1; i >= nextAvailableIndex; i--) {
                NotificationData data = backupListItems.get(i);

                if (rateUsAndSyncCardKinds.contains(data.getType())) {
                    insertPos = nextAvailableIndex;
                } else {
                    insertPos = i + 1;
                    break;
                }

            }

            // nextAvailableIndex is not advanced for the face card.
            if ((backupListItems.size() - 1) > nextAvailableIndex) {
                addFaceTasksCard(insertPos, forcefulUpdate);
            }

        } else {

            if (notificationDataToBeAddedLocally != null) {
                addFaceTasksCard(11, forcefulUpdate);
            }

        }


        // Re-arms paging now that a new page has been merged.
        setLoaded();
        // Kept so callers can compare the top-block size of successive builds.
        previousNextAvailableIndex = nextAvailableIndex;
    }

    /**
     * Inserts contacts-to-invite candidates into backupListItems at insertPos, which must be a
     * valid index in that list. setData passes its forcefulUpdate flag as fromUpdate.
     */
    public void addContactTasksCard(int insertPos, boolean fromUpdate) {

        // Runs unless both lists already hold every candidate; a forced update skips that test.
        if (notificationDataToBeAddedLocally != null && ((!backupListItems.containsAll(notificationDataToBeAddedLocally)
                && !listItems.containsAll(notificationDataToBeAddedLocally)) || fromUpdate)) {

            for (NotificationData data : notificationDataToBeAddedLocally) {

                if(data != null && data.getInviteListElementData() != null && data.getInviteListElementData().size() > 0){

                    // Only invite-type candidates with a non-empty invite list that are not yet in
                    // the backup list are added. Several such candidates share insertPos, so each
                    // later one lands before the earlier ones.
                    if (!backupListItems.contains(data) && data.getType() == CARD_TYPE_CONTACTS_TO_INVITE) {
                        backupListItems.add(insertPos, data);
                        // On a forced update, the next bind of an InviteListElement reloads
                        // instead of reusing its state.
                        if(fromUpdate){
                            forceReloadInviteCard = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirror of addContactTasksCard for untagged-faces candidates, using the face data list and
     * forceReloadTagCard.
     */
    public void addFaceTasksCard(int insertPos, boolean fromUpdate) {

        if (notificationDataToBeAddedLocally != null && ((!backupListItems.containsAll(notificationDataToBeAddedLocally)
                && !listItems.containsAll(notificationDataToBeAddedLocally)) || fromUpdate)) {
            for (NotificationData data : notificationDataToBeAddedLocally) {
                if(data != null && data.getFeedTagFacesData() != null && data.getFeedTagFacesData().size() > 0){
                    if (!backupListItems.contains(data) && data.getType() == CARD_TYPE_UNTAGGED_FACES) {
                        backupListItems.add(insertPos, data);
                        if(fromUpdate){
                            forceReloadTagCard = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * firstYear decides whether headers show a month or a year; firstMonth decides in
     * onItemDismiss whether summary sections are adjusted.
     */
    public void setFirstCardDetails(int month, int year) {
        firstMonth = month;
        firstYear = year;
    }

    public int getFirstCardYear() {
        return firstYear;
    }

    public int getFirstCardMonth() {
        return firstMonth;
    }

    /**
     * Returns null for any position past the last item, which includes the bottom loader slot at
     * index size.
     */
    public Object getItem(int pos) {

        Object item = null;

        if (pos > listItems.size() - 1) {
            return null;
        }

        item = listItems.get(pos);
        return item;
    }


    /**
     * Dismisses a card from outside the swipe flow. searchIfSpecialTypes runs first because
     * removing a special card can shift positions.
     */
    public void removeItem(NotificationData data) {
        int position = (listItems).indexOf(data);
        if (position == -1) {
            // A card absent from the list may still match a special kind, and the first card of
            // that kind is then removed.
            searchIfSpecialTypes(data);
        } else {
            searchIfSpecialTypes(data);
            // Dismisses only if the card still sits at the same index after the special-type
            // removal, so a shifted neighbour is never removed by mistake.
            if (listItems.indexOf(data) == position) {
                onItemDismiss(position);
            }
        }
        // Posted in every case, with a position of -1 when the card was not in the list.
        EventBus.getDefault().post(new FeedItemDismissedEvent(data, position));
        AnalyticsLib.track("CardDismiss_Swiped");
    }

    /**
     * Removes the first visible card whose type matches data's, when that type is discover,
     * untagged faces or contacts invite. The card matched is any card of that kind, not
     * necessarily data itself.
     */
    public void searchIfSpecialTypes(NotificationData data) {

        int position = -1;

        if(data != null) {

            // Only these three kinds are treated as special; for any other type, kind stays -1 and
            // nothing is removed.
            int[] kinds = {CARD_TYPE_DISCOVER, CARD_TYPE_UNTAGGED_FACES, CARD_TYPE_CONTACTS_TO_INVITE};
            int kind = -1;

            for (int kindLoc : kinds) {

                if (kindLoc == data.getType()) {
                    kind = kindLoc;
                    break;
                }
            }

            if(kind > -1){

                int curPos = 0;

                // Takes the first match in display order and stops there.
                for(NotificationData item : listItems){

                    if(item.getType() == kind){
                        position = curPos;
                        break;
                    }

                    curPos++;

                }

            }

            if(position > -1){

                // The list removal and the notify use the same index, so the RecyclerView stays in
                // step with listItems.
                listItems.remove(position);
                notifyItemRemoved(position);
                // Dropping data from the candidates stops setData from placing it again on the
                // next build.
                notificationDataToBeAddedLocally.remove(data);

                // Only discover posts a dismissal event here; removeItem posts its own event
                // afterwards as well.
                if(kind == CARD_TYPE_DISCOVER) {
                    EventBus.getDefault().post(new FeedItemDismissedEvent(data, position));
                    AnalyticsLib.track("CardDismiss_Swiped");
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        // When firstTimeLoaderListShowing is false, one slot past the data holds the bottom loader. An
        // empty list reports 0, so the loader never shows on its own.
        int itemCount = (firstTimeLoaderListShowing) ? this.listItems.size(): (this.listItems.size() + 1);
        return listItems == null || listItems.isEmpty() ? 0 : itemCount;
    }

    /**
     * The data count without the trailing loader slot; an empty list gives 0.
     */
    public int getActualItemCount() {
        return listItems == null || listItems.isEmpty() ? 0 : this.listItems.size();
    }

    /**
     * Any position past the last data item is the loader. A NotificationExtendedData and a plain
     * NotificationData both report their stored type.
     */
    @Override
    public int getItemViewType(int position) {
        int type = CARD_TYPE_HEADER;
        int loaderPos = listItems == null ? 0 : (listItems.size() - 1);
        if (position > loaderPos) {
            return CARD_TYPE_LOADER;
        }
        Object item = getItem(position);
        if (item instanceof NotificationExtendedData) {
            type = ((NotificationExtendedData) item).getType();
        } else if (item instanceof NotificationData) {
            type = ((NotificationData) item).getType();
        } else if (item instanceof Integer) {
            // Integer items keep the header type
        } else {
            type = CARD_TYPE_LOADER;
        }
        return type;
    }

    /**
     * Each holder has exactly one non-null view field, set by its constructor, and the checks
     * below pick the bind path by the first one found.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LogUtil.controlledLog(TAG, "CRASH ==> on bind view position = " + position);
        Holder holder1 = (Holder) holder;
        Object item = getItem(position);
        // Records the position before binding so that other code can read the latest bound
        // position.
        currentBindPos = position;

        // Header items must be NotificationExtendedData, because of the cast below.
        if (holder1.header != null) {
            String sortedDT = ((NotificationExtendedData) item).getDate();
            int month = TimeUtil.getMonthInDate(sortedDT);
            int year = TimeUtil.getYearInDate(sortedDT);
            String monthName = "";
            // The label is "last month" when that applies. Otherwise, in the first card's year it
            // is the month name, with ", year" added when that year is before curYear; in any
            // other year it is just the year.
            if (TimeUtil.isLastMonth(month, year)) {
                monthName = Util.getString(R.string.last_month);
                holder1.header.setHeaderText(monthName);
            } else if (year == firstYear) {
                monthName = getMonthName(month);
                if (curYear > year) {
                    monthName += ", " + year;
                }
                holder1.header.setHeaderText(monthName);
            } else {
                monthName = year + "";
                holder1.header.setHeaderText(monthName);
            }

        } else if (holder1.expandView != null) {

            // View-more items carry the section id, which decides whether the row starts expanded,
            // and the total count shown on the button.
            NotificationExtendedData data = (NotificationExtendedData) item;
            ExpandFeedView expandFeedView = holder1.expandView;
            expandFeedView.setButtonTitle(data.getTotalCount());
            if (isExpanded(data.getId())) {
                expandFeedView.expandView();
            } else {
                expandFeedView.collapseView();
            }

            // A click starts the loading state, then reports a collapse when the view is expanded
            // and an expand otherwise. A null callback leaves the view loading.
            expandFeedView.setViewButtonListener((v) -> {

                expandFeedView.startLoading();

                if (expandFeedView.isExpanded()) {

                    if (viewMoreCallback != null) {

                        viewMoreCallback.onViewLess(data);

                    }


                } else {

                    AnalyticsLib.track("SummaryCard_Viewed");

                    if (viewMoreCallback != null) {

                        viewMoreCallback.onViewAll(data);
                    }
                }

            });

        } else if (holder1.element != null) {
            // Element holders bind a NotificationData directly.
            NotificationData data = (NotificationData) item;

            if (holder1.element instanceof CustomNotificationInterface) {

                // A pending forced reload is applied to the first matching element bound and then
                // cleared, so later binds of that element reuse their state.
                if (holder1.element instanceof InviteListElement && forceReloadInviteCard) {
                    ((CustomNotificationInterface) holder1.element).enableForceReload();
                    forceReloadInviteCard = false;
                } else if (holder1.element instanceof TagFacesElement && forceReloadTagCard) {
                    ((CustomNotificationInterface) holder1.element).enableForceReload();
                    forceReloadTagCard = false;
                }
            }

            holder1.element.setNotificationData(data);

        } else if (holder1.listLoadingView != null) {

            // The loader starts only once while it shows. The shared listLoadingView field is used
            // here, not the holder's own view.
            if (!listLoaderShowing) {
                AnalyticsLib.track("feedloaders");
                listLoadingView.setText(Util.getString(R.string.list_loading_view_feed_message));
                // The list replaces the loader at a sort after the minimum wait: data that came
                // during the wait asks for that sort here.
                listLoadingView.startProgressAnimation(new AnimationCallbacks() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        EventBus.getDefault().post(new FeedDataFetchedEvent(false));
                    }
                });
                listLoaderShowing = true;
            }

        } else {

            // The last row shows the sunset footer once every page has been loaded. Before that,
            // each bind picks a fresh random loading message.
            if (allLoaded) {
                holder1.loadingScreen.setUpSunSetFooter(mRecyclerView);

            } else {

                String msg = getRandomBottomLoaderMessage();
                holder1.loadingScreen.startLoadingWithMessage(msg);

            }

        }

        // Rows at positions 0 to 2 and album match rows never slide in; every other row slides in
        // when its position is past lastPosition. For example, a message card at position 5
        // animates the first time only.
        boolean fasterScrolling = (holder.getItemViewType() != CARD_TYPE_ALBUM_MATCH) && (position >= 3) ? false : true;
        if (!fasterScrolling) {
            setAnimation(holder1.itemView, position);
        }

        // Every bind posts the stop event while the first list is pending after a load that had
        // waited, until setListShowing marks the list as shown.
        if(!listShowing && stopLoaderOnBind) {
            EventBus.getDefault().post(new StopListLoadingEvent("feed"));
        }

    }

    /**
     * Maps each view type to a card view. A type without a branch returns null.
     */
    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int type) {
        LogUtil.controlledLog(TAG, " ==> onCreateViewHolder = " + type);
        View view = null;
        if (type == CARD_TYPE_HEADER) {
            //adding header
            view = new FeedHeaderView(parent.getContext());

            // The negative top and bottom margins of half the card spacing plus 1dp pull the
            // header over the gaps of the neighbouring cards.
            RecyclerView.LayoutParams l_params =
                    new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            //set margins
            l_params.topMargin = -(int) (Util.getDimen(R.dimen.feed_card_ver_margin) / 2 + Util.dpToPx(1));
            l_params.bottomMargin = -(int) (Util.getDimen(R.dimen.feed_card_ver_margin) / 2 + Util.dpToPx(1));
            view.setLayoutParams(l_params);

            return new Holder((FeedHeaderView) view);

        } else if (type == CARD_TYPE_VIEW_MORE) {
            ExpandFeedView expandFeedView = ExpandFeedView.init(parent.getContext());
            return new Holder(expandFeedView);
        } else if (type == CARD_TYPE_JOURNAL) {
            return new Holder(JournalCard.init(parent.getContext()));
        } else if (type == CARD_TYPE_SWAPPABLE_JOURNAL) {
            return new Holder(SwappableJournalCard.init(parent.getContext()));
        } else if (type == CARD_TYPE_LIKE) {
            FeedElement cardLike = ProfileAvatarElement.init(parent.getContext());
            return new Holder(cardLike);
        } else if (type == CARD_TYPE_COMMENT) {
            FeedElement cardComment = CommentCard.init(parent.getContext());
            return new Holder(cardComment);
        } else if (type == CARD_TYPE_IMPORT_DRIVE || type == CARD_TYPE_IMPORT_DROPBOX
                || type == CARD_TYPE_BACKUP || type == CARD_TYPE_RATE_US) {
            // The drive, dropbox, backup and rate-us types share one card class, which receives
            // the type to pick its content.
            DidYouKnowCard cardSync = DidYouKnowCard.init(parent.getContext(), type);
            return new Holder(cardSync);
        } else if (type == CARD_TYPE_FRIEND_JOINED) {
            FeedElement cardFriendJoined = FeedElement.init(parent.getContext(), type);
            return new Holder(cardFriendJoined);
        } else if (type == CARD_TYPE_CREATED_EVENT) {
            FeedElement createEvent = CreateEventCard.init(parent.getContext());
            return new Holder(createEvent);
        } else if (type == CARD_TYPE_JOINED_EVENT) {
            // Joined-event and event-first-photos types share the same card class.
            return new Holder(FeedEnvelopePhotosAddedCard.init(parent.getContext()));
        } else if (type == CARD_TYPE_EVENT_FIRST_PHOTOS) {
            return new Holder(FeedEnvelopePhotosAddedCard.init(parent.getContext()));
        } else if (type == CARD_TYPE_MEMORY) {
            FeedElement memoryCard = MemoryCard.init(parent.getContext());
            return new Holder(memoryCard);
        } else if (type == CARD_TYPE_FRIEND_JOINED_INVITE) {
            FeedElement invitationCard = FriendJoinedInviteCard.init(parent.getContext());
            return new Holder(invitationCard);
        } else if (type == CARD_TYPE_FB_CONNECTED_CARD || type == CARD_TYPE_FB_NOT_CONNECTED_CARD) {
            FeedElement facebookCard = FacebookCard.init(parent.getContext(), type);
            return new Holder(facebookCard);
        } else if (type == CARD_TYPE_FRIEND_JOINED_ENVELOPE) {
            FeedElement friendJoinedCard = JoinedEventCard.init(parent.getContext());
            return new Holder(friendJoinedCard);
        } else if (type == CARD_TYPE_NEARBY_ENVELOPE) {
            return new Holder(NearbyEventCard.init(parent.getContext()));
        } else if (type == CARD_TYPE_FRIEND_INVITED_ENVELOPE) {
            return new Holder(EnvelopeFriendInvite.init(parent.getContext()));
        } else if (type == CARD_TYPE_PEEK) {
            return new Holder(PeekCard.init(parent.getContext()));
        } else if (type == CARD_TYPE_PEEK_REQUEST) {
            return new Holder(PeekRequestCard.init(parent.getContext()));
        } else if (type == CARD_TYPE_ALBUM_MATCH) {

            // A preference flag keeps this analytics event to one send ever, not one per created
            // card.
            if (!PreferencesUtil.hasSignaledEvent("AlbumMatchFeedCard_Generated")) {
                AnalyticsLib.track("AlbumMatchFeedCard_Generated");
                PreferencesUtil.setHasSignaledEvent("AlbumMatchFeedCard_Generated");
            }

            return new Holder(AlbumMatchViewCard.init(parent.getContext()));
        } else if (type == CARD_TYPE_USER_BDAY) {
            return new Holder(BirthdayCard.init(parent.getContext()));
        } else if (type == CARD_TYPE_MEMORY_START_SHARING) {
            FeedElement memoryStartSharingCard = StartSharingCard.init(parent.getContext());
            return new Holder(memoryStartSharingCard);
        } else if (type == CARD_TYPE_MAGIC_SWAP_COMPLETE) {
            FeedElement magicSwapCompleteCard = SpreadTheLoveCard.init(parent.getContext());
            return new Holder(magicSwapCompleteCard);
        } else if (type == CARD_TYPE_GENERIC_BIG) {
            FeedElement genericCard = GenericBigCard.init(parent.getContext());
            return new Holder(genericCard);
        } else if (type == CARD_TYPE_CUSTOM_TITLE) {
            FeedElement customTitle = CustomTitleCard.init(parent.getContext());
            return new Holder(customTitle);
        } else if (type == CARD_TYPE_PHOTOS_REQUEST) {
            FeedElement requestedPhotos = PhotosRequestedCard.init(parent.getContext());
            return new Holder(requestedPhotos);
        } else if (type == CARD_TYPE_REQUEST_PHOTOS) {
            FeedElement requestedPhotos = RequestPhotosCard.init(parent.getContext());
            return new Holder(requestedPhotos);
        } else if (type == CARD_TYPE_MESSAGE_ACTION) {

            FeedElementActionCard card = FeedElementActionCard.init(parent.getContext());
            return new Holder(card);

        } else if (type == CARD_TYPE_MESSAGE) {
            FeedElement message = FeedElement.init(parent.getContext());
            return new Holder(message);
        } else if (type == CARD_TYPE_SINGLE_PHOTO) {
            FeedElementPhoto singlePhoto = FeedElementPhoto.init(parent.getContext());
            return new Holder(singlePhoto);
        } else if (type == CARD_TYPE_MULTI_PHOTO) {
            FeedElementMultiPhoto multiPhoto = FeedElementMultiPhoto.init(parent.getContext());
            return new Holder(multiPhoto);
        } else if (type == CARD_TYPE_AUTO_HIDE) {
            AutoHideCard cardHideCard = AutoHideCard.init(parent.getContext());
            return new Holder(cardHideCard);
        } else if (type == CARD_TYPE_RESTORE_BACKUP) {

            RestoreBackupCard card = RestoreBackupCard.init(parent.getContext());
            return new Holder(card);

        } else if (type == CARD_TYPE_TRIP_SINGLE_PHOTO) {

            FeedElementTripCoverSinglePhoto singlePhoto = FeedElementTripCoverSinglePhoto.init(parent.getContext());
            return new Holder(singlePhoto);

        } else if (type == CARD_TYPE_MILESTONE) {

            MilestoneFeedCard milestoneCard = MilestoneFeedCard.init(parent.getContext());
            return new Holder(milestoneCard);

        } else if (type == CARD_TYPE_FIRST_PHOTO_SENT) {

            FirstPhotoSentFeedCard firstPhotoSentFeedCard = FirstPhotoSentFeedCard.init(parent.getContext());
            return new Holder(firstPhotoSentFeedCard);

        } else if (type == CARD_TYPE_TAG_MILESTONE) {

            // Tag and invite milestone types both use the tag milestone card.
            FeedTagMilestone milestoneCard = FeedTagMilestone.init(parent.getContext());
            return new Holder(milestoneCard);

        } else if (type == CARD_TYPE_INVITE_MILESTONE) {

            FeedTagMilestone milestoneCard = FeedTagMilestone.init(parent.getContext());
            return new Holder(milestoneCard);

        } else if (type == CARD_TYPE_TRIP_MILESTONE) {

            FeedTripMileStone milestoneCard = FeedTripMileStone.init(parent.getContext());
            return new Holder(milestoneCard);

        } else if (type == CARD_TYPE_LOADER) {
            // The bottom loader row, which goes in the extra slot that getItemCount reports.
            LoadMoreView view2 = new LoadMoreView(parent.getContext());
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view2.setLayoutParams(layoutParams);
            view2.setPadding(0, Util.dpToPx(10), 0, Util.dpToPx(10));
            return new Holder(view2);
        } else if (type == CARD_TYPE_DISCOVER) {
            return new Holder(DiscoverElement.init(parent.getContext()));
        } else if (type == CARD_TYPE_FIRST_TIME_LOADER) {
            // Each new loader view replaces the field, which setData, setListShowing and the bind
            // path all read.
            listLoadingView = new ListLoadingView(parent.getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.topMargin = (int) Util.getDimen(R.dimen.feed_card_ver_margin);
            layoutParams.bottomMargin = (int) Util.getDimen(R.dimen.feed_card_ver_margin);
            layoutParams.leftMargin = (int) Util.getDimen(R.dimen.feed_card_hor_margin);
            layoutParams.rightMargin = (int) Util.getDimen(R.dimen.feed_card_hor_margin);
            listLoadingView.setLayoutParams(layoutParams);
            listLoadingView.setPadding(0, Util.dpToPx(10), 0, Util.dpToPx(10));
            return new Holder(listLoadingView);
        } else if (type == CARD_TYPE_USER_PROFILE) {
            return new Holder(ProfileAvatarElement.init(parent.getContext()));
        } else if (type == CARD_TYPE_FEED_TO_POST) {
            return new Holder(PostToFeedElement.init(parent.getContext()));
        } else if (type == CARD_TYPE_UPLOAD_PROFILE_AVATAR) {
            return new Holder(ProfileUploadElement.init(parent.getContext()));
        } else if (type == CARD_TYPE_LOCKED_PHOTOS) {
            return new Holder(FeedElementLockedPhotos.init(parent.getContext()));
        } else if (type == CARD_TYPE_PHOTOS) {
            return new Holder(FeedElementAlbumInvite.init(parent.getContext()));
        } else if (type == CARD_TYPE_UNTAGGED_FACES) {
            return new Holder(TagFacesElement.init(parent.getContext()));
        } else if (type == CARD_TYPE_CONTACTS_TO_INVITE) {
            return new Holder(InviteListElement.init(parent.getContext()));
        } else if (type == CARD_TYPE_FACE_GROUP_PERMISSION) {
            return new Holder(FaceGroupPermissionElement.init(parent.getContext()));
        }

        return null;
    }

    /**
     * A null set means no section is expanded.
     */
    private boolean isExpanded(Object id) {
        return viewAllSections != null && viewAllSections.contains(id);
    }

    private String getMonthName(int month) {
        return monthNames[month];
    }

    /**
     * Starts the album match card's shimmer and posts the shared new-tag event each time such a
     * card is attached.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        if (holder instanceof Holder && ((Holder) holder).getElement() instanceof AlbumMatchViewCard) {

            ((AlbumMatchViewCard) ((Holder) holder).getElement()).shimmerAlbumMatchCard.startAnimation();
            EventBus.getDefault().post(runNewTagAnimationEvent);
        }
    }

    /**
     * Removes a card from both the FeedData month map and the visible list. When the card's month
     * is not firstMonth, it also keeps the summary section around it consistent: three cards
     * shown, then a view-more row.
     */
    @Override
    public void onItemDismiss(int position) {
        Object item = getItem(position);
        NotificationData data = null;
        List<NotificationData> viewall = null;
        String lastKey = null;
        int viewAllPos = -1, footerPos = -1;
        boolean removeCard = false;
        String dateOfItem = null;

        // Non-notification rows such as the loader are ignored. The notification is hidden before
        // any of the map checks run.
        if (item != null && item instanceof NotificationData) {

            data = (NotificationData) item;

            if (data.getNotification() != null) {
                data.getNotification().hide();
            }
        } else {
            // A null item, from a position past the end, also returns here.
            return;
        }

        FeedData feedDataRef = FeedData.getInstance();

        // The notification's last-updated time takes precedence over the card's own date when
        // picking its month.
        if (data.getNotification() != null) {
            dateOfItem = data.getNotification().lastUpdated;
        } else {
            dateOfItem = data.getDate();
        }

        int month = TimeUtil.getMonthInDate(dateOfItem);
        int month_year = TimeUtil.getYearInDate(dateOfItem);
        // Despite its name, year holds the month for cards from the current year and 0 for earlier
        // years, and the map key is built from it.
        int year = (month_year == curYear) ? month : 0;
        lastKey = TimeUtil.getFirstDayOfMonthWithYear(year, month_year);

        // Cards of this kind are stored under FeedData's last key instead of a month key.
        if (feedDataRef.isDYKCard(data.getNotification())) {
            lastKey = (String) feedDataRef.getLastKey();
        }

        // viewall is the full list of the section, of which only the first three entries are
        // shown.
        viewall = feedDataRef.getDataRef().get(lastKey);

        int indexInViewAll = -1;
        // A card that is missing from its section's list makes the method stop before anything is
        // removed from the view.
        if (viewall != null) {
            indexInViewAll = viewall.indexOf(data);
            if (indexInViewAll == -1) {

                return;
            }

            viewall.remove(indexInViewAll); // remove from mapped data
        }

        List<NotificationData> list = getList();
        // The data list is changed first; the notify calls below describe that change to the
        // RecyclerView.
        list.remove(position); // remove from current view list

        if (viewall == null || indexInViewAll == -1) {
            notifyItemRemoved(position);
        }

        // The position where the section's third shown card should sit after the removal. For
        // example, if the card at index 1 sits at position 9, the section starts at 8 and the
        // third slot is 9+2-1=10.
        viewAllPos = position + 2 - indexInViewAll;

        // Only sections outside the first card's month are summarized, so only they get these
        // refills and footer changes.
        if (viewall != null && TimeUtil.getMonthInDate(dateOfItem) != firstMonth) {
            // With more than three left, the next hidden card slides up into the third slot and
            // the view-more count drops by one. For example, with five cards at 8 to 10 and the
            // footer at 11, dismissing index 1 at 9 inserts the old fourth card at 10 and updates
            // the footer at 9+3-1=11.
            if (viewall.size() > 3) {// add 3rd elemtent
                notifyItemRemoved(position);

                // Expanded sections already show every card, so nothing is inserted into them.
                if (!viewAllSections.contains("VIEW_MORE_" + lastKey)) {
                    list.add(viewAllPos, viewall.get(2));
                    notifyItemInserted(viewAllPos);
                }

                // After the insert, the view-more row sits one past the third card.
                viewAllPos = position + 3 - indexInViewAll;
                updateViewMore(viewAllPos, lastKey);

            } else if (viewall.size() == 3) {

                // With exactly three left, the last hidden card moves into view and the view-more
                // row is removed. For example, dismissing index 1 at 9 inserts the card at 10,
                // then removes the footer at 9+3-1=11.
                if (!viewAllSections.contains("VIEW_MORE_" + lastKey)) {
                    notifyItemRemoved(position);
                    list.add(viewAllPos, viewall.get(2));
                    notifyItemInserted(viewAllPos);

                    footerPos = position + 3 - indexInViewAll;
                    list.remove(footerPos);
                    notifyItemRemoved(footerPos);
                } else {
                    // The expanded case where the fourth card was dismissed.
                    if (indexInViewAll == 3) {
                        list.remove(position);
                        notifyItemRangeRemoved(position, 2);
                    } else {

                        notifyItemRemoved(position);
                        footerPos = position + 3 - indexInViewAll;
                        list.remove(footerPos);
                        notifyItemRemoved(footerPos);
                    }


                }


            } else {

                // An emptied section also loses the header row above it, so one range notify
                // covers the header at position-1 and the dismissed card.
                if (viewall != null && viewall.isEmpty()) {
                    footerPos = position - 1;

                    list.remove(footerPos);
                    notifyItemRangeRemoved(footerPos, 2);

                } else {
                    notifyItemRemoved(position);
                }
            }
        } else if (viewall != null) {
            notifyItemRemoved(position);
        }

        // Cards in the first card's month and year stop here without posting the dismissal event.
        // The value compared with the first month is the same year variable computed above.
        removeCard = (year == getFirstCardMonth()) && (month_year == getFirstCardYear());
        if (removeCard) {
            return;
        }

        EventBus.getDefault().post(new FeedItemDismissedEvent(data, position));
        AnalyticsLib.track("CardDismiss_Swiped");
    }

    /**
     * Decrements the count on the view-more row at pos, but only if that row belongs to this
     * month's section.
     */
    private void updateViewMore(int pos, String lastKey) {
        NotificationData dataViewAll = getList().get(pos);

        if (dataViewAll instanceof NotificationExtendedData) {
            NotificationExtendedData viewAllObj = (NotificationExtendedData) dataViewAll;
            // The id check stops a different row that has shifted into pos from being changed.
            if (viewAllObj.getId().equals("VIEW_MORE_" + lastKey)) {
                viewAllObj.setTotalCount(viewAllObj.getTotalCount() - 1);
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * Stores the item so that the scroll listener can dismiss it on the next downward scroll.
     */
    @Override
    public void onItemUnderlyingViewShown(Object underlyingViewItem) {

        this.underlyingViewItem = underlyingViewItem;

    }

    /**
     * Slides a row up from 300px below its place over 500ms.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // Only positions beyond the furthest one already animated are animated, so scrolling back
        // up shows no slide.
        if (position > lastPosition) {
            AnimatorSet animSet = new AnimatorSet();

            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(viewToAnimate, "translationY", 300f, 0f);
            objectAnimator.setDuration(500);
            objectAnimator.setTarget(viewToAnimate);

            animSet.playTogether(objectAnimator);

            animSet.start();

            lastPosition = position;
        }
    }

    /**
     * Grows the first non-pinned row from zero scale to full size over 500ms, after a 200ms delay.
     */
    private void showAnimationForNewCard(View viewToAnimate, int position) {
        int animatePos = getSmoothScrollPosition();

        // Runs only when the flag is set and this row is the one getSmoothScrollPosition returns.
        if (showAnimationAtZeroPos && position == animatePos) {

            AnimatorSet animSet = new AnimatorSet();
            viewToAnimate.setScaleX(0.0f);
            viewToAnimate.setScaleY(0.0f);
            // The flag is cleared before the animation starts, and again on end or cancel, so each
            // request animates one row at most.
            showAnimationAtZeroPos = false;
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(viewToAnimate, "scaleX", 0.0f, 1.0f);
            ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(viewToAnimate, "scaleY", 0.0f, 1.0f);

            objectAnimator.setTarget(viewToAnimate);
            objectAnimator.setDuration(500);

            objectAnimatorY.setTarget(viewToAnimate);
            objectAnimatorY.setDuration(500);

            animSet.setStartDelay(200);
            animSet.play(objectAnimator).with(objectAnimatorY);

            animSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    showAnimationAtZeroPos = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    showAnimationAtZeroPos = false;

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animSet.start();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        ((Holder) holder).clearAnimation();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        boolean isDiscover = holder instanceof DiscoverElement;
    }

    public boolean isShowAnimationAtZeroPos() {
        return showAnimationAtZeroPos;
    }

    public synchronized void setShowAnimationAtZeroPos(boolean showAnimationAtZeroPos) {
        this.showAnimationAtZeroPos = showAnimationAtZeroPos;
    }

    /**
     * Returns the first position whose type is not one of the five pinned kinds. For example,
     * [ALBUM_MATCH, DISCOVER, MESSAGE] gives 2.
     */
    public int getSmoothScrollPosition() {

        int itemCount = getItemCount();
        int pos = 0;

        // The loop covers the loader slot too. An empty list, or one with only pinned cards and no
        // loader slot, yields 0.
        for (int i = 0; i < itemCount; i++) {

            int itemViewType = getItemViewType(i);

            if (itemViewType == CARD_TYPE_ALBUM_MATCH || itemViewType == CARD_TYPE_DISCOVER || itemViewType == CARD_TYPE_RESTORE_BACKUP || itemViewType == CARD_TYPE_FACE_GROUP_PERMISSION || itemViewType == CARD_TYPE_UPLOAD_PROFILE_AVATAR) {
                continue;
            } else {
                pos = i;
                break;
            }

        }

        return pos;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }

    @Override
    public int getSwipeDirs(int position) {
        return 0;
    }

    /**
     * The recycler view kept here is needed by updateList's delayed post and by the sunset footer.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        mRecyclerView = recyclerView;
    }

    /**
     * Swaps in the list built by setData a second later and notifies at that time. The adapter
     * must be attached first.
     */
    public void updateList() {

        // The reference is read at call time, so the list swapped in is the one that exists now.
        // Later inserts into that same object still show up.
        SafeArrayList<NotificationData> newItems = backupListItems;

        mRecyclerView.postDelayed(() -> {
            listItems = newItems;
            notifyDataSetChanged();
        }, 1000);
    }

    /**
     * The reference is kept, not copied. searchIfSpecialTypes removes entries from it.
     */
    public void setNotificationDataToBeAddedLocally(ArrayList<NotificationData> notificationDataToBeAddedLocally) {
        this.notificationDataToBeAddedLocally = notificationDataToBeAddedLocally;
    }

    /**
     * Returns the card's adapter date for the fast-scroll label. Missing dates and the last five
     * positions return an empty label.
     */
    @Override
    public String getSectionName(int position) {

        // For example, with 30 items, positions 25 and beyond get no label.
        if (position >= listItems.size() - 5) {
            return "";
        }

        String id = listItems.get(position).getDateForAdapter();

        if (id == null) {
            return "";
        }

        return id;
    }

    /**
     * Every view type reports the same fixed estimate to the fast scroller.
     */
    @Override
    public int getViewTypeHeight(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int viewType) {

        return DEFAULT_HEIGHT;
    }

    public void setHeightMap(Map<Integer, Integer> heightMap) {
        this.heightMap = heightMap;
    }

    /**
     * Only the first non-null card is kept; later calls are ignored while one is set.
     */
    public void setRestoreCard(NotificationData notificationData) {

        if (restoreCardData == null) {
            restoreCardData = notificationData;
        }

    }

    /**
     * The size of the top block from the latest setData call, including any advance made for the
     * invite card.
     */
    public int getNextAvailableIndex() {
        return nextAvailableIndex;
    }

    public int getPreviousNextAvailableIndex() {
        return previousNextAvailableIndex;
    }

    /**
     * Each constructor fills exactly one view field. onBindViewHolder tests these fields in a
     * fixed order to choose how to bind.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        private FeedHeaderView header;
        private FeedElement element;
        private LoadMoreView loadingScreen;
        private ExpandFeedView expandView;
        private View swipeable;
        private ListLoadingView listLoadingView;

        public Holder(FeedHeaderView header) {
            super(header);
            this.header = header;
        }

        public Holder(FeedElement element) {
            super(element.itemView);
            this.element = element;
            // The element's inner view with the wrapper id; findViewById gives null when the
            // layout has no such view.
            swipeable = element.itemView.findViewById(R.id.wrapper);
        }

        public Holder(LoadMoreView loadingScreen) {
            super(loadingScreen);
            this.loadingScreen = loadingScreen;
        }

        public Holder(ExpandFeedView expandFeedView) {
            super(expandFeedView.itemView);
            this.expandView = expandFeedView;
        }

        public Holder(ListLoadingView listLoadingView) {
            super(listLoadingView);
            this.listLoadingView = listLoadingView;
        }

        public FeedHeaderView getHeader() {
            return header;
        }

        public void setHeader(FeedHeaderView header) {
            this.header = header;
        }

        public FeedElement getElement() {
            return element;
        }

        public void setElement(FeedElement element) {
            this.element = element;
        }

        public LoadMoreView getLoadingScreen() {
            return loadingScreen;
        }

        public void setLoadingScreen(LoadMoreView loadingScreen) {
            this.loadingScreen = loadingScreen;
        }

        public ExpandFeedView getExpandView() {
            return expandView;
        }

        public void setExpandView(ExpandFeedView expandView) {
            this.expandView = expandView;
        }

        public View getSwipeable() {
            return swipeable;
        }

        public void setSwipeable(View swipeable) {
            this.swipeable = swipeable;
        }

        public void clearAnimation() {
            itemView.clearAnimation();
        }

    }
}
