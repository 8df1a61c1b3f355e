/*
 * Shows the home feed as a RecyclerView of notification cards grouped into sections, built from
 * the shared FeedData store. Loading runs in stages: loadAsyncLocalNotifications queues a
 * FeedDataImporterTask, a FeedDataFetchedEvent either refreshes the permissions view or sets a
 * flag that the repeating adapterSortRunnable picks up, and sortAndSetData then builds the section
 * list in a background task and hands it to the adapter. Adapter redraws are deferred:
 * refreshAdapter only sets shouldRefreshData, and a later TimerEvent calls updateList. Event bus
 * handlers keep the list in step with created, deleted, updated, hidden and unhidden items. The
 * fragment also manages the permissions prompt, a new-cards banner, the collapsing app bar and
 * pull-to-refresh.
 */
package com.brivora.shoto.fragments;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fenchtose.tooltip.Tooltip;
import com.google.android.material.appbar.AppBarLayout;
import com.brivora.shoto.AbstractAppCompatActivity;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.FeedData;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.adapters.lists.data.NotificationExtendedData;
import com.brivora.shoto.adapters.lists.notifications.ShotoFeedAdapter;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.interfaces.FeedItemTouchHelperCallbacks;
import com.brivora.shoto.interfaces.JoinEnvelopeCallback;
import com.brivora.shoto.interfaces.ViewMoreCallback;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SafeArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetsHideEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsUnhideEvent;
import com.brivora.shoto.lib.eventbus.events.DemoUndoButtonClickedEvent;
import com.brivora.shoto.lib.eventbus.events.FacebookConnectedEvent;
import com.brivora.shoto.lib.eventbus.events.FacesAlbumFoundEvent;
import com.brivora.shoto.lib.eventbus.events.FacesHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FacesUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FeedDataAllFetchedEvent;
import com.brivora.shoto.lib.eventbus.events.FeedDataFetchedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.ListItemRemovedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationMarkAllReadEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.StopListLoadingEvent;
import com.brivora.shoto.lib.eventbus.events.SwapLoopCompleteEvent;
import com.brivora.shoto.lib.eventbus.events.storage.ContactsAndStoragePermissionEvent;
import com.brivora.shoto.lib.eventbus.events.timer.TimerEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.presenter.CustomNotificationController;
import com.brivora.shoto.threads.queues.LongQueue;
import com.brivora.shoto.threads.queues.NotificationFetchQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.AsyncTaskImmediateExecutor;
import com.brivora.shoto.threads.queues.executors.FeedDataFetchExecutor;
import com.brivora.shoto.threads.queues.executors.FeedSectionFetchExecutor;
import com.brivora.shoto.threads.tasks.FeedDataForSectionTask;
import com.brivora.shoto.threads.tasks.FeedDataImporterTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.ContactsImporter;
import com.brivora.shoto.threads.workers.NotificationWorker;
import com.brivora.shoto.views.BounceLoadingView;
import com.brivora.shoto.views.BouncingLogoHeaderView;
import com.brivora.shoto.views.PermissionsInfoView;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.dialogs.contextual.NewPostDialog;
import com.brivora.shoto.views.refreshLayout.ShotoSmoothRefreshLayout;
import com.brivora.shoto.views.share.ShareViewGroup;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.brivora.shoto.views.toolTips.ToolTipSmallView;
import com.brivora.shoto.views.tutorials.AddFriendsDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import me.dkzwm.widget.srl.SmoothRefreshLayout;

/**
 * Implements ViewMoreCallback so the adapter can expand or collapse a section and report bound
 * positions, and JoinEnvelopeCallback so joining an envelope opens the event screen.
 */
public class ShotoFeedFragment extends AbstractFragment implements ViewMoreCallback, JoinEnvelopeCallback {
    /**
     * Used as 3000 ms both for the polling interval of adapterSortRunnable and for the delay
     * before refreshItems after a pull, so the refresh header stays up at least that long.
     */
    private static final int MIN_TIME_TO_SHOW_LOADER = 3000;
    RecyclerView.SmoothScroller smoothScroller;
    ShotoFeedAdapter adapter;
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    BounceLoadingView loadingView;
    /**
     * Running total shown in the new-cards banner; showNewCardsMessage adds each batch to it and
     * hideNewCardsMessage sets it back to zero.
     */
    AtomicInteger newCardsCount = new AtomicInteger(0);
    ViewGroup rootView;
    /**
     * Holds the VIEW_MORE_ keys of expanded sections; passed to every adapter.setData call and
     * checked by calculateItems to lift the three-card limit.
     */
    Set<Object> viewAllSections;
    BaseTextView newCardsText;
    View newCardsTextWrapper;
    LinearLayout emptyView;
    /**
     * Keys already placed into the list being built. addItem uses it to drop duplicates,
     * calculateItems clears it at the start of each build, and the delete handler uses it to skip
     * ids not in the current list.
     */
    Set<Object> addedIds = Collections.synchronizedSet(new HashSet<>());
    Tooltip tooltip;
    boolean shouldShowToolTip = true;
    /**
     * Month and year of the newest feed notification, set by calculateItems and -1 until one is
     * found; the section matching them gets no header, no limit and no view-more row.
     */
    int firstYear = -1;
    int firstMonth = -1;
    /**
     * Current calendar year, set in setupViews; reloadNotification compares a notification's year
     * with it to choose the month passed when forming the section key.
     */
    int curYear = -1;
    /**
     * Guards the banner animations so the slide-in runs only while hidden and the slide-out only
     * while shown.
     */
    boolean isShowingNewCardsView = false;
    boolean outboxTipTutorialShown = false;
    ShotoSmoothRefreshLayout swipeRefreshLayout;
    boolean isVisibleToUser = false;
    /**
     * Makes the "Feed load visible" analytics event fire at most once per fragment instance, on
     * the first non-empty build.
     */
    boolean triggeredFeedLoad = false;
    AddFriendsDialog addFriendsDialog = null;
    PermissionsInfoView permissionsView;
    /**
     * True only when both contact and storage permissions are granted; while false, addItem adds
     * nothing and the new-cards banner is not shown.
     */
    boolean permissionsGranted = true;
    /**
     * Set at the end of onCreateView so onResume only touches views once they exist.
     */
    boolean createdView = false;
    CustomNotificationController customNotificationController;
    BaseToolbar toolbar;
    BaseTextView smallActionBarTitle;
    View bigToolbar;
    BaseTextView outboxCount;
    View actionOutbox;
    AppBarLayout appBarLayout;
    ShotoFeedFragmentCallback callback;
    View imagePostIcon;
    /**
     * Dirty flag set by refreshAdapter and consumed by the TimerEvent handler, which applies
     * redraws on timer ticks instead of immediately.
     */
    boolean shouldRefreshData = false;
    /**
     * Captures the adapter list on the first timer-driven refresh; later refreshes skip the
     * capture.
     */
    SafeArrayList<NotificationData> previousNotificationData;
    /**
     * Bound to the looper of the thread that constructs the fragment; it runs adapterSortRunnable
     * and onDestroyView removes its pending callbacks.
     */
    Handler adapterSortHandler = new Handler();
    /**
     * Set by FeedDataFetchedEvent when no permissions refresh is requested; adapterSortRunnable
     * consumes it, so several fetch events within one 3000 ms interval cause a single sort.
     */
    boolean performSortAndSetDataAfterEventIsFired = false;
    ShareViewGroup shareViewGroup;

    /**
     * Polls every MIN_TIME_TO_SHOW_LOADER ms. The flag is cleared before sortAndSetData runs, so a
     * fetch event arriving during the sort sets it again and is handled on the next tick rather
     * than lost.
     */
    Runnable adapterSortRunnable = new Runnable() {
        @Override
        public void run() {
            if (performSortAndSetDataAfterEventIsFired) {
                performSortAndSetDataAfterEventIsFired = false;
                sortAndSetData();
            }

            // Removing any pending copy before reposting keeps a single scheduled tick, even if
            // the runnable was posted again from a new onCreateView.
            adapterSortHandler.removeCallbacks(this);
            adapterSortHandler.postDelayed(this, MIN_TIME_TO_SHOW_LOADER);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Subscribes this fragment so the bus delivers to the onEvent methods below.
        EventBus.getDefault().register(this);

        prepareHeightMap();
    }

    /**
     * Item type to pixel height, filled in onCreate and handed to the adapter in
     * setupRecyclerView; onCreate runs before onCreateView, so the map is filled by the time the
     * adapter receives it.
     */
    Map<Integer, Integer> heightMap = new HashMap<>();

    /**
     * Gives types 54 and 55 the same height, read from the feed_task_card_height dimension.
     */
    void prepareHeightMap() {
        int cardHeight = (int) Util.getDimen(R.dimen.feed_task_card_height);

        heightMap.put(55, cardHeight);
        heightMap.put(54, cardHeight);
    }

    @Override
    public void onDestroy() {
        // Drops queued feed and section fetches so they do not start after the fragment is
        // destroyed.
        FeedDataFetchExecutor.getExecutor().getQueue().clear();
        FeedSectionFetchExecutor.getExecutor().getQueue().clear();

        GlobalCache.getInstance().clearFeedQueuedTasks();

        boolean shownAlbumMatchFeed = PreferencesUtil.getAlbumMatchFeedCardInfoShown();
        boolean canShowAlbumMatchFeed = PreferencesUtil.getHasSwipedAMFeedCards() || PreferencesUtil.getHasOpenedSuggestionCard();

        // The album-match info flag is recorded only once the user has swiped such feed cards or
        // opened a suggestion card; once set, later destroys leave it alone.
        if (!shownAlbumMatchFeed && canShowAlbumMatchFeed) {
            PreferencesUtil.setAlbumMatchFeedCardInfoShown(true);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Stops the polling loop together with the view, because each tick can end in adapter and
        // view calls; onCreateView posts it again when a new view is built.
        adapterSortHandler.removeCallbacks(adapterSortRunnable);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_activity_shoto_feed, container, false);

        setupViews(rootView);

        customNotificationController = new CustomNotificationController();

        // Starts the 3000 ms polling loop that applies flagged sorts.
        adapterSortHandler.post(adapterSortRunnable);

        // The add-friends dialog appears only when the launching intent carries the onboarding
        // extra and the dialog has not been recorded as shown; it lists up to four active friends
        // ordered by AvatarIndex descending.
        if (
                getActivity() != null && getActivity().getIntent() != null &&
                        getActivity().getIntent().getExtras() != null &&
                        getActivity().getIntent().getExtras().getBoolean(States.extras.onboarding.value(), false)) {
            if (!PreferencesUtil.getAddFriendsDialogShown()) {
                List<Friend> onboardingFriends = new Select().from(Friend.class).where("Status = 'active'").orderBy("AvatarIndex DESC").limit(4).execute();
                addFriendsDialog = new AddFriendsDialog(getContext(), onboardingFriends);
                addFriendsDialog.setOwnerActivity(getActivity());
                addFriendsDialog.slideUp();

                // Clearing the field on dismiss lets showOutboxTip and onActivityResult tell
                // whether the dialog is still around.
                addFriendsDialog.setOnDismissListener(dialog -> {
                    addFriendsDialog = null;
                });
            }
        }

        createdView = true;

        // Used when the new-cards banner is tapped. Example: box 0 to 1000 and target view 1400 to
        // 1600 give 500 minus 1500, a dt of -1000, which moves the view so its centre lands at
        // 500.
        smoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                    int snapPreference) {
                // Centers the target view inside the box
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }

            // calculateDtToFit is overridden and ignores snapPreference, so this value has no
            // effect on the distance.
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_ANY;
            }
        };

        return rootView;
    }

    /**
     * Runs when the tab is shown or hidden. The refresh work runs only when it becomes visible and
     * isVisible is also true, meaning the fragment is added with its view attached.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && (!PreferencesUtil.getSwapLoopCompleteDialogShown())) {
            PreferencesUtil.getSwapLoopCompleteData();
        }

        if (isVisibleToUser && isVisible()) {
            shouldShowToolTip = true;

            ((TimelineFragment) getParentFragment()).showFeedNotifier(false);

            // Recounts the outbox and may trigger the outbox tip now that the tab is visible.
            setOutboxCount();

            refreshPermissionsViewOnly();

            setupActionbar();
        }
    }

    /**
     * Ignores a null envelope; otherwise opens the event screen for it, passing isAlbum as the
     * showShare extra.
     */
    @Override
    public void onEventJoined(Envelope envelope, boolean isAlbum) {
        if (envelope != null) {
            AnalyticsLib.track("homejoinedevent");

            Intent chatIntent = new Intent(getActivity(), EventViewActivityNew.class);
            chatIntent.putExtra(States.extras.envelopeId.value(), envelope.envelopeId);
            chatIntent.putExtra(States.extras.showShare.value(), isAlbum);
            startActivity(chatIntent);
        }
    }

    /**
     * Guarded by createdView because refreshPermissionsView uses permissionsView and emptyView,
     * which exist only after onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (createdView) {
            refreshPermissionsView();
        }
    }

    /**
     * Chooses between the feed and a permissions prompt. With discover items on, both checks pass
     * and the feed loads whatever the permissions; otherwise contacts is checked first, then
     * storage, and the first missing one selects the prompt. Example: discover off, contacts
     * granted, storage denied gives the gallery prompt and no fetch.
     */
    protected void refreshPermissionsView() {
        boolean discover = PreferencesUtil.getShowDiscoverItems();
        boolean contactPermission = PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsContact());
        boolean storagePermission = PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsStorage());
        permissionsGranted = contactPermission && storagePermission;

        if (discover || contactPermission) {
            if (discover || storagePermission) {
                // With discover items on, the current list is re-sent with the fresh
                // permissionsGranted value so the adapter receives the change at once.
                if (discover && adapter != null) {
                    adapter.setData(adapter.getList(), viewAllSections, permissionsGranted, false, false);
                    adapter.updateList();
                }

                permissionsView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);

                fetchData();
            } else {
                permissionsView.setupForGalleryFeed();
                permissionsView.setVisibility(View.VISIBLE);
            }
        } else {
            permissionsView.setupForContactsFeed();
            permissionsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same decision as refreshPermissionsView, but it only toggles visibility: it neither
     * configures the prompt nor fetches, which makes it suitable for every tab show.
     */
    protected void refreshPermissionsViewOnly() {
        boolean discover = PreferencesUtil.getShowDiscoverItems();
        boolean contactPermission = PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsContact());
        boolean storagePermission = PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsStorage());
        permissionsGranted = contactPermission && storagePermission;

        if (discover || contactPermission) {
            if (discover || storagePermission) {
                permissionsView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            } else {
                permissionsView.setVisibility(View.VISIBLE);
            }
        } else {
            permissionsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the bouncing loader only if the first-time list loading has already been recorded, the
     * adapter's own list loader is not showing and the list is empty; the load starts in every
     * case.
     */
    protected void fetchData() {
        if (PreferencesUtil.getFeedListLoadingShown() &&
                !adapter.isListLoaderShowing() &&
                adapter.getItemCount() == 0) {
            loadingView.startLoading();
        }

        loadAsyncLocalNotifications();
    }

    /**
     * Builds the reminder tip view; its button dismisses the current tooltip if one is set.
     */
    protected View getTooltipView() {
        String toolTipText = Util.getString(R.string.tip_reminders);

        ToolTipSmallView view = new ToolTipSmallView(getActivity());
        view.setTitle(toolTipText);
        view.setButtonClickListener(v -> {
            if (tooltip != null) {
                tooltip.dismiss();
            }
        });

        return view;
    }

    private void showToolTip() {
        if (PreferencesUtil.getReminderTipShown()) {
            return;
        }

        if (!shouldShowToolTip) {
            return;
        }
    }

    /**
     * Called from onCreateView. Order matters: setupRecyclerView creates the adapter that later
     * steps use, and setupSwipeRefresh must run before disableSwipe, which leaves pull-to-refresh
     * off until a non-empty build turns it on.
     */
    @Override
    protected void setupViews(ViewGroup rootView) {
        shareViewGroup = rootView.findViewById(R.id.share_group);
        toolbar = rootView.findViewById(R.id.toolbar);
        smallActionBarTitle = rootView.findViewById(R.id.small_action_bar_title);
        bigToolbar = rootView.findViewById(R.id.toolbar_1);
        actionOutbox = rootView.findViewById(R.id.action_outbox);
        appBarLayout = rootView.findViewById(R.id.app_bar);
        imagePostIcon = rootView.findViewById(R.id.image_post_icon);

        smallActionBarTitle.setText(Util.getString(R.string.bottom_tabs_feed));

        outboxCount = rootView.findViewById(R.id.outboxCount);
        outboxCount.setVisibility(View.GONE);

        loadingView = rootView.findViewById(R.id.loadingView);
        loadingView.setText(Util.getString(R.string.list_loading_view_feed_message));
        loadingView.stopLoading();

        // Created before setupRecyclerView because the first adapter.setData call receives this
        // set.
        viewAllSections = Collections.synchronizedSet(new HashSet<>());

        setupRecyclerView();

        setupAppBar();

        setupSwipeRefresh();

        disableSwipe(true);

        newCardsTextWrapper = rootView.findViewById(R.id.newCardsTextWrapper);

        newCardsText = rootView.findViewById(R.id.newCardsText);
        newCardsText.setVisibility(View.VISIBLE);
        // Tapping the banner turns on the adapter's animation at position zero, scrolls with the
        // centring scroller to the adapter's previous available index and hides the banner, which
        // also zeroes the count.
        newCardsText.setOnClickListener(v -> {
            if (!adapter.isShowAnimationAtZeroPos()) {
                adapter.setShowAnimationAtZeroPos(true);
            }

            int smoothScrollPos = adapter.getSmoothScrollPosition();

            smoothScrollPos--;

            int currentPos = adapter.currentBindPos;
            int prevPos = adapter.getPreviousNextAvailableIndex();

            smoothScroller.setTargetPosition(prevPos);
            linearLayoutManager.startSmoothScroll(smoothScroller);

            hideNewCardsMessage();

            printLog("SmoothScrPos -1 = " + (smoothScrollPos - 1));
        });

        emptyView = rootView.findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);

        // Clears the shared FeedData each time the view is built, so the first import after
        // creation starts from an empty store.
        FeedData.getInstance().clear();

        curYear = TimeUtil.getYearInDate(TimeUtil.getISODate());

        permissionsView = rootView.findViewById(R.id.permissionsView);
        permissionsView.setActivity(getActivity());
        permissionsView.setVisibility(View.GONE);

        imagePostIcon.setOnClickListener(v -> {
            openImagePostDialog();
        });

        shareViewGroup.build(1, null);

        // Registers the share view as a lifecycle observer so it receives this fragment's
        // lifecycle callbacks.
        getLifecycle().addObserver(shareViewGroup);
    }

    /**
     * On pull, marks the next build as a forced reset, clears the cached custom notifications and
     * waits MIN_TIME_TO_SHOW_LOADER before refreshItems; the header is closed by
     * onItemsLoadComplete at the end of the following sort.
     */
    private void setupSwipeRefresh() {
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setHeaderView(new BouncingLogoHeaderView(getActivity()));
        swipeRefreshLayout.setOnRefreshListener(new SmoothRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefreshing() {
                // onPostExecute reads this flag as the reset argument of setData and then clears
                // it, so one pull forces one reset.
                customNotificationController.forceReload = true;
                customNotificationController.getCustomNotifications().reset();
                ThreadUtil.postToUiThreadDelayed(() -> refreshItems(), MIN_TIME_TO_SHOW_LOADER);

                hideNewCardsMessage();
            }

            @Override
            public void onLoadingMore() {
            }
        });
    }

    private void openImagePostDialog() {
        new NewPostDialog(getContext()).slideUp();

        AnalyticsLib.track("PostIconon_feed");
    }

    /**
     * Cross-fades the small title and big toolbar. Below 10 percent collapse the big toolbar is
     * opaque and the title hidden. Past that, scrollPercentage is the offset over a tenth of the
     * range: range 500 and offset 75 give 1.5, so the title gets alpha 0.5 and the big toolbar
     * -0.5; the title reaches 1.0 at 20 percent collapse.
     */
    protected void setupAppBar() {
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            int scrollRange = appBarLayout.getTotalScrollRange();
            float yOffset = Math.abs(verticalOffset);
            float scrollPercentage = Math.abs(verticalOffset) / (scrollRange * 0.1f);

            if ((yOffset / (float) scrollRange) >= 0.1f) {
                smallActionBarTitle.setAlpha(scrollPercentage - 1.0f);
                bigToolbar.setAlpha(1.0f - scrollPercentage);
            } else {
                smallActionBarTitle.setAlpha(0.0f);
                bigToolbar.setAlpha(1.0f);
            }
        });

        // Replaces the app bar behaviour so dragging the bar itself is allowed only while it is
        // activated, a state hideActionBar and unhideActionBar switch. The cast requires the app
        // bar's parent to be a CoordinatorLayout.
        if (appBarLayout.getLayoutParams() != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();

            AppBarLayout.Behavior appBarLayoutBehaviour = new AppBarLayout.Behavior();
            appBarLayoutBehaviour.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return ShotoFeedFragment.this.appBarLayout.isActivated();
                }
            });
            layoutParams.setBehavior(appBarLayoutBehaviour);
        }
    }

    /**
     * Installs this fragment's toolbar as the activity's support action bar on each tab show, with
     * no up button; the host must be an AbstractAppCompatActivity.
     */
    protected void setupActionbar() {
        ((AbstractAppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ActionBar actionBar = ((AbstractAppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Keeps the empty view and pull-to-refresh opposite: swiping is disabled whenever the empty
     * view is shown.
     */
    private void showEmptyView(boolean shouldShow) {
        if (shouldShow) {
            emptyView.setVisibility(View.VISIBLE);

            disableSwipe(true);
        } else {
            emptyView.setVisibility(View.GONE);

            disableSwipe(false);
        }
    }

    private void disableSwipe(boolean shouldDisable) {
        if (shouldDisable) {
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * Queries the count on the calling thread, checks the tip when it is positive and forwards
     * every count, zero included, to the callback when one is set.
     */
    private void setOutboxCount() {
        Integer count = getOutboxCount();

        if (count > 0) {
            showOutboxTip();
        }

        if (callback != null) {
            callback.setOutboxCount(count);
        }
    }

    private void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recyclerView);

        // Layout exceptions are reported through ExceptionHandler instead of thrown, so a failing
        // layout pass does not crash the screen; predictive item animations are turned off.
        linearLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }

            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);

        adapter = new ShotoFeedAdapter(getActivity(), recyclerView, this);
        adapter.setHeightMap(heightMap);
        recyclerView.setAdapter(adapter);

        // The adapter is also published through GlobalCache so code outside this fragment can
        // reach it.
        GlobalCache.getInstance().setAdapter(this.adapter);

        ItemTouchHelper.Callback callback = new FeedItemTouchHelperCallbacks(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Pauses Fresco's image pipeline while the list moves and resumes it once scrolling is
        // idle; the isPaused checks avoid repeated calls.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (Fresco.getImagePipeline().isPaused()) {
                        Fresco.getImagePipeline().resume();
                    }
                } else {
                    if (!Fresco.getImagePipeline().isPaused()) {
                        Fresco.getImagePipeline().pause();
                    }
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Starts with an empty list so the adapter has data before the first build arrives.
        adapter.setData(new SafeArrayList<>(), viewAllSections, permissionsGranted, false, false);

        StickyFooterItemDecoration ghostItemDecoration = new StickyFooterItemDecoration();
        recyclerView.addItemDecoration(ghostItemDecoration);
    }

    /**
     * Adds newCards to the running count and updates the label. The slide-in runs only while
     * hidden, moving the wrapper down by its measured height plus 20 dp over 200 ms. Example: a
     * banner reading 2 that receives 3 more reads 5 without animating again.
     */
    private void showNewCardsMessage(int newCards) {
        printLog(
                "firstVp = " + ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() +
                        ", firstCompPos = " + ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition()
        );

        int newCardsCount = this.newCardsCount.get();

        this.newCardsCount.set(newCards + newCardsCount);

        newCardsCount = this.newCardsCount.get();

        String countString = Integer.toString(newCardsCount);

        String text = new DynamicLabel("", Util.getString(R.string.shoto_feed_new_cards_message),
                new DynamicLabel.Context("count", countString)).getBody();

        newCardsText.setText(text);

        if (!isShowingNewCardsView) {
            isShowingNewCardsView = true;

            int size = newCardsTextWrapper.getMeasuredHeight() + Util.dpToPx(20);

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, size);
            valueAnimator.setDuration(200L);
            valueAnimator.setStartDelay(0L);
            valueAnimator.addUpdateListener(valueAnimator1 -> {
                float curVal = (float) valueAnimator1.getAnimatedValue();
                newCardsTextWrapper.setTranslationY(curVal);
            });
            valueAnimator.start();
        }
    }

    /**
     * Slides the wrapper back to translation 0 and zeroes the count; while hidden it does nothing,
     * so the pull, tap and position paths can call it at any time.
     */
    private void hideNewCardsMessage() {
        if (isShowingNewCardsView) {
            int size = newCardsTextWrapper.getMeasuredHeight() + Util.dpToPx(20);
            ValueAnimator valueAnimator = ValueAnimator.ofFloat((float) size, 0);
            valueAnimator.setDuration(200L);
            valueAnimator.setStartDelay(0L);
            valueAnimator.addUpdateListener(valueAnimator1 -> {
                float curVal = (float) valueAnimator1.getAnimatedValue();
                newCardsTextWrapper.setTranslationY(curVal);
            });
            valueAnimator.start();

            isShowingNewCardsView = false;

            newCardsCount.set(0);
        }
    }

    /**
     * Queues a NotificationWorker on the fetch queue and rebuilds from local data right away; any
     * exception is reported instead of thrown.
     */
    void refreshItems() {
        try {
            NotificationFetchQueue.getInstance().enqueueTask(new NotificationWorker(false));

            loadAsyncLocalNotifications();
        } catch (Exception io) {
            ExceptionHandler.sendException(io);
        }
    }

    /**
     * Closes the pull header and the bouncing loader on the UI thread; called at the end of every
     * sort.
     */
    void onItemsLoadComplete() {
        ThreadUtil.postToUiThread(() -> {
            swipeRefreshLayout.refreshComplete();
            loadingView.stopLoading();
        });
    }

    /**
     * Starts a fresh import. Pending fetch tasks are dropped first so only the newest
     * FeedDataImporterTask, stamped with the current ISO date, is queued; the task is recorded in
     * GlobalCache so later clearFeedQueuedTasks calls cover it.
     */
    protected void loadAsyncLocalNotifications() {
        FeedDataFetchExecutor.getExecutor().getQueue().clear();

        GlobalCache.getInstance().clearFeedQueuedTasks();

        VoidTask idt = new FeedDataImporterTask(TimeUtil.getISODate());
        idt.executeOnExecutor(FeedDataFetchExecutor.getExecutor());

        GlobalCache.getInstance().queueFeedTasks(idt);
    }

    /**
     * Expanding adds the section's VIEW_MORE_ key and rebuilds at once, pauses the general feed
     * executor and fetches only that section; an id of VIEW_MORE_X sends X to
     * FeedDataForSectionTask.
     */
    @Override
    public void onViewAll(NotificationExtendedData data) {
        String section = data.getId().replace("VIEW_MORE_", "");
        viewAllSections.add(data.getId());

        sortAndSetData();

        FeedDataFetchExecutor.getInstance().pause();

        GlobalCache.getInstance().clearFeedQueuedTasks();

        FeedDataForSectionTask task = new FeedDataForSectionTask(section);
        task.executeOnExecutor(FeedSectionFetchExecutor.getExecutor());
    }

    /**
     * Reverses onViewAll: removes the key, rebuilds with the three-card limit, resumes the feed
     * executor and drops pending section fetches.
     */
    @Override
    public void onViewLess(NotificationExtendedData data) {
        String section = data.getId().replace("VIEW_MORE_", "");
        viewAllSections.remove(data.getId());

        sortAndSetData();

        FeedDataFetchExecutor.getInstance().resume();

        FeedSectionFetchExecutor.getExecutor().getQueue().clear();
    }

    /**
     * Called by the adapter with a bound position; reaching position 0 hides the banner after one
     * second.
     */
    @Override
    public void sendPosition(final int position) {
        if (position == 0) {
            ThreadUtil.postToUiThreadDelayed(() -> hideNewCardsMessage(), 1000);
        }
    }

    /**
     * Adds data only while permissions are granted and the key is new to addedIds; by
     * short-circuit the key is recorded only when permissions are granted. The return value lets
     * the caller count real insertions.
     */
    private boolean addItem(final SafeArrayList<NotificationData> list, final Object key, final NotificationData data) {
        if (permissionsGranted && addedIds.add(key)) {
            list.add(data);
            return true;
        }
        return false;
    }

    /**
     * Builds the display list in a task on AsyncTaskImmediateExecutor; section keys are sorted in
     * reverse string order and onPostExecute hands the result to the adapter. Each call creates a
     * new task object.
     */
    protected void sortAndSetData() {
        new VoidTask() {
            SafeArrayList<NotificationData> notificationData = new SafeArrayList<>();
            HashArrayList<Object, NotificationData> dataHash;
            List<Object> cats;
            int newCards;
            boolean areNotificationsSame = false;
            NotificationData restoreCardData = null;

            // Counts notifications that match the feed filter with LastUpdated in the half-open
            // range from start up to end, comparing the dates as strings.
            protected int getTotalNotifications(String end, String start) {
                String where = FeedDataImporterTask.getFeedDataWhereClause() +
                        " AND LastUpdated < '" + end + "' AND LastUpdated >= '" + start + "'";
                return new Select().from(Notification.class).where(where).count();
            }

            private void calculateItems(List<Object> cats) {
                // Cleared per build so keys from the previous list do not block adding the same
                // items again.
                addedIds.clear();

                newCards = 0;

                FeedData feedData = FeedData.getInstance();
                // The newest notification before now sets firstMonth and firstYear; when none
                // exists they keep their previous values, -1 at first.
                String lastCriteria = FeedDataImporterTask.getFeedDataWhereClause() + " AND LastUpdated < '" + TimeUtil.getISODate() + "'";
                Notification firstCard = new Select()
                        .from(Notification.class).where(lastCriteria)
                        .orderBy("LastUpdated DESC")
                        .executeSingle();
                if (firstCard != null) {
                    firstMonth = TimeUtil.getMonthInDate(firstCard.lastUpdated);
                    firstYear = TimeUtil.getYearInDate(firstCard.lastUpdated);
                }

                for (Object o : cats) {
                    String curSec = (String) o;
                    int cm = TimeUtil.getMonthInDate(curSec);
                    int cy = TimeUtil.getYearInDate(curSec);

                    // The section of the newest card is shown whole with no header or view-more
                    // row, and it is where new cards are counted.
                    boolean firstMonthYear = firstMonth == cm && firstYear == cy;

                    List<NotificationData> notifDataOfSec = dataHash.get(o);

                    if (
                            notifDataOfSec == null ||
                                    notifDataOfSec.isEmpty()
                    ) {
                        continue;
                    }

                    // Marks the final section, after which the getDYKCardsToList cards are
                    // appended directly, outside addItem and its duplicate and permission checks.
                    boolean isLast = cats != null && cats.indexOf(o) == (cats.size() - 1);

                    List<NotificationData> sortedData = feedData.sortData(notifDataOfSec);

                    // A section whose only item is of type 45 gets no header.
                    boolean showSectionHeader = !(sortedData.size() == 1 && sortedData.get(0).getType() == 45);

                    if (!firstMonthYear && showSectionHeader) {
                        NotificationExtendedData headerData = new NotificationExtendedData(0, curSec);

                        addItem(notificationData, o, headerData);
                    }

                    // Other sections show at most three items unless their VIEW_MORE_ key is in
                    // viewAllSections.
                    boolean shouldLimitNotifications = !firstMonthYear && !viewAllSections.contains("VIEW_MORE_" + o);

                    int maxPerSection = shouldLimitNotifications ? 3 : sortedData.size();
                    int sectionInsertIndex = 0;

                    for (NotificationData data : sortedData) {
                        // The first type 45 item met in any section is kept as restoreCardData;
                        // doInBackground later removes it from the list and the adapter receives
                        // it through setRestoreCard.
                        if (data != null && data.getType() == 45 && restoreCardData == null) {
                            restoreCardData = data;
                        }

                        // Items with a notification are keyed by its id and others by their type
                        // number, so only one item of each such type is kept across the whole
                        // build.
                        String id = "";

                        if (data != null && data.getNotification() != null) {
                            id = data.getNotification().notificationId;
                        } else if (data != null) {
                            id = data.getType() + "";
                        }

                        if (addItem(notificationData, id, data)) {
                            sectionInsertIndex++;
                        }

                        // Only successful adds count toward the limit, so skipped duplicates take
                        // no slot. Example: limit 3 with items a, a, b, c, d adds a, b and c.
                        if (sectionInsertIndex >= maxPerSection) {
                            break;
                        }
                    }

                    // The view-more row carries the section total minus three. Example: 7 items
                    // give a row carrying 4; sections of three or fewer get no row.
                    int currentViewMoreCount = sortedData.size();
                    String viewMoreKey = "VIEW_MORE_" + o;

                    if (!firstMonthYear) {
                        if (currentViewMoreCount > 3) {
                            NotificationExtendedData viewMoreData = new NotificationExtendedData(
                                    35,
                                    curSec,
                                    viewMoreKey,
                                    currentViewMoreCount - 3
                            );

                            addItem(notificationData, viewMoreKey, viewMoreData);
                        }
                    }

                    // For the newest section, newCards counts feed notifications updated from the
                    // last shown time up to now, and the last shown time then moves to now, so the
                    // next build counts only later ones.
                    if (firstMonthYear) {
                        String lastShownTime = feedData.getLastShownTime();
                        String isoDate = TimeUtil.getISODate();
                        newCards = getTotalNotifications(isoDate, lastShownTime);
                        feedData.setLastShownTime(isoDate);
                    }

                    if (isLast) {
                        notificationData.addAll(feedData.getDYKCardsToList());
                    }
                }
            }

            // Sorts the keys, builds the list, removes the restore card and compares the result
            // with the adapter's current list so setData can be told nothing changed. An exception
            // is reported and onPostExecute still runs with whatever was built.
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    dataHash = FeedData.getInstance().getDataRef();
                    cats = new ArrayList<>(dataHash.keySet());

                    Collections.sort(cats, (lhs, rhs) -> ((String) rhs).compareTo((String) lhs));

                    calculateItems(cats);

                    if (restoreCardData != null) {
                        notificationData.remove(restoreCardData);
                    }

                    areNotificationsSame = notificationData.equals(adapter.getList());
                    customNotificationController.loadCustomNotifications();
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }

                return null;
            }

            // Applies the build: swiping is enabled only for a non-empty list, and first-card
            // details, locally added notifications and the restore card reach the adapter before
            // setData.
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (notificationData.isEmpty()) {
                    disableSwipe(true);
                } else {
                    disableSwipe(false);
                }

                boolean reset = customNotificationController.forceReload;

                adapter.setFirstCardDetails(firstMonth, firstYear);
                adapter.setNotificationDataToBeAddedLocally(
                        customNotificationController.getCustomNotifications().locallyAddedNotifications
                );

                adapter.setRestoreCard(restoreCardData);
                adapter.setData(notificationData, viewAllSections, permissionsGranted, areNotificationsSame, reset);
                refreshAdapter();

                if (customNotificationController.forceReload) {
                    customNotificationController.forceReload = false;
                }

                // While the adapter's first-time loader list is showing, the empty view is left as
                // it is.
                if (!adapter.isFirstTimeLoaderListShowing()) {
                    showEmptyView(adapter.getActualItemCount() == 0);
                }

                if (!notificationData.isEmpty() && !triggeredFeedLoad) {
                    triggeredFeedLoad = true;

                    AnalyticsLib.track("Feed load visible");
                }

                printLog("newCard = " + newCards + ", perm = " + permissionsGranted);

                // The banner appears only when permissions are granted and the newest section
                // counted at least one new card.
                if (newCards > 0 && permissionsGranted) {
                    showNewCardsMessage(newCards);

                    printLog("SsPos = " + adapter.getSmoothScrollPosition() +
                            ", prevPos = " + adapter.getPreviousNextAvailableIndex() +
                            ", nextPos = " + adapter.getNextAvailableIndex());
                }

                setOutboxCount();

                onItemsLoadComplete();
            }
        }.executeOnExecutor(AsyncTaskImmediateExecutor.getExecutor());
    }

    /**
     * Counts valid, normally visible outbox-kind notifications that are unread, with Read NULL or
     * equal to the bound 0, and updated before now; orderBy does not change a count.
     */
    protected Integer getOutboxCount() {
        String where = "UpdatedRecently = '" + States.notificationState.valid.value() + "'" +
                " AND (Kind IN (" + Notification.getOutboxKinds() + "))" +
                " AND Visibility = '" + States.notificationVisibility.normal.value() + "'" +
                " AND (Read IS NULL OR Read = ?)" +
                " AND LastUpdated < '" + TimeUtil.getISODate() + "'";


        int notificationsCount = new Select().from(Notification.class)
                .where(where, 0)
                .orderBy("LastUpdated DESC")
                .count();

        return notificationsCount;
    }

    /**
     * Acts only while the tab is visible, the reminder tip is not recorded as shown and no
     * add-friends dialog is on screen; it sets outboxTipTutorialShown before calling showToolTip.
     */
    protected void showOutboxTip() {
        if (isVisibleToUser && isVisible()
                && !PreferencesUtil.getReminderTipShown() &&
                (addFriendsDialog == null || !addFriendsDialog.isShowing())) {
            outboxTipTutorialShown = true;

            showToolTip();
        }

    }

    /**
     * Request code 4321 reattaches the adapter and schedules a redraw; every other result is
     * re-posted as a FacebookConnectedEvent. An add-friends dialog, if still set, also receives
     * the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4321) {
            if (adapter != null) {
                recyclerView.setAdapter(adapter);

                refreshAdapter();
            }
        } else {
            EventBus.getDefault().post(new FacebookConnectedEvent(requestCode, resultCode, data));
        }

        if (addFriendsDialog != null) {
            addFriendsDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows an info snackbar with a dismiss label only while the fragment is visible and has a
     * root view; its click listener is empty.
     */
    protected void showSuccessMessage(String msg) {
        if (rootView != null && isVisible()) {
            Util.showInfoSnackbar(rootView, msg, R.string.dismiss, v -> {
            });
        }
    }

    /**
     * Refreshes one card in place: finds it in FeedData under the key derived from its date,
     * reloads the Notification by id, rebuilds friend and label, and puts the object back at the
     * same positions in the FeedData section and in the adapter list.
     */
    protected void reloadNotification(Notification notification) {
        if (notification == null) {
            return;
        }

        NotificationData existingData = null;
        int existingPos = -1;
        String date = notification.lastUpdated;
        int cm = TimeUtil.getMonthInDate(date);
        int cy = TimeUtil.getYearInDate(date);
        // Dates from another year pass month 0 and those from the current year their own month; a
        // notification whose key has no FeedData section is ignored.
        date = TimeUtil.getFirstDayOfMonthWithYear(cy != curYear ? 0 : cm, cy);

        FeedData feedData = FeedData.getInstance();
        List<NotificationData> existingCategoryData = feedData.getDataRef().get(date);

        if (existingCategoryData != null) {
            for (NotificationData data : existingCategoryData) {
                if (data != null && data.getNotification() != null && notification.notificationId.equals(data.getNotification().notificationId)) {
                    existingData = data;
                    existingPos = existingCategoryData.indexOf(data);
                    break;
                }
            }
        }

        if (existingData != null) {
            existingData.setNotification(Notification.searchById(notification.notificationId));

            Pair<Friend, SpannableString> labelData = existingData.getNotification().getLabel();

            // When the reloaded notification yields no label, the card is left as it was.
            if (labelData != null) {
                existingData.setFriend(labelData.first);
                existingData.setLabel(labelData.second);

                if (existingPos >= 0) {
                    existingCategoryData.remove(existingPos);
                    existingCategoryData.add(existingPos, existingData);

                    List<NotificationData> currentData = adapter.getList();

                    if (currentData != null) {
                        int actualPos = currentData.indexOf(existingData);

                        if (actualPos >= 0) {
                            // The card is flagged with setForceReset before the deferred redraw is
                            // scheduled on the UI thread.
                            existingData.setForceReset(true);
                            currentData.remove(actualPos);
                            currentData.add(actualPos, existingData);

                            ThreadUtil.postToUiThread(() -> {
                                refreshAdapter();
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Jumps to the first item without animation.
     */
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Empties FeedData and starts a fresh import; all six hide and unhide handlers call it.
     */
    private void hardResetFeed() {
        FeedData.getInstance().clear();

        loadAsyncLocalNotifications();
    }

    /**
     * Collapses the app bar without animation and deactivates it, which also stops dragging
     * through the behaviour set in setupAppBar.
     */
    public void hideActionBar() {
        toolbar.setVisibility(View.GONE);
        bigToolbar.setVisibility(View.GONE);
        appBarLayout.setExpanded(false, false);
        appBarLayout.setActivated(false);
        appBarLayout.setEnabled(false);
    }

    /**
     * Reverses hideActionBar, expanding without animation and reactivating the bar so it can be
     * dragged again.
     */
    public void unhideActionBar() {
        toolbar.setVisibility(View.VISIBLE);
        bigToolbar.setVisibility(View.VISIBLE);
        appBarLayout.setExpanded(true, false);
        appBarLayout.setActivated(true);
        appBarLayout.setEnabled(true);
    }

    // The list is updated on the next timer tick
    private void refreshAdapter() {
        shouldRefreshData = true;
    }

    /**
     * Applies a pending redraw only while the tab is visible and no name is being edited;
     * otherwise the flag stays set for a later tick. Every tick also starts the background
     * contacts check.
     */
    public void onEvent(TimerEvent event) {
        boolean isNameEditChanged = GlobalCache.getInstance().isNameInEditMode();

        if (shouldRefreshData && !isNameEditChanged && getUserVisibleHint()) {
            if (previousNotificationData == null) {
                previousNotificationData = adapter.getList();
                adapter.updateList();

            } else {
                adapter.updateList();
            }

            shouldRefreshData = false;
        } else if (shouldRefreshData && isNameEditChanged) {
            shouldRefreshData = true;
        }

        loadContactsIfNotLoaded();
    }

    /**
     * Counts contacts in a task on AsyncTaskExecutor and queues a ContactsImporter on LongQueue
     * only when the count is zero, so the import is queued again on each tick until at least one
     * contact is stored.
     */
    private void loadContactsIfNotLoaded() {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                int contactsCount = Contact.getContactsCount();

                if (contactsCount == 0) {
                    LongQueue.getInstance().enqueueTask(new ContactsImporter());
                }

                return null;
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * Any new notification triggers a full local import, started on the UI thread.
     */
    public void onEvent(NotificationCreatedEvent event) {
        ThreadUtil.postToUiThread(() -> loadAsyncLocalNotifications());
    }

    /**
     * Ignores ids that are not in addedIds, so deletions of items outside the current list do no
     * work.
     */
    public void onEvent(NotificationDeletedEvent event) {
        String deletionId = event.getNotificationId();

        if (!addedIds.contains(deletionId)) {
            return;
        }

        if (!TextUtils.isEmpty(deletionId)) {
            NotificationData toRemove = null;
            FeedData feedData = FeedData.getInstance();
            HashArrayList<Object, NotificationData> dataRef = feedData.getDataRef();

            // The break right after values.remove stops iterating the modified list, which a
            // for-each loop requires; each section loses at most one match and the last match
            // found is removed from the adapter.
            for (Object key : dataRef.keySet()) {
                List<NotificationData> values = dataRef.get(key);

                for (NotificationData data : values) {
                    if (data.getNotification() != null && deletionId.equals(data.getNotification().notificationId)) {
                        values.remove(data);
                        toRemove = data;

                        break;
                    }
                }
            }

            if (toRemove != null) {
                adapter.removeItem(toRemove);
            }
        } else {
            ThreadUtil.postToUiThread(() -> loadAsyncLocalNotifications());
        }
    }

    /**
     * Recounts the outbox on the UI thread after everything is marked read.
     */
    public void onEvent(NotificationMarkAllReadEvent event) {
        ThreadUtil.postToUiThread(() -> setOutboxCount());
    }

    /**
     * Removes the item from FeedData, and from the adapter when the adapter holds it or it is of
     * type 54, 40 or 55, types removed even when indexOf does not find them; the permissions
     * refresh is posted to the UI thread only when the event asks for it.
     */
    public void onEvent(ListItemRemovedEvent event) {
        FeedData.getInstance().removeData(event.getData());

        boolean shouldRemoveItem = (adapter.getList().indexOf(event.getData()) >= 0) ||
                event.getData().getType() == 54 ||
                event.getData().getType() == 40 ||
                event.getData().getType() == 55;

        if (shouldRemoveItem) {
            adapter.removeItem(event.getData());
        }

        ThreadUtil.postToUiThread(() -> {
            if (event.shouldRefreshPermissionsView()) {
                refreshPermissionsView();
            }
        });
    }

    public void onEvent(NotificationUpdatedEvent event) {
        if (event.getNotification() != null) {
            reloadNotification(event.getNotification());
        }
    }

    public void onEvent(DemoUndoButtonClickedEvent event) {
        adapter.onItemUnderlyingViewShown(null);
    }

    /**
     * When the event asks for a permissions refresh, the list is re-sent with current permissions,
     * the prompt is recomputed, which also fetches when permissions allow, and a redraw is
     * scheduled; otherwise the flag is set and adapterSortRunnable sorts on its next tick, within
     * 3000 ms.
     */
    public void onEvent(FeedDataFetchedEvent event) {
        if (event.shouldRefreshPermissionsView()) {
            ThreadUtil.postToUiThread(() -> {
                adapter.setData(adapter.getList(), viewAllSections, permissionsGranted, false, false);

                refreshPermissionsView();

                refreshAdapter();
            });
        } else {
            performSortAndSetDataAfterEventIsFired = true;
        }
    }

    public void onEvent(FacesAlbumFoundEvent event) {
        ThreadUtil.postToUiThread(() -> loadAsyncLocalNotifications());
    }

    /**
     * Tells the adapter that every feed page has been fetched.
     */
    public void onEvent(FeedDataAllFetchedEvent event) {
        adapter.setAllLoaded();
    }

    /**
     * Shown only while the tab is visible; the snackbar text uses the friend's first name when
     * present, otherwise the your_friend string.
     */
    public void onEvent(FriendRequestedEvent event) {
        if (isVisibleToUser && isVisible()) {
            ThreadUtil.postToUiThread(() -> {
                String friendName = Util.getString(R.string.your_friend);

                if (event.getFriend() != null && !TextUtils.isEmpty(event.getFriend().getFirstName())) {
                    friendName = event.getFriend().getFirstName();
                }

                DynamicLabel.Context context = new DynamicLabel.Context();
                context.put("user", friendName);

                String faceMatchCardSnackBarMessage = Util.getString(R.string.face_match_card_snackbar_message);
                faceMatchCardSnackBarMessage = new DynamicLabel("",  faceMatchCardSnackBarMessage, context).getBody();

                showSuccessMessage(faceMatchCardSnackBarMessage);
            });
        }
    }

    public void onEvent(ContactsAndStoragePermissionEvent event) {
    }

    public void onEvent(SwapLoopCompleteEvent event) {
    }

    /**
     * Acts only for the "feed" view. On the UI thread, while the loading flag is unset and the
     * adapter's minimum wait is complete, it switches the adapter to its list, records the flag so
     * this runs once, tracks it and reloads.
     */
    public void onEvent(StopListLoadingEvent event) {
        if (!"feed".equals(event.getView())) {
            return;
        }

        ThreadUtil.postToUiThread(() -> {
            if (!PreferencesUtil.getFeedListLoadingShown() &&
                    adapter.isMinWaitComplete()) {
                adapter.setListShowing();

                PreferencesUtil.setFeedListLoadingShown(true);

                AnalyticsLib.track("feedloadere");

                loadAsyncLocalNotifications();
            }
        });
    }

    @Override
    public void onEventJoinError(int joinVerdict) {
    }

    public void onEvent(AssetsUnhideEvent event) {
        hardResetFeed();
    }

    public void onEvent(FriendsUnhiddenEvent event) {
        hardResetFeed();
    }

    public void onEvent(FacesUnhiddenEvent event) {
        hardResetFeed();
    }

    public void onEvent(AssetsHideEvent event) {
        hardResetFeed();
    }

    public void onEvent(FriendsHiddenEvent event) {
        hardResetFeed();
    }

    public void onEvent(FacesHiddenEvent event) {
        hardResetFeed();
    }

    /**
     * The callback receives outbox counts from setOutboxCount; with none set the counts are not
     * passed on.
     */
    public void setCallback(ShotoFeedFragmentCallback callback) {
        this.callback = callback;
    }

    private void printLog(String m) {
    }

    /**
     * Implemented by the host so it can display the outbox count this fragment computes.
     */
    public interface ShotoFeedFragmentCallback {
        void setOutboxCount(int count);
    }
}
