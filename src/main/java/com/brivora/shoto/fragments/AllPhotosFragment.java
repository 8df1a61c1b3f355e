/*
 * Shows every local photo and video as a sectioned grid with pull-to-refresh, fast scroll, drag
 * multi-select and an edit-mode toolbar. Data comes from the presenter's callback subject,
 * observed on the main thread, and is wrapped into PhotoAdapterData before reaching the adapter
 * through onSetData. Event-bus events either reload everything through loadData or patch the
 * adapter's position list in place. A first-time loader (listLoadingView) is shared state: while
 * it is on screen, incoming data is ignored unless _force was set when the creator cycle ended.
 * Long press enters edit mode and invalidates the options menu, and onBackPressed undoes those
 * toolbar and scrolling changes.
 */
package com.brivora.shoto.fragments;

import android.animation.Animator;
import android.os.Bundle;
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
import com.fenchtose.tooltip.Tooltip;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.AssetTimelineAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.FileHandlingCallback;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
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
import com.brivora.shoto.lib.eventbus.events.FavouriteChangedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoCreatorCycleComplete;
import com.brivora.shoto.lib.eventbus.events.ScrollGalleryScreenEvent;
import com.brivora.shoto.lib.eventbus.events.SingleImageSharedEvent;
import com.brivora.shoto.lib.eventbus.events.TripStatusEvent;
import com.brivora.shoto.lib.fastscroll.FastScroller;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimelineUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.pojo.AllPhotosFragmentData;
import com.brivora.shoto.presenter.libraryFragment.AllPhotosFragmentPresenter;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.queues.executors.TimelineExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.BounceLoadingView;
import com.brivora.shoto.views.BouncingLogoHeaderView;
import com.brivora.shoto.views.EmptyStateView;
import com.brivora.shoto.views.ListLoadingView;
import com.brivora.shoto.views.PermissionsInfoView;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.dialogs.PhotosSwapDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.ToggleGalleryGIFView;
import com.brivora.shoto.views.images.ToggleGalleryPhotoView;
import com.brivora.shoto.views.images.ToggleGalleryVideoView;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.toolTips.ToolTipSmallView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import me.dkzwm.widget.srl.SmoothRefreshLayout;

/**
 * Implements ReceivedPhotoOnClickInterface through hiddenPhotoOnClick and handleSwapClick, and
 * FileHandlingCallback through onFilesDeleted, onFilesHide and onFilesUnhide. The protected hooks
 * (presenter factory, loader preference key, empty view setup, favourite source) let subclasses
 * reuse this screen for another listing.
 */
public class AllPhotosFragment extends AbstractFragment implements ReceivedPhotoOnClickInterface, FileHandlingCallback {
    /**
     * Created at the end of setupViews by provideAllPhotosFragmentPresenter, so it is null before
     * onCreateView runs; setupCallback checks for that.
     */
    AllPhotosFragmentPresenter allPhotosFragmentPresenter;
    RelativeLayout container;
    protected int PADDING = Util.getCellPadding(); // padding between columns
    /**
     * These start as the small image size but are replaced in setupViews by a square thumbnail
     * size, which is what the adapter receives.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth(),
            ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    AssetTimelineAdapter adapter;
    SmoothRefreshLayout swipeRefreshLayout;
    BaseRecyclerView recyclerView;
    FastScroller quickScroll;
    EmptyStateView emptyView;
    RelativeLayout listLoadingWrap;
    PermissionsInfoView permissionsView;
    BounceLoadingView loadingView;
    BaseGridlayoutManager layoutManager;
    /**
     * Built in handleDrag2; its select listener turns drag ranges into adapter selections.
     */
    DragTouchListener_1 dtl;
    MenuItem wallpaperMenu;
    MenuItem favouriteMenu;
    /**
     * Starts true and is rewritten on every onResume by refreshPermissionsView; onEmptyDataSet and
     * the hide tooltip both return early while it is false.
     */
    boolean permissionsGranted = true;
    /**
     * Non-null only while the first-time loader is on screen. While it is set, onSetData,
     * onAddData and onEmptyDataSet leave the adapter untouched unless _force allows stopListLoader
     * to clear it first.
     */
    ListLoadingView listLoadingView = null;
    /**
     * Set only by endFirstTimeLoader, after which the next data delivery removes the first-time
     * loader before applying the data.
     */
    boolean _force = false;
    boolean shouldShowToolTip = true;
    /**
     * Anchor view for the hide-button tooltip; looked up in edit mode and cleared when the
     * non-edit menu is built, which stops the tooltip from showing outside edit mode.
     */
    View moreMenuItem = null;
    /**
     * Guards getAlbumsData: an album-creation request that arrives while a fetch is running
     * returns without querying.
     */
    AtomicBoolean currentlyFetching = new AtomicBoolean(false);
    /**
     * True once the edit menu has been inflated into the toolbar; removal of menu group 0 happens
     * only when this is set.
     */
    boolean hasAddedMenu = false;
    /**
     * Subscription to the presenter's results, disposed in onDestroyView so results cannot reach
     * views that no longer exist.
     */
    Disposable callbackSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the fragment to receive onCreateOptionsMenu and onOptionsItemSelected,
        // which drive edit mode.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the container's context, so a null container would throw here.
        View rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_photo_timeline, container, false);
        // setupViews must run first: it creates the adapter, the recycler view and the presenter
        // that setupCallback and handleDrag2 use.
        setupViews(rootView);
        setupCallback();
        // Registration here pairs with the unregister call in onDetach.
        EventBus.getDefault().register(this);
        handleDrag2();
        return rootView;
    }

    /**
     * Adds the presenter as a lifecycle observer and subscribes to its result subject. A result
     * with null data, or any error in the stream, becomes onEmptyDataSet; otherwise the six fields
     * of AllPhotosFragmentData are passed to setAdapter.
     */
    protected void setupCallback() {
        if (allPhotosFragmentPresenter != null) {
            getLifecycle().addObserver(allPhotosFragmentPresenter);
            // observeOn the main thread because both handlers change view visibility and adapter
            // contents.
            callbackSubscription = allPhotosFragmentPresenter.getCallbackSubject().observeOn(AndroidSchedulers.mainThread()).subscribe(photoAdapterDataResultData -> {
                if (photoAdapterDataResultData.getData() == null) {
                    onEmptyDataSet();
                } else {
                    AllPhotosFragmentData data = photoAdapterDataResultData.getData();
                    setAdapter(
                            data.getToBeShownAssets(),
                            data.getSortedPhotosList(),
                            data.getPhotosSortKeys(),
                            data.getAlbumsIdsReceived(),
                            data.getSharedAlbumIdToFriendIdsHash(),
                            data.getShouldHideReceived()
                    );
                }
            }, throwable -> onEmptyDataSet());
        }
    }

    @Override
    public boolean isEditable() {
        // Reports false while the adapter is not yet created.
        return adapter != null && adapter.isEditable();
    }

    @Override
    public void setEditable(boolean st) {
        if (adapter != null) {
            adapter.setEditable(st);
            // The app bar is disabled while selecting and enabled again when selection mode ends.
            getLibraryFragment().getAppBar().setEnabled(!st);
        }
    }


    /**
     * Connects the drag-select listener and the long-click handler. The long click switches to
     * edit mode and starts a drag selection, and the listener then reports each dragged range to
     * adapter.selectRange with the selected state.
     */
    private void handleDrag2() {
        dtl = new DragTouchListener_1()
                .withSelectListener((start, end, isSelected) -> {
                    LogUtil.print("DRAG  start:" + start + ",end:" + end + "," + "isSelected:" + isSelected);
                    adapter.selectRange(start, end, isSelected);
                });

        int dpToPx = Util.dpToPx(150);
        // The touch region's bottom is offset by the negative of Util.dpToPx(150).
        dtl.setTouchRegionBottomOffset(-dpToPx);
        recyclerView.addOnItemTouchListener(dtl);

        adapter.setClickListener(new AssetTimelineAdapter.ItemClickListener() {
            // Always returns false. It turns on edit mode, freezes app bar and nested scrolling,
            // rebuilds the menu and disables pull-to-refresh, then toggles the pressed cell and
            // starts drag selection from its position.
            @Override
            public boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder holder) {
                // Ignore long clicks while refreshing
                if (swipeRefreshLayout.isRefreshing()) {
                    return false;
                }

                AnalyticsLib.track("lphotoselect");

                // Must happen before invalidateOptionsMenu below, since onCreateOptionsMenu picks
                // the edit menu by reading isEditable.
                adapter.setEditable(true);

                getLibraryFragment().stopAppBarScrolling();

                recyclerView.setNestedScrollingEnabled(false);
                requireActivity().invalidateOptionsMenu();


                swipeRefreshLayout.setEnabled(false);




                // Without a holder neither the cell toggle nor the drag selection starts.
                if (holder != null) {
                    AssetTimelineAdapter.ViewHolder photoHolder = (AssetTimelineAdapter.ViewHolder) holder;

                    ToggleGalleryPhotoView image = photoHolder.getImage();
                    ToggleGalleryVideoView video = photoHolder.getVideo();
                    ToggleGalleryGIFView gif = photoHolder.getGif();

                    // Checks in order image, then GIF, then video, so only one view is toggled
                    // even if a holder exposes more than one.
                    if (image != null || video != null || gif != null) {
                        LogUtil.print("Drag onItemLongClick long press adapter position:" + holder.getAdapterPosition());
                        // The adapter position is used directly as an index into the position list
                        // that backs the rows.
                        Object item = adapter.getPositionList().get(position);

                        // Rows that are not assets, such as section headers, are not toggled, but
                        // the drag selection below still starts from them.
                        if (item instanceof AssetInterface) {
                            AssetInterface asset = (AssetInterface) item;
                            if (asset != null) {
                                if (image != null) {
                                    image.toggle();
                                } else if (gif != null) {
                                    gif.toggle();
                                } else {
                                    video.toggle();
                                }
                            } else {
                                ToastUtil.makeShortToast(Util.getString(R.string.cannot_share_received_photo_video));
                            }
                        }
                    }
                    // Drag selection starts at the long-pressed position; later moves call the
                    // select listener with start and end positions.
                    dtl.startDragSelection(position);
                }
                return false;
            }

            @Override
            public void onItemClick(View view, int position) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks storage permission every time the fragment resumes; this may start the
        // first-time loader or a data load.
        refreshPermissionsView();
    }

    /**
     * Applies a full data set. While the first-time loader is shown and _force is false, the data
     * is dropped; the loader's later completion calls loadData again and delivers it anew.
     */
    public void onSetData(final PhotoAdapterData data, final List<String> albumsIdsReceived, final HashArrayList<String, String> sharedAlbumIdToFriendIdsHash, final boolean shouldHide) {
        if (_force && listLoadingView != null) {
            stopListLoader();
        }

        if (listLoadingView == null) {
            // The fragment is passed as the received-photo click handler, so hiddenPhotoOnClick
            // and handleSwapClick receive cell taps.
            adapter.setData(data, Boolean.valueOf(shouldHide), this, albumsIdsReceived, sharedAlbumIdToFriendIdsHash);
            emptyView.setVisibility(View.GONE);
            // Ends the pull-to-refresh animation and the loading view once data is shown.
            onItemsLoadComplete();
        }
    }

    /**
     * Same loader gate as onSetData, but merges the new assets into the existing adapter data
     * rather than replacing it.
     */
    public void onAddData(final List<AssetInterface> data) {
        if (_force && listLoadingView != null) {
            stopListLoader();
        }
        if (listLoadingView == null) {
            mergeAndSetData(data);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Nulling listLoadingView is what lets the guarded data paths apply data afterwards.
     */
    private void stopListLoader() {
        listLoadingView.setVisibility(View.GONE);
        listLoadingWrap.setVisibility(View.GONE);
        AnalyticsLib.track("galleryloadere");
        listLoadingView = null;
    }

    protected void signalNewAnalytics() {
        AnalyticsLib.track("New_section_All_tab");
    }

    /**
     * The merge runs on the timeline executor using the adapter's current data, and the merged
     * result is set on the adapter in onPostExecute.
     */
    protected void mergeAndSetData(List<AssetInterface> dataToAdd) {
        new VoidTask() {
            PhotoAdapterData data = null;

            @Override
            protected Void doInBackground(Void... params) {
                data = allPhotosFragmentPresenter.mergeAndSetData(adapter.getData(), dataToAdd);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                adapter.setData(data);
                emptyView.setVisibility(View.GONE);
            }
        }.executeOnExecutor(TimelineExecutor.getExecutor());

    }

    /**
     * Returns early when permissions are missing, so the permissions view stays on screen instead
     * of the empty state.
     */
    public void onEmptyDataSet() {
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

    @Override
    public boolean onBackPressed() {
        // Assumes the parent is a PhotosFragment; any other parent throws ClassCastException here.
        BaseToolbar toolbar = ((PhotosFragment) getParentFragment()).getToolbar();
        LibraryFragment libraryFragment = getLibraryFragment();

        // Reappear all buttons
        libraryFragment.showSearch();
        libraryFragment.showCreate();
        libraryFragment.showTabView();

        if (toolbar != null) {
            toolbar.setNavigationIcon(null);

            // Menu group 0 is removed only after onCreateOptionsMenu has inflated the edit menu.
            if (hasAddedMenu) {
                toolbar.getMenu().removeGroup(0);
                hasAddedMenu = false;
            }
        }

        libraryFragment.setTitle("");
        libraryFragment.hideHideBtn();

        if (isEditable()) {
            LogUtil.controlledLog("onBackPressed", "All Photos");

            adapter.setEditable(false);
            getLibraryFragment().startAppBarScrolling();
            recyclerView.setNestedScrollingEnabled(true);
            // Rebuilds the menu; onCreateOptionsMenu then sees isEditable false, takes the
            // non-edit branch and enables pull-to-refresh again.
            requireActivity().invalidateOptionsMenu();
            return true;
        }

        return false;
    }

    public LibraryFragment getLibraryFragment() {
        // Expects the chain LibraryFragment, then PhotosFragment, then this fragment; any other
        // parents throw ClassCastException.
        return (LibraryFragment) ((PhotosFragment) getParentFragment()).getParentFragment();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LibraryFragment libraryFragment = getLibraryFragment();
        BaseToolbar toolbar = libraryFragment.getToolbar();

        if (isEditable()) {
            // Edit mode
            LogUtil.controlledLog("onBackPressed", "onCreateOptionsMenu edited");
            hasAddedMenu = true;
            libraryFragment.hideSearch();
            libraryFragment.hideCreate();
            libraryFragment.hideTabView();

            // Clearing before inflating keeps repeated invalidations from stacking duplicate menu
            // items.
            toolbar.getMenu().clear();
            inflater.inflate(R.menu.menu_assets_timeline_editable, toolbar.getMenu());

            // Kept so the data-changed listener and setFavourites can show, hide and re-icon them
            // later.
            wallpaperMenu = toolbar.getMenu().findItem(R.id.wallpaper);
            favouriteMenu = toolbar.getMenu().findItem(R.id.favourite);
            // This view is used only as the anchor for the hide-button tooltip.
            moreMenuItem = getActivity().findViewById(R.id.hack_view);


            if (toolbar != null) {
                toolbar.setNavigationIcon(R.drawable.shoto_icon_cross_blue);
                toolbar.setNavigationOnClickListener(v -> {
                    onBackPressed();
                });
            }
            // Show the hide button tip until it has been shown once
            ThreadUtil.postToUiThreadDelayed(() -> {
                if (!PreferencesUtil.getTimelineHideBtnTipShown()) {
                    shouldShowToolTip = true;
                    showHideBtnToolTip();
                }
            }, 200L);


        } else {
            LogUtil.controlledLog("onBackPressed", "onCreateOptionsMenu non-edited");

            moreMenuItem = null;

            // Reappear all buttons
            libraryFragment.showSearch();
            libraryFragment.showCreate();
            libraryFragment.showTabView();


            if (toolbar != null) {
                toolbar.setNavigationIcon(null);

                if (hasAddedMenu) {
                    toolbar.getMenu().removeGroup(0);
                    hasAddedMenu = false;
                }
            }
            libraryFragment.setTitle("");
        }

        libraryFragment.hideHideBtn();

        // Pull-to-refresh is off during selection and back on otherwise.
        swipeRefreshLayout.setEnabled(!isEditable());

        // The toolbar's menu, not the one passed in, is handed to the superclass.
        super.onCreateOptionsMenu(toolbar.getMenu(), inflater);
    }


    //MENU
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Set<AssetInterface> selectedList = adapter.getSelectedList();
        switch (item.getItemId()) {
            case R.id.delete:
                // If there are no selected items, display a Toast and do nothing else
                if (selectedList == null || selectedList.isEmpty()) {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                } else {
                    // Passes this fragment as callback, so a completed deletion arrives in
                    // onFilesDeleted.
                    SupportUtil.deleteFiles(getContext(), selectedList, this);
                }
                return true;
            case R.id.favourite:
                // If there are no selected items, display a Toast
                if (selectedList == null || selectedList.isEmpty()) {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                } else {
                    // The favourite item is made visible only when exactly one asset is selected,
                    // so the first element is that asset.
                    setFavourites(selectedList.iterator().next());
                }

                return true;
            case R.id.hide:
                if (selectedList == null || selectedList.isEmpty()) {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                } else {
                    hidePhotos(selectedList);
                }

                return true;
            case R.id.share:
                // The context is wrapped in a WeakReference, so the presenter's hold on it does
                // not keep it from being garbage collected.
                allPhotosFragmentPresenter.sharePhotos(selectedList, new WeakReference<>(getContext()));
                return true;
            case R.id.wallpaper:
                // If there are no selected items, display a Toast
                if (selectedList == null || selectedList.isEmpty()) {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                } else {
                    SupportUtil.setAsWallpaper(getContext(), selectedList.iterator().next());
                }
                return true;
            default:
                break;
        }

        // Ids not handled above go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFilesDeleted() {
        ThreadUtil.postToUiThread(() -> {
            if (adapter != null) {
                Set<AssetInterface> selectedList = adapter.getSelectedList();
                adapter.removedItems(selectedList);
            }

            onBackPressed();
        });

    }

    @Override
    public void onFilesHide() {
        ThreadUtil.postToUiThread(() -> {
            if (adapter != null) {
                Set<AssetInterface> selectedList = adapter.getSelectedList();
                adapter.removedItems(selectedList);
            }

            onBackPressed();
        });

    }

    @Override
    public void onFilesUnhide() {

    }

    protected void hidePhotos(Set<AssetInterface> selectedArr) {
        // Records the hide action with medium phototab_l before HideUtil hides the files; this
        // fragment receives onFilesHide when it finishes.
        AnalyticsLib.track("hidephoto", new EventProperties("medium", "phototab_l"));

        HideUtil.hideFiles(getActivity(), selectedArr, this, true);

    }


    /**
     * Toggles the favourite flag, then reads it again to choose the analytics event and icon. For
     * example, an asset that was not a favourite becomes one, so Favourite_marked is tracked with
     * source "All Tab" and the filled icon is set.
     */
    protected void setFavourites(AssetInterface i) {
        if (i != null) {
            i.setFavourite(!i.isFavourite(), true);

            if (favouriteMenu != null) {
                String s = getFavouriteTapSource();
                if (i.isFavourite()) {
                    AnalyticsLib.track("Favourite_marked", new EventProperties("Source", s));
                    favouriteMenu.setIcon(R.drawable.shoto_gallery_favourite_blue_filled);
                } else {
                    AnalyticsLib.track("Favourite_unmarked", new EventProperties("Source", s));
                    favouriteMenu.setIcon(R.drawable.shoto_gallery_favourite_blue);
                }
            }
        }
    }

    protected void refreshPermissionsView() {
        // This local shadows the field and defaults to false, so an exception from the permission
        // check counts as not granted.
        boolean permissionsGranted = false;

        try {
            permissionsGranted = PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsStorage());
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        if (!permissionsGranted) {
            this.permissionsGranted = false;

            // Without permission the permissions view replaces the fast scroller and no load is
            // started.
            permissionsView.setVisibility(View.VISIBLE);
            quickScroll.setVisibility(View.GONE);
        } else {
            this.permissionsGranted = true;

            permissionsView.setVisibility(View.GONE);
            quickScroll.setVisibility(View.VISIBLE);

            // Only with permission does the fragment go on to the loader or a data load.
            showListLoading();
        }
    }

    /**
     * The "all_photos" key records whether the first-time loader has finished for this screen;
     * subclasses can override both accessors.
     */
    protected boolean getFirstTimeLoaderSetting() {
        return PreferencesUtil.getLibraryListLoadingShown("all_photos");
    }

    protected void setFirstTimeLoaderSetting(boolean st) {
        PreferencesUtil.setLibraryListLoadingShown("all_photos", st);
    }

    /**
     * Has three outcomes. If the loader has never finished and is not on screen, it creates and
     * animates it. If it has finished, data loads only when the adapter is missing or empty.
     * Otherwise, while a loader is already showing, nothing happens.
     */
    protected void showListLoading() {
        // Show the first time loader if it hasn't been shown yet
        if (!getFirstTimeLoaderSetting() && listLoadingView == null) {
            AnalyticsLib.track("galleryloaders");

            listLoadingWrap.setVisibility(View.VISIBLE);
            // The loader view is created in code and added to the wrap, full width and centred.
            listLoadingView = new ListLoadingView(getActivity());
            listLoadingView.setText(Util.getString(R.string.list_loading_view_photos_message));
            listLoadingWrap.addView(listLoadingView);
            RelativeLayout.LayoutParams listLoadingViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            listLoadingViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            listLoadingView.setLayoutParams(listLoadingViewLayoutParams);
            // When the progress animation ends, checkIfHasData decides whether the loader can
            // finish.
            listLoadingView.startProgressAnimation(new AnimationCallbacks() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    checkIfHasData();
                }
            });
        } else if (getFirstTimeLoaderSetting()) {
            // Load data if nothing is shown yet
            if (adapter == null || adapter.getItemCount() == 0) {
                loadingView.startLoading();
                loadData();
            }
        }
    }

    /**
     * Queries for any active Photo, and only if none for any active Video. When one exists it acts
     * as if a creator cycle had completed; otherwise the loader stays until a real
     * PhotoCreatorCycleComplete event arrives.
     */
    protected void checkIfHasData() {
        boolean hasData = new Select().from(Photo.class).where("Status = 'active'").exists() || new Select().from(Video.class).where("Status = 'active'").exists();

        if (hasData) {
            onEvent(new PhotoCreatorCycleComplete());
        }
    }


    protected void setupEmptyView() {
        emptyView.setupForAllPhotos();
    }

    /**
     * Wires the loading, empty and permission views, the grid recycler view with its adapter,
     * decorations, quick scroll and data-changed listener, then creates the presenter. The loading
     * view starts stopped, and the empty, loader and permission views start hidden.
     */
    protected void setupViews(View rootView) {
        // Set up the empty, loading and error views
        listLoadingWrap = rootView.findViewById(R.id.listLoadingWrap);
        listLoadingWrap.setVisibility(View.GONE);
        loadingView = rootView.findViewById(R.id.loadingView);
        loadingView.setText(Util.getString(R.string.list_loading_view_photos_message));
        loadingView.stopLoading();
        loadingView.setBackgroundColor(Util.getColor(R.color.white));
        emptyView = rootView.findViewById(R.id.emptyView);
        setupEmptyView();
        emptyView.setVisibility(View.GONE);
        // setupSwipeToRefresh looks the refresh layout up inside container, so container must be
        // assigned first.
        container = rootView.findViewById(R.id.container);


        recyclerView = rootView.findViewById(R.id.recyclerView);

        layoutManager = new BaseGridlayoutManager(getContext(), Util.getNumberOfGridColumns());
        // Span lookup lets header and footer rows take a whole row while asset cells take one
        // column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getCustomSpanSize(position);
            }
        });
        recyclerView.setHasFixedSize(false);

        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, notifyItemRemoved and notifyItemChanged take effect without
        // animation.
        recyclerView.setItemAnimator(null);

        setupSwipeToRefresh();


        adapter = new AssetTimelineAdapter();

        adapter.setContext(getActivity());

        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));
        recyclerView.addItemDecoration(new StickyFooterItemDecoration());

        // On data change listener
        adapter.setOnDataChangedListener(() -> {
            ThreadUtil.postToUiThread(() -> {
                Set<AssetInterface> selectedList = adapter.getSelectedList();
                LibraryFragment libraryFragment = getLibraryFragment();

                if (wallpaperMenu != null) {
                    wallpaperMenu.setVisible(false);
                }

                if (favouriteMenu != null) {
                    favouriteMenu.setVisible(false);
                }

                if (selectedList != null && isEditable()) {
                    libraryFragment.setTitle(selectedList.size() +
                            " " +
                            Util.getString(R.string.selected));

                    // If the list only has 1 photo, we set enable in the wallpaper btn
                    if (selectedList.size() == 1) {
                        AssetInterface i = selectedList.iterator().next();
                        if (i != null && (i instanceof Photo) && ((i.isUsers() || i.isDownloadable()) && !((Photo) i).mediaType(States.mediaType.gif))) {
                            if (wallpaperMenu != null) {
                                wallpaperMenu.setVisible(true);
                            }

                        }

                        if (favouriteMenu != null) {
                            favouriteMenu.setVisible(true);

                            if (i != null && i.isFavourite()) {
                                favouriteMenu.setIcon(R.drawable.shoto_gallery_favourite_blue_filled);
                            } else {
                                favouriteMenu.setIcon(R.drawable.shoto_gallery_favourite_blue);
                            }
                        }
                    }
                }
            });
        });

        // Set up the quick scroll view
        quickScroll = rootView.findViewById(R.id.quickScroll);
        TimelineUtil.setupQuickScroll(quickScroll, recyclerView);

        // Cells are square: the height copies the width that Util.getPhotoThumbWidth returns for
        // Util.dpToPx(20), and the adapter receives both.
        this.ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(20));
        this.ITEM_HEIGHT = this.ITEM_WIDTH;
        adapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);

        // Set up the permissions info view
        permissionsView = rootView.findViewById(R.id.permissionsView);
        permissionsView.setActivity(getActivity());
        permissionsView.setupForGallery();
        permissionsView.setVisibility(View.GONE);

        adapter.setAttachSunSetFooter(true);

        // Created last; setupCallback, which runs after setupViews, depends on this being
        // non-null.
        allPhotosFragmentPresenter = provideAllPhotosFragmentPresenter();

    }

    protected AllPhotosFragmentPresenter provideAllPhotosFragmentPresenter() {
        // Uses the same "all_photos" key as the loader preference and hands onBackPressed to the
        // presenter as a callback; subclasses override this to supply another presenter.
        return new AllPhotosFragmentPresenter("all_photos", this::onBackPressed);
    }

    /**
     * Each pull waits 1000 ms on the UI thread, then calls loadData and marks the refresh
     * complete; the header closes over 1000 ms.
     */
    protected void setupSwipeToRefresh() {
        swipeRefreshLayout = container.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setClipChildren(false);
        swipeRefreshLayout.setDurationToClose(1000);
        swipeRefreshLayout.setHeaderView(new BouncingLogoHeaderView(getActivity()));
        swipeRefreshLayout.setOnRefreshListener(new SmoothRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefreshing() {
                ThreadUtil.postToUiThreadDelayed(() -> {
                    loadData();
                    swipeRefreshLayout.refreshComplete(true);
                }, 1000L);
            }

            @Override
            public void onLoadingMore() {

            }
        });
    }


    protected void onItemsLoadComplete() {
        // Posted to the UI thread, so it can be called from any thread.
        ThreadUtil.postToUiThread(() -> {
            swipeRefreshLayout.refreshComplete();
            loadingView.stopLoading();
        });
    }



    /**
     * View types 3 and 100 take the full column count and every other type takes one column; with
     * 4 columns a type-3 row spans 4 and a photo spans 1. Any exception while reading the view
     * type is reported and gives span 1.
     */
    protected int getCustomSpanSize(int position) {
        try {
            // View types 3 and 100 span the full row
            switch (adapter.getItemViewType(position)) {
                case 3:
                case 100:
                    return Util.getNumberOfGridColumns();
                default:
                    return 1;
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            return 1;
        }
    }

    /* Share back functionality
     * */
    protected void shareBackTask(final String albumId, final String withFriendId) {
        new VoidTask() {

            Friend friend;
            Album album;
            boolean isAlbumUnShared = false;

            @Override
            protected Void doInBackground(Void... params) {
                friend = Friend.searchByOtherId(withFriendId);
                album = Album.searchByAlbumId(albumId);
                if (friend != null && album != null) {
                    // Parameter order matches the placeholders: album, other user, current user,
                    // active status value.
                    final boolean isShared = new Select().from(Share.class)
                            .where("AlbumId = ? AND OtherId = ? AND UserId = ? AND Status = ?",
                                    albumId, withFriendId, Constants.user_id(), States.status.active.value())
                            .exists();
                    if (!isShared) {
                        isAlbumUnShared = true;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isAlbumUnShared) {
                    showShareBackDialog(friend, album);
                }
            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * Opens the swap dialog for one album with a one-friend list and setShouldRequest(false); with
     * a null friend or album nothing happens.
     */
    protected void showShareBackDialog(final Friend friend, final Album album) {
        if (friend != null && album != null) {
            List<Friend> friendList = new ArrayList<>();
            friendList.add(friend);

            PhotosSwapDialog dialog = new PhotosSwapDialog(getContext(), album, friendList);
            dialog.setShouldRequest(false);
            dialog.slideUp();
        }
    }

    /******************************************************************************/
    @Override
    public void hiddenPhotoOnClick(AssetInterface asset) {
        // The asset's owner id is used as the friend id for the share-back check.
        ThreadUtil.postToUiThread(() -> shareBackTask(asset.getAlbumId(), asset.getUserId()));
    }

    @Override
    public void handleSwapClick(String albumId, String friendId) {
        ThreadUtil.postToUiThread(() -> shareBackTask(albumId, friendId));
    }

    public void getData() {
        // Starts the presenter's asynchronous load; its result comes back through the subject
        // subscribed in setupCallback.
        allPhotosFragmentPresenter.getDataAsync();
    }

    /**
     * Builds adapter data with time-based section headers, the section map, its ordered keys and
     * the flat asset list, with setMyPhotos given 0.
     */
    protected void setAdapter(
            List<AssetInterface> toBeShownAssets,
            HashArrayList<Object, AssetInterface> sortedPhotos,
            List<Object> photosSortKeys,
            List<String> albumsIdsReceived,
            HashArrayList<String, String> sharedAlbumIdToFriendIdsHash, boolean shouldHideReceived
    ) {
        final PhotoAdapterData data = new PhotoAdapterData();
        data.setAssetHash(sortedPhotos);
        data.setOrderedCategories(photosSortKeys);
        data.setMyPhotos(0);
        data.setType(AlbumViewSectionedPhotosAdapter.StringHeaderType.time.value());
        data.setAllAssets(toBeShownAssets);

        // The hide flag is inverted here: shouldHideReceived true reaches onSetData, and then the
        // adapter, as false.
        onSetData(data, albumsIdsReceived, sharedAlbumIdToFriendIdsHash, !shouldHideReceived);
    }

    /**
     * Loads only the assets of newly created albums and merges them in, instead of reloading
     * everything. Photos come first, then videos, each with status active or justTaken and an
     * AlbumId in the given set.
     */
    public void getAlbumsData(final Set<String> albumIds) {
        if (currentlyFetching.get()) {
            return;
        }

        currentlyFetching.set(true);

        new VoidTask() {
            List<AssetInterface> toBeShownAssets = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                List<Photo> photosInAlbums = ModelUtil.searchIn(
                        Photo.class,
                        "AlbumId",
                        "Status = 'active' OR " + "Status = 'justTaken'",
                        new ModelUtil.ParamsList(albumIds)
                );
                List<Video> videosInAlbums = ModelUtil.searchIn(
                        Video.class,
                        "AlbumId",
                        "Status = 'active' OR " + "Status = 'justTaken'",
                        new ModelUtil.ParamsList(albumIds)
                );

                toBeShownAssets.addAll(photosInAlbums);
                toBeShownAssets.addAll(videosInAlbums);


                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The guard is cleared whether or not anything was found; an empty result adds
                // nothing.
                currentlyFetching.set(false);
                if (!toBeShownAssets.isEmpty()) {
                    onAddData(toBeShownAssets);
                }
            }

        }.executeOnExecutor(TimelineExecutor.getExecutor());
    }


    /**
     * Every full reload passes through here, so a subclass can change what reloading means.
     */
    protected void loadData() {
        getData();
    }


    private void loadNewAlbumsData(Set<String> albumIds) {
        // Posted to the UI thread so the background task is started from there.
        ThreadUtil.postToUiThread(() -> {
            getAlbumsData(albumIds);
        });
    }

    /**
     * All work happens in onPostExecute; doInBackground is empty. For a hide, each of three passes
     * removes the asset from the flat list and from every section list, and looks up its row index
     * in the position list.
     */
    protected void assetHideUnhide(AssetInterface asset, boolean hide) {
        new VoidTask() {
            int _index = -1;
            int size = 0;

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (hide) {
                    // List.remove(Object) drops one matching entry per call, so three passes
                    // remove at most three equal entries from each list.
                    for (int i = 0; i < 3; i++) {
                        if (adapter != null) {
                            PhotoAdapterData data = adapter.getData();

                            List<Object> positionList = adapter.getPositionList();

                            if (data != null) {

                                if (data.getAllAssets() != null) {
                                    data.getAllAssets().remove(asset);
                                }

                                HashArrayList<Object, AssetInterface> assetHash = data.getAssetHash();

                                if (assetHash != null) {
                                    Set<Object> objects = assetHash.keySet();
                                    for (Object headerObject : objects) {
                                        // Every key in the section map is assumed to map to a
                                        // non-null list.
                                        assetHash.get(headerObject).remove(asset);
                                    }
                                }

                                if (i == 0) {
                                    size = data.getAllAssets().size();
                                }

                                if (positionList != null) {
                                    _index = positionList.indexOf(asset);
                                }
                            }
                        }
                    }
                }
                // The row is removed and notified only when the asset was found in the position
                // list.
                if (hide && _index != -1) {
                    // The position list is changed and notified on the UI thread, after the
                    // asset has been removed from the data and its section lists above.
                    AllPhotosFragment.this.adapter.getPositionList().remove(asset);
                    AllPhotosFragment.this.adapter.notifyItemRemoved(_index);
                }
            }
        }.executeOnExecutor(TimelineExecutor.getExecutor());
    }




    /**
     * Non-null while a hide-button tooltip is shown.
     */
    Tooltip tooltip;

    /**
     * Shows the hide-button tip at most once across launches. It needs the fragment visible, no
     * first-time loader, permission, an unset preference, shouldShowToolTip, an anchor view and no
     * tooltip already open. The preference is set as soon as the tip is shown, so the tip does not
     * come back even if it was never dismissed.
     */
    public void showHideBtnToolTip() {
        boolean showTip = isVisible() && getUserVisibleHint();

        // Bail if:
        // - Loading
        // - Not showing
        // - Don't have permissions
        // - Tip is already shown
        // - shouldShowToolTip is false
        if ((listLoadingView != null || !showTip) || !permissionsGranted || PreferencesUtil.getTimelineHideBtnTipShown() || !shouldShowToolTip) {
            // Do nothing
        } else {
            if (tooltip == null && moreMenuItem != null) {
                // Anchored to the toolbar's hack view, filled with the small tooltip view and
                // drawn inside the fm_empty view.
                tooltip = getTipBuilder(moreMenuItem, getHideBtnTooltipView(), (ViewGroup) getActivity().findViewById(R.id.fm_empty), R.color.tool_tip)
                        .withListener(() -> {
                            if (tooltip != null) {
                                tooltip.dismiss();
                                tooltip = null;
                                shouldShowToolTip = false;
                                PreferencesUtil.setTimelineHideBtnTipShown(true);
                            }
                        })
                        .show();
                shouldShowToolTip = false;
                PreferencesUtil.setTimelineHideBtnTipShown(true);
            }
        }
    }

    protected View getHideBtnTooltipView() {
        // The tooltip's button dismisses whichever tooltip is currently held in the field.
        ToolTipSmallView tooltipSmallView = new ToolTipSmallView(getActivity());
        tooltipSmallView.setTitle(Util.getString(R.string.hidden_mode_hide_photos));
        tooltipSmallView.setButtonClickListener(v -> {
            if (tooltip != null) {
                tooltip.dismiss();
            }
        });

        return tooltipSmallView;
    }

    private void onAssetHideUnhide(final AssetInterface asset, final boolean hide) {
        // Posted so the adapter work starts from the UI thread.
        ThreadUtil.postToUiThread(() -> {
            assetHideUnhide(asset, hide);
        });
    }


    /**
     * Album status changes reload the whole list through the presenter.
     */
    public void onEvent(AlbumStatusEvent event) {
        loadData();
    }

    public void onEvent(TripStatusEvent event) {
        loadData();
    }

    public void onEvent(AlbumCreatedEvent event) {
        // A created album adds only its own assets through getAlbumsData rather than triggering a
        // full reload.
        loadNewAlbumsData(event.getAlbumIds());
    }

    public void onEvent(AssetHideEvent event) {
        // One hidden asset is removed from the grid in place; unhide passes false to the same
        // path.
        onAssetHideUnhide(event.getAsset(), true);
    }

    public void onEvent(AssetUnhideEvent event) {
        onAssetHideUnhide(event.getAsset(), false);
    }

    public void onEvent(ScrollGalleryScreenEvent event) {
        // Scrolls the grid back to its first row.
        scrollToTop();
    }


    public void onEvent(EnvelopeAssetsChangedEvent event) {
        loadData();
    }

    public void onEvent(SingleImageSharedEvent event) {
        loadData();
    }

    public void onEvent(AssetsDeletedEvent event) {
        // A single deleted asset is removed from the adapter on the UI thread, without a reload.
        ThreadUtil.postToUiThread(() -> {
            if (adapter != null) {
                adapter.removeItem(event.getAsset());
            }
        });

    }

    public void onEvent(AlbumEditedEvent event) {
        loadData();
    }


    public void onEvent(PhotoCreatorCycleComplete event) {
        // The bus delivers on the worker's thread; the loader is a view, so its end runs on the UI thread.
        ThreadUtil.postToUiThread(this::endFirstTimeLoader);
    }

    /**
     * Acts only when the loader is showing, its preference is unset and its minimum wait is
     * complete. Setting the preference keeps the loader from appearing again, progress jumps to
     * 100, and _force makes the next data delivery remove the loader. If the wait is not complete
     * the event does nothing, and the animation-end check can raise it again.
     */
    private void endFirstTimeLoader() {
        // Load data after the first creator ends
        boolean alreadySet = getFirstTimeLoaderSetting();
        if (!alreadySet && listLoadingView != null && listLoadingView.isMinWaitComplete()) {
            setFirstTimeLoaderSetting(true);
            listLoadingView.setProgress(100);
            _force = true;

            loadData();
        }
    }

    public void onEvent(AssetsHideEvent event) {
        // Bulk hide and unhide, friend visibility and face visibility changes all trigger a full
        // reload.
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


    public void onEvent(FavouriteChangedEvent event) {
        // Refresh everything when requested, otherwise update the single item
        if (event.isRefreshAll()) {
            loadData();
        } else {
            // The fresh record is read from the database on the UI thread by PhotoId or VideoId,
            // and indexOf locates the old row through the model's equals.
            ThreadUtil.postToUiThread(() -> {
                AssetInterface i = null;

                if (event.isPhoto()) {
                    i = (AssetInterface) new Select().from(Photo.class).where("PhotoId = ?", event.getAssetId()).executeSingle();
                } else {
                    i = (AssetInterface) new Select().from(Video.class).where("VideoId = ?", event.getAssetId()).executeSingle();
                }

                if (i != null) {
                    List<Object> positionList = adapter.getPositionList();

                    if (positionList != null) {
                        int _index = positionList.indexOf(i);

                        if (_index >= 0) {
                            // Removing and re-adding at the same index swaps in the fresh object
                            // without changing the list size, so notifyItemChanged rebinds just
                            // that row.
                            adapter.getPositionList().remove(_index);
                            adapter.getPositionList().add(_index, i);

                            adapter.notifyItemChanged(_index);
                        }
                    }
                }
            });
        }
    }




    @Override
    public void onDestroyView() {
        // Disposing first stops presenter results from reaching views being torn down. The
        // presenter is then removed as an observer and told to release its resources before the
        // superclass destroys the view.
        if (callbackSubscription != null) {
            callbackSubscription.dispose();
            callbackSubscription = null;
        }
        if (allPhotosFragmentPresenter != null) {
            getLifecycle().removeObserver(allPhotosFragmentPresenter);
            allPhotosFragmentPresenter.onLifeDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    public void scrollToTop() {
        // Jumps to the first row without smooth scrolling.
        recyclerView.scrollToPosition(0);
    }

    /**
     * Source label sent with favourite analytics events; subclasses override it to name their own
     * screen.
     */
    protected String getFavouriteTapSource() { return  "All Tab"; }
}
