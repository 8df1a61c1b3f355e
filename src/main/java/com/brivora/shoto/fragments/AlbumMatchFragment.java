/*
 * Shows the album-match list inside a sliding parent layout, fed by an AlbumMatchData fetcher for
 * which this fragment is the callback. Creating the view inflates the layout, starts the loading
 * screen, wires the recycler view and adapter, registers the callback and the event bus, then asks
 * for data. Results arrive in onDataSet or onEmptyDataSet, which store the lists, stop the loader,
 * fade the list in and hand the lists to the adapter only while movingState is 1. The parent
 * reports translation and moving state: a translation above 10 opens the gate in getData, and
 * moving state 0 blocks vertical scrolling. Bus events re-request data on the UI thread, and a
 * scroll listener keeps the title in step with the nearest section header.
 */
package com.brivora.shoto.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.fenchtose.tooltip.Tooltip;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.adapters.lists.AlbumMatchAdapter;
import com.brivora.shoto.adapters.lists.data.AlbumMatchData;
import com.brivora.shoto.interfaces.AlbumMatchDataFragmentCallback;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumMatchesFetchedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumShareEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumSwapEvent;
import com.brivora.shoto.lib.eventbus.events.FacesAlbumFoundEvent;
import com.brivora.shoto.lib.eventbus.events.ShareRecordEvent;
import com.brivora.shoto.lib.eventbus.events.StopAlbumMatchLoaderEvent;
import com.brivora.shoto.lib.eventbus.events.TripDataCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.TutorialButtonPressedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.views.AlbumMatchRecyclerView;
import com.brivora.shoto.views.DetailedLoadingScreen;
import com.brivora.shoto.views.SwipeableFrameLayout;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class AlbumMatchFragment extends Fragment implements AlbumMatchDataFragmentCallback, SwipeableFrameLayout.SwipeableLayoutCallback {

    protected AlbumMatchRecyclerView recyclerView;
    AlbumMatchAdapter adapter;
    RelativeLayout topLayout;
    View imageBack;
    protected BaseTextView tvTitle;
    LinearLayoutManager llm;
    View rootView;
    /**
     * isVisible becomes true when a data set is delivered, when an empty set arrives for a user
     * who is not new, or on AlbumMatchesFetchedEvent. StopAlbumMatchLoaderEvent is ignored until
     * it is true.
     */
    boolean isVisible = false, openedSwap = false;
    DetailedLoadingScreen loadingScreen;
    Tooltip tooltip;
    CallbackManager callbackManager;
    /**
     * True while a loader started here is running. hideAlbumMatchLoader acts only when this is
     * true, so the loader is stopped once per start.
     */
    boolean hasLoader = false;
    /**
     * Stays true until a StopAlbumMatchLoaderEvent from the fragment is handled. While it is true,
     * an empty result does not set isVisible.
     */
    boolean isNewUser = true;
    boolean swiped = false;
    /**
     * Written only by onTranslate. While false, getData does nothing and only forceGetData reaches
     * the fetcher, so the getData call in setupViews fetches only if a translation above 10 was
     * already reported.
     */
    boolean isFragmentVisible = false;
    AlbumMatchData albumMatchData;
    AlbumMatchFragmentData albumMatchFragmentData;
    int anchorTipIndex = 0;
    boolean enableSmartShare = true;
    /**
     * Last first-fully-visible position used for the title. It starts at -1, so the first scroll
     * event always sets the title.
     */
    int currentPos = -1;

    String TAG = getClass().getSimpleName();

    /**
     * Last value from onMovingState. At 1, fetched lists reach the adapter. At 0, the layout
     * manager refuses vertical scrolling.
     */
    int movingState = 1;

    Handler refreshHandler = new Handler();
    /**
     * One shared runnable instance, so onRefreshAwaited can cancel a pending refresh before
     * posting a new one.
     */
    Runnable refreshRunnable = () -> getData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLayoutId lets a subclass supply a different layout. setupViews then looks up views in
        // it by id, so any replacement layout needs the same ids.
        rootView = inflater.inflate(getLayoutId(), container, false);

        setupViews();

        return rootView;
    }

    /**
     * Order matters: the data holders exist before the fetcher callback is set. setupDataFetcher
     * runs before getData so results come back to this fragment. Registering on the bus last means
     * events are delivered only after every view is bound.
     */
    protected void setupViews() {
        callbackManager = CallbackManager.Factory.create();
        albumMatchData = new AlbumMatchData();
        albumMatchFragmentData = new AlbumMatchFragmentData();

        topLayout = rootView.findViewById(R.id.topLayout);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        imageBack = rootView.findViewById(R.id.image_back);
        tvTitle = (BaseTextView) rootView.findViewById(R.id.tv_title);

        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        loadingScreen = rootView.findViewById(R.id.loadingScreen);
        loadingScreen.startLoading();
        hasLoader = true;

        adapter = new AlbumMatchAdapter();
        // The global loader flag may be absent. It is mirrored only when present and is cleared
        // again in hideAlbumMatchLoader and onDataSet.
        if (GlobalCache.getInstance().getIsShowingAlbumMatchLoader() != null) {
            GlobalCache.getInstance().getIsShowingAlbumMatchLoader().set(hasLoader);
        }

        // movingState is read on each scroll check, so a change from the parent takes effect
        // without rebuilding the layout manager.
        llm = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                // No vertical scrolling while the parent layout is being moved
                if (movingState != 0) {
                    return super.canScrollVertically();
                }
                return false;
            }
        };
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        adapter.setCallbackManager(callbackManager);
        setupDataFetcher();
        getData();

        AnalyticsLib.track("Album Match View Opened");
        // A failure in event logging is reported through ExceptionHandler instead of aborting view
        // setup.
        try {
            AppEventsLogger.newLogger(CustomApplication.getContext()).logEvent("Viewed Album match");
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        setListener();

        // Paired with the unregister in onDestroyView. The bus delivers to the onEvent methods
        // below.
        EventBus.getDefault().register(this);
    }

    protected void setupDataFetcher() {
        albumMatchData.setCallback(this);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    protected void setListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Returns -1 when no row is fully visible. getLatestHeader(-1) then skips its loop
                // and falls back to position 0.
                int item = llm.findFirstCompletelyVisibleItemPosition();
                // Skips work when the first row is unchanged, but only past row 0. At row 0 every
                // scroll event clears the title again.
                if (currentPos > 0 && currentPos == item) {
                    return;
                }

                if (item == 0) {
                    tvTitle.setText("");
                    currentPos = item;
                } else {
                    // Example: rows [Header "Shared" count 2, a, b, Header "Mine" count 1, c] with
                    // row 4 first visible. The header at 3 gives the title "Mine (1)".
                    int headerPos = getLatestHeader(item);
                    String headerTitle = getStringFromHeader(headerPos);

                    if (headerTitle.isEmpty() && adapter.getListItems().get(0) instanceof AlbumMatchAdapter.HeaderInfo) {
                        AlbumMatchAdapter.HeaderInfo headerInfo = (AlbumMatchAdapter.HeaderInfo) adapter.getListItems().get(0);
                        headerTitle = headerInfo.headerTitle + " (" + headerInfo.itemsCount + ")";
                    }
                    tvTitle.setText(headerTitle);
                    currentPos = item;
                }
            }
        });
    }

    /**
     * Builds "title (count)" for a header row. Any other row gives an empty string.
     */
    protected String getStringFromHeader(int position) {
        Object obj = adapter.getListItems().get(position);
        String headerTitle = "";
        if (obj instanceof AlbumMatchAdapter.HeaderInfo) {
            AlbumMatchAdapter.HeaderInfo headerInfo = (AlbumMatchAdapter.HeaderInfo) obj;
            headerTitle = headerInfo.headerTitle + " (" + headerInfo.itemsCount + ")";
        }

        return headerTitle;
    }

    /**
     * Walks backwards from position inclusive to the nearest header row. If none is found it
     * returns 0, whether or not row 0 is a header.
     */
    protected int getLatestHeader(int position) {
        for (int i = position; i >= 0; i--) {
            if (adapter.getListItems().get(i) instanceof AlbumMatchAdapter.HeaderInfo) {
                return i;
            }
        }

        return 0;
    }

    /**
     * If the album belongs to a cached trip, the trip view opens with the trip id. Otherwise the
     * album view opens with the album id. Both carry the same origin flags, this class name and
     * the smart-share setting.
     */
    protected void openAlbumActivity(Context context, Album album, boolean isFromButton, boolean isCover) {
        Trip trip = getTrip(album);
        if (trip != null) {
            Intent intent = new Intent(context, TripViewActivityNew.class);
            intent.putExtra(States.extras.tripId.value(), trip.tripId);
            intent.putExtra("fromAMButton", isFromButton);
            intent.putExtra("fromAMCover", isCover);
            intent.putExtra("comingFrom", getClass().getName());
            intent.putExtra(States.extras.enableSmartShare.value(), enableSmartShare);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, AlbumViewActivityNew.class);
            intent.putExtra(States.extras.albumId.value(), album.albumId);
            intent.putExtra("fromAMButton", isFromButton);
            intent.putExtra("fromAMCover", isCover);
            intent.putExtra("comingFrom", getClass().getName());
            intent.putExtra(States.extras.enableSmartShare.value(), enableSmartShare);
            context.startActivity(intent);
        }
    }

    /**
     * Returns null for a null album. Otherwise it looks up the album id in the global cache.
     */
    protected Trip getTrip(Album album) {
        if (album == null) {
            return null;
        }
        return GlobalCache.getInstance().getTripForAlbum(album.albumId);
    }

    protected void getData() {
        // Only fetch while the fragment is shown
        if (isFragmentVisible) {
            albumMatchData.getData(null);
        }
    }

    /**
     * Bypasses the isFragmentVisible gate. onTransitionComplete uses it to refetch even before the
     * parent reports a visible translation.
     */
    protected void forceGetData() {
        albumMatchData.getData(null);
    }

    public void hideAlbumMatchLoader() {
        if (hasLoader) {
            hasLoader = false;
            loadingScreen.stopLoading();
            if (GlobalCache.getInstance().getIsShowingAlbumMatchLoader() != null) {
                GlobalCache.getInstance().getIsShowingAlbumMatchLoader().set(false);
            }
        }
    }

    /**
     * Clears swiped on the UI thread, and only when it is set. The success flag plays no part.
     */
    private void unswipeOldCard(boolean success) {
        if (swiped) {
            ThreadUtil.postToUiThread(() -> {
                swiped = false;
            });
        }
    }

    @Override
    public void onDataSet(List<Model> noActionAlbums, List<Model> newAlbums, List<Notification> taggedFacesNotifications, List<Album> filteredAlbums,
                          List<Album> facesAlbums, List<Notification> faceMatchShares, List<String> shareableFaceAlbumIds) {
        albumMatchFragmentData.setData(noActionAlbums, newAlbums, taggedFacesNotifications, filteredAlbums, facesAlbums, faceMatchShares, shareableFaceAlbumIds);

        loadingScreen.stopLoading();
        recyclerView.setAlpha(0.0f);
        // Fades the list in over 300 ms from fully transparent, so rows appear only after the
        // loader stops.
        recyclerView.animate().alpha(1.0f).setDuration(300).start();

        if (adapter != null) {
            if (GlobalCache.getInstance().getIsShowingAlbumMatchLoader() != null) {
                GlobalCache.getInstance().getIsShowingAlbumMatchLoader().set(false);
            }
            if (movingState == 1) {
                adapter.setData(newAlbums, taggedFacesNotifications, filteredAlbums, facesAlbums, faceMatchShares, shareableFaceAlbumIds);
            }
        }
        isVisible = true;

        // Records when the cards were last shown, as an ISO date string.
        PreferencesUtil.setAMCardsLastShownTime(TimeUtil.getISODate());
    }

    @Override
    public void onEmptyDataSet() {
        // Fresh empty lists give the holder and adapter non-null, empty data, so the list clears
        // instead of keeping stale rows.
        List<Model> noActionAlbums = new ArrayList<>();
        List<Model> newAlbums = new ArrayList<>();
        List<Notification> taggedFacesNotifications = new ArrayList<>();
        List<Album> filteredAlbums = new ArrayList<>();
        List<Album> facesAlbums = new ArrayList<>();
        List<Notification> faceMatchShares = new ArrayList<>();
        List<String> shareableFaceAlbumIds = new ArrayList<>();
        albumMatchFragmentData.setData(noActionAlbums, newAlbums, taggedFacesNotifications, filteredAlbums, facesAlbums, faceMatchShares, shareableFaceAlbumIds);
        // A new user's empty result leaves isVisible false, so later StopAlbumMatchLoaderEvents
        // are still ignored.
        if (!isNewUser) {
            isVisible = true;
        }

        loadingScreen.stopLoading();
        recyclerView.setAlpha(0.0f);
        recyclerView.animate().alpha(1.0f).setDuration(300).start();

        if (movingState == 1) {
            adapter.setData(newAlbums, taggedFacesNotifications, filteredAlbums, facesAlbums, faceMatchShares, shareableFaceAlbumIds);
        }
        PreferencesUtil.setAMCardsLastShownTime(TimeUtil.getISODate());
    }

    @Override
    public void onRefreshAwaited() {
        //Refresh data after delay
        if (refreshHandler != null) {
            // Debounce: calls arriving within 100 ms of each other collapse into one getData,
            // which still checks isFragmentVisible.
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler.postDelayed(refreshRunnable, 100);
        }
    }

    /**
     * Restarts the loader and re-attaches this fragment as callback before a forced fetch. The
     * global loader flag is not set here.
     */
    public void onTransitionComplete() {
        //Request data again
        loadingScreen.startLoading();
        hasLoader = true;
        setupDataFetcher();
        forceGetData();
    }

    protected int getLayoutId() {
        return R.layout.activity_album_match;
    }

    public void onBackPress() {

    }

    public void onEvent(TutorialButtonPressedEvent e) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Only the first event that finds isVisible false does any work. It sets the flag on the UI
     * thread.
     */
    public void onEvent(AlbumMatchesFetchedEvent e) {
        if (!isVisible) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    isVisible = true;
                }
            });
        }
    }

    /**
     * Each data-changing event re-requests data on the UI thread. getData drops the request while
     * the fragment is not visible.
     */
    public void onEvent(ShareRecordEvent shareRecordEvent) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        });
    }

    public void onEvent(AlbumCreatedEvent albumCreatedEvent) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        });
    }

    public void onEvent(AlbumDeletedEvent albumDeletedEvent) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        });
    }

    public void onEvent(FacesAlbumFoundEvent e) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        });
    }

    /**
     * Clears the swap flag and resets any swiped card.
     */
    public void onEvent(AlbumSwapEvent swapEvent) {
        openedSwap = false;
        unswipeOldCard(swapEvent.isSuccess());
    }

    public void onEvent(AlbumShareEvent shareEvent) {
        unswipeOldCard(shareEvent.isSuccess());
    }

    public void onEvent(TripDataCreatedEvent e) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        });
    }

    public void onEvent(StopAlbumMatchLoaderEvent event) {
        // Honoured only when the event comes from the fragment source and data has already been
        // shown. It also marks the user as no longer new.
        if (event.getComingFrom() == StopAlbumMatchLoaderEvent.FRAGMENT && isVisible) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    isNewUser = false;

                    // Type 0 only hides the loader, any other type refetches the data
                    if (event.getType() == 0) {
                        hideAlbumMatchLoader();
                    } else {
                        getData();
                    }
                }
            });

        }
    }

    @Override
    public void onMovingState(int state) {
        this.movingState = state;
    }

    @Override
    public void onTranslate(int translation) {
        // Example: a translation of 10 hides the fragment for fetching purposes, and 11 shows it.
        // The same value is passed on to the recycler view.
        isFragmentVisible = translation > 10;
        recyclerView.setTranslationOfParent(translation);
    }

    @Override
    public void onViewDismissedTowardsRightFromSliding() {
        // Re-enables overscroll only when hosted by TimelineActivity. In any other host, nothing
        // happens.
        if (getActivity() instanceof TimelineActivity) {
            ((TimelineActivity) getActivity()).toggleOverScroll(true);
        }
    }

    /**
     * Holds the latest lists from either data callback. setData stores the references it is given,
     * replacing the previous set.
     */
    public class AlbumMatchFragmentData {
        List<Model> noActionAlbums;
        List<Model> newAlbums;
        List<Notification> taggedFacesNotifications;
        List<Album> facesAlbums;
        List<Notification> faceMatchShares;
        List<String> shareableFaceAlbumIds;
        List<Album> filteredAlbums;

        public void setData(List<Model> noActionAlbums, List<Model> newAlbums, List<Notification> taggedFacesNotifications,
                            List<Album> filteredAlbums, List<Album> facesAlbums, List<Notification> faceMatchShares, List<String> shareableFaceAlbumIds) {
            this.noActionAlbums = noActionAlbums;
            this.newAlbums = newAlbums;
            this.taggedFacesNotifications = taggedFacesNotifications;
            this.facesAlbums = facesAlbums;
            this.faceMatchShares = faceMatchShares;
            this.shareableFaceAlbumIds = shareableFaceAlbumIds;
            this.filteredAlbums = filteredAlbums;
        }
    }
}
