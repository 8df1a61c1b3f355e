/*
 * Feed card that shows album-match suggestions in a horizontally snapping carousel with a page
 * indicator, a "view on map" link and a shimmer placeholder. setupElements builds the pager,
 * adapter, Facebook callback manager and reusable event objects, then registers for bus events.
 * launchTextTask asks AlbumMatchData for data with this card as the callback. onDataSet fills the
 * adapter only when both storage-write and contacts-read permissions are granted, and otherwise
 * loads empty lists. When a swipe settles, the indicator, saved position, invite event and
 * see-more animation are updated. Facebook activity results reach the callback manager through
 * onResult at most once per message-loop pass, and refresh requests are debounced to 100 ms.
 */
package com.brivora.shoto.views.listElements.feed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.activeandroid.Model;
import com.facebook.CallbackManager;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.brivora.shoto.AlbumMatchActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.adapters.lists.AlbumMatchPagerAdapter;
import com.brivora.shoto.adapters.lists.data.AlbumMatchData;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.fragments.activities.mapview.SuggestionCardsMapActivity;
import com.brivora.shoto.interfaces.AlbumMatchDataCallback;
import com.brivora.shoto.interfaces.LoadingCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumInviteCardEvent;
import com.brivora.shoto.lib.eventbus.events.FacebookConnectedEvent;
import com.brivora.shoto.lib.eventbus.events.NewTagAnimationEvent;
import com.brivora.shoto.lib.eventbus.events.ShareRecordEvent;
import com.brivora.shoto.lib.eventbus.events.SpinningCard.SpinningCardEvent;
import com.brivora.shoto.lib.eventbus.events.recyclerView.OverscrollEvent;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.pojo.InfoCard;
import com.brivora.shoto.pojo.InviteCard;
import com.brivora.shoto.views.BaseRecyclerViewPager;
import com.brivora.shoto.views.SeeMoreView;
import com.brivora.shoto.views.ViewPagerIndicator;
import com.brivora.shoto.views.shimmer.ShimmerAlbumMatchCard;

import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollUpdateListener;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

/**
 * Serves as the callback for its own AlbumMatchData and adapter, so both data loads and adapter
 * notifications report back into this card.
 */
public class AlbumMatchViewCard extends FeedElement implements AlbumMatchDataCallback, AlbumMatchPagerAdapter.AlbumMatchPagerAdapterCallback, LoadingCallback {

    protected BaseRecyclerViewPager recyclerViewPager;
    protected AlbumMatchPagerAdapter adapter;
    protected ViewPagerIndicator viewPagerIndicator;
    protected View viewOnMap;
    protected View loadingView;
    AlbumMatchData albumMatchData;
    CallbackManager callbackManager;
    /**
     * Only the first delivery of an activity result is forwarded to the callback manager. The flag
     * is cleared on the next pass of the message queue.
     */
    protected boolean handledResult = false;
    /**
     * These event objects are created once in setupElements and the same instances are posted
     * every time.
     */
    AlbumInviteCardEvent albumInviteCardEvent;
    SpinningCardEvent spinningCardEvent;
    NewTagAnimationEvent newTagAnimationEvent;
    /**
     * Once set by onRemoveShimmerCard, NewTagAnimationEvent no longer restarts the shimmer.
     */
    boolean removeShimmerCalled = false;
    public ShimmerAlbumMatchCard shimmerAlbumMatchCard;
    /**
     * Stays -1 until the first settled swipe; startSpinningAnimation compares against it to detect
     * a move onto page 0.
     */
    int prevPos = -1;

    String TAG = this.getClass().getSimpleName();
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * card, so the refresh runnable and the result-flag reset run there.
     */
    Handler refreshHandler = new Handler();

    /**
     * Reposted by onRefreshAwaited, so a burst of refresh requests ends in a single data load.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            launchTextTask();
        }
    };

    /**
     * Inflated with no parent, so the root may start with no layout params; getRootLayoutParams
     * handles that case.
     */
    public static AlbumMatchViewCard init(Context context){
        View root = LayoutInflater.from(context).inflate(R.layout.list_item_feed_album_match_view, null);
        return new AlbumMatchViewCard(root);
    }

    protected AlbumMatchViewCard(View view){
        super(view);
    }

    /**
     * set notificaiton data
     *
     * @param n
     */
    @Override
    public void setNotificationData(NotificationData n){

        // only do this once
        if(PreferencesUtil.sendAlbumMatchShown() == false){
            // set flag
            PreferencesUtil.setSendAlbumMatchShown(true);

            // track
            AnalyticsLib.track("Card viewed", new EventProperties("card type", "album_match_view_card"));
        }

        // The notification and the views are updated only when resetElement reports success.
        if(resetElement(null))
        {
            // get notificaiton
            notificationData = n;

            // set avatar
            setAvatar(notificationData.getFriend());

            // set label
            setDescription(notificationData.getLabel());

            // set card colour
            setCardColor();

            // perform any data task
            setDetails();
        }
    }

    // setup elements
    @Override
    protected void setupElements(View view){

        // call back manager
        callbackManager = CallbackManager.Factory.create();

        // albummatchdata
        albumMatchData = new AlbumMatchData();

        // event
        newTagAnimationEvent = new NewTagAnimationEvent();

        viewOnMap = view.findViewById(R.id.viewOnMap);
        loadingView = view.findViewById(R.id.loading_view);
        recyclerViewPager = view.findViewById(R.id.recyclerViewPager);
        viewPagerIndicator = view.findViewById(R.id.viewPagerIndicator);
        // Passes color resource ids, not resolved color values.
        viewPagerIndicator.setSelectedColor(R.color.splash_bg_color_dark);
        viewPagerIndicator.setUnselectedColor(R.color.actionbar_gray);


        recyclerViewPager.setClipChildren(false);
        recyclerViewPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Acts only once a swipe has fully settled, so the snapped page's position is read
                // and not an intermediate one.
                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    int position = ((RecyclerViewPager) recyclerView).getCurrentPosition();
                    viewPagerIndicator.setSelected(position);
                    // Records globally that the user has swiped these cards.
                    GlobalCache.getInstance().setSwipedAMFeedCards(true);
                    startInviteAnimation(position);
                    updatePosition(position);
                    startLottieAnimation(position);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // A horizontal linear layout combined with PagerSnapHelper moves one card per swipe.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewPager.setLayoutManager(layoutManager);

        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerViewPager);

        adapter = new AlbumMatchPagerAdapter();
        adapter.setExtraPadding(Util.dpToPx(48));
        recyclerViewPager.setAdapter(adapter);
        // This is the same manager that onResult forwards activity results to, so callbacks set up
        // through the adapter receive them.
        adapter.setCallbackManager(callbackManager);
        adapter.setLoadingCallback(this);

        setupDimensions();

        // Logs the tap, then opens the map activity from the card's own context.
        viewOnMap.setOnClickListener(clickedView -> {
            AnalyticsLib.track("MV_ViewOnMap_tapped", new EventProperties("Trigger", "Home"));
            Intent intent = new Intent(view.getContext(), SuggestionCardsMapActivity.class);
            view.getContext().startActivity(intent);
        });

        shimmerAlbumMatchCard = view.findViewById(R.id.shimmer);

        // The loading view is made visible only if the shimmer has already started.
        showLoadingView();

        adapter.setCallback(this);
        setClickListeners(view);
        spinningCardEvent = new SpinningCardEvent();
        albumInviteCardEvent = new AlbumInviteCardEvent();
        setupOverscrollListener();
        EventBus.getDefault().register(this);
    }

    private void startLottieAnimation(int position) {
        int type = adapter.getItemViewType(position);
        // view type 6 is the "see more" card
        if (type == 6) {
            // The holder is null when the position is not laid out, and then nothing is animated.
            RecyclerView.ViewHolder holder = recyclerViewPager.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                if (holder.itemView instanceof SeeMoreView) {
                    ((SeeMoreView) holder.itemView).startAnimation();
                }
            }
        }
    }

    @Override
    protected void setupDimensions(){
        rootView.setLayoutParams(getRootLayoutParams());
    }

    @Override
    protected void setCardColor(){}

    @Override
    protected void setupAvatarView(){}

    @Override
    protected void setAvatar(Friend friend){}

    public void setupOverscrollListener() {
        // One event object is reused, and its offset is overwritten on each update.
        OverscrollEvent overscrollEvent = new OverscrollEvent(0f);
        OverScrollDecoratorHelper.setUpOverScroll(recyclerViewPager, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL).setOverScrollUpdateListener(new IOverScrollUpdateListener() {
            @Override
            public void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset) {
                // Overscroll is forwarded only while the map link is visible and the pager lives
                // in a TimelineActivity.
                if (viewOnMap.getVisibility() == View.VISIBLE) {
                    overscrollEvent.setOffset(offset);
                    if (recyclerViewPager.getContext() instanceof TimelineActivity) {
                        ((TimelineActivity) recyclerViewPager.getContext()).onOverscrollEvent(overscrollEvent);
                        // Each update past -100 posts its own delayed jump, so -150 schedules a
                        // scroll to the last card one second later, while -80 does not.
                        if (offset < -100) {
                            recyclerViewPager.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerViewPager.scrollToPosition(adapter.getItemCount() - 1);
                                }
                            }, 1000);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts only when landing on page 0 from another page, or on the first call since prevPos
     * starts at -1, and only if the first item is an InfoCard.
     */
    public void startSpinningAnimation(int position) {
        if (!adapter.getListItems().isEmpty()) {
            if (position == 0 && prevPos != 0 && adapter.getListItems().get(0) instanceof InfoCard) {
                EventBus.getDefault().post(spinningCardEvent);
            }
        }
    }

    /**
     * Posts at most once per call, whenever any InviteCard is in the list; the position is not
     * consulted.
     */
    public void startInviteAnimation(int position) {
        for (Object o : adapter.getListItems()) {
            if (o instanceof InviteCard) {
                EventBus.getDefault().post(albumInviteCardEvent);
                break;
            }
        }
    }

    public void startShimmerAnimationInNewCard(int position) {
        EventBus.getDefault().post(newTagAnimationEvent);
    }

    @Override
    protected void setDescription(SpannableString string){
        // not setting
    }

    protected void openAlbumMatch(){
        Intent intent = new Intent(itemView.getContext(), AlbumMatchActivity.class);
        itemView.getContext().startActivity(intent);
    }

    @Override
    protected void launchTextTask(){
        albumMatchData.setCallback(this);
        albumMatchData.getData(null);
    }

    @Override
    public void handleClick() {
        AnalyticsLib.track("AlbumMatchFeedCard_Tapped");
    }

    /**
     * Share-record events can arrive off the UI thread, so setDetails is posted to it.
     */
    public void onEvent(ShareRecordEvent eventType) {
        ThreadUtil.postToUiThread(() -> {
            setDetails();
        });
    }

    @Override
    public void onDataSet(List<Model> matches, List<Model> labelParams, List<Notification> notifications,
                          List<Album> albums, List<Album> importedAlbums,
                          List<Notification> friendNotifications, List<String> titleParams) {
        if (adapter != null) {
            // Clears the global loader flag only when it has been created.
            if (GlobalCache.getInstance().getIsShowingAlbumMatchLoader() != null) {
                GlobalCache.getInstance().getIsShowingAlbumMatchLoader().set(false);
            }

            boolean showCard;
            // The card is populated only when both permissions are granted; missing either one
            // takes the empty path.
            boolean canWriteToStorage = ContextCompat.checkSelfPermission(itemView.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean canReadContacts = ContextCompat.checkSelfPermission(itemView.getContext(),
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
            if (canWriteToStorage && canReadContacts) {
                showCard = true;
            } else {
                showCard = false;
            }

            if (showCard) {
                viewOnMap.setVisibility(View.VISIBLE);
                // The indicator is set up only when adapter.setData returns false, and the loaded
                // event is logged only if at least one match arrived.
                if (!adapter.setData(matches, labelParams, notifications, albums, importedAlbums, friendNotifications, itemView.getContext())) {
                    viewPagerIndicator.setup(recyclerViewPager);
                    if (matches.size() > 0) AnalyticsLib.track("albummatchcard_loaded");
                }

            } else {
                onEmptyDataSet();
            }
        }
    }

    @Override
    public void onEmptyDataSet(){
        // Sets up the indicator, hides the map link, then clears the adapter by passing empty
        // lists for every category.
        viewPagerIndicator.setup(recyclerViewPager);
        viewOnMap.setVisibility(View.GONE);
        adapter.setData(new ArrayList<Model>(), new ArrayList<Model>(), new ArrayList<Notification>(),
                new ArrayList<Album>(),new ArrayList<Album>(), new ArrayList<Notification>(), itemView.getContext());
    }

    /**
     * A second delivery in the same message-loop pass is ignored: the flag blocks it until the
     * posted reset runs on refreshHandler.
     */
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (!handledResult) {
            handledResult = true;
            callbackManager.onActivityResult(requestCode, resultCode, data);
            refreshHandler.post(() -> handledResult = false);
        }
    }

    public void updatePosition(int position) {
        prevPos = position;
    }

    public void onEvent(FacebookConnectedEvent event) {
        ThreadUtil.postToUiThread(() -> {
            onResult(event.getRequestCode(), event.getResultCode(), event.getData());
        });
    }

    @Override
    public void showLoadingView() {
        // The loading view is shown only after the shimmer card's own animation has started.
        if (shimmerAlbumMatchCard.smCard.isShimmerStarted) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected RecyclerView.LayoutParams getRootLayoutParams() {
        // When the card was inflated without a parent, params are null and full-width, wrap-height
        // params are created. Both vertical margins then get the same feed-card dimension.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) rootView.getLayoutParams();

        if(params == null){
            params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        }

        params.topMargin = (int) Util.getDimen(R.dimen.feed_card_ver_margin, true);
        params.bottomMargin = (int) Util.getDimen(R.dimen.feed_card_ver_margin, true);

        return params;
    }

    public void onEvent(NewTagAnimationEvent event) {
        if (shimmerAlbumMatchCard != null) {
            // Restarts the shimmer only until onRemoveShimmerCard has run.
            if (!removeShimmerCalled) {
                shimmerAlbumMatchCard.smCard.startShimmerAnimation();
            }
        }
    }

    @Override
    public void onRemoveShimmerCard(int position) {
        // The flag is set at once to block further shimmer restarts. After 2.5 s the shimmer
        // animation ends, the card turns transparent and the loading view is hidden.
        removeShimmerCalled = true;
        shimmerAlbumMatchCard.postDelayed(() ->  {
            shimmerAlbumMatchCard.endAnimation();
            shimmerAlbumMatchCard.setAlpha(0f);
            loadingView.setVisibility(View.GONE);
        }, 2500);
    }

    @Override
    public void onRefreshAwaited() {
        // Debounces refreshes: each call cancels the pending run and reschedules it, so three
        // calls 30 ms apart produce one launchTextTask 100 ms after the last call.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler.postDelayed(refreshRunnable, 100);
        }
    }
}
