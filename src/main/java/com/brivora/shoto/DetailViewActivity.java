/*
 * Abstract base screen for album-style detail pages: a collapsing app bar with a cover view sits
 * above a sectioned photo grid, with an options panel, sort choices, a selection mode and a
 * scroll-aware footer. onCreate runs setup in a fixed order. Subclasses parse the intent, then
 * views are bound and the grid and adapters are built, then subclasses load data, and only then
 * are the action bar, event bus and offset listener attached. currentFilterType decides which of
 * three adapters backs the grid, how span sizes are worked out and whether selection is allowed.
 * Selection state lives in the main photos adapter, and the menus, toolbar title, back handling
 * and share button all switch on it. The grouping helpers bucket assets by owner, place or date,
 * and drop received assets when showReceived is false.
 */
package com.brivora.shoto;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedContributorsPhotosAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedUserPhotosAdapter;
import com.brivora.shoto.feature.footer.AlbumFooterView;
import com.brivora.shoto.feature.footer.FooterController;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.FileHandlingCallback;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ShowMeSectionEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.DoubleUtil;
import com.brivora.shoto.lib.util.FetchUserDetailsFromDeviceUtil;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.SortUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.EnvelopeAlbum;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.LongQueue;
import com.brivora.shoto.threads.workers.ContactsImporter;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.views.BaseLoadingScreen;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.ListCoverViewAlbumView;
import com.brivora.shoto.views.ViewOffsetHelper;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.buttons.AlphaIconButton;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.FriendChooserDialogNew;
import com.brivora.shoto.views.dialogs.PhotosSwapDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public abstract class DetailViewActivity extends AbstractAppCompatActivity implements FileHandlingCallback, ListDataChangedInterface, AppBarLayout.OnOffsetChangedListener {

    /**
     * Cell padding taken once, at construction, from Util.
     */
    protected int PADDING = Util.getCellPadding();
    /**
     * Starting thumbnail size taken from the small image size; setupRecyclerView overwrites both
     * values with a square thumbnail width before they reach the adapters.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    protected String albumId;
    protected String friendId;
    protected Album album;
    protected Friend friend;
    /**
     * Boxed flags that subclasses and intent parsing can set. showReceived defaults to true, so
     * received assets stay in the grouped data unless it is cleared. showShareDialog and
     * disableSharing gate showShareDialog, which in turn sets isShareDialogShown.
     */
    protected Boolean hiddenAlbum = false,
            markedRead = false,
            fromNotification = false,
            showShare = false,
            showRequest = false,
            isShareDialogShown = false,
            showShareDialog = false,
            disableSharing = false,
            showContributorTab = false,
            deeplinkShare = false,
            deeplinkRequest = false,
            showReceived = true;

    /**
     * Built in setupCoverView as the location label with a trailing icon.
     */
    protected SpannableString setLocationSpan;
    StickyFooterItemDecoration stickyFooterItemDecoration;
    FooterController footerController;
    ViewGroup container;
    AppBarLayout appBar;
    BaseToolbar toolbar;
    BaseTextView toolbarTitle;

    protected View sortOptionsWrapper;
    protected View longPressOptionsWrapper;
    protected AlphaImageButton optionsButton;
    protected BaseRecyclerView recyclerView;
    GridLayoutManager layoutManager;
    BaseLoadingScreen centeredLoadingScreen;
    protected ListCoverViewAlbumView coverView;
    protected View optionsWrapper;
    protected AlphaIconButton addFriendsButton;

    protected BaseTextView map;
    protected BaseTextView download;
    protected BaseTextView editAlbum;
    protected View emptyViewWrapper;
    protected BaseLoadingScreen filterCenteredLoadingScreen;
    CollapsingToolbarLayout collapsingToolbar;

    /**
     * Source-only marker annotation for the FILTER_TYPE_* constants below; it has no runtime
     * effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FILTER_TYPE {
    }

    public static final int FILTER_TYPE_LAST_ADDED = 0;
    public static final int FILTER_TYPE_DATE_CREATED = 1;
    public static final int FILTER_TYPE_PEOPLE = 2;
    public static final int FILTER_TYPE_PLACES = 3;
    public static final int FILTER_TYPE_ALBUMS = 4;
    /**
     * -1 means no sort has been picked yet. setFilter, getCustomSpanSize, isEditableFilter and
     * getFilterTypeForAdapter all treat it the same as FILTER_TYPE_LAST_ADDED.
     */
    protected int currentFilterType = -1;

    protected boolean isOptionsViewVisible = false;
    protected boolean isSortOptionsViewVisible = false;
    AlbumViewSectionedPhotosAdapter sectionPhotosAdapter;
    AlbumViewSectionedContributorsPhotosAdapter sectionedConributorPhotosAdapter;
    AlbumViewSectionedUserPhotosAdapter sectionUserPhotoAdapterAdapter;
    protected BaseTextView deletePhotos, hidePhotos, sortByPlaces, sortByPeople, sortBy, sortByDateCreated, sortByDateAdded;
    protected View optionsView;

    /**
     * Orders place keys alphabetically by String.compareTo, so the order is case-sensitive. Both
     * arguments are cast to String, so a list holding anything else throws ClassCastException.
     */
    protected Comparator<Object> placesComparator = (o1, o2) -> {
        String s1 = (String) o1;
        String s2 = (String) o2;
        return s1.compareTo(s2);
    };

    /**
     * Orders newest first by comparing t2 to t1. EnvelopeAlbum uses createdAt and Album uses
     * startedAt. Any other type counts as time 0 and so lands after dated items. For example,
     * times 1000 and 2000 give a positive result, which puts the 2000 item first.
     */
    protected Comparator<Object> envelopeAlbumComparator = (o1, o2) -> {

        Long t1 = 0L, t2 = 0L;
        if (o1 instanceof EnvelopeAlbum) {
            t1 = TimeUtil.longFromISODate(((EnvelopeAlbum) o1).createdAt);
        } else if (o1 instanceof Album) {
            t1 = TimeUtil.longFromISODate(((Album) o1).startedAt);
        }

        if (o2 instanceof EnvelopeAlbum) {
            t2 = TimeUtil.longFromISODate(((EnvelopeAlbum) o2).createdAt);
        } else if (o2 instanceof Album) {
            t2 = TimeUtil.longFromISODate(((Album) o2).startedAt);
        }

        return t2.compareTo(t1);
    };

    /**
     * Orders Friend and SocialUser entries by first name. Any other object is treated as an empty
     * name and so sorts ahead of named entries.
     */
    protected Comparator<Object> friendComparator = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            return getName(o1).compareTo(getName(o2));
        }

        private String getName(Object o) {
            if (o instanceof Friend) {
                return ((Friend) o).getFirstName();
            }
            if (o instanceof SocialUser) {
                return ((SocialUser) o).getFirstName();
            }
            return "";
        }
    };

    AlbumFooterView albumFooterView;
    String toolbarTitleStr = "";
    boolean isAppBarCollapsed = false;
    /**
     * Built from the runtime class, so logs from a subclass carry the subclass name.
     */
    String TAG = getClass().getName();

    /**
     * Collapse fraction at which the cover title fades out completely and stops being moved.
     */
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.55f;
    /**
     * Collapse fraction below which the toolbar title stays fully transparent outside selection
     * mode.
     */
    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.5f;

    /**
     * Logs the current storage and contact permission state to analytics on every result, whatever
     * the request code, and then reacts only to the request that was made. An empty or null
     * permissions array is taken as a permanent denial, so the user gets the settings dialog
     * rather than the retry snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isPermissionsDeniedForEver = permissions == null || permissions.length == 0;
        boolean isGranted = PermissionUtil.isPermissionsGranted(this, permissions);

        if (PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsStorage())) {
            AnalyticsLib.track("Photos Permission Approved");
        } else {
            AnalyticsLib.track("Photos Permission Denied");
        }

        if (PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsContact())) {
            AnalyticsLib.track("Contacts Permission Approved");
        } else {
            AnalyticsLib.track("Contacts Permission Denied");
        }

        // Once storage is granted, a PhotoCreatorWorker is queued on the high-priority queue so
        // local photos get processed.
        if (requestCode == PermissionUtil.REQUEST_STORAGE) {
            if (isGranted) {
                //Granted
                HighPriorityQueue.getInstance().enqueueTask(new PhotoCreatorWorker());
            } else if (isPermissionsDeniedForEver) {
                PermissionUtil.showPermissionsAlertDialog(this, Util.getString(R.string.permission_storage_denied_message)
                        + " " + Util.getString(R.string.permission_settings_page_choose_permission));
            } else {
                PermissionUtil.showInfoSnackbar(this, container, R.string.permission_storage_denied_message, PermissionUtil.REQUEST_STORAGE);
            }
        } else if (requestCode == PermissionUtil.REQUEST_CONTACT) {
            if (isGranted) {
                // Once contacts are granted, the contact import is queued on the long-running
                // queue and the device owner's details are read.
                LongQueue.getInstance().enqueueTask(new ContactsImporter());

                FetchUserDetailsFromDeviceUtil.fetchOwnerInfo(this);
            } else if (isPermissionsDeniedForEver) {
                PermissionUtil.showPermissionsAlertDialog(this, Util.getString(R.string.permission_contact_denied_message)
                        + " " + Util.getString(R.string.permission_settings_page_choose_permission));
            } else {
                PermissionUtil.showInfoSnackbar(this, container, R.string.permission_contact_denied_message, PermissionUtil.REQUEST_CONTACT);
            }
        } else if (requestCode == PermissionUtil.REQUEST_ALL) {
            // For the combined request, only the contact side is acted on, and a denial shows no
            // dialog or snackbar.
            if (PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsContact())) {
                FetchUserDetailsFromDeviceUtil.fetchOwnerInfo(this);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * AppBarLayout reports 0 when fully expanded and a more negative offset as it collapses.
     * percentageCollapsed runs from 0 to 1, while percentage reaches 1 at 55% collapsed and alpha
     * caps it at 1. Example: a range of 400 and an offset of -110 give 0.275 collapsed and 110/220
     * = 0.5 for both percentage and alpha. The toolbar title gets the uncapped percentage as its
     * alpha input.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentageCollapsed = ((float) Math.abs(verticalOffset)) / maxScroll;
        float percentage = ((float) Math.abs(verticalOffset)) / (maxScroll * PERCENTAGE_TO_HIDE_TITLE_DETAILS);
        float alpha = Math.min(percentage, 1);
        handleTranslationOnTitle(percentageCollapsed, verticalOffset);
        handleAlphaOnTitle(percentageCollapsed, alpha);
        // Records the fully collapsed state, which dismissEditableView and the footer offset
        // calculation read later.
        isAppBarCollapsed = DoubleUtil.isEqualTo(percentageCollapsed, 1.0);
        handleToolbarTitleVisibility(percentageCollapsed, percentage);
    }


    /**
     * In selection mode the title shows the selected count, so it stays fully opaque. Otherwise it
     * stays hidden until half collapsed, then uses alpha - 1. At full collapse the input is
     * 1/0.55, about 1.82, which gives about 0.82. At exactly half collapsed the input is about
     * 0.91, which gives about -0.09.
     */
    protected void handleToolbarTitleVisibility(float percentage, float alpha) {
        if (isEditable()) {
            toolbarTitle.setAlpha(1);
        } else {
            if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {
                toolbarTitle.setAlpha(alpha - 1);
            } else {
                toolbarTitle.setAlpha(0f);
            }
        }
    }

    /**
     * Moves the cover title block only while it is still visible, below 55% collapsed. Past that
     * point it keeps its last offset because handleAlphaOnTitle has made it transparent. The
     * offset is verticalOffset minus (-topExpanded × percentage). Example: a top of 200,
     * percentage 0.25 and verticalOffset -100 give value -50, and the offset set is (-50 + 100) ×
     * -1 = -50.
     */
    protected void handleTranslationOnTitle(float percentage, int verticalOffset) {
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            return;
        }

        View view = coverView.getTitleWrapper();
        ViewOffsetHelper viewOffsetHelper = ViewOffsetHelper.getViewOffsetHelper(view);
        int sY = viewOffsetHelper.getTopExpanded();
        int sX = viewOffsetHelper.getLeftExpanded();
        int startToolbarPosition = viewOffsetHelper.getLeftExpanded();
        int endToolbarPosition = Util.dpToPx(50);
        int maxValue = 0 - sY;
        int value = (int) (maxValue * percentage);
        viewOffsetHelper.setTopAndBottomOffset((value - verticalOffset) * -1);
    }

    /**
     * Fades the cover title as 1 - alpha, for example 0.5 when alpha is 0.5, and makes it fully
     * transparent from 55% collapsed onward.
     */
    protected void handleAlphaOnTitle(float percentage, float alpha) {
        View view = coverView.getTitleWrapper();
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            view.setAlpha(0f);
        } else {
            view.setAlpha(1f - alpha);
        }
    }

    /**
     * The title is stored so dismissEditableView can restore it after onAssetsSelected has
     * replaced it with a selection count.
     */
    protected void setToolbarTitle(String title) {
        toolbarTitleStr = title;
        toolbarTitle.setText(title);
        toolbarTitle.setTextColor(Util.getColor(R.color.black_text2));
    }

    /**
     * Registered as the callback of selectedFriends in inflateViews. The share-and-get button
     * shows only when at least one friend and at least one asset are selected; otherwise it is
     * removed from the layout. Screens whose layout has no such button skip all of this.
     */
    @Override
    public void dataChanged() {

        if (matchedAlbumShareButton == null) {
            return;
        }

        Set<AssetInterface> filteredAssets = null;

        if (sectionPhotosAdapter != null) {
            filteredAssets = sectionPhotosAdapter.getSelectedList();
        }

        if (selectedFriends != null && !selectedFriends.isEmpty()
                && filteredAssets != null && !filteredAssets.isEmpty()
        ) {
            matchedAlbumShareButton.setVisibility(View.VISIBLE);
        } else {
            matchedAlbumShareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null until setupRecyclerView has created the main adapter.
     */
    protected Set<AssetInterface> getSelectedList() {
        Set<AssetInterface> items = null;
        if (sectionPhotosAdapter != null) {
            items = sectionPhotosAdapter.getSelectedList();
        }
        return items;
    }

    /**
     * Selection mode is owned by the main photos adapter; before that adapter exists the screen is
     * never in selection mode.
     */
    protected boolean isEditable() {
        if (sectionPhotosAdapter == null) {
            return false;
        }
        return sectionPhotosAdapter.isEditable();
    }

    /**
     * Order matters here. setupIntent must fill subclass fields before the views use them.
     * setupViews must create the adapters before getData fills them. setSupportActionBar needs the
     * toolbar that inflateViews binds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        setupIntent();
        setupViews();
        getData();
        setSupportActionBar(toolbar);
        EventBus.getDefault().register(this);
        appBar.addOnOffsetChangedListener(this);
    }

    /**
     * inflateViews comes first because every later step uses the fields it binds, and setupToolbar
     * must register its layout listener before the first layout pass.
     */
    protected void setupViews() {
        inflateViews();
        coverView.setActivityContext(this);
        setupToolbar();
        setupRecyclerView();
        setupCoverView();
        setupOptionMenu();
    }

    protected void setupToolbar() {
        // A one-shot global layout listener that removes itself on first use, so it runs once,
        // after the toolbar has been measured. It pushes the options panel down by the toolbar
        // height. It also records the cover title's laid-out position in its ViewOffsetHelper,
        // which handleTranslationOnTitle later reads as the expanded top.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                ViewTreeObserver obs;
                obs = container.getViewTreeObserver();

                if (obs != null && obs.isAlive()) {
                    obs.removeGlobalOnLayoutListener(this);
                }


                int height = toolbar.getMeasuredHeight();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) optionsView.getLayoutParams();
                params.setMargins(0, height, 0, 0);


                View titleWrapper = coverView.getTitleWrapper();
                ViewOffsetHelper viewOffsetHelper = ViewOffsetHelper.getViewOffsetHelper(titleWrapper);
                viewOffsetHelper.setMargins(titleWrapper.getLeft(), titleWrapper.getTop());
                viewOffsetHelper.onViewLayout();
            }
        });
    }

    /**
     * Leaves selection mode and restores the stored title. The title's alpha is set from the
     * collapsed flag directly, because onOffsetChanged only fires again on the next scroll.
     * invalidateOptionsMenu makes onCreateOptionsMenu swap back to the normal menu. This needs the
     * main adapter to exist.
     */
    protected void dismissEditableView() {
        sectionPhotosAdapter.setEditable(false);
        toolbarTitle.setText(toolbarTitleStr);

        if (isAppBarCollapsed) {
            toolbarTitle.setAlpha(1f);

        } else {
            toolbarTitle.setAlpha(0f);
        }
        invalidateOptionsMenu();
    }

    /**
     * In selection mode, back only leaves selection mode. Many actions in this class call
     * onBackPressed for exactly that reason.
     */
    @Override
    public void onBackPressed() {
        if (isEditable()) {
            dismissEditableView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs again after each invalidateOptionsMenu. Removing group 0 first stops the selection menu
     * and the normal menu from stacking on each switch. The home indicator becomes a close icon in
     * selection mode and a back arrow otherwise, and the page title is set only in normal mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        ActionBar actionBar = getSupportActionBar();
        if (isEditable()) {
            menu.removeGroup(0);
            getMenuInflater().inflate(getLongPressOptionsMenu(), menu);
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_blue);
            }
        } else {
            menu.removeGroup(0);
            getMenuInflater().inflate(getMenu(), menu);
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.shoto_icon_defaul_left_back);
                actionBar.setTitle(getPageTitle());
            }
        }

        return true;
    }

    protected int getLongPressOptionsMenu() {
        return R.menu.menu_assets_editable;
    }


    protected int getMenu() {
        return R.menu.menu_detail_activity;
    }

    /**
     * Opens a share sheet for the given asset ids with mode 2 and no listener; the dialog slides
     * up straight away.
     */
    protected void openShareDialog(String[] paths) {
        PhotosShareDialog shareDialog = new PhotosShareDialog(this, null, paths, 2, (PhotosShareDialog.PhotoShareDialogListener) null);
        shareDialog.slideUp();
    }

    /**
     * listAssets stays null when the main adapter has not been created, and then the share case
     * does nothing but go back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Set<AssetInterface> listAssets = null;

        if (sectionPhotosAdapter != null) {
            listAssets = sectionPhotosAdapter.getSelectedList();
        }

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.share: {
                if (listAssets != null) {
                    // The array is sized to the whole selection, but only the user's own assets
                    // fill it. Example: with three selected and one received, the result is two
                    // ids followed by one null slot, and a toast explains that received items
                    // cannot be shared.
                    String[] imagePaths = new String[listAssets.size()];
                    int i = 0;
                    boolean forward = false;
                    for (AssetInterface assetInterface : listAssets) {
                        if (assetInterface.isUsers()) {
                            imagePaths[i++] = assetInterface.getAssetId();
                        } else {
                            forward = true;
                        }
                    }


                    openShareDialog(imagePaths);

                    if (forward) {
                        ToastUtil.makeLongToast(Util.getString(R.string.cannot_share_received_photo_video));
                    }
                }
                // In selection mode this leaves it after sharing; outside selection mode it closes
                // the screen.
                onBackPressed();
                return true;
            }

            case R.id.shareAlbum: {
                showShare();

                return true;
            }

            case R.id.submit_photos : {
                submitPhotosInEvent();
                return true;
            }

            // The overflow button opens the selection actions panel in selection mode and the
            // general options panel otherwise.
            case R.id.more:
                if (isEditable()) {
                    toggleLongPressOptionsView();
                } else {
                    toggleOptionsView();
                }
                return true;
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onFilesUnhide() {
    }

    /**
     * Runs on the UI thread because it changes the adapter and views. The selection is read when
     * the posted task runs, those items are removed from the grid, and selection mode is then
     * left.
     */
    @Override
    public void onFilesDeleted() {
        if (sectionPhotosAdapter != null) {
            ThreadUtil.postToUiThread(() -> {
                Set<AssetInterface> assetSet = sectionPhotosAdapter.getSelectedList();
                sectionPhotosAdapter.removedItems(assetSet);
                onBackPressed();
            });
        }
    }

    @Override
    public void onFilesHide() {
        if (sectionPhotosAdapter != null) {
            ThreadUtil.postToUiThread(() -> {
                Set<AssetInterface> assetSet = sectionPhotosAdapter.getSelectedList();
                sectionPhotosAdapter.removedItems(assetSet);
                onBackPressed();
            });

        }
    }

    /**
     * Requires the main adapter to exist; there is no null check here.
     */
    protected void removeFromView(Set<AssetInterface> list) {
        sectionPhotosAdapter.removedItems(list);
    }

    protected void signalHidePhotosEvent() {
        AnalyticsLib.track("hidephoto", new EventProperties("medium", "albumview_l"));
    }


    /**
     * Logs the analytics event before hiding. Passing this as the callback means onFilesHide later
     * removes the hidden items from the grid.
     */
    protected void hidePhotos(Set<AssetInterface> listAssets) {

        signalHidePhotosEvent();
        HideUtil.hideFiles(this, listAssets, this, true);

    }

    /**
     * Flips the shared open flag for the options panel and always resets the panel to its main
     * list. Reopening the panel after using the sort list therefore starts on the main options
     * again.
     */
    protected void toggleOptionsView() {
        isOptionsViewVisible = !isOptionsViewVisible;
        optionsView.setVisibility(isOptionsViewVisible ? View.VISIBLE : View.GONE);

        if (optionsWrapper != null) {
            optionsWrapper.setVisibility(View.VISIBLE);
        }

        if (sortOptionsWrapper != null) {
            sortOptionsWrapper.setVisibility(View.GONE);
        }

        if (longPressOptionsWrapper != null) {
            longPressOptionsWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Switches, inside the open options panel, between the sort list and the main list. Showing
     * the sort list also hides the selection actions, but only when the main wrapper exists.
     */
    protected void toggleSortOptionsView() {
        isSortOptionsViewVisible = !isSortOptionsViewVisible;

        if (sortOptionsWrapper != null) {
            sortOptionsWrapper.setVisibility(isSortOptionsViewVisible ? View.VISIBLE : View.GONE);
        }

        if (optionsWrapper != null) {
            if (isSortOptionsViewVisible) {
                optionsWrapper.setVisibility(View.GONE);

                if (longPressOptionsWrapper != null) {
                    longPressOptionsWrapper.setVisibility(View.GONE);
                }
            } else {
                optionsWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the same open flag as toggleOptionsView, so opening and closing stay in step whichever
     * panel is showing, and the selection actions list is the one made visible.
     */
    protected void toggleLongPressOptionsView() {
        isOptionsViewVisible = !isOptionsViewVisible;
        optionsView.setVisibility(isOptionsViewVisible ? View.VISIBLE : View.GONE);

        if (optionsWrapper != null) {
            optionsWrapper.setVisibility(View.GONE);
        }

        if (sortOptionsWrapper != null) {
            sortOptionsWrapper.setVisibility(View.GONE);
        }

        if (longPressOptionsWrapper != null) {
            longPressOptionsWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onCreate once the views and adapters exist; subclasses load their assets here.
     */
    protected abstract void getData();

    /**
     * Called through setText to fill the cover view's date and title.
     */
    protected abstract void setCoverViewDetails(int dateIdentifier, int titleIdentifier);


    /**
     * Layout resource passed to setContentView; it must contain the ids that inflateViews looks up
     * without null checks.
     */
    protected abstract int getLayout();

    protected abstract String getUnformattedDate();

    /**
     * Binds views by id. container, appBar, toolbar, toolbarTitle, optionsView, coverView,
     * recyclerView, emptyViewWrapper and filterCenteredLoadingScreen are used elsewhere without
     * null checks, so every layout must provide them. The others are optional and are checked
     * before use. A fresh selectedFriends set is also created here on each onCreate.
     */
    protected void inflateViews() {

        container = findViewById(R.id.container);
        appBar = findViewById(R.id.appBar);
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);

        map = findViewById(R.id.map);
        download = findViewById(R.id.download);
        editAlbum = findViewById(R.id.editAlbum);
        optionsView = findViewById(R.id.optionsView);
        optionsWrapper = findViewById(R.id.optionsWrapper);
        // Elevation is available only from Lollipop on; the value is in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && optionsWrapper != null) {
            optionsWrapper.setElevation(2);
        }

        sortOptionsWrapper = findViewById(R.id.sortOptionsWrapper);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && sortOptionsWrapper != null) {
            sortOptionsWrapper.setElevation(2);
        }

        longPressOptionsWrapper = findViewById(R.id.longPressOptionsWrapper);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && longPressOptionsWrapper != null) {
            longPressOptionsWrapper.setElevation(2);
        }

        emptyViewWrapper = findViewById(R.id.emptyViewWrapper);

        filterCenteredLoadingScreen = findViewById(R.id.filterLoadingView);
        centeredLoadingScreen = findViewById(R.id.loadingScreen);
        coverView = findViewById(R.id.coverView);
        recyclerView = findViewById(R.id.recyclerView);
        addFriendsButton = findViewById(R.id.addFriendsButton);

        toolbar.setNavigationOnClickListener(view -> onBackPressed());


        // The download option is always hidden here, even though setupOptionMenu still wires a
        // click handler to it.
        if (download != null) {
            download.setVisibility(View.GONE);
        }

        selectedFriends = new SetNotifier<>();
        selectedFriends.setCallback(this);
        matchedAlbumShareButton = findViewById(R.id.matchedAlbumShareButton);

        if (matchedAlbumShareButton != null) {
            matchedAlbumShareButton.setTextSize(16);
            matchedAlbumShareButton.setText(Util.getString(R.string.share_and_get).toUpperCase());
            matchedAlbumShareButton.setBackgroundResource(R.drawable.button_blue_gradient_semi_rounded_reversed);
            matchedAlbumShareButton.setVisibility(View.GONE);
            matchedAlbumShareButton.stopLoading();

            matchedAlbumShareButton.activate();

            // Starts the button's spinner, plays the tap sound and hands off to the subclass's
            // shareAndRequestPhotos, then leaves selection mode if the screen is in it.
            matchedAlbumShareButton.setOnClickListener(v -> {
                matchedAlbumShareButton.startLoading();
                SoundHelper.getInstance().playTap();
                shareAndRequestPhotos();

                if (isEditable()) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Sets the activity context a second time, after setupViews already did; the call is repeated
     * on purpose and does no harm.
     */
    protected void setupCoverView() {
        coverView.setActivityContext(this);
        // location label followed by a trailing icon placeholder
        setLocationSpan = new SpannableString(new DynamicLabel("label:location:select",
                Util.getString(R.string.location_select)).getBody() + "  ");
        // setBounds is needed for the ImageSpan to draw the icon at its intrinsic size.
        Drawable drawable = getResources().getDrawable(R.drawable.icon_set_location);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        // The span covers only the last of the two trailing spaces. Example: a 10-character label
        // makes a 12-character string, and the icon replaces index 11.
        setLocationSpan.setSpan(imageSpan, setLocationSpan.length() - 1, setLocationSpan.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Every option view shares the single onClickListener and is told apart by id. The sort,
     * delete and hide views are looked up here rather than in inflateViews. optionsButton is not
     * assigned in this class, so it only gets the listener if it was bound before this method
     * runs.
     */
    protected void setupOptionMenu() {
        if (map != null) {
            map.setOnClickListener(onClickListener);
        }

        if (download != null) {
            download.setOnClickListener(onClickListener);
        }


        if (editAlbum != null) {
            editAlbum.setOnClickListener(onClickListener);
        }

        optionsView.setOnClickListener(onClickListener);

        if (optionsButton != null) {
            optionsButton.setOnClickListener(onClickListener);
        }


        sortBy = findViewById(R.id.sortBy);
        sortByDateAdded = findViewById(R.id.sortByDateAdded);
        sortByDateCreated = findViewById(R.id.sortByDateCreated);
        sortByPeople = findViewById(R.id.sortByPeople);
        sortByPlaces = findViewById(R.id.sortByPlaces);

        if (sortBy != null) {
            sortBy.setOnClickListener(onClickListener);
        }

        if (sortByDateAdded != null) {
            sortByDateAdded.setOnClickListener(onClickListener);
        }
        if (sortByDateCreated != null) {
            sortByDateCreated.setOnClickListener(onClickListener);
        }

        if (sortByPeople != null) {
            sortByPeople.setOnClickListener(onClickListener);
        }

        if (sortByPlaces != null) {
            sortByPlaces.setOnClickListener(onClickListener);
        }

        deletePhotos = findViewById(R.id.deletePhotos);
        hidePhotos = findViewById(R.id.hidePhotos);

        if (deletePhotos != null) {
            deletePhotos.setOnClickListener(onClickListener);
        }

        if (hidePhotos != null) {
            hidePhotos.setOnClickListener(onClickListener);
        }
    }

    /**
     * This is a field initialised when the activity is constructed, so it already exists when
     * setupOptionMenu attaches it. Inside the lambda, this refers to the activity.
     */
    protected View.OnClickListener onClickListener = view -> {

        switch (view.getId()) {
            case R.id.map: {
                showMapView();
                break;
            }

            case R.id.download: {
                showDownloadMenu();
                break;
            }

            case R.id.optionsView: {
                toggleOptionsView();
                break;
            }

            // With an empty or missing selection, a toast appears and the panel stays open.
            // Otherwise the delete runs with this activity as its callback, so onFilesDeleted
            // later updates the grid.
            case R.id.deletePhotos: {
                Set<AssetInterface> listAssets = getSelectedList();
                if (listAssets != null && !listAssets.isEmpty()) {
                    SupportUtil.deleteFiles(this, listAssets, this);
                    toggleOptionsView();
                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                }
                break;
            }
            case R.id.hidePhotos: {
                Set<AssetInterface> listAssets = getSelectedList();
                if (listAssets != null && !listAssets.isEmpty()) {
                    hidePhotos(listAssets);
                    toggleOptionsView();
                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                }
                break;
            }

            case R.id.sortBy: {
                toggleSortOptionsView();
                break;
            }
            // Each sort choice sets the filter type, rebinds the adapter and reloads through
            // setFilter. It then flips the sort list and the options panel, and both are open
            // whenever these items can be tapped, so the panel closes.
            case R.id.sortByDateAdded: {
                currentFilterType = FILTER_TYPE_LAST_ADDED;
                setFilter();
                toggleSortOptionsView();
                toggleOptionsView();
                break;
            }
            case R.id.sortByDateCreated: {
                currentFilterType = FILTER_TYPE_DATE_CREATED;
                setFilter();
                toggleSortOptionsView();
                toggleOptionsView();
                break;
            }
            case R.id.sortByPeople: {
                currentFilterType = FILTER_TYPE_PEOPLE;
                setFilter();
                toggleSortOptionsView();
                toggleOptionsView();
                break;
            }
            case R.id.sortByPlaces: {
                currentFilterType = FILTER_TYPE_PLACES;
                setFilter();
                toggleSortOptionsView();
                toggleOptionsView();
                break;
            }

            case R.id.editAlbum: {
                edit();
                break;
            }

            case R.id.action_back:
                onBackPressed();
                break;

        }
    };

    protected abstract void showDownloadMenu();

    protected abstract void showMapView();

    protected abstract void edit();

    /**
     * Used as the grid's span lookup. It picks the adapter the same way setFilter does, so
     * positions are read from the adapter actually on screen, and any unknown filter value falls
     * back to the main adapter. View types 3, 6, 7 and 10 to 14 fill the whole row, type 100 is
     * logged as the footer and takes 3 spans, and everything else takes one cell.
     */
    protected int getCustomSpanSize(final int position) {


        RecyclerView.Adapter adapter = sectionPhotosAdapter;

        switch (currentFilterType) {

            case -1:
            case FILTER_TYPE_LAST_ADDED: {
                adapter = sectionPhotosAdapter;
                break;
            }
            case FILTER_TYPE_DATE_CREATED: {
                adapter = sectionPhotosAdapter;
                break;
            }
            case FILTER_TYPE_PEOPLE: {
                adapter = sectionedConributorPhotosAdapter;
                break;
            }
            case FILTER_TYPE_PLACES: {
                adapter = sectionPhotosAdapter;
                break;
            }
            case FILTER_TYPE_ALBUMS: {
                adapter = sectionUserPhotoAdapterAdapter;
                break;
            }

        }

        switch (adapter.getItemViewType(position)) {

            case 3:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                return Util.getNumberOfGridColumns();
            }
            case 100: {
                LogUtil.controlledLog(TAG, " grid layout type footer:100");
                return 3;
            }

        }
        return 1;
    }

    /**
     * The column count comes from Util and item animations are switched off. All three adapters
     * are created once and then swapped by setFilter rather than rebuilt. Thumbnails are square,
     * with the height set to the width. Selection changes in the main adapter are routed to
     * onAssetsSelected.
     */
    protected void setupRecyclerView() {

        layoutManager = new GridLayoutManager(this, Util.getNumberOfGridColumns());
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);

        sectionPhotosAdapter = new AlbumViewSectionedPhotosAdapter();
        sectionUserPhotoAdapterAdapter = new AlbumViewSectionedUserPhotosAdapter();
        sectionedConributorPhotosAdapter = new AlbumViewSectionedContributorsPhotosAdapter();

        recyclerView.setAdapter(sectionPhotosAdapter);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getCustomSpanSize(position);
            }
        });

        ITEM_WIDTH = Util.getPhotoThumbWidth();
        ITEM_HEIGHT = ITEM_WIDTH;
        sectionPhotosAdapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);
        sectionUserPhotoAdapterAdapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);
        sectionedConributorPhotosAdapter.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
        sectionPhotosAdapter.setOnDataChangedListener(this::onAssetsSelected);
    }

    /**
     * Only the people filter, and any value not listed, blocks selection mode.
     */
    protected boolean isEditableFilter() {
        switch (currentFilterType) {
            case -1:
            case FILTER_TYPE_LAST_ADDED:
            case FILTER_TYPE_DATE_CREATED:
            case FILTER_TYPE_PLACES:
            case FILTER_TYPE_ALBUMS: {
                return true;
            }
            default: break;
        }

        return false;
    }

    /**
     * While selecting under a filter that allows it, the toolbar title becomes the count followed
     * by the selected string, for example 4 followed by that word. The update is posted to the UI
     * thread and is skipped when there is no support action bar.
     */
    protected void onAssetsSelected() {

        if (!isEditableFilter()) {
            return;
        }

        ThreadUtil.postToUiThread(() -> {
            Set<AssetInterface> items = sectionPhotosAdapter.getSelectedList();
            if (items != null && isEditable() && getSupportActionBar() != null) {
                String title = items.size() + " " + Util.getString(R.string.selected);
                toolbarTitle.setText(title);
            }

        });

    }

    /**
     * Maps the filter to the main adapter's header type. Places gives place headers, last added or
     * unset gives last-added headers, and date created, people and albums all give time headers.
     */
    int getFilterTypeForAdapter() {
        int filterTypeHeader = AlbumViewSectionedPhotosAdapter.StringHeaderType.time.value();

        if (currentFilterType == FILTER_TYPE_PLACES) {
            filterTypeHeader = AlbumViewSectionedPhotosAdapter.StringHeaderType.place.value();
        } else if (currentFilterType == FILTER_TYPE_LAST_ADDED || currentFilterType == -1) {
            filterTypeHeader = AlbumViewSectionedPhotosAdapter.StringHeaderType.lastAdded.value();
        }

        return filterTypeHeader;
    }

    protected abstract void setFilteredData();

    /**
     * Swaps the adapter first, then leaves selection mode if the new filter does not allow it. It
     * then shows the filter spinner and hides the empty view before the subclass loads data for
     * the new filter. The selection check always reads the main adapter, even when another adapter
     * is now showing.
     */
    public void setFilter() {

        switch (currentFilterType) {

            case -1:
            case FILTER_TYPE_LAST_ADDED:
            case FILTER_TYPE_DATE_CREATED: {
                recyclerView.setAdapter(sectionPhotosAdapter);
                break;
            }
            case FILTER_TYPE_PEOPLE: {
                recyclerView.setAdapter(sectionedConributorPhotosAdapter);
                break;
            }
            case FILTER_TYPE_PLACES: {
                recyclerView.setAdapter(sectionPhotosAdapter);
                break;
            }
            case FILTER_TYPE_ALBUMS: {
                recyclerView.setAdapter(sectionUserPhotoAdapterAdapter);
                break;
            }

        }

        if (!isEditableFilter() && isEditable()) {
            onBackPressed();
        }

        filterCenteredLoadingScreen.startLoading();
        showEmptyView(false);
        setFilteredData();
    }

    protected void showEmptyView(boolean show) {
        emptyViewWrapper.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    /**
     * Passes the type and title resource straight to the subclass's cover view setup.
     */
    protected void setText(int type, int title) {

        setCoverViewDetails(type, title);
    }

    /**
     * Runs only when received assets are hidden and both the friend and the album are known. If
     * the user has assets of their own, it opens the swap dialog with requesting turned off;
     * otherwise it shows a toast saying there is nothing to share.
     */
    protected void showShareBackDialog() {

        if (!showReceived && friend != null && album != null) {
            if (myAssetCount > 0) {
                List<Friend> list = new ArrayList<>();
                list.add(friend);
                PhotosSwapDialog dialogNew = new PhotosSwapDialog(this, album, list);
                dialogNew.setShouldRequest(false);
                dialogNew.slideUp();
            } else {
                ToastUtil.makeLongToast(Util.getString(R.string.no_photo_to_share_message));
            }
        }
    }

    /**
     * Shows a yes/no prompt naming the friend, only when the flag asks for it, a friend is known
     * and sharing is not disabled. Yes opens the swap dialog with its default request setting, as
     * long as the album is known and the user has assets of their own. isShareDialogShown is set
     * just before the prompt appears.
     */
    protected void showShareDialog() {

        if (showShareDialog) {
            if (friend != null && !disableSharing) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                String message = Util.getString(R.string.share_photo_to_friend_message, new String[]{friend.getFirstName()});
                builder.setMessage(message);
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

                builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                    if (album != null) {
                        if (myAssetCount > 0) {
                            List<Friend> list = new ArrayList<>();
                            list.add(friend);
                            PhotosSwapDialog dialogNew = new PhotosSwapDialog(this, album, list);
                            dialogNew.slideUp();
                        } else {
                            ToastUtil.makeLongToast(Util.getString(R.string.no_photo_to_share_message));
                        }
                    }
                });

                isShareDialogShown = true;
                builder.show();
            }
        }
    }

    protected List<Friend> recommendedFriends;
    protected String shareId;
    protected String friendsPhotos;
    /**
     * Created anew in inflateViews with this activity as its change callback, so every change to
     * it runs dataChanged.
     */
    SetNotifier<Model> selectedFriends;
    /**
     * Created lazily when the friend chooser is dismissed, then refilled from selectedFriends.
     */
    List<Model> matchedFriends;
    SpinnerButton matchedAlbumShareButton;
    /**
     * Albums that count as invited; sortDataByPlaces and sortDataByDate never treat assets from
     * these albums as received.
     */
    List<String> albumsIdsInvited = new ArrayList<>();
    /**
     * Album id to the friend ids it is shared with; an asset whose owner is listed under its album
     * does not count as received.
     */
    HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();
    HashMap<String, Pair<Integer, Integer>> receivedAssetsMap = new HashMap<>();
    /**
     * How many assets belong to the user; both share dialogs act only when it is above zero.
     */
    int myAssetCount = 0;
    /**
     * getNewPair reads this map's values to avoid handing out a pair that is already in use.
     */
    Map<String, Pair<Integer, Integer>> pairHashMap = new HashMap<>();
    boolean isFirstPass = false;
    boolean shouldShowMatchedUsers = false;

    /**
     * Publishes selectedFriends to the global cache and opens the friend chooser in request mode
     * with dialog type 5. When the chooser closes, selectedFriends is copied into matchedFriends,
     * the count is logged to analytics and the grid is redrawn.
     */
    View.OnClickListener addButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GlobalCache.getInstance().setSelectedFriends(selectedFriends);
            FriendChooserDialogNew friendChooserDialog = new FriendChooserDialogNew(view.getContext(), 0, selectedFriends);
            friendChooserDialog.setAlbum(album);
            friendChooserDialog.setFromRequest(true);
            friendChooserDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (matchedFriends == null) {
                        matchedFriends = new ArrayList<>();
                    }
                    matchedFriends.clear();
                    matchedFriends.addAll(selectedFriends);
                    AnalyticsLib.track("Album match card add friends", new EventProperties("count", "" + matchedFriends.size()));
                    sectionPhotosAdapter.notifyDataSetChanged();
                }
            });
            friendChooserDialog.setDialogType(5);
            friendChooserDialog.slideUp();
        }
    };

    /**
     * Picks the first value from 1 to 2 and the second from 1 to 15, which gives 30 possible
     * pairs. It tries again recursively while the pair equals a value already in pairHashMap; Pair
     * equality compares both elements.
     */
    public Pair<Integer, Integer> getNewPair() {
        Integer value1 = new Random().nextInt(2) + 1;
        Integer value2 = new Random().nextInt(15) + 1;

        Pair<Integer, Integer> pair = new Pair<>(value1, value2);

        if (!pairHashMap.containsValue(pair)) {
            return pair;
        } else {
            return getNewPair();
        }
    }

    /**
     * Buckets assets by owner id, keeping their input order within each bucket. The headers are
     * the active friends among the users the album is shared with. For a trip, that means every
     * album in the trip; without a trip, album must be set. groupHeaders is cleared and refilled
     * in place, sorted by first name.
     */
    public HashArrayList<Object, AssetInterface> sortDataByUser(List<AssetInterface> assets, List groupHeaders, Trip trip) {

        HashArrayList<Object, AssetInterface> sortedHash = new HashArrayList<>();
        List sharedUserIds;
        if (trip != null) {
            sharedUserIds = ModelUtil.getColumnIn(Share.class, "OtherId", "AlbumId", new ModelUtil.ParamsList(trip.getAlbumIds()));
        } else {
            sharedUserIds = ModelUtil.search(Share.class, "OtherId", "AlbumId = '" + album.albumId + "'", null);
        }

        List<Friend> activeFriends = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(sharedUserIds));

        for (AssetInterface assetInterface : assets) {
            String userId = assetInterface.getUserId();
            if (!sortedHash.containsKey(userId)) {
                sortedHash.put(userId, new ArrayList<>());
            }

            sortedHash.get(userId).add(assetInterface);
        }

        groupHeaders.clear();
        groupHeaders.addAll(activeFriends);

        Collections.sort(groupHeaders, friendComparator);


        return sortedHash;
    }


    /**
     * Assets are first classified, and received ones are dropped when showReceived is false. The
     * rest are bucketed by the name of their album, or by the somewhere string when the album is
     * not found locally. placesList is cleared and refilled with the bucket keys in alphabetical
     * order. albumIds also collects the albums of dropped assets, which only widens the lookup.
     */
    public HashArrayList<Object, AssetInterface> sortDataByPlaces(List<AssetInterface> assets, List<Object> placesList) {

        HashArrayList<Object, AssetInterface> sortedHash = new HashArrayList<>();
        HashMap<String, Album> albumHashMap = new HashMap<>();
        List<AssetInterface> listAssets = new ArrayList<>(assets);
        Set<AssetInterface> setImagesToRemove = new HashSet<>();

        Set<String> albumIds = new HashSet<>();
        for (AssetInterface asset : assets) {
            albumIds.add(asset.getAlbumId());

            // An empty album id never counts as invited.
            boolean uhOh = TextUtils.isEmpty(asset.getAlbumId()) ? false : albumsIdsInvited.contains(asset.getAlbumId());

            // Counts as shared only when the album has an entry and the asset has a non-empty
            // owner id that appears in that entry.
            boolean isShared = sharedAlbumIdToFriendIdsHash.containsKey(asset.getAlbumId()) && !TextUtils.isEmpty(asset.getUserId()) ?
                    sharedAlbumIdToFriendIdsHash.get(asset.getAlbumId()).contains(asset.getUserId()) : false;


            // Received means an asset that is not from an invited album, not from a friend the
            // album is shared with, and not the user's own.
            boolean isReceivedAsset = !uhOh && !isShared && !asset.isUsers();
            if (!showReceived && isReceivedAsset) {
                setImagesToRemove.add(asset);
            }
        }

        listAssets.removeAll(setImagesToRemove);

        List<Album> userAlbumList = ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(albumIds));

        for (Album la : userAlbumList) {
            albumHashMap.put(la.albumId, la);
        }

        for (AssetInterface asset : listAssets) {
            Album model = albumHashMap.get(asset.getAlbumId());

            String key = Util.getString(R.string.somewhere);
            if (model != null) {
                key = model.getName();
            }

            if (!sortedHash.containsKey(key)) {
                sortedHash.put(key, new ArrayList<>());
            }
            sortedHash.get(key).add(asset);
        }

        placesList.clear();
        placesList.addAll(sortedHash.keySet());
        Collections.sort(placesList, (Comparator) placesComparator);

        return sortedHash;
    }

    /**
     * Applies the same received-asset filter as sortDataByPlaces before handing the grouping to
     * SortUtil. If the input is empty, or every asset is filtered out, it returns an empty result
     * and leaves dates exactly as it was passed in.
     */
    public HashArrayList<Object, AssetInterface> sortDataByDate(List<AssetInterface> assets, List<Object> dates, boolean recent) {

        HashArrayList<Object, AssetInterface> sortedHash = new HashArrayList<>();

        List<AssetInterface> listAssets = new ArrayList<>(assets);
        if (listAssets.isEmpty()) {
            return sortedHash;
        }

        Set<AssetInterface> setImagesToRemove = new HashSet<>();


        for (AssetInterface asset : assets) {
            boolean uhOh = TextUtils.isEmpty(asset.getAlbumId()) ? false : albumsIdsInvited.contains(asset.getAlbumId());

            boolean isShared = sharedAlbumIdToFriendIdsHash.containsKey(asset.getAlbumId()) && !TextUtils.isEmpty(asset.getUserId()) ?
                    sharedAlbumIdToFriendIdsHash.get(asset.getAlbumId()).contains(asset.getUserId()) : false;


            boolean isReceivedAsset = !uhOh && !isShared && !asset.isUsers();
            if (!showReceived && isReceivedAsset) {
                setImagesToRemove.add(asset);
            }
        }


        listAssets.removeAll(setImagesToRemove);

        if (listAssets.isEmpty()) {
            return sortedHash;
        }

        sortedHash = SortUtil.sortDataByDate(listAssets, dates, recent);


        return sortedHash;
    }


    protected abstract void shareAndRequestPhotos();

    protected abstract String getPageTitle();

    /**
     * Gives outside code the main adapter, which is null before setupRecyclerView.
     */
    public AlbumViewSectionedPhotosAdapter getSectionPhotosAdapter() {
        return sectionPhotosAdapter;
    }

    protected abstract void setupIntent();

    /**
     * albumFooterView is not assigned in this class, so it must be bound before this is called.
     * The footer gets its data and starts hidden. The first call builds the FooterController and
     * attaches its initial listener; later calls reuse it and mark it as not the first view. The
     * footer listener is replaced on every call.
     */
    protected void setupFooterNew(String title, ArrayList<String> peopleIds, boolean isUser, int assetCount) {
        albumFooterView.setData(title, peopleIds, isUser, assetCount);
        albumFooterView.setVisibility(View.GONE);

        if (footerController == null) {
            footerController = new FooterController(appBar, recyclerView, sectionPhotosAdapter, albumFooterView);
            footerController.setInitialView(true);
            footerController.attachInitialListener();
        } else {
            footerController.setInitialView(false);
        }


        albumFooterView.setListener(new AlbumFooterView.AlbumFooterListener() {
            @Override
            public void itemShown() {
                // Waits 1500 ms, which gives the grid time to lay out before its size is measured.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        int parentViewHeight = container.getBottom();
                        // When collapsed, the offset uses the app bar's bottom edge; otherwise it
                        // uses the app bar's height minus 100 dp.
                        int appbarScrollOffset = isAppBarCollapsed ? appBar.getBottom() : appBar.getHeight() - Util.dpToPx(100);
                        int offset = recyclerView.getBottom() + appbarScrollOffset;

                        int viewTypeHeight = 0;
                        int itemCount = sectionPhotosAdapter.getPositionList().size();

                        // a leading permission message row is not part of the photo grid
                        if (itemCount > 0 && (sectionPhotosAdapter.getItemViewType(0) == 7)) {
                            itemCount -= 1;
                            // The height of the first attached child is taken as the height of the
                            // leading message row.
                            View v = recyclerView.getChildAt(0);
                            viewTypeHeight = v.getHeight();
                        }

                        // Rows of 3 are rounded up. Example: 7 items give remainder 1, then 7 + |1
                        // - 3| = 9, then 3 rows and 450 dp at 150 dp per row. 9 items give
                        // remainder 0 and 3 rows straight away.
                        int remainderVal = itemCount % 3;

                        int itemCountWithFooter = itemCount + Math.abs(remainderVal - 3);
                        int rowsCount = remainderVal == 0 ? itemCount / 3 : itemCountWithFooter / 3;
                        int height = Util.dpToPx(150);
                        int contentHeight = (height * rowsCount) + viewTypeHeight;

                        footerController.init(parentViewHeight, contentHeight, offset);

                        // 58 dp more is reserved when the layout has a submit view.
                        int extraHeight = findViewById(R.id.submitView) != null ? Util.dpToPx(58) : 0;

                        footerController.setInitialExtraHeight(extraHeight);
                        footerController.doYourJob();
                    }
                }, 1500);


            }

            @Override
            public void itemRemoved() {
            }
        });
    }

    /**
     * Any ShowMeSectionEvent closes this screen, and the finish is posted to the UI thread. The
     * event bus registration made in onCreate is removed again in onDestroy.
     */
    public void onEvent(ShowMeSectionEvent event) {
        ThreadUtil.postToUiThread(() -> {
            finish();
        });

    }

    /**
     * Does nothing here; the share-album menu item calls it, so subclasses override it to act.
     */
    protected void showShare() {
    }

    /**
     * Does nothing here; the submit-photos menu item calls it.
     */
    public void submitPhotosInEvent() {

    }
}
