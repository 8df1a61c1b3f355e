package com.brivora.shoto.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.text.Spannable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.AlbumLibraryAdapter;
import com.brivora.shoto.adapters.lists.SharedAlbumsAdapter;
import com.brivora.shoto.adapters.lists.TripLibraryAdapter;
import com.brivora.shoto.adapters.lists.envelopes.EnvelopeAdapter;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumEditedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.MergeAlbumStatusEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoCreatorCycleComplete;
import com.brivora.shoto.lib.eventbus.events.TripDataCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.recyclerView.RecyclerViewScrollEvent;
import com.brivora.shoto.lib.fastscroll.FastScroller;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimelineUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.pojo.SmartAlbumData;
import com.brivora.shoto.pojo.SmartAlbumFragmentData;
import com.brivora.shoto.presenter.fragments.SmartAlbumFragmentPresenter;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.BounceLoadingView;
import com.brivora.shoto.views.BouncingLogoView;
import com.brivora.shoto.views.EmptyStateView;
import com.brivora.shoto.views.ListLoadingView;
import com.brivora.shoto.views.PermissionsInfoView;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.dialogs.CreateMergeDialog;
import com.brivora.shoto.views.listElements.gallery.AlbumFolderView;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.GridItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Smart albums tab of the library: a two-column grid of the albums made automatically, filled by
 * SmartAlbumFragmentPresenter. My albums, shared albums and the trip list extend it and replace
 * the adapter and the loading. A long press on an album starts selecting albums to merge or delete
 * (the trip list sets up its own list without it).
 */
public class SmartAlbumsFragment extends AbstractFragment {

    protected ViewGroup rootView;
    protected RecyclerView.Adapter adapter;
    protected BaseRecyclerView recyclerView;
    protected FastScroller quickScroll;
    protected EmptyStateView emptyView;
    protected PermissionsInfoView permissionsView;
    protected RelativeLayout listLoadingWrap;
    protected BounceLoadingView loadingView;
    protected ListLoadingView listLoadingView = null;
    protected SmartAlbumFragmentPresenter smartAlbumFragmentPresenter;
    protected AtomicBoolean currentlyFetching = new AtomicBoolean(false);
    protected List<String> firstAlbumIdOfTrips = new ArrayList<>();
    protected boolean permissionsGranted = true;
    protected boolean _force = false;
    protected int previousPosition = 0;
    private PtrFrameLayout swipeRefreshLayout;
    private BouncingLogoView refreshHeader;
    private Disposable dataSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            if (dataSubscription != null) {
                dataSubscription.dispose();
            }
            if (smartAlbumFragmentPresenter != null) {
                getLifecycle().removeObserver(smartAlbumFragmentPresenter);
                smartAlbumFragmentPresenter.onDestroy();
            }
        }
        rootView = (ViewGroup) inflater.inflate(getLayout(), container, false);
        smartAlbumFragmentPresenter = new SmartAlbumFragmentPresenter();
        // createAdapter may use rootView; setupViews puts the adapter in the list.
        createAdapter();
        setupViews(rootView);
        addLifeCycleObserver();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPermissionsView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (dataSubscription != null) {
            dataSubscription.dispose();
        }
        if (smartAlbumFragmentPresenter != null) {
            smartAlbumFragmentPresenter.onDestroy();
        }
    }

    protected int getLayout() {
        return R.layout.fragment_trip_library;
    }

    protected void createAdapter() {
        adapter = new AlbumLibraryAdapter();
    }

    @Override
    protected void setupViews(ViewGroup view) {
        listLoadingWrap = view.findViewById(R.id.listLoadingWrap);
        listLoadingWrap.setVisibility(View.GONE);

        loadingView = view.findViewById(R.id.loadingView);
        loadingView.setText(Util.getString(R.string.list_loading_view_photos_message));
        loadingView.stopLoading();
        loadingView.setBackgroundColor(Util.getColor(R.color.white));

        recyclerView = view.findViewById(R.id.recyclerView);
        GridLayoutManager gridLayoutManager = new BaseGridlayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getSpan(position);
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        setHasOptionsMenu(true);
        EditModeListener listener = new EditModeListener();
        if (adapter instanceof AlbumLibraryAdapter) ((AlbumLibraryAdapter) adapter).setClickListener(listener);
        else if (adapter instanceof EnvelopeAdapter) ((EnvelopeAdapter) adapter).setClickListener(listener);
        else if (adapter instanceof SharedAlbumsAdapter) ((SharedAlbumsAdapter) adapter).setClickListener(listener);
        recyclerView.addItemDecoration(new GridItemDecoration(Util.dpToPx(15), true));
        recyclerView.addItemDecoration(new StickyFooterItemDecoration());

        quickScroll = view.findViewById(R.id.quickScroll);
        TimelineUtil.setupQuickScroll(quickScroll, recyclerView);

        setupSwipeToRefresh();

        permissionsView = view.findViewById(R.id.permissionsView);
        permissionsView.setActivity(getActivity());
        permissionsView.setupForAlbums();
        permissionsView.setVisibility(View.GONE);

        emptyView = view.findViewById(R.id.emptyView);
        emptyView.setupForPhotos();
        emptyView.setVisibility(View.GONE);

        setupScrollAnimations();
        EventBus.getDefault().register(this);
    }

    /**
     * Album cells animate their covers while the list scrolls down.
     */
    protected void setupScrollAnimations() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (adapter instanceof AlbumLibraryAdapter) {
                    ((AlbumLibraryAdapter) adapter).onScrolled(recyclerView, dx, dy, dy > 0);
                }
            }
        });
    }

    /**
     * The footer (view type 100) and the "get more" row (2) span the full row.
     */
    protected int getSpan(int position) {
        int viewType = adapter.getItemViewType(position);
        return (viewType == AlbumLibraryAdapter.VIEW_TYPE_FOOTER || viewType == 2) ? 2 : 1;
    }

    /**
     * Results of the presenter arrive on the main thread; a failed load shows the empty state.
     */
    protected void addLifeCycleObserver() {
        getLifecycle().addObserver(smartAlbumFragmentPresenter);
        dataSubscription = smartAlbumFragmentPresenter.getCallbackSubject().observeOn(AndroidSchedulers.mainThread()).subscribe(resultData -> {
            SmartAlbumFragmentData data = resultData.getData();
            if (data == null) {
                onEmptyDataSet();
            } else {
                setAdapterData(data.getSmartAlbumDataList(), data.getAssetsHash(), data.getAssetsCountMap(), data.getMatchedDataMap());
            }
        }, throwable -> onEmptyDataSet());
    }

    protected void setupSwipeToRefresh() {
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        refreshHeader = new BouncingLogoView(getContext());
        swipeRefreshLayout.setClipChildren(false);
        swipeRefreshLayout.setDurationToCloseHeader(800);
        swipeRefreshLayout.setHeaderView(refreshHeader);
        swipeRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshHeader.startLoading();
                ThreadUtil.postToUiThreadDelayed(() -> getData(), 1000L);
            }
        });
    }

    protected void disableSwipe(boolean disable) {
        swipeRefreshLayout.setEnabled(!disable);
    }

    /**
     * Posted to the UI thread; ends a pull-to-refresh and the plain loading view together.
     */
    protected void onItemsLoadComplete() {
        ThreadUtil.postToUiThread(() -> {
            swipeRefreshLayout.refreshComplete();
            refreshHeader.stopLoading();
            loadingView.stopLoading();
        });
    }

    protected void showEmptyView(boolean shouldShow) {
        emptyView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
        disableSwipe(shouldShow);
    }

    protected void stopListLoader() {
        listLoadingView.setVisibility(View.GONE);
        listLoadingWrap.setVisibility(View.GONE);
        listLoadingView = null;
    }

    /**
     * Without storage permission the empty view stays hidden behind the permissions view. While
     * the first-time loader is up, the result is dropped unless _force is set.
     */
    protected void onEmptyDataSet() {
        if (!permissionsGranted) {
            return;
        }
        if (_force && listLoadingView != null) {
            stopListLoader();
        }
        if (listLoadingView == null) {
            showEmptyView(true);
            onItemsLoadComplete();
        }
    }

    protected void setAdapterData(List<SmartAlbumData<Album>> smartAlbumDataList, HashArrayList<String, AssetInterface> assetsHash, Map<String, Integer> assetsCountMap, Map<String, Pair<Spannable, Boolean>> matchedDataMap) {
        if (smartAlbumDataList != null && !smartAlbumDataList.isEmpty()) {
            onSetCursorData(smartAlbumDataList, assetsHash, assetsCountMap, matchedDataMap, firstAlbumIdOfTrips);
        } else {
            onEmptyDataSet();
        }
    }

    protected void onSetCursorData(List<SmartAlbumData<Album>> smartAlbumDataList, HashArrayList<String, AssetInterface> assetsHash, Map<String, Integer> assetsCountMap, Map<String, Pair<Spannable, Boolean>> matchedDataMap, List<String> firstAlbumIdsOfTrips) {
        if (_force && listLoadingView != null) {
            stopListLoader();
        }
        if (listLoadingView == null) {
            if (adapter instanceof TripLibraryAdapter) {
                ((TripLibraryAdapter) adapter).setData(smartAlbumDataList, assetsHash, assetsCountMap, matchedDataMap, firstAlbumIdsOfTrips);
                ((TripLibraryAdapter) adapter).setAttachSunSetFooter(true);
            } else {
                ((AlbumLibraryAdapter) adapter).setData(smartAlbumDataList, assetsHash, assetsCountMap, matchedDataMap, firstAlbumIdsOfTrips);
                ((AlbumLibraryAdapter) adapter).setAttachSunSetFooter(true);
            }
            showEmptyView(false);
            onItemsLoadComplete();
        }
    }

    /**
     * Any exception while checking counts as not granted.
     */
    protected void refreshPermissionsView() {
        boolean granted = false;
        try {
            granted = PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsStorage());
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        permissionsGranted = granted;
        permissionsView.setVisibility(granted ? View.GONE : View.VISIBLE);
        quickScroll.setVisibility(granted ? View.VISIBLE : View.GONE);
        if (granted) {
            showListLoading();
        }
    }

    protected boolean getFirstTimeLoaderSetting() {
        return PreferencesUtil.getLibraryListLoadingShown("smart_albums");
    }

    protected void setFirstTimeLoaderSetting(boolean value) {
        PreferencesUtil.setLibraryListLoadingShown("smart_albums", value);
    }

    /**
     * The first time, a progress loader shows until albums exist; afterwards data loads whenever
     * the list holds nothing yet.
     */
    protected void showListLoading() {
        if (!getFirstTimeLoaderSetting() && listLoadingView == null) {
            listLoadingWrap.setVisibility(View.VISIBLE);
            listLoadingView = new ListLoadingView(getActivity());
            listLoadingView.setText(Util.getString(R.string.list_loading_view_photos_message));
            listLoadingWrap.addView(listLoadingView);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            listLoadingView.setLayoutParams(layoutParams);
            listLoadingView.startProgressAnimation(new AnimationCallbacks() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    checkIfHasData();
                }
            });
        } else if (getFirstTimeLoaderSetting() && shouldLoadData()) {
            loadingView.startLoading();
            getData();
        }
    }

    /**
     * True while the list shows no album, only its footer.
     */
    protected boolean shouldLoadData() {
        return adapter.getItemCount() <= 1;
    }

    protected void checkIfHasData() {
        if (new Select().from(Album.class).where("Status = 'active'").exists()) {
            onEvent(new PhotoCreatorCycleComplete());
        }
    }

    /**
     * Asks for a fresh load, even when the presenter has no new data flagged.
     */
    protected void getData() {
        smartAlbumFragmentPresenter.updateHasNewData(true);
        loadData();
    }

    protected void loadData() {
        smartAlbumFragmentPresenter.loadData();
    }

    protected void handleSubSectionTabSelected(int tabPosition) {
        previousPosition = tabPosition;
    }

    public LibraryFragment getLibraryFragment() {
        return ((PhotosFragment) getParentFragment()).getLibraryFragment();
    }

    /**
     * A long press selects the album and starts edit mode; a tap in edit mode (the adapter toggles
     * the album) updates the count and the menu.
     */
    private class EditModeListener implements AlbumLibraryAdapter.ItemClickListener, EnvelopeAdapter.ItemClickListener, SharedAlbumsAdapter.ItemClickListener {
        @Override
        public boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder holder) {
            if (!isEditable()) {
                ((AlbumFolderView) view).toggle();
                setEditable(true);
            }
            return true;
        }

        @Override
        public void onItemClick(View view, int position) {
            requireActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public boolean isEditable() {
        if (adapter instanceof AlbumLibraryAdapter) return ((AlbumLibraryAdapter) adapter).isEditable();
        if (adapter instanceof EnvelopeAdapter) return ((EnvelopeAdapter) adapter).isEditable();
        return adapter instanceof SharedAlbumsAdapter && ((SharedAlbumsAdapter) adapter).isEditable();
    }

    @Override
    public void setEditable(boolean editable) {
        if (adapter instanceof AlbumLibraryAdapter) ((AlbumLibraryAdapter) adapter).setEditable(editable);
        else if (adapter instanceof EnvelopeAdapter) ((EnvelopeAdapter) adapter).setEditable(editable);
        else if (adapter instanceof SharedAlbumsAdapter) ((SharedAlbumsAdapter) adapter).setEditable(editable);
        requireActivity().invalidateOptionsMenu();
    }

    /**
     * A copy of the selection, so leaving edit mode does not empty what a dialog or task holds.
     */
    protected SetNotifier<Object> getSelectedAlbums() {
        if (adapter instanceof AlbumLibraryAdapter) return ((AlbumLibraryAdapter) adapter).getList();
        if (adapter instanceof SharedAlbumsAdapter) return ((SharedAlbumsAdapter) adapter).getList();
        SetNotifier<Object> list = new SetNotifier<>();
        list.addAll(((EnvelopeAdapter) adapter).getSelectedMyAlbumData());
        return list;
    }

    /**
     * In edit mode the library's bar shows the selection count, merge (two albums or more) and
     * delete, and a cross that leaves edit mode in place of search, create and the tabs.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isEditable()) {
            return;
        }
        LibraryFragment libraryFragment = getLibraryFragment();
        BaseToolbar toolbar = libraryFragment.getToolbar();
        libraryFragment.hideSearch();
        libraryFragment.hideCreate();
        libraryFragment.hideTabView();
        toolbar.getMenu().removeGroup(0);
        inflater.inflate(R.menu.menu_albums_editable, toolbar.getMenu());
        int selected = getSelectedAlbums().size();
        toolbar.getMenu().findItem(R.id.mergeAlbums).setVisible(selected > 1);
        libraryFragment.setTitle(selected + " " + Util.getString(R.string.selected));
        toolbar.setNavigationIcon(R.drawable.shoto_icon_cross_blue);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every list of the library hears the bar's items; only the one selecting acts.
        int id = isEditable() ? item.getItemId() : 0;
        if (id == R.id.mergeAlbums) {
            new CreateMergeDialog(getContext(), getSelectedAlbums()).slideUp();
        } else if (id == R.id.deleteAlbums) {
            SupportUtil.deleteAlbums(getContext(), getSelectedAlbums());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Puts the library's bar back; true when it left edit mode.
     */
    @Override
    public boolean onBackPressed() {
        LibraryFragment libraryFragment = getLibraryFragment();
        BaseToolbar toolbar = libraryFragment.getToolbar();
        libraryFragment.showSearch();
        libraryFragment.showCreate();
        libraryFragment.showTabView();
        toolbar.setNavigationIcon(null);
        toolbar.getMenu().removeGroup(0);
        libraryFragment.setTitle("");
        if (!isEditable()) {
            return false;
        }
        setEditable(false);
        return true;
    }

    /**
     * A merge or delete done from edit mode ends it and reloads the list.
     */
    public void onEvent(MergeAlbumStatusEvent event) {
        afterAlbumsChanged();
    }

    public void onEvent(AlbumDeletedEvent event) {
        afterAlbumsChanged();
    }

    private void afterAlbumsChanged() {
        ThreadUtil.postToUiThread(() -> {
            if (isEditable()) {
                onBackPressed();
            }
            getData();
        });
    }

    public void onEvent(AlbumEditedEvent event) {
        getData();
    }

    /**
     * Albums and their photos that arrive or change by sync reload the list as well.
     */
    public void onEvent(AlbumCreatedEvent event) {
        getData();
    }

    public void onEvent(AlbumPhotosChangedEvent event) {
        getData();
    }

    /**
     * The presenter loads nothing until the trips are known; it asks for them and this reloads.
     */
    public void onEvent(TripDataCreatedEvent event) {
        getData();
    }

    /**
     * Ends the first-time loader once its minimum wait has passed, and loads with _force so the
     * result replaces it.
     */
    public void onEvent(PhotoCreatorCycleComplete event) {
        // The bus delivers on the worker's thread; the loader is a view, so its end runs on the UI thread.
        ThreadUtil.postToUiThread(this::endFirstTimeLoader);
    }

    private void endFirstTimeLoader() {
        if (!getFirstTimeLoaderSetting() && listLoadingView != null && listLoadingView.isMinWaitComplete()) {
            setFirstTimeLoaderSetting(true);
            listLoadingView.setProgress(100);
            _force = true;
            getData();
        }
    }

    public void onEvent(RecyclerViewScrollEvent recyclerViewScrollEvent) {
        scrollRecyclerView(recyclerViewScrollEvent.getPosition());
    }

    public void scrollRecyclerView(int position) {
        if (isVisible() && getUserVisibleHint()) {
            recyclerView.smoothScrollToPosition(position);
        }
    }
}
