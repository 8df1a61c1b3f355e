/*
 * Shows an album's activity notifications as cards in a RecyclerView, or, in their place, one
 * expanded first-time card (swap or view-and-share) inside firstTimeWrapper. The host calls
 * setData with the album, its assets, the selection, the matched friends and the mode flags, and
 * that call decides which of the two is built. getCardsData runs a background task that reads this
 * album's Notification rows, turns the valid ones into ActivityData, counts suggestions,
 * activities and unread items, and marks the album's notifications read; its UI-thread half then
 * fills the adapter or switches to an expanded card. The expanded cards get their photos from
 * setFilterData, which sorts the assets off the main thread and hands the result to the view at
 * child 0 of firstTimeWrapper. Event-bus events, registered for only while the view exists, reload
 * the cards through loadData or refreshPhotos, and onStop cancels any running task.
 */
package com.brivora.shoto.fragments.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.brivora.shoto.AlbumMatchActivity;
import com.brivora.shoto.DetailViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.ActivityData;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.adapters.lists.notifications.ActivityListAdapter;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.interfaces.ActivitiesFragmentsCallback;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SafeArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPrivacyChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPublicEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumUnsharedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsHideEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsUnhideEvent;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.FacesHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FacesUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.OpenAllActivitiesTab;
import com.brivora.shoto.lib.eventbus.events.ShareUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.SingleImageSharedEvent;
import com.brivora.shoto.lib.eventbus.events.activities.UnreadActivitiesCountEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.NotificationPresenter;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PhotoSorter;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.presenter.BaseAllPhotosPresenter;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.FirstTimeShareAlbumActivityView;
import com.brivora.shoto.views.FirstTimeSwapAlbumActivityView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses can change the layout, the suggestion kinds and the notification queries by
 * overriding the protected hooks below.
 */
public class ActivitiesFragment extends AbstractFragment {

    /**
     * Set on the first onResume, after refreshPermissionsView has already called getData, so that
     * first getData does nothing and the first load comes from setData; later resumes reload.
     */
    private boolean mIsCreated = false;

    BaseRecyclerView recyclerView;
    BaseTextView tvNewActivityCards;
    View emptyView;

    ViewGroup rootView;
    ActivityListAdapter adapter;
    /**
     * Running background tasks, kept so stopAsyncTask can cancel them; the cards and filter tasks
     * clear their own field when they finish.
     */
    VoidTask cardsTask;
    VoidTask unreadCardsTask;
    VoidTask filterTask;
    /**
     * Supplied by setData; the filter task replaces assets and matchedFriends with new lists for
     * the view-and-share card.
     */
    List<AssetInterface> assets;
    SetNotifier<AssetInterface> selectedAssets;
    List<Model> matchedFriends;
    ActivitiesFragmentsCallback activitiesFragmentsCallback;

    /**
     * While true, the new-activities pill is not shown, because on the first load every card is
     * new; each finished cards task sets it to false.
     */
    protected boolean firstAsyncRun = true;

    ViewGroup firstTimeWrapper;

    Album album;

    /**
     * Mode flags from setData: either of the first two makes getData and getCardsData build an
     * expanded card instead of the list; resetExpandedViewVisibility clears all three.
     */
    boolean showSwapFullView;
    boolean showViewShareFullView;
    boolean showTagShareFullView;

    boolean forceOpenActivitiesTab = false;

    /**
     * Set after the first setData, so openActivitiesTab acts on the first call only.
     */
    boolean dontOpenActivitiesTab = false;
    /**
     * Counts handed to the expanded card; after a load that yields a single card of type 6, get >
     * 0 picks the swap card and get == 0 picks the share card.
     */
    int give;
    int get;

    boolean newCardsIsHidden = true;

    /**
     * Created in setupViews; used to delay and merge reloads when notifications arrive.
     */
    Handler handler;

    boolean shouldMarkReadToAllNotifications = false;

    /**
     * The view-and-share filter only looks up a notification when this is non-empty.
     */
    String notificationId = "";

    /**
     * Reset and counted on the background thread, then read in onPostExecute and passed to
     * DetailViewActivityNew.
     */
    int activitiesCount = 0;
    int suggestionsCount = 0;

    String TAG = getClass().getSimpleName();

    /**
     * Ids of the notifications behind the expanded cards, kept so getData can rebuild the same
     * card on a later resume.
     */
    String swappableJournalNotificationId = null;
    String faceTaggedPhotosNotificationId = null;

    /**
     * Class name of the screen that opened this one; AlbumMatchActivity's name makes
     * openActivitiesTab switch tabs.
     */
    String comingFrom;

    /**
     * Notification kinds counted as suggestions; all other kinds count as activities.
     */
    List<String> suggestionsCardsKinds = new ArrayList<>();

    /**
     * Held in a field so removeCallbacks can find the same instance that postDelayed queued.
     */
    Runnable runnableLoadNewNotifications = this::getCardsData;

    /**
     * Makes collapseAppBar run only once per fragment instance.
     */
    boolean appBarIsExpandedOnce = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(getLayout(), container, false);

        setupViews(rootView);

        // Registered here and unregistered in onDestroyView, so event handlers only run while the
        // views they touch exist.
        EventBus.getDefault().register(this);

        setupSuggestionCardKinds();

        return rootView;
    }

    protected int getLayout() {
        return R.layout.fragment_album_activities;
    }

    protected void setupSuggestionCardKinds() {
        suggestionsCardsKinds.add(States.notificationType.swappable_journal.value());
        suggestionsCardsKinds.add(States.notificationType.face_tagged_photos.value());
        suggestionsCardsKinds.add(States.notificationType.swappable_journal.value());
        suggestionsCardsKinds.add(States.notificationType.faces_found.value());
        suggestionsCardsKinds.add(States.notificationType.new_photos_added.value());
    }

    @Override
    public void onResume() {
        super.onResume();
        // getData runs inside this call, before mIsCreated is set below.
        refreshPermissionsView();

        if (!mIsCreated) {
            mIsCreated = true;
        }
    }

    @Override
    public void onStop() {
        // Tasks are cancelled before the stop completes so a late result does not update a stopped
        // screen.
        stopAsyncTask();
        super.onStop();
    }

    public void stopAsyncTask() {

        if (cardsTask != null) cardsTask.cancel(true);

        if (unreadCardsTask != null) unreadCardsTask.cancel(true);

        if (filterTask != null) filterTask.cancel(true);

    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    protected void refreshPermissionsView() {
        try {
            // A failure in the permission check is reported instead of thrown, so getData below
            // still runs.
            PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsStorage());
        }catch (Exception e){
            ExceptionHandler.sendException(e);
        }

        getData();
    }

    @Override
    protected void setupViews(ViewGroup rootView) {

        super.setupViews(rootView);

        // The expanded card, when present, is always added at child 0 of this wrapper; the
        // is*Showing checks and setFirstTimeCardData look only there.
        firstTimeWrapper = (FrameLayout) rootView.findViewById(R.id.firstTimeWrapper);

        tvNewActivityCards = rootView.findViewById(R.id.tv_new_activities_card);

        // Starts the new-activities pill scaled to zero; it only grows again from
        // toggleNewCards(false).
        toggleNewCards(true);

        emptyView = rootView.findViewById(R.id.empty_view);

        recyclerView = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);


        recyclerView.addItemDecoration(new StickyFooterItemDecoration());

        recyclerView.setVisibility(View.GONE);


        //adapter
        adapter = new ActivityListAdapter(rootView.getContext(), recyclerView, null);
        recyclerView.setAdapter(adapter);

        // Makes the list visible and hides the empty view, overriding the GONE set just above
        // until a load decides otherwise.
        showEmptyView(false);

        setClicks();

        // Built on the main thread, where onCreateView runs, so the delayed reloads run there too.
        handler = new Handler();
    }


    protected void setClicks() {
        tvNewActivityCards.setOnClickListener(view -> {

            // The scroll to the top waits 300 ms, the same length as the pill's shrink animation
            // started below.
            recyclerView.postDelayed(()->recyclerView.smoothScrollToPosition(0), 300);

            toggleNewCards(true);
        });

    }

    protected void markReadToAllNotifications() {

    }


    /**
     * The animation runs unless both the swap and the share flags are set; the pill is shown only
     * when the list is scrolled past its first item, since at the top the new cards are already in
     * sight.
     */
    protected void toggleNewCards(boolean hide) {

        newCardsIsHidden = hide;

        if (!showSwapFullView || !showViewShareFullView) {

            if (hide) {
                tvNewActivityCards.animate()
                        .scaleY(0f)
                        .scaleX(0f)
                        .setDuration(300)
                        .start();

            } else {
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() > 0) {
                    tvNewActivityCards.animate()
                            .scaleY(1f)
                            .scaleX(1f)
                            .setDuration(300)
                            .start();
                }
            }
        }
    }


    protected void getData() {
        // Does nothing before the first onResume; then rebuilds whichever expanded card is
        // flagged, or else reloads the card list.
        if (mIsCreated) {
            // get activities and suggestion cards data
            if (showSwapFullView) {
                setupForFirstTimeSwap(swappableJournalNotificationId);
            } else if (showViewShareFullView) {
                setupForFirstTimeShare(faceTaggedPhotosNotificationId);
            } else {
                getCardsData();
            }
        }
    }


    protected List<Photo> getTaggedPhotos(Notification notification) {

        // Limits the search to active photos of the signed-in user whose PhotoId is among the
        // notification's items.
        String userId = Constants.user_id();

        // The items go through a set first, so an id listed twice is searched once.
        return ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active' AND UserId = '"+userId+"'", new ModelUtil.ParamsList(JsonUtil.toSet(notification.getItems())));
    }


    /**
     * Builds the data for the expanded card: the background half picks and sorts the assets, the
     * UI half turns them into PhotoAdapterData and passes it to the card; without an album nothing
     * is done.
     */
    protected void setFilterData() {

        // photos sorting
        if (album == null) {
            return;
        }

        filterTask = new VoidTask() {

            HashArrayList<Object, AssetInterface> sortedPhotosList;
            List<Object> photosSortKeys = new ArrayList<>();
            List<Model> data = new ArrayList<>();

            PhotoAdapterData photoAdapterData;


            @Override
            protected Void doInBackground(Void... params) {

                // Get photos if firstTimeCard is view and share
                if (showViewShareFullView && !TextUtils.isEmpty(notificationId)) {



                    Notification notification = new Select()
                            .from(Notification.class)
                            .where("NotificationId = ?", notificationId)
                            .executeSingle();


                    if (notification != null ) {

                        assets = new ArrayList<>();

                        List<Photo> taggedPhotos = getTaggedPhotos(notification);

                        if(taggedPhotos != null) {

                            assets.addAll(taggedPhotos);
                        }

                        // Every tagged photo starts selected; the old selection is replaced, not
                        // merged.
                        selectedAssets.clear();

                        selectedAssets.addAll(assets);

                        Model friend = null;

                        // The first matched friend whose id equals the notification's subject is
                        // kept: Friend rows are compared by otherId and Contact rows by contactId.
                        for (Model contact: matchedFriends) {

                            if ((contact instanceof Friend && ((Friend) contact).otherId.equals(notification.subjectId))
                                            || (contact instanceof Contact && ((Contact) contact).contactId.equals(notification.subjectId))) {
                                friend = contact;
                                break;
                            }
                        }

                        // With no match among matchedFriends, the notification's own friend is
                        // used.
                        if (friend == null) {
                            friend = notification.getFriend();
                        }

                        // The card then works with exactly one friend, and all tagged photos count
                        // as given with none to get.
                        matchedFriends = new ArrayList<>();

                        matchedFriends.add(friend);

                        give = assets.size();
                        get = 0;

                    } else {

                        // Keeps only assets whose isUsers() is true: for [a (user), b, c (user)]
                        // assets becomes [a, c]. Reassigning assets inside the loop does not
                        // disturb it, since the for-each keeps the iterator of the list it started
                        // with; an empty list leaves assets as it was.
                        List<AssetInterface> photos = new ArrayList<>();

                        for (AssetInterface asset : assets) {

                            if (asset.isUsers()) {
                                photos.add(asset);
                            }

                            assets = photos;

                        }
                    }

                } else {

                    // Same filter as above, used for the swap card and for view-and-share without
                    // a notification id.
                    List<AssetInterface> photos = new ArrayList<>();

                    for (AssetInterface asset : assets) {

                        if (asset.isUsers()) {
                            photos.add(asset);
                        }

                        assets = photos;

                    }
                }

                // photosSortKeys and data are passed in here and photosSortKeys is read again in
                // onPostExecute, so the sorter's keys reach the adapter data through it.
                sortedPhotosList = PhotoSorter.getInstance().sortByFilter(0, assets, photosSortKeys, new ArrayList<>(), new HashArrayList<>(), false, album, data, null, null);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // Built on the UI thread after sorting, then handed to the card at child 0.
                photoAdapterData = new BaseAllPhotosPresenter().getPhotoAdapterData(sortedPhotosList, photosSortKeys, 0, assets, 0);

                setFirstTimeCardData(photoAdapterData);

                // Clearing the field marks the filter as finished for stopAsyncTask.
                filterTask = null;
            }
        };

        filterTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());

    }


    /**
     * True only when the wrapper's first child is the swap card; an empty wrapper gives false.
     */
    protected boolean isFirstTimeSwapShowing() {
        if (firstTimeWrapper.getChildCount() > 0) {
            return firstTimeWrapper.getChildAt(0) instanceof FirstTimeSwapAlbumActivityView;
        }

        return false;
    }


    protected boolean isFirstTimeViewAndShareShowing() {
        if (firstTimeWrapper.getChildCount() > 0) {
            return firstTimeWrapper.getChildAt(0) instanceof FirstTimeShareAlbumActivityView;
        }

        return false;
    }


    /**
     * Returns false when the flagged card is already the one shown, so setupForFirstTimeSwap keeps
     * the existing view and does not rerun the filter.
     */
    protected boolean shouldRefreshFirstTimeView() {
        if (showSwapFullView && isFirstTimeSwapShowing()) {
            return false;
        }

        if (showViewShareFullView && isFirstTimeViewAndShareShowing()) {
            return false;
        }
        return true;
    }


    protected void setFirstTimeCardData(PhotoAdapterData photoAdapterData) {

        // If the wrapper was emptied while the filter ran, the sorted data is dropped.
        if (firstTimeWrapper.getChildCount() > 0) {

            View childView = firstTimeWrapper.getChildAt(0);

            // The share view extends the swap view, so either full view takes the data here.
            if (childView instanceof FirstTimeSwapAlbumActivityView) {
                ((FirstTimeSwapAlbumActivityView) childView).setData(album, assets, selectedAssets, photoAdapterData, matchedFriends, give, get);
            }
        }
    }


    /**
     * Tag-share mode narrows the list to faces_found notifications; otherwise the thirteen listed
     * kinds are loaded.
     */
    protected String getActivityNotificationKinds() {

        if (showTagShareFullView) {
            return ModelUtil.makeQuery(new String[]{
                    States.notificationType.faces_found.value()
            });

        } else {
            return ModelUtil.makeQuery(new String[]{
                    States.notificationType.photosAdded.value(),
                    States.notificationType.albumInvite.value(),
                    States.notificationType.sharedPhoto.value(),
                    States.notificationType.sharedTaggedPhotos.value(),
                    States.notificationType.swappable_journal.value(),
                    States.notificationType.sharedPhotosAction.value(),
                    States.notificationType.new_photos_added.value(),
                    States.notificationType.request_new_photos.value(),
                    States.notificationType.face_tagged_photos.value(),
                    States.notificationType.faces_found.value(),
                    States.notificationType.photoLike.value(),
                    States.notificationType.photoComment.value(),
                    States.notificationType.mediaCreated.value()

            });
        }
    }

    protected String getActivityNotificationsWhereClause() {

        // Matches notifications in the valid or updated state, of the chosen kinds, aimed at this
        // album and of type activity; album must be non-null here.
        return "UpdatedRecently IN (" +
                validUpdatedRecently() +
                ") AND (" +
                "Kind IN (" + getActivityNotificationKinds() + ")) AND TargetId = '" + album.albumId + "' AND Type = 'activity'";
    }

    protected String validUpdatedRecently() {
        return ModelUtil.makeQuery(new String[]{String.valueOf(States.notificationState.valid.value()),
                String.valueOf(States.notificationState.updated.value())});
    }

    /**
     * Adds a Read filter: true gives Read = '1' and false gives Read = '0';
     * getUnreadActivityNotifications passes false.
     */
    protected String getActivityNotificationsWhereClause(boolean unread) {

        return getActivityNotificationsWhereClause() + " AND Read = '" + (unread ? 1 : 0) + "'";

    }

    /**
     * Rows come back newest first by LastUpdated.
     */
    protected List<Notification> getActivityNotifications() {
        String whereClause = getActivityNotificationsWhereClause();

        return new Select()
                .from(Notification.class)
                .where(whereClause)
                .orderBy("LastUpdated DESC")
                .execute();
    }

    protected List<Notification> getUnreadActivityNotifications() {
        String whereClause = getActivityNotificationsWhereClause(false);

        return new Select()
                .from(Notification.class)
                .where(whereClause)
                .orderBy("LastUpdated DESC")
                .execute();
    }


    /**
     * Loads the card list; it returns at once while either expanded card is flagged or no album is
     * set, and the list is then shown only after the flags are cleared.
     */
    protected void getCardsData() {


        // if first time expanded view to show dont load the Activities cards. we
        // will load activities cards if ViewShareFullView is hidden
        boolean firstTimeViewShowing = false;

        if (showSwapFullView || showViewShareFullView) {
            firstTimeViewShowing = true;
        }

        if (album == null || firstTimeViewShowing) {
            return;
        }

        cardsTask = new VoidTask() {

            SafeArrayList<ActivityData> list;


            int unreadNotifications = 0;

            @Override
            protected Void doInBackground(Void... params) {

                // The list and both shared counters start over on every run, so a reload does not
                // add to the previous counts.
                list = new SafeArrayList<>();

                suggestionsCount = 0;
                activitiesCount = 0;

                List<Notification> allActivitiesData = getActivityNotifications();

                // With no rows the list stays empty, and onPostExecute shows the empty view.
                if (allActivitiesData.size() <= 0) {
                    return null;
                }

                // newest first
                Collections.sort(allActivitiesData, (lhs, rhs) -> rhs.lastUpdated.compareTo(lhs.lastUpdated));

                for (Notification notification : allActivitiesData) {

                    // Only notifications whose presenter reports them valid become cards or count
                    // toward any total.
                    NotificationPresenter notificationPresenter = new NotificationPresenter(notification, 1);

                    if (notificationPresenter.isValid()) {
                        list.add(new ActivityData(notification, notificationPresenter));

                        // For valid kinds faces_found, photoLike and new_photos_added this ends
                        // with suggestionsCount 2 and activitiesCount 1.
                        if (isSuggestionCard(notification.getKind())) {
                            suggestionsCount++;
                        } else {
                            activitiesCount++;
                        }

                        if (notification.unread()) {
                            unreadNotifications++;
                        }
                    }

                }

                // Marks every unread notification of this album as read, including rows with a
                // NULL Read and kinds not shown here; unreadNotifications was counted before this,
                // so the UI still learns how many were new.
                if (unreadNotifications > 0) {
                    String where = "(Read IS NULL OR Read = 0) AND TargetId = ?";

                    new Update(Notification.class).set("Read = 1")
                            .where(where, album.albumId)
                            .execute();
                }

                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    // A lone card of type 6 replaces the list with an expanded card; in this
                    // branch the adapter, the counters, the unread event and the clearing of
                    // cardsTask are all skipped.
                    if (list.size() == 1 && list.get(0).getType() == 6) {

                        if (get > 0) {
                            swappableJournalNotificationId = list.get(0).getNotification().getNotificationId();
                            setupForFirstTimeSwap(swappableJournalNotificationId);

                        } else if (get == 0) {
                            notificationId = list.get(0).getNotification().notificationId;

                            faceTaggedPhotosNotificationId = notificationId;

                            // Setting the flag makes later getData calls rebuild the share card
                            // and makes getCardsData return early.
                            showViewShareFullView = true;
                            setupForFirstTimeShare(faceTaggedPhotosNotificationId);
                        }


                    } else {

                        if (list != null && !list.isEmpty()) {
                            showEmptyView(false);

                            if (firstTimeWrapper != null) {
                                firstTimeWrapper.setVisibility(View.GONE);
                            }

                            // The adapter gets the new list 300 ms later, after the visibility
                            // changes above.
                            recyclerView.postDelayed(() -> adapter.setData(list), 300);

                            // On a reload with 3 unread cards the pill reads "3 " followed by the
                            // new-activities text; toggleNewCards(false) shows it only if the user
                            // has scrolled down.
                            if (!firstAsyncRun) {

                                if (unreadNotifications > 0) {
                                    tvNewActivityCards.setText(unreadNotifications + " " + Util.getString(R.string.new_activities));
                                    toggleNewCards(false);
                                }
                            }

                            showActivityCounter(unreadNotifications);

                        } else {
                            showEmptyView(true);
                        }

                        if (getContext() instanceof DetailViewActivityNew) {
                            ((DetailViewActivityNew) getContext()).setEventDataFromActivityFragment(suggestionsCount, activitiesCount);
                        }

                        cardsTask = null;

                        // Other screens learn the unread count from this event; it is posted even
                        // when the list is empty.
                        EventBus.getDefault().post(new UnreadActivitiesCountEvent(unreadNotifications));
                    }

                    // Cleared after any finished run, including one that opened an expanded card.
                    firstAsyncRun = false;
                }catch(Exception e){
                    ExceptionHandler.sendException(e);
                }
            }
        };

        cardsTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Only raises the host's counter: with the host at 2 and 5 unread it becomes 5, with the host
     * at 5 and 3 unread it stays 5.
     */
    protected void showActivityCounter(int unreadNotifications) {

        if (getActivity() instanceof DetailViewActivityNew) {
            DetailViewActivityNew activitiesTabbedView = (DetailViewActivityNew) getActivity();

            if (activitiesTabbedView.getActivitiesCount() < unreadNotifications) {
                activitiesTabbedView.updateActivitiesCount(unreadNotifications);
            }
        }

    }


    protected void showEmptyView(boolean show) {
        if (show) {
            recyclerView.setVisibility(View.GONE);

            emptyView.setVisibility(View.VISIBLE);

        } else {
            recyclerView.setVisibility(View.VISIBLE);

            emptyView.setVisibility(View.GONE);
        }

    }


    protected void setupForFirstTimeSwap(String notificationId) {

        // Returns at once if the swap card is already at child 0, so repeated getData calls do not
        // rebuild it.
        if(isFirstTimeSwapShowing()){
            return;
        }

        showEmptyView(false);

        // Without an inflated view there is nothing to show the card in, so the host activity is
        // closed.
        if (rootView == null) {

            if(getActivity()!= null){
                getActivity().finish();
            }

            return;
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        if (firstTimeWrapper != null) {

            firstTimeWrapper.setVisibility(View.VISIBLE);

            if (shouldRefreshFirstTimeView()) {
                firstTimeWrapper.removeAllViews();

                FirstTimeSwapAlbumActivityView firstTimeSwapView = new FirstTimeSwapAlbumActivityView(firstTimeWrapper.getContext());
                firstTimeSwapView.setNotificationId(notificationId);

                // The card must be at child 0 before setFilterData runs, because
                // setFirstTimeCardData delivers the sorted data to that child.
                firstTimeWrapper.addView(firstTimeSwapView, 0);

                setFilterData();

                // Onboarding type 0 is used for the swap card, 2 for the share card and 1 for
                // tag-share mode.
                showOnBoardingDialog(0);

                EventProperties properties = new EventProperties(
                        "type", Util.getString(R.string.share_and_get)
                );
                AnalyticsLib.track("expandedcardviewed", properties);
            }
        }
    }

    protected void collapseAppBar() {
        // Collapses the host's app bar once, and only when the tab was forced open.
        if (getActivity() instanceof DetailViewActivityNew && !appBarIsExpandedOnce && forceOpenActivitiesTab) {
            appBarIsExpandedOnce = true;

            ((DetailViewActivityNew) getActivity()).getAppBar().setExpanded(false, true);
        }
    }

    /**
     * Unlike the swap path, this does not consult shouldRefreshFirstTimeView; the early return
     * below is what stops a rebuild when the share card is already shown.
     */
    protected void setupForFirstTimeShare(String notificationId) {
        if(isFirstTimeViewAndShareShowing()){
            return;
        }

        showEmptyView(false);

        if (rootView == null) {

            if(getActivity()!= null){
                getActivity().finish();
            }

            return;
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        if (firstTimeWrapper != null) {
            // Any previous card is removed so the share card is the only child.
            firstTimeWrapper.removeAllViews();
            firstTimeWrapper.setVisibility(View.VISIBLE);

            FirstTimeShareAlbumActivityView firstTimeShareView = new FirstTimeShareAlbumActivityView(rootView.getContext());
            firstTimeShareView.setNotificationId(notificationId);

            firstTimeWrapper.addView(firstTimeShareView, 0);

            setFilterData();

            showOnBoardingDialog(2);

            EventProperties properties = new EventProperties(
                    "type", Util.getString(R.string.view_and_share)
            );
            AnalyticsLib.track("expandedcardviewed", properties);

        }

    }


    /**
     * Must be called after onCreateView: the list path and both card paths close the host activity
     * when rootView is still null. The flags choose the swap card, then the share card, then the
     * card list, in that order of priority.
     */
    public void setData(String comingFrom, Album album, List<AssetInterface> assets, SetNotifier<AssetInterface> selectedAssets, List<Model> matchedFriends, int give, int get, boolean forceOpenActivitiesTab, boolean showSwapFullView, boolean showViewShareFullView, boolean showTagShareFullView, String notificationId) {

        this.comingFrom = comingFrom;

        this.album = album;

        this.assets = assets;

        this.selectedAssets = selectedAssets;

        this.matchedFriends = matchedFriends;

        this.give = give;

        this.get = get;

        this.notificationId = notificationId;

        this.showSwapFullView = showSwapFullView;

        this.showViewShareFullView = showViewShareFullView;

        this.showTagShareFullView = showTagShareFullView;

        this.forceOpenActivitiesTab = forceOpenActivitiesTab;


        if (showSwapFullView) {

            swappableJournalNotificationId = notificationId;
            setupForFirstTimeSwap(swappableJournalNotificationId);

        } else if (showViewShareFullView) {

            faceTaggedPhotosNotificationId = notificationId;
            setupForFirstTimeShare(faceTaggedPhotosNotificationId);


        } else {


            if (rootView == null) {

                if(getActivity()!= null){
                    getActivity().finish();
                }

                return;
            }

            if (firstTimeWrapper != null) {
                // Leaving the expanded mode removes the old card and shows the list before
                // reloading it.
                firstTimeWrapper.removeAllViews();
                firstTimeWrapper.setVisibility(View.GONE);
            }

            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }

            getCardsData();

        }

        // Tag-share mode still loads the list, narrowed to faces_found by
        // getActivityNotificationKinds, and adds its onboarding prompt.
        if (showTagShareFullView) {
            showOnBoardingDialog(1);
        }

        openActivitiesTab();
        // Set after the call so later setData calls never switch tabs again.
        dontOpenActivitiesTab = true;

    }

    protected void openActivitiesTab() {
        if (dontOpenActivitiesTab) {
            return;
        }

        // Switches tabs when forced or when opened from AlbumMatchActivity, collapsing the app bar
        // first.
        if (forceOpenActivitiesTab || (comingFrom != null && comingFrom.equals(AlbumMatchActivity.class.getName()))) {

            collapseAppBar();

            OpenAllActivitiesTab event = new OpenAllActivitiesTab();

            EventBus.getDefault().post(event);
        }
    }


    protected void showOnBoardingDialog(int onBoardingType) {
        // Onboarding is shown only when the host activity implements ActivitiesFragmentsCallback.
        if (activitiesFragmentsCallback != null) {
            activitiesFragmentsCallback.showOnBoarding(onBoardingType);
        }
    }

    /**
     * Single entry point for event-driven reloads, so subclasses can change what a reload does.
     */
    protected void loadData() {
        getCardsData();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The callback is kept only when the host implements it; otherwise it stays null and
        // onboarding is skipped.
        if (context instanceof ActivitiesFragmentsCallback) {
            activitiesFragmentsCallback = (ActivitiesFragmentsCallback) context;
        }
    }

    protected Boolean albumMatches(String albumId) {
        // False if either id is null, so events for unknown or missing albums are ignored.
        return albumId != null && album != null && album.albumId != null && album.albumId.equals(albumId);
    }

    protected void refreshPhotos(String albumId) {
        if (albumMatches(albumId)) {
            // The reload is posted to the UI thread so the task starts there, whatever thread
            // delivered the event.
            ThreadUtil.postToUiThread(() -> {
                loadData();
            });
        }
    }


    public void onEvent(NotificationCreatedEvent event) {

        // Only notifications aimed at this album trigger a reload.
        if (album != null && event.getNotification().targetId.equals(album.albumId)) {
            // Pending reloads are dropped and one is queued 500 ms out: three events 200 ms apart
            // give a single load 500 ms after the last.
            handler.removeCallbacks(runnableLoadNewNotifications);
            handler.postDelayed(runnableLoadNewNotifications, 500);
        }
    }


    public void onEvent(AssetsHideEvent event) {
        // A hide reloads only when every hidden asset is one of this album's assets; an unhide
        // always reloads.
        if (assets != null && assets.containsAll(event.getAssets())) {
            loadData();
        }
    }


    public void onEvent(AssetsUnhideEvent event) {
        loadData();
    }

    public void onEvent(FriendsHiddenEvent event) {
        loadData();
    }

    public void onEvent(FriendsUnhiddenEvent event) {
        loadData();
    }

    public void onEvent(FacesHiddenEvent event) {
        loadData();
    }

    public void onEvent(FacesUnhiddenEvent event) {
        loadData();
    }

    public void onEvent(AlbumPhotosChangedEvent event) {
        refreshPhotos(event.getAlbumId());
    }

    public void onEvent(AlbumPrivacyChangedEvent event) {
        refreshPhotos(event.getAlbumId());
    }

    public void onEvent(AlbumViewersChangedEvent event) {
        // A viewer change leaves expanded mode so the reload below can build the list; the old
        // card stays until a load with cards hides the wrapper.
        showTagShareFullView = false;
        resetExpandedViewVisibility();

        refreshPhotos(event.getAlbum().albumId);
    }


    public void onEvent(AlbumUnsharedEvent event) {
        refreshPhotos(event.getAlbumId());
    }


    public void onEvent(AlbumPublicEvent event) {

        if (event.getSuccess()) {
            refreshPhotos(event.getAlbumId());
        }
    }


    public void onEvent(ElementRequestedEvent event) {

        LogUtil.controlledLog("NOX", "Album Activity Tab got ElementRequestedEvent");

        // The requested element's id is treated as an album id, so only requests for this album
        // reload.
        refreshPhotos(event.getElementId());
        boolean success = event.getSuccess();

    }

    public void onEvent(SingleImageSharedEvent event) {

        Boolean matched = false;

        // Looks for the shared image among this album's assets; the first match ends the search.
        for (AssetInterface asset : assets) {
            if (asset.getAssetId().equals(event.getAssetId())) {
                matched = true;
                break;
            }
        }

        if (album != null && matched) {
            // Clears the expanded-mode flags so the reload shows the card list.
            resetExpandedViewVisibility();
            refreshPhotos(album.albumId);
        }
    }


    public void onEvent(ShareUpdatedEvent event) {
        if (albumMatches(event.getAlbumId())) {
            refreshPhotos(event.getAlbumId());
        }
    }

    public void onEvent(AssetsDeletedEvent event) {

        // Reloads only when the deleted asset carries an album id equal to this album's.
        if (album != null && event.getAsset() != null && event.getAsset().getAlbumId() != null && event.getAsset().getAlbumId().equals(album.albumId)) {
            refreshPhotos(event.getAsset().getAlbumId());
        }

    }


    /**
     * Clears the mode flags only; views change on the next load.
     */
    public void resetExpandedViewVisibility() {

        showViewShareFullView = false;

        showTagShareFullView = false;

        showSwapFullView = false;
    }


    /**
     * Exact string match against suggestionsCardsKinds; a kind not listed counts as an activity.
     */
    protected boolean isSuggestionCard(String kind) {
        return suggestionsCardsKinds.contains(kind);
    }

}
