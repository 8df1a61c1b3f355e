/*
 * Shows media that did not come from the camera, grouped into sections, in a two-column grid with
 * pull-to-refresh, a permissions notice, an empty state and a first-run loader. Every reload goes
 * through the same path: bus events, pull-to-refresh or the loader call loadData, which posts
 * getData to the UI thread. getData's background task queries Photo and Video rows and builds a
 * map of OtherSection keyed by section name. Its result goes to onSetData or onEmptyDataSet, and
 * onItemsLoadComplete then stops the spinners. While listLoadingView is set, results are held back
 * until endFirstTimeLoader sets _force, and currentlyFetching keeps fetches from overlapping.
 */
package com.brivora.shoto.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.OthersSectionAdapter;
import com.brivora.shoto.adapters.lists.data.OtherSection;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumEditedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumStatusEvent;
import com.brivora.shoto.lib.eventbus.events.AssetHideEvent;
import com.brivora.shoto.lib.eventbus.events.AssetUnhideEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsHideEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsUnhideEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeAssetsChangedEvent;
import com.brivora.shoto.lib.eventbus.events.FacesHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FacesUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoCreatorCycleComplete;
import com.brivora.shoto.lib.eventbus.events.ScrollGalleryScreenEvent;
import com.brivora.shoto.lib.eventbus.events.SingleImageSharedEvent;
import com.brivora.shoto.lib.eventbus.events.TripStatusEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.TimelineExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.BounceLoadingView;
import com.brivora.shoto.views.BouncingLogoView;
import com.brivora.shoto.views.EmptyStateView;
import com.brivora.shoto.views.ListLoadingView;
import com.brivora.shoto.views.PermissionsInfoView;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.GridItemDecoration;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class OthersFragment extends AbstractFragment {

    RelativeLayout container;
    PtrFrameLayout swipeRefreshLayout;
    BaseRecyclerView recyclerView;
    EmptyStateView emptyView;
    BounceLoadingView loadingView;

    protected int PADDING = Util.getCellPadding();

    /**
     * Both sizes start from the small image size, but setupViews replaces them with a square
     * thumbnail width before passing them to the adapter.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

    BaseGridlayoutManager layoutManager;

    OthersSectionAdapter adapter;
    BouncingLogoView refreshHeader;

    RelativeLayout listLoadingWrap;

    PermissionsInfoView permissionsView;
    /**
     * Starts true, so onEmptyDataSet can show the empty state until refreshPermissionsView runs in
     * onResume and records the real permission state.
     */
    boolean permissionsGranted = true;

    /**
     * A non-null value means the first-run loader is on screen; while it is, onSetData and
     * onEmptyDataSet leave the adapter and empty view untouched.
     */
    ListLoadingView listLoadingView = null;

    /**
     * Set by endFirstTimeLoader; once true, the next delivery of results finds the loader still
     * present and removes it before showing the data.
     */
    boolean _force = false;

    /**
     * Guards getData: a call made while a fetch is running returns without fetching, so that
     * change is only picked up by a later reload.
     */
    AtomicBoolean currentlyFetching = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with the container's context makes the layout take on the container's theme.
        LayoutInflater inflaterThemed = LayoutInflater.from(container.getContext());
        View view = inflaterThemed.inflate(R.layout.fragment_others_section, container, false);
        setupViews(view);
        // Registered here and unregistered in onDetach; from then on the onEvent methods below are
        // called by the bus.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permission is checked on every resume, so granting storage access and returning to the
        // app shows the list and starts loading.
        refreshPermissionsView();
    }

    public LibraryFragment getLibraryFragment() {
        // Expects the parent to be a PhotosFragment whose own parent is a LibraryFragment; any
        // other nesting throws ClassCastException here.
        return (LibraryFragment) ((PhotosFragment) getParentFragment()).getParentFragment();
    }

    @Override
    public boolean onBackPressed() {
        // Restores the library's search, create, tabs and title, clears the toolbar's back icon
        // and its menu group 0, and returns true in every case.
        BaseToolbar toolbar = ((PhotosFragment) getParentFragment()).getToolbar();

        LibraryFragment libraryFragment = getLibraryFragment();
        libraryFragment.showSearch();
        libraryFragment.showCreate();
        libraryFragment.showTabView();
        if (toolbar != null) {
            toolbar.setNavigationIcon(null);
            toolbar.getMenu().removeGroup(0);
        }
        libraryFragment.setTitle("");
        libraryFragment.hideHideBtn();
        return true;
    }

    /**
     * Must only run while listLoadingView is non-null, which both callers check; clearing the
     * field lets later results reach the adapter.
     */
    private void stopListLoader() {
        listLoadingView.setVisibility(View.GONE);
        listLoadingWrap.setVisibility(View.GONE);
        AnalyticsLib.track("galleryloadere");
        listLoadingView = null;
    }

    public void onSetData(HashMap<String, OtherSection> otherSectionHashMap) {
        // Example: loader showing and _force false means the results are dropped; once
        // endFirstTimeLoader sets _force, the reload it starts removes the loader and falls
        // through to setData.
        if (_force && listLoadingView != null) {
            stopListLoader();
        }
        if (listLoadingView == null) {
            adapter.setData(otherSectionHashMap);
            emptyView.setVisibility(View.GONE);
            onItemsLoadComplete();
        }
    }

    public void onEmptyDataSet() {
        // Without storage permission the permissions view owns the screen, so the empty state is
        // not shown over it.
        if (!permissionsGranted) {
            return;
        }
        if (_force && listLoadingView != null) {
            stopListLoader();
        }
        if (listLoadingView == null) {
            emptyView.setVisibility(View.VISIBLE);
            onItemsLoadComplete();
        }
    }

    protected void refreshPermissionsView() {
        boolean granted = false;
        // Any exception from the permission check counts as not granted and is reported.
        try {
            granted = PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsStorage());
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            granted = false;
        }
        if (!granted) {
            permissionsGranted = false;
            permissionsView.setVisibility(View.VISIBLE);
        } else {
            permissionsGranted = true;
            permissionsView.setVisibility(View.GONE);
            // Granting permission both hides the notice and starts the loader or the first load.
            showListLoading();
        }
    }

    protected boolean getFirstTimeLoaderSetting() {
        // Stored under the "others" key; true means the first-run loader has already completed for
        // this screen.
        return PreferencesUtil.getLibraryListLoadingShown("others");
    }

    protected void setFirstTimeLoaderSetting(boolean setting) {
        PreferencesUtil.setLibraryListLoadingShown("others", setting);
    }

    protected void showListLoading() {
        // Three cases: loader never completed and not yet shown builds it; loader completed loads
        // data when the adapter holds exactly one item; loader never completed but already showing
        // does nothing.
        if (!getFirstTimeLoaderSetting() && listLoadingView == null) {
            AnalyticsLib.track("galleryloaders");
            listLoadingWrap.setVisibility(View.VISIBLE);
            listLoadingView = new ListLoadingView(getActivity());
            listLoadingView.setText(Util.getString(R.string.list_loading_view_photos_message));
            listLoadingWrap.addView(listLoadingView);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            listLoadingView.setLayoutParams(layoutParams);

            // When the progress animation ends, checkIfHasData decides whether the loader may
            // finish; with no active items yet, the loader stays until a PhotoCreatorCycleComplete
            // event arrives.
            listLoadingView.startProgressAnimation(new AnimationCallbacks() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    checkIfHasData();
                }
            });

        } else if (getFirstTimeLoaderSetting()) {
            if (adapter == null || adapter.getItemCount() == 1) {
                loadingView.startLoading();
                loadData();
            }
        }
    }

    protected void checkIfHasData() {
        // Videos are queried only when no active photo exists, and only status 'active' counts
        // here, unlike getData, which also accepts 'justTaken'.
        boolean hasData = new Select().from(Photo.class).where("Status = 'active'").exists();
        if (!hasData) {
            hasData = new Select().from(Video.class).where("Status = 'active'").exists();
        }
        if (hasData) {
            // Goes through the same handler as the bus event, so a finished animation with data
            // present ends the loader exactly as a completed creator cycle would.
            onEvent(new PhotoCreatorCycleComplete());
        }
    }

    protected void setupViews(View view) {
        listLoadingWrap = (RelativeLayout) view.findViewById(R.id.listLoadingWrap);
        listLoadingWrap.setVisibility(View.GONE);

        loadingView = (BounceLoadingView) view.findViewById(R.id.loadingView);
        loadingView.setText(Util.getString(R.string.list_loading_view_photos_message));
        loadingView.stopLoading();
        loadingView.setBackgroundColor(Util.getColor(R.color.white));

        emptyView = (EmptyStateView) view.findViewById(R.id.emptyView);
        emptyView.setupForOthers();
        emptyView.setVisibility(View.GONE);

        container = (RelativeLayout) view.findViewById(R.id.container);
        recyclerView = (BaseRecyclerView) view.findViewById(R.id.recyclerView);

        layoutManager = new BaseGridlayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 1 spans both columns, and any other type takes one. Example: a type-1
                // row at position 0 gets span 2, while two thumbnails of another type share a row.
                // Before the adapter exists, every position counts as type 1.
                int viewType = adapter != null ? adapter.getItemViewType(position) : 1;
                return viewType == 1 ? 2 : 1;
            }
        });
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        // The 15dp spacing here matches the 15dp passed to getPhotoThumbWidth below, so thumbnail
        // width and grid gaps are derived from the same value.
        recyclerView.addItemDecoration(new GridItemDecoration(Util.dpToPx(15), true));

        setupSwipeToRefresh();

        // Created after the span lookup is installed; the lookup reads the adapter field lazily,
        // so its being null until now is handled by the fallback above.
        adapter = new OthersSectionAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new StickyFooterItemDecoration());

        ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(15));
        ITEM_HEIGHT = ITEM_WIDTH;

        adapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);

        permissionsView = (PermissionsInfoView) view.findViewById(R.id.permissionsView);
        permissionsView.setActivity(getActivity());
        permissionsView.setupForGallery();
        permissionsView.setVisibility(View.GONE);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean scrolledDown = dy > 0;
                // Forwards each scroll to the adapter with a flag that is true only when dy is
                // positive, i.e. scrolling down.
                adapter.onScrolled(recyclerView, dx, dy, scrolledDown);
            }
        });
    }

    protected void setupSwipeToRefresh() {
        // Looked up inside container, so container must already be assigned, which setupViews does
        // before calling this.
        swipeRefreshLayout = (PtrFrameLayout) container.findViewById(R.id.swipeRefreshLayout);
        refreshHeader = new BouncingLogoView(getContext());

        LinearLayout frame = new LinearLayout(getContext());
        frame.setOrientation(LinearLayout.HORIZONTAL);
        frame.setGravity(Gravity.CENTER);
        // The frame spans the device width and pads its top by 63dp, then centers the 60dp-high
        // logo inside the pull-down header.
        frame.setMinimumWidth(Util.deviceDimensions().x);
        frame.setPadding(0, Util.dpToPx(63), 0, 0);
        frame.addView(refreshHeader);
        frame.setClipChildren(false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.height = Util.dpToPx(60);
        refreshHeader.setLayoutParams(params);

        swipeRefreshLayout.setClipChildren(false);
        swipeRefreshLayout.setDurationToCloseHeader(800);
        swipeRefreshLayout.setHeaderView(frame);
        swipeRefreshLayout.setResistance(1.7F);
        // With a ratio of 1.0 the refresh starts once the header is pulled its full height;
        // resistance 1.7 makes the pull move slower than the finger.
        swipeRefreshLayout.setRatioOfHeaderHeightToRefresh(1.0F);
        swipeRefreshLayout.setPullToRefresh(true);
        swipeRefreshLayout.disableWhenHorizontalMove(true);
        swipeRefreshLayout.setEnabledNextPtrAtOnce(true);
        swipeRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is allowed only when the list content can no longer scroll up, i.e. it
                // is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshHeader.setVisibility(View.VISIBLE);
                refreshHeader.startLoading();
                // Data reloads 1000 ms after the pull starts; the logo keeps spinning until
                // onItemsLoadComplete stops it.
                ThreadUtil.postToUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                    }
                }, 1000L);
            }
        });
    }

    protected void onItemsLoadComplete() {
        // Posting lets this be called from any thread; it resets the pull header, the refresh logo
        // and the full-screen loading view together.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.refreshComplete();
                refreshHeader.stopLoading();
                loadingView.stopLoading();
            }
        });
    }

    private void sortAssets(List<AssetInterface> libs) {
        Collections.sort(libs, new Comparator<AssetInterface>() {
            @Override
            public int compare(AssetInterface lib, AssetInterface lib2) {
                // Arguments are compared in reverse, so items with later start times come first.
                return lib2.getStartedAt().compareTo(lib.getStartedAt());
            }
        });
    }

    public void getData() {

        if(!currentlyFetching.get()) {
            currentlyFetching.set(true);

            new VoidTask() {
                HashMap<String, OtherSection> otherSectionMap = new HashMap<>();

                @Override
                @SuppressWarnings("unchecked")
                protected Void doInBackground(Void... params) {

                    // First collects ids of active or just-taken non-camera items, then loads the
                    // full rows for those ids.
                    List<String> photosSubtype = ModelUtil.search(Photo.class, "PhotoId", "NetworkSubtype != 'camera' AND (Status = 'active' OR Status = 'justTaken')", new String[0]);
                    List<String> videosSubtype = ModelUtil.search(Video.class, "VideoId", "NetworkSubtype != 'camera' AND (Status = 'active' OR Status = 'justTaken')", new String[0]);

                    List<Photo> sourcePhotos = ModelUtil.searchIn(Photo.class, "PhotoId", new ModelUtil.ParamsList(photosSubtype));
                    List<Video> sourceVideos = ModelUtil.searchIn(Video.class, "VideoId", new ModelUtil.ParamsList(videosSubtype));
                    List combinedList = new ArrayList<>();
                    combinedList.addAll(sourcePhotos);
                    combinedList.addAll(sourceVideos);


                    HashArrayList<String, AssetInterface> subtypesMap = new HashArrayList<>();


                    for (AssetInterface currentItem : (List<AssetInterface>)combinedList) {
                        String networkSubtype = currentItem.getNetworkSubtype();
                        String mediaType = currentItem.getMediaType();

                        // Items are keyed by network subtype unless it is empty, "whatsapp" or
                        // "camera" (case-insensitive), in which case the media type is used
                        // instead. Example: subtype "whatsapp" with media type "video" goes under
                        // "video". Items with neither key are left out.
                        if (!TextUtils.isEmpty(networkSubtype) && !"whatsapp".equalsIgnoreCase(networkSubtype) && !"camera".equalsIgnoreCase(networkSubtype)) {
                            subtypesMap.put(networkSubtype, currentItem);
                        } else {
                            if (!TextUtils.isEmpty(mediaType)) {
                                subtypesMap.put(mediaType, currentItem);
                            }
                        }
                    }

                    String user_id = Constants.user_id();
                    // Any active or just-taken item not owned by the current user also goes into
                    // "Received". The same item can therefore appear both here and in its subtype section.
                    List<Photo> sourceReceivedPhotos = new Select().from(Photo.class).where("UserId != ? AND (Status = ? OR Status = ?)", user_id, States.status.active.value(), States.status.justTaken.value()).execute();
                    List<Video> sourceReceivedVideos = new Select().from(Video.class).where("UserId != ? AND (Status = ? OR Status = ?)", user_id, States.status.active.value(), States.status.justTaken.value()).execute();

                    if (!sourceReceivedPhotos.isEmpty() || !sourceReceivedVideos.isEmpty()) {

                        List combinedListReceived = new ArrayList();
                        combinedListReceived.addAll(sourceReceivedPhotos);
                        combinedListReceived.addAll(sourceReceivedVideos);
                        sortAssets(combinedListReceived);

                        // Unlike the subtype sections, which keep query order, this list is sorted
                        // newest first.
                        subtypesMap.put("Received", combinedListReceived);
                    }

                    // Items whose Network column equals 2 form the "Imported" section; like
                    // "Received", they may also appear under their subtype.
                    List<Photo> sourceImportedPhotos = new Select().from(Photo.class).where("Network = 2 AND (Status = ? OR Status = ?)", States.status.active.value(), States.status.justTaken.value()).execute();
                    List<Video> sourceImportedVideos = new Select().from(Video.class).where("Network = 2 AND (Status = ? OR Status = ?)", States.status.active.value(), States.status.justTaken.value()).execute();

                    if (!sourceImportedPhotos.isEmpty() || !sourceImportedVideos.isEmpty()) {
                        List combinedImported = new ArrayList();
                        combinedImported.addAll(sourceImportedPhotos);
                        combinedImported.addAll(sourceImportedVideos);
                        sortAssets(combinedImported);

                        subtypesMap.put("Imported", combinedImported);
                    }


                    Set<String> keys = subtypesMap.keySet();
                    for (String key : keys) {
                        List currentList = subtypesMap.get(key);
                        if (currentList != null) {
                            // Each key becomes one section whose count is the size of its list; a
                            // key with a null list is skipped.
                            OtherSection section = new OtherSection(key, currentList, currentList.size());
                            otherSectionMap.put(key, section);
                        }
                    }
                    return null;

                }
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // An empty map means no section at all, so the empty state is shown instead of
                    // the grid.
                    if (!otherSectionMap.isEmpty()) {
                        onSetData(otherSectionMap);
                    } else {
                        onEmptyDataSet();
                    }
                    // Cleared only after the results are delivered, so a reload requested during
                    // delivery is skipped rather than run twice.
                    currentlyFetching.set(false);
                }
            }.executeOnExecutor(TimelineExecutor.getExecutor());
        }
    }

    /**
     * The album ids are ignored, and every call triggers a full reload.
     */
    public void getAlbumsData(Set<String> albumIds) { getData(); }

    protected void loadData() {

        // Posting makes loadData callable from bus threads, while getData always starts its task
        // from the UI thread.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        });
    }

    /**
     * This and the other data events all trigger a full reload; none of them updates the list
     * incrementally.
     */
    public void onEvent(AlbumStatusEvent event) {
        loadData();
    }

    public void onEvent(TripStatusEvent event) {
        loadData();
    }

    public void onEvent(AlbumCreatedEvent event) {
        loadData();
    }

    public void onEvent(AssetHideEvent event) { loadData(); }

    public void onEvent(AssetUnhideEvent event) { loadData(); }

    public void onEvent(EnvelopeAssetsChangedEvent event) {
        loadData();
    }

    public void onEvent(SingleImageSharedEvent event) {
        loadData();
    }

    public void onEvent(AssetsDeletedEvent event) {
        loadData();
    }

    public void onEvent(AlbumEditedEvent event) {
        loadData();
    }

    public void onEvent(PhotoCreatorCycleComplete event) {
        // The bus delivers on the worker's thread; the loader is a view, so its end runs on the UI thread.
        ThreadUtil.postToUiThread(this::endFirstTimeLoader);
    }

    private void endFirstTimeLoader() {
        // Finishes only while the loader is still on screen and its minimum display time has
        // passed; otherwise nothing changes, and the animation-end callback runs checkIfHasData
        // again. On finishing, it marks the loader done, fills the progress bar and forces the
        // next results to replace the loader.
        if (!getFirstTimeLoaderSetting() && listLoadingView != null && listLoadingView.isMinWaitComplete()) {
            setFirstTimeLoaderSetting(true);
            listLoadingView.setProgress(100);
            _force = true;
            loadData();
        }
    }

    public void onEvent(AssetsHideEvent event) {
        loadData();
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
    public void onEvent(ScrollGalleryScreenEvent event) {
        // Scrolls the grid to position 0 when the gallery screen asks for it.
        scrollToTop();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void setEditable(boolean editable) {}

    public PtrFrameLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }
}
