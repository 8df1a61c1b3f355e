/*
 * Shows the user's hidden photos in a grid and lets them select some to unhide or delete. loadData
 * fetches the assets and an id-to-info map on a background executor, then hands both to the
 * adapter on the UI thread. A long press turns on edit mode in the adapter and starts drag
 * selection; the adapter's selected set then feeds HideUtil's unhide and delete calls. HideUtil
 * reports back through the FileHandlingCallback methods, which remove the selected items and leave
 * edit mode. Events arriving through EventBus either reload the list or remove items.
 */
package com.brivora.shoto.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.HiddenPhotosActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.HiddenAssetsAdapter;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.FileHandlingCallback;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetsUnhideEvent;
import com.brivora.shoto.lib.eventbus.events.FacesUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.HiddenAssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.TimelineViewsOpenEvent;
import com.brivora.shoto.lib.fastscroll.FastScroller;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.images.ToggleShareNormalAssetView;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HiddenPhotosFragment extends HiddenAbstractFragment implements FileHandlingCallback {
    AlphaBaseText addPhotosButton;
    FastScroller quickScroll;
    /**
     * Maps an asset id string to its info. Each load replaces the whole map, and the current map
     * is passed to the adapter and to every HideUtil unhide or delete call.
     */
    Map<String, AssetInterface> assetIdToInfo;
    HiddenAssetsAdapter hiddenAdapter;
    BaseRecyclerView recyclerView;
    /**
     * Kept as a field because the long-click listener has to start drag selection on this same
     * listener.
     */
    DragTouchListener_1 dtl;
    View emptyView;

    /**
     * Creating the map here means an unhide or delete before the first load finishes gets an empty
     * map instead of null.
     */
    public HiddenPhotosFragment() {
        assetIdToInfo = new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called, and the toolbar would not switch
        // between normal and edit layouts.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the container's context rather than the given inflater, so container must not be
        // null here.
        LayoutInflater _inflater = LayoutInflater.from(container.getContext());
        View view = _inflater.inflate(getLayoutId(), container, false);
        setupViews(view);
        // Registering here is what lets the onEvent methods below receive events.
        EventBus.getDefault().register(this);
        // Must run after setupViews, because it uses recyclerView and hiddenAdapter.
        handleDrag2();
        return view;
    }


    @Override
    public boolean isEditable() {
        // Returns false before setupViews creates the adapter, so early callers don't fail.
        return hiddenAdapter != null && hiddenAdapter.isEditable();
    }

    @Override
    public void setEditable(boolean editable) {
        if (hiddenAdapter != null) {
            hiddenAdapter.setEditable(editable);
        }
    }

    @Override
    public void unhide() {
        // Relies on setupViews having created the adapter.
        Set<AssetInterface> selectedList = hiddenAdapter.getSelectedList();
        if (selectedList != null && !selectedList.isEmpty()) {
            unhidePhotos(selectedList);
        } else {
            ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
        }
    }

    protected void setupViews(View view) {
        centeredLoadingScreen = (CenteredLoadingScreen) view.findViewById(R.id.loadingScreen);
        // The title view belongs to the activity's toolbar, not this fragment's layout, so it is
        // looked up on the activity.
        actionBarTitle = (BaseTextView) getActivity().findViewById(R.id.actionBarTitle);
        centeredLoadingScreen.startLoading();
        emptyView = view.findViewById(R.id.emptyView);
        recyclerView = (BaseRecyclerView) view.findViewById(R.id.recyclerView);
        BaseGridlayoutManager sglm = new BaseGridlayoutManager(getContext(), Util.getNumberOfGridColumns());
        sglm.setAutoMeasureEnabled(true);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(sglm);
        // With no item animator, selection changes redraw cells at once instead of animating them.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));
        hiddenAdapter = new HiddenAssetsAdapter();
        recyclerView.setAdapter(hiddenAdapter);
        hiddenAdapter.setOnDataChangedListener(new ListDataChangedInterface() {
            @Override
            public void dataChanged() {
                // The edit check is repeated inside the posted runnable because edit mode may have
                // ended before it runs; without it, a stale count could replace the normal title.
                // For example, 3 selected items give "3 " plus the selected string.
                if (isEditable()) {
                    ThreadUtil.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Set<AssetInterface> selectedList = hiddenAdapter.getSelectedList();
                            if (selectedList != null && isEditable()) {
                                String title = selectedList.size() + " " + Util.getString(R.string.selected);
                                setTitle(title);
                            }
                        }
                    });
                }
            }
        });
        hiddenAdapter.setAddMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLib.track("h_addphoto");
                // Posts the event and then closes this activity. The add-photos button below does
                // the same but sends no analytics.
                EventBus.getDefault().post(new TimelineViewsOpenEvent(1, true));
                getActivity().finish();
            }
        });
        // The same value is used for width and height, so grid cells are square.
        int photoThumbWidth = Util.getPhotoThumbWidth(Util.dpToPx(20));
        hiddenAdapter.setDimensions(photoThumbWidth, photoThumbWidth);
        addPhotosButton = (AlphaBaseText) view.findViewById(R.id.addPhotosButton);
        addPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new TimelineViewsOpenEvent(1, true));
                getActivity().finish();
            }
        });
        // Hides the empty view while loading; loadData shows it again only if the result has no
        // items.
        showEmptyView(false);
        loadData();
        AnalyticsLib.track("View Hidden Albums");
    }

    /**
     * Sets up drag selection on the grid and the adapter's click listeners.
     */
    private void handleDrag2() {
        // The listener reports a start and end position plus a selected flag, and the adapter
        // applies that whole range in one call.
        dtl = new DragTouchListener_1().withSelectListener(new DragTouchListener_1.OnDragSelectListener() {
            @Override
            public void onSelectChange(int start, int end, boolean isSelected) {
                LogUtil.print("DRAG  start:" + start + ",end:" + end + ",isSelected:" + isSelected);
                hiddenAdapter.selectRange(start, end, isSelected);
            }
        });
        recyclerView.addOnItemTouchListener(dtl);
        hiddenAdapter.setClickListener(new HiddenAssetsAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }

            @Override
            public boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder viewHolder) {
                // A long press enters edit mode. invalidateOptionsMenu then makes
                // onCreateOptionsMenu rebuild the toolbar with the delete menu and cross icon. The
                // pressed cell is toggled by hand, and drag selection starts from its position.
                hiddenAdapter.setEditable(true);
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                if (viewHolder != null) {
                    HiddenAssetsAdapter.ViewHolder viewHolderTyped = (HiddenAssetsAdapter.ViewHolder) viewHolder;
                    ToggleShareNormalAssetView imageView = viewHolderTyped.getImageView();
                    if (imageView != null) {
                        imageView.toggle();
                    }
                    dtl.startDragSelection(position);
                }
                return true;
            }
        });
    }

    /**
     * Returns true when it handled back by leaving edit mode, and false so the caller handles back
     * normally. The toolbar cross and the file callbacks also call this method to leave edit mode.
     */
    @Override
    public boolean onBackPressed() {
        if (isEditable()) {
            hiddenAdapter.setEditable(false);
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        final ActionBar actionBar = getActionBar();
        // In edit mode the activity's options button is hidden and the navigation icon acts as
        // back. Otherwise the title is reset and the navigation icon closes the activity.
        if (isEditable()) {
            ((HiddenPhotosActivity) getActivity()).showOptionsButton(false);
            menuInflater.inflate(R.menu.menu_hidden_photos, menu);
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.shoto_icon_cross_blue);
            }
            BaseToolbar toolbar = (BaseToolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            setTitle(Util.getString(R.string.title_hidden));
            ((HiddenPhotosActivity) getActivity()).showOptionsButton(true);
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.shoto_icon_back_blue_small);
            }
            BaseToolbar toolbar = (BaseToolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
            // Removes the toolbar's menu items in group 0, which is the default group (Menu.NONE)
            // for items added without an explicit group.
            toolbar.getMenu().removeGroup(0);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selection is read before checking the item id, so it needs the adapter to exist for
        // every menu item.
        Set<AssetInterface> selectedList = hiddenAdapter.getSelectedList();
        if (item.getItemId() == R.id.deleteBtn) {
            if (selectedList != null && !selectedList.isEmpty()) {
                deletePhotos(selectedList);
            } else {
                ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFilesDeleted() {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (hiddenAdapter != null) {
                    Set<AssetInterface> selectedList = hiddenAdapter.getSelectedList();
                    hiddenAdapter.removedItems(selectedList);
                    showEmptyView(hiddenAdapter.getItemCount() == 0);
                }
                onBackPressed();
            }
        });
    }

    @Override
    public void onFilesHide() {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // After hiding, the whole list is reloaded rather than patched.
                loadData();
            }
        });
    }

    @Override
    public void onFilesUnhide() {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (hiddenAdapter != null) {
                    Set<AssetInterface> selectedList = hiddenAdapter.getSelectedList();
                    hiddenAdapter.removedItems(selectedList);
                    showEmptyView(hiddenAdapter.getItemCount() == 0);
                }
                onBackPressed();
            }
        });
    }

    protected int getLayoutId() {
        return R.layout.fragment_hidden_photos;
    }

    protected void unhidePhotos(Set<AssetInterface> assets) {
        AnalyticsLib.track("h_unhide");
        // Passes this fragment as the callback so that onFilesUnhide runs when HideUtil finishes.
        // Note that the argument order differs from deleteFiles, where the map comes before the
        // callback.
        HideUtil.unhideFiles(getActivity(), assets, this, assetIdToInfo, true);
    }

    protected void deletePhotos(Set<AssetInterface> assets) {
        HideUtil.deleteFiles(getActivity(), assets, assetIdToInfo, this, true);
    }

    private void showEmptyView(boolean isEmpty) {
        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void loadData() {
        // Runs on FullViewLoaderExecutor. The fields below hold the background results until
        // onPostExecute applies them.
        new VoidTask() {
            List<AssetInterface> hiddenPhotos;
            Map<String, AssetInterface> loadedInfo;

            @Override
            protected Void doInBackground(Void... params) {
                // A fresh map so entries from earlier loads don't linger; getHiddenAssets fills
                // it, and it replaces the field on the UI thread.
                loadedInfo = new HashMap<>();
                hiddenPhotos = HideUtil.getHiddenAssets(loadedInfo, true);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The map is replaced even if the activity is gone, so later HideUtil calls see
                // the newest load.
                assetIdToInfo = loadedInfo;
                try {
                    // The fragment may have been detached before loading finished. In that case
                    // the adapter, empty view and loading screen are left untouched. Any exception
                    // is reported through ExceptionHandler instead of crashing the UI thread.
                    if (getActivity() != null) {
                        hiddenAdapter.setData(getActivity(), hiddenPhotos, assetIdToInfo);
                        showEmptyView(hiddenAdapter.getItemCount() == 0);
                        centeredLoadingScreen.stopLoading();
                        ((HiddenPhotosActivity) getActivity()).showTip();
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Removes the assets carried by the event on the UI thread. Unlike the file callbacks, it does
     * not update the empty view or leave edit mode.
     */
    public void onEvent(HiddenAssetsDeletedEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                Set<AssetInterface> assets = event.getAssets();
                hiddenAdapter.removedItems(assets);
            }
        });
    }

    public void onEvent(AssetsUnhideEvent assetsUnhide) {
    }

    /**
     * Unhiding friends can change which photos are hidden, so the full list is reloaded.
     */
    public void onEvent(FriendsUnhiddenEvent friendsUnhidenEvent) {
        loadData();
    }

    /**
     * Reloads for the same reason as the friends event.
     */
    public void onEvent(FacesUnhiddenEvent facesUnhiddenEvent) {
        loadData();
    }
}
