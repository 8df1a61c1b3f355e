/*
 * Shows trips as a two-column grid of albums, nested two levels inside the library screen.
 * setupViews builds the grid, registers on the event bus and creates the presenter.
 * refreshPermissionsView chooses between a permissions prompt and the list, and showListLoading
 * starts either the first-time loader or a data fetch. loadData reads active albums for the cached
 * trip album ids on a background executor, keeps one entry per trip, and passes the results to
 * setAdapterData on the UI thread. Bus events trigger reloads, while currentlyFetching and the
 * presenter's hasNewData flag keep loads running one at a time.
 */
package com.brivora.shoto.fragments;

import android.animation.Animator;
import android.database.Cursor;
import android.text.Spannable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ActiveAndroid;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.TripLibraryAdapter;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumEditedEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoCreatorCycleComplete;
import com.brivora.shoto.lib.eventbus.events.TripDataCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.recyclerView.RecyclerViewScrollEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimelineUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.pojo.SmartAlbumData;
import com.brivora.shoto.presenter.fragments.SmartAlbumFragmentPresenter;
import com.brivora.shoto.threads.queues.executors.TimelineExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.ListLoadingView;
import com.brivora.shoto.views.PermissionsInfoView;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.GridItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class TripListFragment extends SmartAlbumsFragment {
    @Override
    public LibraryFragment getLibraryFragment() {
        // Relies on the nesting: the parent must be a PhotosFragment whose parent is a
        // LibraryFragment, or the cast throws ClassCastException.
        return (LibraryFragment)((PhotosFragment)getParentFragment()).getParentFragment();
    }

    @Override
    public boolean onBackPressed() {
        // Restores the library chrome that this screen hides: search, create and tabs come back,
        // the navigation icon and menu group 0 are removed and the title is cleared.
        BaseToolbar toolbar = ((PhotosFragment)getParentFragment()).getToolbar();
        LibraryFragment libraryFragment = getLibraryFragment();
        libraryFragment.showSearch();
        libraryFragment.showCreate();
        libraryFragment.showTabView();
        if(toolbar != null) {
            toolbar.setNavigationIcon(null);
            toolbar.getMenu().removeGroup(0);
        }
        libraryFragment.setTitle("");
        
        libraryFragment.hideHideBtn();
        // Returns true on every path.
        return true;
    }
    
    @Override
    protected int getLayout() {
        return R.layout.fragment_trip_library;
    }

    /**
     * Left empty, so this screen adds no lifecycle observer.
     */
    @Override
    protected void addLifeCycleObserver() {
    }
    
    @Override
    protected void setupViews(ViewGroup view) {
        listLoadingWrap = view.findViewById(R.id.listLoadingWrap);
        // Hidden until showListLoading adds the first-time loader into it.
        listLoadingWrap.setVisibility(View.GONE);
        
        loadingView = view.findViewById(R.id.loadingView);
        loadingView.setText(Util.getString(R.string.list_loading_view_photos_message));
        // Stays idle here; showListLoading starts it only once the first-time loader has been
        // shown and the adapter holds exactly one item.
        loadingView.stopLoading();
        loadingView.setBackgroundColor(Util.getColor(R.color.white));
        
        recyclerView = view.findViewById(R.id.recyclerView);
        adapter = new TripLibraryAdapter();

        final GridLayoutManager gridLayoutManager = new BaseGridlayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        // With two spans per row, view type 100 returns 2 and fills a row alone, while every other
        // type returns 1, so two albums sit side by side.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // section titles span the full width
                switch (adapter.getItemViewType(position)) {
                    case 100:
                        return 2;
                    default:
                        return 1;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridItemDecoration(Util.dpToPx(15), true));
        recyclerView.addItemDecoration(new StickyFooterItemDecoration());
        
        quickScroll = view.findViewById(R.id.quickScroll);
        TimelineUtil.setupQuickScroll(quickScroll, recyclerView);

        setupSwipeToRefresh();
    
        permissionsView = (PermissionsInfoView) view.findViewById(R.id.permissionsView);
        permissionsView.setActivity(getActivity());
        permissionsView.setVisibility(View.GONE);
        
        emptyView = view.findViewById(R.id.emptyView);
        emptyView.setupForTrips();
        emptyView.setVisibility(View.GONE);
        
        // Registers so the onEvent methods below receive bus events. This happens on each
        // setupViews call.
        EventBus.getDefault().register(this);
        
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // True only when scrolling down (dy > 0). A dy of zero or less gives false.
                boolean firstPick = dy > 0;
                ((TripLibraryAdapter)adapter).onScrolled(recyclerView, dx, dy, firstPick);
            }
        });
    
        // Created last, yet loadData depends on it, so loadData must not run before setupViews.
        smartAlbumFragmentPresenter = new SmartAlbumFragmentPresenter();
    }

    @Override
    protected void refreshPermissionsView() {
        // Both start false, so an exception in the first check leaves both false and the prompt
        // logic below treats both permissions as missing.
        boolean locationPermission = false;
        boolean galleryPermission = false;

        try {
            galleryPermission = PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsStorage());
        
            locationPermission = PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsLocation());
        
            permissionsGranted = locationPermission && galleryPermission;
        } catch (Exception ex) {
            permissionsGranted = false;
            ExceptionHandler.sendException(ex);
        }
    
        // A saved home location stands in for location permission. For example, with a home
        // location, location denied and storage granted, the list is shown. With neither a home
        // location nor location permission, the location prompt shows whatever the storage state.
        boolean homeLocation = PreferencesUtil.getHomeLocation() != null;
        if(homeLocation || locationPermission) {
            if(galleryPermission) {
                // Overrides the false set above when only the home location covers the location
                // need.
                permissionsGranted = true;
                permissionsView.setVisibility(View.GONE);
                quickScroll.setVisibility(View.VISIBLE);
                showListLoading();
            } else {
                permissionsView.setupForGallery();
                permissionsView.setVisibility(View.VISIBLE);
                quickScroll.setVisibility(View.GONE);
            }
        } else {
            permissionsView.setupForLocation();
            permissionsView.setVisibility(View.VISIBLE);
            quickScroll.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showListLoading() {
        // The loader appears only while the preference says it has not been shown yet. The null
        // check stops a repeated refresh from adding a second loader into the wrap.
        if(!PreferencesUtil.getTripListLoadingShown() && listLoadingView == null) {
            listLoadingWrap.setVisibility(View.VISIBLE);
            listLoadingView = new ListLoadingView(getActivity());
            listLoadingView.setText(Util.getString(R.string.list_loading_view_trips_message));
            listLoadingWrap.addView(listLoadingView);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            listLoadingView.setLayoutParams(layoutParams);

            // When the progress animation ends, checkIfHasData runs to decide what replaces the
            // loader.
            listLoadingView.startProgressAnimation(new AnimationCallbacks() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    checkIfHasData();
                }
            });
        } else if(PreferencesUtil.getTripListLoadingShown() && adapter.getItemCount() == 1) {
            loadingView.startLoading();
            getData();
        }
    }
    
    @Override
    protected void handleSubSectionTabSelected(int tabPosition) {
        SoundHelper.getInstance().playTap();
    
        // The tap sound plays even when the current tab is reselected, but in that case nothing is
        // reloaded or tracked.
        if(tabPosition == previousPosition) return;
        
        super.handleSubSectionTabSelected(tabPosition);
        
        // Only tabs 0 and 1 are tracked. Other positions send no analytics.
        if(tabPosition == 0) {
            AnalyticsLib.track("alltrip");
        } else if(tabPosition == 1) {
            AnalyticsLib.track("receivedtrip");
        }
    }

    @Override
    public void loadData() {
        // Until trip data has been fetched into the cache, this call only asks the cache to
        // refresh trips and loads nothing.
        if(GlobalCache.getInstance().hasFetchedTripData()) {
            // Allows one background load at a time; one asked for meanwhile is made when this one
            // ends.
            if(!currentlyFetching.get()) {
                currentlyFetching.set(true);
                // Cleared before the task starts, so only a flag set after this point causes the
                // rerun in onPostExecute.
                smartAlbumFragmentPresenter.updateHasNewData(false);
                new VoidTask() {
                    // These fields are filled on the executor thread in doInBackground and read on
                    // the UI thread in onPostExecute.
                    List<SmartAlbumData<Album>> smartAlbumDataList;
                    HashArrayList<String, AssetInterface> assetsHash;
                    Map<String, Integer> assetsCountMap;
                    Map<String, Pair<Spannable, Boolean>> matchedDataMap;
    
                    @Override
                    protected Void doInBackground(Void... params) {
                        smartAlbumDataList = new ArrayList<>();
                        assetsHash = new HashArrayList<>();
                        assetsCountMap = new HashMap<>();
                        matchedDataMap = new HashMap<>();
    
                        List<String> albumIds = GlobalCache.getInstance().getTripHeaderData().second;
                        // The second element of the trip header pair holds album ids, which
                        // makeSafeQuery joins into the IN list.
                        final String albumIdList = ModelUtil.makeSafeQuery(albumIds.toArray(new String[albumIds.size()]));
                        SQLiteDatabase db = ActiveAndroid.getDatabase();
                        String orderBy = "Album.StartedAt";
                        // Keeps active albums from that list that have at least one active photo
                        // or video whose Network is not 6. Id is aliased as _id, and rows come
                        // sorted by StartedAt, newest first.
                        String query = "SELECT *, Id AS _id, " + orderBy + " AS SortColumn FROM Album WHERE "
                                + "Status = 'active' "
                                + "AND AlbumId IN (" + albumIdList + ") "
                                + "AND " + "(EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Status = 'active' AND Photo.Network != " + 6 + ")"
                                + " OR EXISTS (SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Status = 'active' AND Video.Network != " + 6 + ")" + ")"
                                + " ORDER BY SortColumn DESC";
                        // albums already covered by a trip are skipped
                        Set<String> sortedTripAlbumIds = new HashSet<>();
                        Cursor cursor = db.rawQuery(query, null);
                        if (cursor != null) {
                            cursor.getCount();
                            if (cursor.moveToFirst()) {
                                do {
                                    Album album = new Album();
                                    album.loadFromCursor(cursor);
                                    // add returns false for an album already seen or already
                                    // claimed by an earlier trip. For example, if albums A (newer)
                                    // and B belong to one trip, A is added and its trip adds B's
                                    // id, so B is skipped when its row arrives. Each trip is
                                    // therefore represented by its most recently started album.
                                    if(sortedTripAlbumIds.add(album.albumId)) {
                                        Trip trip = Util.getTrip(album);
                                        if(trip != null) {
                                            sortedTripAlbumIds.addAll(trip.getAlbumIds());
                                        }
                                        
                                        // Assets, count and matched text are stored under the
                                        // album id, so the adapter can look them up for each
                                        // entry.
                                        List<AssetInterface> assets = smartAlbumFragmentPresenter.getAssets(album, false);
                                        int assetsCount = smartAlbumFragmentPresenter.getAssetCount(album, false);
                                        assetsHash.put(album.albumId, assets);
                                        assetsCountMap.put(album.albumId, assetsCount);
                                        matchedDataMap.put(album.albumId, smartAlbumFragmentPresenter.getMatchedText(album, trip));
                                        smartAlbumDataList.add(new SmartAlbumData(album, true, assetsCount, trip));
                                    }
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                        }
                        // newest first
                        Collections.sort(smartAlbumDataList, (o1, o2) -> o2.getModel().startedAt.compareTo(o1.getModel().startedAt));
                        return null;
                    }
    
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
    
                        // Runs on the UI thread and hands the four collections over in one call.
                        setAdapterData(smartAlbumDataList, assetsHash, assetsCountMap, matchedDataMap);
    
                        // The flag is released only after the adapter has been updated. If
                        // hasNewData was set during the run, loadData starts again and clears it
                        // once more.
                        currentlyFetching.set(false);
                        if (smartAlbumFragmentPresenter.getHasNewData().get())
                            loadData();
                    }
                }.executeOnExecutor(TimelineExecutor.getExecutor());
            }
        } else {
            GlobalCache.getInstance().refreshTrips();
        }
    }

    @Override
    protected  void setAdapterData(List<SmartAlbumData<Album>> smartAlbumDataList, HashArrayList<String, AssetInterface> assetsHash, Map<String, Integer> assetsCountMap, Map<String, Pair<Spannable, Boolean>> matchedDataMap) {
        // A null or empty list goes to onEmptyDataSet. Otherwise firstAlbumIdOfTrips is passed
        // along with the data.
        boolean hasData = smartAlbumDataList != null && smartAlbumDataList.size() > 0;
        if(hasData) {
            onSetCursorData(smartAlbumDataList, assetsHash, assetsCountMap, matchedDataMap, firstAlbumIdOfTrips);
        } else {
            onEmptyDataSet();
        }
    }

    public void onEvent(TripDataCreatedEvent event) {
        // New trip data reloads the list through getData.
        getData();
    }
    
    @Override
    public void onEvent(AlbumEditedEvent event) {
        // Refreshes the trip cache rather than reloading the list directly.
        GlobalCache.getInstance().refreshTrips();
    }

    @Override
    public void onEvent(PhotoCreatorCycleComplete event) {
        // The bus delivers on the worker's thread; the loader is a view, so its end runs on the UI thread.
        ThreadUtil.postToUiThread(this::endFirstTimeLoader);
    }

    private void endFirstTimeLoader() {
        // Acts only once, while the preference is unset, the loader exists and its minimum wait is
        // done. If the wait is not done, this event is ignored and nothing here retries it.
        if(!PreferencesUtil.getTripListLoadingShown() && listLoadingView != null && listLoadingView.isMinWaitComplete()) {
            // Saved first so that later showListLoading calls take the branch that skips the
            // loader.
            PreferencesUtil.setTripListLoadingShown(true);
            listLoadingView.setProgress(100);
            
            // Set before getData so the fetch that follows sees it.
            _force = true;
            getData();
        }
    }
    
    @Override
    public void onEvent(RecyclerViewScrollEvent recyclerViewScrollEvent) {
        scrollRecyclerView(recyclerViewScrollEvent.getPosition());
    }
    
    @Override
    public void scrollRecyclerView(int position) {
        // Scrolls only when the fragment is visible and its user-visible hint is set, so a hidden
        // list ignores the event.
        if(isVisible() && getUserVisibleHint()) {
            recyclerView.smoothScrollToPosition(position);
        }
    }
}
