/*
 * Shows one named section of media as a date-ordered grid and lets the user select items to hide,
 * delete, favourite or share. onCreate wires the toolbar, a GridLayoutManager whose span sizes
 * come from the adapter's view types, the AssetTimelineAdapter and a drag-select touch listener.
 * getData then reads assets from GlobalCache on a background executor, sorts them by date and
 * hands them to the adapter. Edit mode lives in the adapter: a long press turns it on, each data
 * change refreshes the title and menu items from the selection, and back turns it off and rebuilds
 * the options menu.
 */
package com.brivora.shoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.adapters.lists.AssetTimelineAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.FileHandlingCallback;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.fastscroll.FastScroller;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.SortUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimelineUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.BounceLoadingView;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.dialogs.PhotosSwapDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.ToggleGalleryGIFView;
import com.brivora.shoto.views.images.ToggleGalleryPhotoView;
import com.brivora.shoto.views.images.ToggleGalleryVideoView;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SectionFullViewActivity extends AbstractAppCompatActivity implements ReceivedPhotoOnClickInterface, FileHandlingCallback {

    protected int PADDING = Util.getCellPadding();
    /**
     * These start at the small image size, but onCreate replaces both with a square thumbnail size
     * before passing them to the adapter.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

    AssetTimelineAdapter adapter;
    RelativeLayout container;
    String sectionName = "";
    MenuItem wallpaperMenu;
    MenuItem favouriteMenu;
    BounceLoadingView loadingView;
    FastScroller quickScroll;
    BaseToolbar toolbar;
    BaseTextView actionBarTitle;
    BaseRecyclerView recyclerView;
    DragTouchListener_1 dtl;

    /**
     * Returns false until onCreate has built the adapter, so early menu or back calls act as if
     * not in edit mode.
     */
    public boolean isEditable() {
        return adapter != null && adapter.isEditable();
    }

    public void setEditable(boolean editable) {
        if (adapter != null) {
            adapter.setEditable(editable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        setContentView(getLayout());

        // Registers this activity with the app's event bus before any view is set up.
        EventBus.getDefault().register(this);

        toolbar = (BaseToolbar) findViewById(R.id.toolbar);
        actionBarTitle = (BaseTextView) findViewById(R.id.actionBarTitle);
        recyclerView = (BaseRecyclerView) findViewById(R.id.recyclerView);
        loadingView = (BounceLoadingView) findViewById(R.id.loadingView);
        // Must run after the toolbar lookup above, because setupActionbar installs that toolbar as
        // the support action bar.
        setupActionbar();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing extra leaves the title as the empty default instead of null.
                sectionName = extras.getString("sectionName", "");
            }
        }

        actionBarTitle.setText(sectionName);

        loadingView.setText(Util.getString(R.string.loading));
        loadingView.startLoading();


        container = (RelativeLayout) findViewById(R.id.container);
        recyclerView = (BaseRecyclerView) findViewById(R.id.recyclerView);
        final GridLayoutManager manager = new GridLayoutManager(this, Util.getNumberOfGridColumns());
        // Span sizes are delegated to getCustomSpanSize, so some rows span the whole grid while
        // media cells take one column.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return getCustomSpanSize(i);
            }
        });
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(manager);

        // Default item animations are turned off, so selection and data changes redraw items
        // directly without animating.
        recyclerView.setItemAnimator(null);
        adapter = new AssetTimelineAdapter();
        adapter.setContext(SectionFullViewActivity.this);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));
        recyclerView.addItemDecoration(new StickyFooterItemDecoration());

        // Runs on the UI thread after each adapter data change. Both menu items are hidden first,
        // then shown again only for a single selection; the menu fields stay null until an
        // edit-mode menu has been inflated, hence the null checks.
        adapter.setOnDataChangedListener(() -> ThreadUtil.postToUiThread(() -> {
            Set<AssetInterface> selectedList = adapter.getSelectedList();
            if (wallpaperMenu != null) {
                wallpaperMenu.setVisible(false);
            }
            if (favouriteMenu != null) {
                favouriteMenu.setVisible(false);
            }
            if (selectedList != null && isEditable()) {
                // For example, selecting 3 items sets the title to "3 selected", and both menu
                // items stay hidden because the count is not 1.
                setTitle(selectedList.size() + " " + Util.getString(R.string.selected));
                if (selectedList.size() == 1) {
                    AssetInterface ai = selectedList.iterator().next();
                    if (ai != null) {
                        // Wallpaper is offered only for a single Photo whose media type is not
                        // GIF; videos and GIFs keep it hidden.
                        if (ai instanceof Photo && !((Photo) ai).mediaType(States.mediaType.gif)) {
                            if (wallpaperMenu != null) {
                                wallpaperMenu.setVisible(true);
                            }
                        }
                    }
                    if (favouriteMenu != null) {
                        favouriteMenu.setVisible(true);
                        // The icon mirrors the selected asset's current favourite state: filled
                        // when it is already a favourite.
                        if (ai != null && ai.isFavourite()) {
                            favouriteMenu.setIcon(R.drawable.shoto_gallery_favourite_blue_filled);
                        } else {
                            favouriteMenu.setIcon(R.drawable.shoto_gallery_favourite_blue);
                        }
                    }
                }
            }
        }));

        // QUICK-SCROLL
        quickScroll = (FastScroller) findViewById(R.id.quickScroll);
        TimelineUtil.setupQuickScroll(quickScroll, recyclerView);

        // Cells are square: the height is set equal to the thumbnail width computed with 20 dp
        // passed in.
        ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(20));
        ITEM_HEIGHT = ITEM_WIDTH;
        adapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);

        adapter.setAttachSunSetFooter(true);
        // Attaches drag selection and long-press handling; this needs both recyclerView and
        // adapter, which are set above.
        handleDrag2();

        // Loading starts last, once the adapter and layout are ready to receive the data.
        getData();
    }

    /**
     * Subclasses can override this to supply a different layout; onCreate still expects the same
     * view ids in it.
     */
    protected int getLayout() {
        return R.layout.activity_section_full_view;
    }

    protected void setupActionbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode the first back press only leaves selection mode and rebuilds the menu
        // through onCreateOptionsMenu's non-editable branch; a second press closes the activity.
        if (isEditable()) {
            adapter.setEditable(false);
            invalidateOptionsMenu();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void hiddenPhotoOnClick(AssetInterface assetInterface) {
        // Both click callbacks post to the UI thread, where shareBackTask starts its background
        // lookup.
        ThreadUtil.postToUiThread(() -> shareBackTask(assetInterface.getAlbumId(), assetInterface.getUserId()));
    }

    @Override
    public void handleSwapClick(String albumId, String otherId) {
        ThreadUtil.postToUiThread(() -> {
            shareBackTask(albumId, otherId);
        });
    }

    protected void shareBackTask(String albumId, String otherId) {
        new VoidTask() {

            Album album;
            Friend friend;
            boolean isAlbumUnShared = false;

            @Override
            protected Void doInBackground(Void... voids) {
                // Both lookups run off the UI thread because they query the local database.
                friend = Friend.searchByOtherId(otherId);
                album = Album.searchByAlbumId(albumId);

                // The share query runs only when both the friend and the album are found; it flags
                // the album as unshared when no active Share row links this album, the other user
                // and the current user.
                if (friend != null && album != null) {
                    boolean shareExists = new Select().from(Share.class)
                            .where("AlbumId = ? AND OtherId = ? AND UserId = ? AND Status = ?", albumId, otherId, Constants.user_id(), States.status.active.value()).exists();
                    if (!shareExists) {
                        isAlbumUnShared = true;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    protected void showShareBackDialog(Friend friend, Album album) {
        if (friend != null && album != null) {
            List<Friend> swapFriend = new ArrayList<>();
            swapFriend.add(friend);
            PhotosSwapDialog dialog = new PhotosSwapDialog(SectionFullViewActivity.this, album, swapFriend);
            dialog.setShouldRequest(false);
            dialog.slideUp();
        }
    }


    /**
     * Maps adapter view types to grid spans: types 100 and 3 fill a whole row, every other type
     * takes one column. For example, with 4 columns a type-3 row spans 4 while a media cell spans
     * 1. Any exception is reported and falls back to 1 so layout can go on.
     */
    protected int getCustomSpanSize(int position) {
        try {
            int type = adapter.getItemViewType(position);
            switch (type) {
                case 100:
                    return Util.getNumberOfGridColumns();
                case 3:
                    return Util.getNumberOfGridColumns();
                default:
                    return 1;
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            return 1;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        // Called again after each invalidateOptionsMenu. In edit mode the editable menu is
        // inflated and its wallpaper and favourite items are kept for the data-change listener;
        // the cross icon then leaves edit mode through onBackPressed.
        if (isEditable()) {
            getMenuInflater().inflate(getMenu(), menu);
            wallpaperMenu = menu.findItem(R.id.wallpaper);
            favouriteMenu = menu.findItem(R.id.favourite);
            if (actionBar != null)
                actionBar.setHomeAsUpIndicator(R.drawable.shoto_icon_cross_blue);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        } else {
            // Outside edit mode the back icon closes the activity directly, the section name is
            // restored as the title, and items in menu group 0 are removed from the toolbar.
            if (actionBar != null)
                actionBar.setHomeAsUpIndicator(R.drawable.shoto_icon_back_blue_small);
            toolbar.setNavigationOnClickListener(v -> finish());
            actionBarTitle.setText(sectionName);
            toolbar.getMenu().removeGroup(0);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Subclasses can override this to inflate a different edit-mode menu; onCreateOptionsMenu
     * looks up R.id.wallpaper and R.id.favourite in it.
     */
    protected int getMenu() {
        return R.menu.menu_assets_timeline_editable;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The selection is read once and shared by every action below; an empty or null selection
        // shows a toast instead of acting.
        Set<AssetInterface> allAssets = adapter.getSelectedList();
        switch (menuItem.getItemId()) {
            case R.id.hide:
                if (allAssets != null && allAssets.isEmpty() == false) {
                    hidePhotos(allAssets);
                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                }
                return true;
            case R.id.favourite:
                if (allAssets != null && allAssets.isEmpty() == false) {
                    // Only the first element the set's iterator yields is toggled; the favourite
                    // item is made visible only when exactly one asset is selected.
                    setFavourites(allAssets.iterator().next());
                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                }
                return true;
            case R.id.delete:
                if (allAssets != null && !allAssets.isEmpty()) {
                    // This activity is passed as the FileHandlingCallback, so onFilesDeleted runs
                    // when deletion finishes.
                    SupportUtil.deleteFiles(SectionFullViewActivity.this, allAssets, this);
                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                }
                return true;
            case R.id.share:
                if (allAssets != null && !allAssets.isEmpty()) {
                    String[] assetIds = new String[allAssets.size()];
                    int count = 0;
                    boolean hasShareaPhoto = false;
                    // Collects ids of the user's own assets and flags any asset that is not the
                    // user's. For example, with 3 selected items of which 1 was received, the
                    // toast is shown and no dialog opens.
                    for (AssetInterface entry : allAssets) {
                        if (entry.isUsers())
                            assetIds[count++] = entry.getAssetId();
                        else
                            hasShareaPhoto = true;
                    }
                    if (hasShareaPhoto) {
                        ToastUtil.makeLongToast(Util.getString(R.string.cannot_share_received_photo_video));
                    } else {
                        PhotosShareDialog dialog = new PhotosShareDialog(SectionFullViewActivity.this, (Album) null, assetIds, 2, new PhotosShareDialog.PhotoShareDialogListener() {
                            @Override
                            public void shareStarted(List<Object> selectedContacts) {
                                // Once sharing starts, onBackPressed leaves edit mode, since the
                                // selection is still active.
                                onBackPressed();
                            }

                            @Override
                            public void onAdvanceSettingsScreenOpened(boolean isOpened, boolean wasAlredyModified) {
                                // dont care
                            }

                            @Override
                            public void onMembersAddedInEvent(PhotosShareDialog dialog, boolean added) {

                            }
                        });
                        dialog.slideUp();
                    }
                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onFilesDeleted() {
        // The selection is read and removed from the adapter before onBackPressed runs, while edit
        // mode is still on, so that back press only leaves edit mode.
        ThreadUtil.postToUiThread(() -> {
            if (adapter != null) {
                Set<AssetInterface> removeList = adapter.getSelectedList();
                adapter.removedItems(removeList);
            }
            onBackPressed();
        });
    }

    @Override
    public void onFilesHide() {
        // Same order as onFilesDeleted: drop the hidden items from the grid first, then leave edit
        // mode.
        ThreadUtil.postToUiThread(() -> {
            if (adapter != null) {
                Set<AssetInterface> hiddenList = adapter.getSelectedList();
                adapter.removedItems(hiddenList);
            }
            onBackPressed();
        });
    }

    @Override
    public void onFilesUnhide() {

    }

    protected void hidePhotos(Set<AssetInterface> allAssets) {
        AnalyticsLib.track("hidephoto", new EventProperties("medium", "phototab_l"));
        // This activity is the callback, so onFilesHide runs after hiding completes.
        HideUtil.hideFiles(SectionFullViewActivity.this, allAssets, this, true);
    }

    protected void setFavourites(AssetInterface assetInterface) {
        if (assetInterface != null) {
            // Toggles the stored state; the check below reads the new value to choose the
            // analytics event and the menu icon.
            assetInterface.setFavourite(!assetInterface.isFavourite(), true);
            if (favouriteMenu != null) {
                if (assetInterface.isFavourite()) {
                    AnalyticsLib.track("Favourite_marked", new EventProperties("Source", "Others Tab"));
                    favouriteMenu.setIcon(R.drawable.shoto_gallery_favourite_blue_filled);
                } else {
                    AnalyticsLib.track("Favourite_unmarked", new EventProperties("Source", "Others Tab"));
                    favouriteMenu.setIcon(R.drawable.shoto_gallery_favourite_blue);
                }
            }
        }
    }

    /**
     * Loads on FullViewLoaderExecutor and updates the UI in onPostExecute.
     */
    public void getData(){
        new VoidTask(){

            HashArrayList<Object, AssetInterface> sortedPhotosList;
            List<Object> photosSortKeys = new ArrayList<>();
            List<AssetInterface> toBeShownAssets = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // The cached list replaces the empty default and may be null; sorting is skipped
                // then.
                toBeShownAssets = GlobalCache.getInstance().getSingleImageViewAssets();
                if (toBeShownAssets != null) {
                    // Returns the assets grouped by date and fills photosSortKeys with the group
                    // keys in display order.
                    sortedPhotosList = SortUtil.sortDataByDate(toBeShownAssets, photosSortKeys);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                loadingView.stopLoading();
                // The loading view stops in every case, but the adapter gets data only for a
                // non-empty result, so a null or empty cache leaves the grid empty.
                if (sortedPhotosList != null && !sortedPhotosList.isEmpty()) {
                    PhotoAdapterData photoAdapterData = new PhotoAdapterData();
                    photoAdapterData.setAssetHash(sortedPhotosList);
                    photoAdapterData.setOrderedCategories(photosSortKeys);
                    photoAdapterData.setMyPhotos(0);
                    photoAdapterData.setType(AlbumViewSectionedPhotosAdapter.StringHeaderType.time.value());
                    photoAdapterData.setAllAssets(toBeShownAssets);
                    adapter.setData(photoAdapterData);
                }
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    private void handleDrag2() {
        // Drag selection reports a start and end position with a selected flag, and the adapter
        // applies that whole range at once.
        dtl = new DragTouchListener_1().withSelectListener(new DragTouchListener_1.OnDragSelectListener() {
            @Override
            public void onSelectChange(int start, int end, boolean isSelected) {
                LogUtil.print("DRAG  start:" + start + ",end:" + end + ",isSelected:" + isSelected);
                adapter.selectRange(start, end, isSelected);
            }
        });
        recyclerView.addOnItemTouchListener(dtl);
        adapter.setClickListener(new AssetTimelineAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder holder) {
                // A long press always enters edit mode and rebuilds the menu, even when the
                // pressed holder has no media view.
                AnalyticsLib.track("lphotoselect");
                adapter.setEditable(true);
                invalidateOptionsMenu();
                if (holder != null) {
                    ToggleGalleryPhotoView image = ((AssetTimelineAdapter.ViewHolder) holder).getImage();
                    ToggleGalleryVideoView video = ((AssetTimelineAdapter.ViewHolder) holder).getVideo();
                    ToggleGalleryGIFView gif = ((AssetTimelineAdapter.ViewHolder) holder).getGif();
                    // The pressed cell is toggled through the first media view present, checked in
                    // the order image, GIF, video.
                    if (image != null || video != null || gif != null) {
                        LogUtil.print("Drag onItemLongClick long press adapter position:" + holder.getAdapterPosition());
                        Object asset = adapter.getPositionList().get(position);
                        if (asset instanceof AssetInterface) {
                            AssetInterface asset_ = (AssetInterface) asset;

                            if (asset_ != null) {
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
                    // Drag selection is anchored at the long-pressed position, so later finger
                    // movement extends the selection from there.
                    dtl.startDragSelection(position);
                }
                return false;
            }
        });
    }
}
