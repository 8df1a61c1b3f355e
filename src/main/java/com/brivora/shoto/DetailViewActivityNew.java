/*
 * Abstract base screen for an album-like detail view: a collapsing cover header above a two-page
 * pager, with all photos on page 0 and activities on page 1. onCreate runs setupIntent, setupViews
 * and getData (the abstract hooks a subclass fills in), then attaches the toolbar, the event bus
 * and the app-bar scroll listener. Scroll offsets drive the title's fade and shift. The photos
 * fragment registers itself through setAllPhotosListener, and from then on selection, edit mode,
 * filtering and deletion go through that listener, while isEditable() decides which toolbar menu
 * and back behaviour apply. Four setters feed one analytics event, and a tooltip manager picks at
 * most one hint to show.
 */
package com.brivora.shoto;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.brivora.shoto.adapters.fragments.AlbumFragmentAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.feature.footer.AlbumFooterView;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.fragments.AlbumAllPhotosFragment;
import com.brivora.shoto.fragments.BaseAllPhotosFragment;
import com.brivora.shoto.fragments.activities.ActivitiesFragment;
import com.brivora.shoto.interfaces.ActivitiesFragmentsCallback;
import com.brivora.shoto.interfaces.AllPhotosFragmentListener;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.FileHandlingCallback;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.OpenAllActivitiesTab;
import com.brivora.shoto.lib.eventbus.events.ShowMeSectionEvent;
import com.brivora.shoto.lib.eventbus.events.activities.MarkReadToAllNotifications;
import com.brivora.shoto.lib.eventbus.events.activities.ToggleEmptyViewForDialogEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.DoubleUtil;
import com.brivora.shoto.lib.util.FetchUserDetailsFromDeviceUtil;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.pojo.ActivityFragmentEventModal;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.LongQueue;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.ContactsImporter;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.views.BaseLoadingScreen;
import com.brivora.shoto.views.BaseRelativeLayout;
import com.brivora.shoto.views.ListCoverViewAlbumView;
import com.brivora.shoto.views.NonSwipeableViewPager;
import com.brivora.shoto.views.ViewOffsetHelper;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.FriendChooserDialog;
import com.brivora.shoto.views.dialogs.PhotosSwapDialog;
import com.brivora.shoto.views.dialogs.bottomsheet.CreateRichMediaDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.share.ShareViewGroup;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class DetailViewActivityNew extends AbstractAppCompatActivity implements FileHandlingCallback,
        ListDataChangedInterface,
        AppBarLayout.OnOffsetChangedListener,
        AlbumAllPhotosFragment.DetailActivityListener,
        ActivitiesFragmentsCallback {

    /**
     * Scroll fraction of the app bar's range at which the cover title is fully transparent and
     * stops being shifted; handleAlphaOnTitle and handleTranslationOnTitle both use it as their
     * cut-off, and onOffsetChanged scales alpha so it reaches 0 exactly here.
     */
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.55f;
    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.5f;

    /**
     * These three values are read once, when the instance is built: the cell padding and the width
     * and height of the small thumbnail size.
     */
    protected int PADDING = Util.getCellPadding();
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    protected Boolean hiddenAlbum = false;
    protected Boolean markedRead = false;
    protected Boolean fromNotification = false;
    protected Boolean showShare = false, showRequest = false, isShareDialogShown = false, showShareDialog = false, disableSharing = false, showContributorTab = false;
    protected Boolean deeplinkShare = false, deeplinkRequest = false, showReceived = true;
    /**
     * Active sort or filter for the photos page; -1 means none chosen yet. The sort clicks set 0
     * to 4, isEditableFilter allows every value except 2, and getFilterTypeForAdapter maps -1 and
     * 0 to the same header type.
     */
    protected int currentFilterType = -1;
    protected boolean isOptionsViewVisible = false;
    protected boolean isSortOptionsViewVisible = false;
    /**
     * Orders Friend and SocialUser objects by first name; any other object sorts as an empty name,
     * so it lands before named entries.
     */
    protected Comparator<Object> friendComparator = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            return getName(o1).compareTo(getName(o2));
        }

        private String getName(Object obj) {
            if (obj instanceof Friend) {
                return ((Friend) obj).getFirstName();
            } else if (obj instanceof SocialUser) {
                return ((SocialUser) obj).getFirstName();
            } else {
                return "";
            }
        }
    };
    protected String albumId;
    protected String notificationId = "";
    protected String shareId;
    protected String friendId;
    protected String friendsPhotos;
    protected String comingFrom;
    protected SpannableString setLocationSpan;
    protected NonSwipeableViewPager viewPager;
    protected AlbumFragmentAdapter viewPagerAdapter;
    boolean allActivitiesTabIsOpened = false;
    protected ViewGroup container;
    AppBarLayout appBar;
    BaseToolbar toolbar;
    BaseTextView toolbarTitle;
    protected TabLayout tabs;
    protected ListCoverViewAlbumView coverView;
    protected Album album;
    String toolbarTitleStr = "";
    protected Friend friend;
    protected List<Friend> recommendedFriends;
    boolean isAppBarCollapsed = false;
    /**
     * Single click handler shared by the option-panel views that setupOptionMenu wires up. The
     * sort entries store a filter code, apply it through setFilter, then close the sort panel and
     * the options overlay in that order.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.map:
                    showMapView();
                    break;
                case R.id.action_back:
                    onBackPressed();
                    break;
                case R.id.addPhotos:
                    addPhotos();
                    break;
                case R.id.download:
                    showDownloadMenu();
                    break;
                case R.id.editAlbum:
                    edit();
                    break;
                case R.id.deletePhotos: {
                    // Delete and hide act only on the current selection from the photos fragment;
                    // an empty or missing selection shows a toast and leaves the overlay open.
                    Set<AssetInterface> assets = getSelectedList();
                    if (!(assets == null || assets.isEmpty())) {
                        SupportUtil.deleteFiles(DetailViewActivityNew.this, assets, DetailViewActivityNew.this);
                        toggleOptionsView();
                    } else {
                        ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                    }
                    break;
                }
                case R.id.hidePhotos:
                    Set<AssetInterface> assets = getSelectedList();
                    if (!(assets == null || assets.isEmpty())) {
                        hidePhotos(assets);
                        toggleOptionsView();
                    } else {
                        ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                    }
                    break;
                case R.id.sortBy:
                    toggleSortOptionsView();
                    break;
                // Each sort entry stores its code before setFilter runs, because setFilter reads
                // currentFilterType to tell the fragment which order to use and to decide whether
                // edit mode must end.
                case R.id.sortByDateAdded:
                    currentFilterType = 0;
                    setFilter();
                    toggleSortOptionsView();
                    toggleOptionsView();
                    break;
                case R.id.sortByDateCreated:
                    currentFilterType = 1;
                    setFilter();
                    toggleSortOptionsView();
                    toggleOptionsView();
                    break;
                case R.id.sortByPeople:
                    currentFilterType = 2;
                    setFilter();
                    toggleSortOptionsView();
                    toggleOptionsView();
                    break;
                case R.id.sortByPlaces:
                    currentFilterType = 3;
                    // toggleSortOptionsView flips the sort flag back, which hides the sort panel
                    // and shows the plain options again; toggleOptionsView then flips
                    // isOptionsViewVisible, which hides the whole overlay.
                    setFilter();
                    toggleSortOptionsView();
                    toggleOptionsView();
                    break;
                case R.id.sortByAlbums:
                    currentFilterType = 4;
                    setFilter();
                    toggleSortOptionsView();
                    toggleOptionsView();
                    break;
                case R.id.wallpaper:
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                    break;
                case R.id.optionsView:
                    toggleOptionsView();
                    break;
                case R.id.smartShareSettings:
                    openSmartShareAllSettings();
                    toggleOptionsView();
                    break;
                case R.id.submit_photos:
                    showSubmitToEventDialog();
                    break;
                default:
                    break;
            }
        }
    };
    protected View optionsWrapper;
    protected View sortOptionsWrapper;
    protected View longPressOptionsWrapper;
    protected AlphaImageButton optionsButton;
    protected BaseTextView deletePhotos, sortByPeople, sortByPlaces, hidePhotos;
    protected BaseTextView download, editAlbum, map, addPhotos, sortBy, sortByDateAdded, sortByDateCreated, smartShareSettings, tvTabNewPhotosCount, tvTabNewActivitiesCount;
    protected FrameLayout fmEmptyForDialog;
    View wallpaperMenu;
    protected View optionsView;
    MenuItem favouriteMenu;
    boolean hasSharedWithTaggedFaces = false;
    boolean forceOpenActivitiesTab = false;
    boolean collapseAppBarInitially = false;
    /**
     * Index of the pager page last selected; onPageSelected updates it and getCurrentActiveTab
     * exposes it.
     */
    int currentActiveTab =0;
    int memberCount = 0;
    int suggestionCount = 0;
    int activitiesCount = 0;
    int assetsCount = 0;
    /**
     * Counts calls to the four analytics setters; sendEvent tracks its event only when this
     * reaches exactly 4.
     */
    int sendEventCall = 0;
    int sharedAssetsCount = 0;
    int unSharedAssetsCount = 0;
    int totalAssetsCount = 0;
    String albumType=Util.getString(R.string.album);
    boolean sentNotificationSeen = false;
    /**
     * Analytics events queued by activity list items while the activities page is not open; they
     * are sent and removed in order when that page is selected.
     */
    List<ActivityFragmentEventModal> activityFragmentEventModals = new ArrayList<>();
    String TAG = getClass().getName();
    BaseLoadingScreen centeredLoadingScreen;
    AlbumFooterView albumFooterView;
    StickyFooterItemDecoration stickyFooterItemDecoration;
    AllPhotosFragmentListener allPhotosListener;
    List<String> albumsIdsInvited = new ArrayList<>();
    HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();
    HashMap<String, Pair<Integer, Integer>> receivedAssetsMap = new HashMap<>();
    int myAssetCount = 0;
    /**
     * Pairs already in use; getNewPair keeps drawing until it finds a pair that is not one of this
     * map's values.
     */
    Map<String, Pair<Integer, Integer>> pairHashMap = new HashMap<>();
    boolean isFirstPass = false;

    protected ShareViewGroup shareViewGroup;
    /**
     * Fades a view in when visibility is VISIBLE and out otherwise. setFillAfter keeps the final
     * alpha after the animation ends; the view's visibility property itself is not changed.
     */
    protected static void startAlphaAnimation(View v, long duration, int visibility) {
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }

    boolean shouldShowMatchedUsers = false;
    SpinnerButton matchedAlbumShareButton;
    SetNotifier<Model> selectedFriends;
    List<Model> matchedFriends;
    boolean hasMatches;
    boolean hasSharedEver;

    /**
     * Opens the friend chooser on the shared selectedFriends set, which is handed over through
     * GlobalCache. When the dialog closes, matchedFriends is rebuilt as a copy of the selection,
     * the count is tracked, and the photos list is asked to redraw.
     */
    View.OnClickListener addButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GlobalCache.getInstance().setSelectedFriends(selectedFriends);
            FriendChooserDialog dialog = new FriendChooserDialog(v.getContext(), false);
            dialog.setOnDismissListener(dialogInterface -> {
                if (matchedFriends == null) {
                    matchedFriends = new ArrayList<>();
                }
                matchedFriends.clear();
                matchedFriends.addAll(selectedFriends);
                AnalyticsLib.track("Album match card add friends", new EventProperties("count", "" + matchedFriends.size()));
                if (allPhotosListener != null) {
                    allPhotosListener.notifyDataSetChanged();
                }
            });
            dialog.slideUp();
        }
    };

    /**
     * Lifecycle
     *
     * */

    protected abstract void getData();

    public MenuItem getFavouriteMenu() {
        return favouriteMenu;
    }

    /**
     * Tracks storage and contacts grant status on every result, whatever was requested. Empty
     * permission arrays count as a denial (Android passes empty arrays when the request is
     * interrupted), which leads to the settings dialog; a plain refusal shows a snackbar instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionDenied = (permissions == null || permissions.length == 0);
        boolean allAccepted = PermissionUtil.isPermissionsGranted(this, permissions);

        if(PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsStorage())){
            AnalyticsLib.track("Photos Permission Approved");
        } else {
            AnalyticsLib.track("Photos Permission Denied");
        }

        if(PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsContact())){
            AnalyticsLib.track("Contacts Permission Approved");
        } else {
            AnalyticsLib.track("Contacts Permission Denied");
        }

        if(requestCode == PermissionUtil.REQUEST_STORAGE) {
            if (allAccepted) {
                // Storage granted: the photo creator worker is queued at high priority. Contacts
                // granted: contacts are imported on the long queue and the owner's details are
                // read from the device.
                HighPriorityQueue.getInstance().enqueueTask(new PhotoCreatorWorker());
            } else {
                if (permissionDenied) {
                    PermissionUtil.showPermissionsAlertDialog(this, Util.getString(R.string.permission_storage_denied_message) + " " + Util.getString(R.string.permission_settings_page_choose_permission));
                } else {
                    PermissionUtil.showInfoSnackbar(this, container, R.string.permission_storage_denied_message, PermissionUtil.REQUEST_STORAGE);
                }
            }
        } else if(requestCode == PermissionUtil.REQUEST_CONTACT) {
            if (allAccepted) {
                LongQueue.getInstance().enqueueTask(new ContactsImporter());
                FetchUserDetailsFromDeviceUtil.fetchOwnerInfo(this);
            } else {
                if (permissionDenied) {
                    PermissionUtil.showPermissionsAlertDialog(this, Util.getString(R.string.permission_contact_denied_message) + " " + Util.getString(R.string.permission_settings_page_choose_permission));
                } else {
                    PermissionUtil.showInfoSnackbar(this, container, R.string.permission_contact_denied_message, PermissionUtil.REQUEST_CONTACT);
                }
            }
        } else if (requestCode == PermissionUtil.REQUEST_ALL) {
            if (PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsContact())) {
                FetchUserDetailsFromDeviceUtil.fetchOwnerInfo(this);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Turns the app bar offset into scroll fractions. Example: range 400 and offset -110 give
     * currentScrollPercentage 0.275 and s = 110 / (400 * 0.55) = 0.5, so the cover title is drawn
     * at alpha 0.5. isAppBarCollapsed becomes true only at a fraction of 1, that is, full
     * collapse.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int totalScrollRange = appBarLayout.getTotalScrollRange();
        float currentScrollPercentage = (float) Math.abs(verticalOffset) / (float) totalScrollRange;
        int titleScrollPercentage = Math.abs(verticalOffset);
        final float s = Math.abs(verticalOffset) / (totalScrollRange * PERCENTAGE_TO_HIDE_TITLE_DETAILS);
        float alphaPercent = Math.min(s, 1f);

        handleTranslationOnTitle(currentScrollPercentage, verticalOffset);
        handleAlphaOnTitle(currentScrollPercentage, alphaPercent);
        isAppBarCollapsed = DoubleUtil.isEqualTo(currentScrollPercentage, 1); //Simple logic to check if whole of toolbar is in collapsing zone or not
        handleToolbarTitleVisibility(currentScrollPercentage, s, verticalOffset, appBarLayout);
    }

    /**
     * In edit mode the toolbar title (which then shows the selection count) stays fully visible.
     * Otherwise it is hidden while the bar is fully expanded (offset 0), shown while partly
     * scrolled, and left as it was at full collapse.
     */
    protected void handleToolbarTitleVisibility(float currentScrollPercentage, float alphaPercent,final int verticalOffset,final AppBarLayout appBarLayout) {
        if(isEditable()){
            toolbarTitle.setAlpha(1f);
        } else {
            if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
                //  Collapsed
            } else if (verticalOffset == 0) {
                toolbarTitle.setAlpha(0f);
            } else {
                toolbarTitle.setAlpha(1f);
            }
        }
    }



    /**
     * Moves the cover title wrapper while the scroll fraction is below the hide threshold.
     * Example: a recorded top of 200 and a fraction of 0.275 with offset -110 give
     * yPosAsPercentage = -55 and yFinalPos = -55 + 110 = 55, so the top/bottom offset is set to
     * -55. Above the threshold the last offset stays, because the title is transparent by then.
     */
    protected void handleTranslationOnTitle(float currentScrollPercentage, final int verticalOffset) {
        if (currentScrollPercentage < PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            ViewOffsetHelper viewOffsetHelper = ViewOffsetHelper.getViewOffsetHelper(coverView.getTitleWrapper());
            int topExpanded = 0;
            int topCollapsed = viewOffsetHelper.getTopExpanded();
            int leftCollapsed = viewOffsetHelper.getLeftExpanded();
            int leftExpanded = viewOffsetHelper.getLeftExpanded();
            int back = Util.dpToPx(25) + Util.dpToPx(25);
            int yPosAsPercentage = (int) ((topExpanded - topCollapsed) * currentScrollPercentage);
            int yFinalPos = yPosAsPercentage - verticalOffset;
            viewOffsetHelper.setTopAndBottomOffset(-yFinalPos);
        }
    }

    /**
     * alphaPercent is already clamped to 1 by onOffsetChanged, so 1 - alphaPercent stays between 0
     * and 1.
     */
    protected void handleAlphaOnTitle(float currentScrollPercentage, float alphaPercent) {
        View titleWrapper = coverView.getTitleWrapper();
        if (currentScrollPercentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            titleWrapper.setAlpha(0);
        } else {
            float alphaValue = 1 - alphaPercent;
            titleWrapper.setAlpha(alphaValue);
        }
    }

    /**
     * The title is stored as well as shown so that dismissEditableView can put it back after the
     * selection count has replaced it.
     */
    protected void setToolbarTitle(String title){
        toolbarTitleStr = title;
        toolbarTitle.setText(title);
    }

    @Override
    public void dataChanged() {
        if(matchedAlbumShareButton == null){
        }
    }

    /**
     * Returns an empty set while no photos fragment has registered, so callers can test isEmpty
     * instead of checking for null.
     */
    protected Set<AssetInterface> getSelectedList() {
        Set<AssetInterface> assets = new SetNotifier<>();
        if (allPhotosListener != null) {
            assets = allPhotosListener.getSelectedList();
        }
        return assets;
    }

    /**
     * Edit (selection) mode belongs to the photos fragment; it is false until setAllPhotosListener
     * has been called.
     */
    protected boolean isEditable() {
        if (allPhotosListener != null){
            return allPhotosListener.isEditable();
        } else {
            return false;
        }
    }

    /**
     * The order matters: the layout must be set before any findViewById, setupIntent runs before
     * the views and data are set up, and setSupportActionBar needs the toolbar that inflateViews
     * assigned. The offset listener is added last, because its callbacks use coverView and
     * toolbarTitle.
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
        setProgressViewGroup();
        appBar.addOnOffsetChangedListener(this);
    }

    protected void makeFullScreen(){
        setTheme(R.style.FullScreen);
    }

    protected abstract void setupIntent();

    /**
     * inflateViews must run first because every later step reads the fields it assigns;
     * setupOptionMenu uses optionsView, and the pager is set up last.
     */
    protected void setupViews() {
        inflateViews();
        coverView.setActivityContext(this);
        setupToolbar();
        setupRecyclerView();
        setupCoverView();
        setupOptionMenu();
        addListener();
        setViewPagerAdapter();
    }

    protected void addListener(){}

    /**
     * Runs once, after the first layout pass, since the listener removes itself. The toolbar's
     * measured height becomes the options overlay's top margin, and the title wrapper's laid-out
     * position is recorded in its ViewOffsetHelper, which handleTranslationOnTitle reads.
     */
    protected void setupToolbar() {
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = container.getViewTreeObserver();
                if (obs != null && obs.isAlive()) {
                    obs.removeGlobalOnLayoutListener(this);
                }
                int height = toolbar.getMeasuredHeight();
                ((RelativeLayout.LayoutParams) optionsView.getLayoutParams()).setMargins(0, height, 0, 0);
                View v = coverView.getTitleWrapper();
                ViewOffsetHelper helper = ViewOffsetHelper.getViewOffsetHelper(v);
                helper.setMargins(v.getLeft(), v.getTop());
                helper.onViewLayout();
            }
        });
    }

    protected void setupRecyclerView() {
    }

    /**
     * Leaves edit mode: turns off selection in the fragment and the adapter, lets the pager swipe
     * again, puts back the saved title and matches its alpha to the collapse state.
     * invalidateOptionsMenu rebuilds the menu, which now takes the all-photos branch.
     */
    protected void dismissEditableView() {
        if (allPhotosListener != null){
            allPhotosListener.setEditable(false);
        }
        if (getSectionPhotosAdapter() != null){
            getSectionPhotosAdapter().setEditable(false);
            viewPager.setPagingEnabled(true);
        }
        toolbarTitle.setText(toolbarTitleStr);
        if (isAppBarCollapsed){
            toolbarTitle.setAlpha(1);
        } else {
            toolbarTitle.setAlpha(0);
        }
        invalidateOptionsMenu();
    }

    /**
     * Back first leaves edit mode, and only closes the screen when edit mode is already off.
     */
    @Override
    public void onBackPressed() {
        if (isEditable()) {
            dismissEditableView();
        } else {
            super.onBackPressed();
        }
    }

    protected abstract int getLayout();

    /**
     * Menu choice, by priority: the activities page menu, then the selection menu in edit mode,
     * then the normal photos menu. Each branch removes group 0 before inflating, so rebuilding the
     * menu replaces the items instead of adding them twice.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        if (allActivitiesTabIsOpened){
            menu.removeGroup(0);
            getMenuInflater().inflate(getAllActivitiesOptionsMenu(), menu);
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.shoto_icon_defaul_left_back);
            }
        } else if (isEditable()) {
            handleLongPressMenu(menu, actionBar);
        } else {
            handleAllPhotosMenu(menu, actionBar);
        }
        return true;
    }

    protected void handleAllPhotosMenu(Menu menu, ActionBar actionBar) {
        menu.removeGroup(0);
        getMenuInflater().inflate(getMenu(), menu);
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.shoto_icon_defaul_left_back);
            actionBar.setTitle(getPageTitle());
        }
    }

    /**
     * Keeps a handle on the favourite item so that setFavourites can change its icon to match the
     * toggled state.
     */
    protected void handleLongPressMenu(Menu menu, ActionBar actionBar) {
        menu.removeGroup(0);
        getMenuInflater().inflate(getLongPressOptionsMenu(), menu);
        favouriteMenu = menu.findItem(R.id.favourite);
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_blue);
        }
    }

    protected int getAllActivitiesOptionsMenu(){
        return R.menu.menu_all_activities;
    }

    protected int getMenu() {
        return R.menu.menu_detail_activity;
    }

    protected int getLongPressOptionsMenu() {
        return R.menu.menu_assets_editable;
    }

    protected abstract String getPageTitle();

    protected abstract String getUnformattedDate();

    protected void openShareDialog(String[] ids, int type){
        new PhotosShareDialog(this, (Album) null, ids, type,
                (PhotosShareDialog.PhotoShareDialogListener) null)
                .slideUp();
    }

    /**
     * The selection is read before the switch and is used by the favourite and share items.
     * Favourite acts only on the first item the set's iterator returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Set<AssetInterface> assets = allPhotosListener.getSelectedList();
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.more:
                if (isEditable()) {
                    toggleLongPressOptionsView();
                } else {
                    toggleOptionsView();
                }
                return true;
            case R.id.favourite:
                if (assets != null && !assets.isEmpty()) {
                    setFavourites(assets.iterator().next());
                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                }

                return true;
            case R.id.richMedia:
                showCreateRichMediaDialog();
                return true;
            // Builds the ID list for sharing. The user's own assets are always included. Another
            // user's asset is included only when the album has friendsOf privacy, and an invited
            // album then raises the share type from 2 to 18; without that privacy the share is
            // cancelled with a toast. Arrays.copyOf trims unused slots: 3 assets with one skipped
            // because album is null give an array of 2.
            case R.id.share:
                if (assets != null) {
                    String[] assetIds = new String[assets.size()];
                    boolean hasNon = false;
                    int type = 2;
                    int counter = 0;
                    for (AssetInterface a : assets) {
                        if (!a.isUsers()) {
                            if (album != null && !album.privacy(States.privacy.friendsOf)) {
                                hasNon = true;
                            } else if (album != null) {
                                assetIds[counter++] = a.getAssetId();
                                if (album.invited) {
                                    type = 18;
                                }
                            }
                        } else {
                            assetIds[counter++] = a.getAssetId();
                        }
                    }
                    if (hasNon) {
                        ToastUtil.makeLongToast(Util.getString(R.string.cannot_share_received_photo_video));
                        onBackPressed();
                        return true;
                    }
                    openShareDialog(Arrays.copyOf(assetIds, counter), type);
                }
                onBackPressed();
                return true;
            case R.id.shareAlbum:
                showShare();
                return true;
            case R.id.submit_photos:
                submitPhotosInEvent();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void openSmartShareAllSettings() {
    }

    public void submitPhotosInEvent() {
    }

    protected void showShare() {
    }

    protected void showSubmitToEventDialog() {
    }

    /**
     * Does nothing without an album. The callback goes through handleRichMediaCallback, which
     * returns early if the screen is finishing by the time the dialog reports.
     */
    protected void showCreateRichMediaDialog() {
        if (album != null) {
            CreateRichMediaDialog dialog = new CreateRichMediaDialog(this);
            dialog.setAlbumInterface(album);
            dialog.setCallback(this::handleRichMediaCallback);
            dialog.show();
            AnalyticsLib.track("RM_IconTapped", new EventProperties("Type", "Album"));
        }
    }

    protected void handleRichMediaCallback(boolean isCreated){
        if(isFinishing()) {
            return;
        }
        toggleRichMediaSnackbar(isCreated);
    }

    protected void signalHidePhotosEvent(){
        AnalyticsLib.track("hidephoto", new EventProperties("medium", "albumview_l"));
    }

    protected abstract void shareAndRequestPhotos();

    protected abstract void showDownloadMenu();

    protected abstract void showMapView();

    protected abstract void addPhotos();

    protected abstract void edit();

    /**
     * Flips the favourite flag, then reads it back to choose between the filled and the outline
     * icon on the selection menu item.
     */
    protected void setFavourites(AssetInterface asset) {
        if (asset != null) {
            asset.setFavourite(!asset.isFavourite(), true);
            if (favouriteMenu != null) {
                if (asset.isFavourite()) {
                    favouriteMenu.setIcon(R.drawable.shoto_gallery_favourite_blue_filled);
                } else {
                    favouriteMenu.setIcon(R.drawable.shoto_gallery_favourite_blue);
                }
            }
        }
    }

    /**
     * Deletion and hiding both refresh the photos list through onFilesHide, then call
     * onBackPressed, which leaves edit mode if it is on or otherwise closes the screen.
     */
    @Override
    public void onFilesDeleted() {
        if (allPhotosListener != null){
            allPhotosListener.onFilesHide();
        }
        onBackPressed();
    }

    @Override
    public void onFilesHide() {
        if (allPhotosListener != null){
            allPhotosListener.onFilesHide();
        }
        onBackPressed();
    }

    @Override
    public void onFilesUnhide() {

    }

    /**
     * The hide event is tracked before hiding starts; results come back through this activity's
     * FileHandlingCallback methods.
     */
    protected void hidePhotos(Set<AssetInterface> assets) {
        signalHidePhotosEvent();
        HideUtil.hideFiles(this, assets, this, true);
    }

    protected void openSharedAsStoryDialog(List<AssetInterface> assets) {
    }

    protected abstract void setFilteredData();

    /**
     * Flips the overlay and always shows the plain options panel inside it, hiding the sort and
     * selection panels. isOptionsViewVisible is shared with toggleLongPressOptionsView, so the two
     * toggles open and close the same overlay.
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
     * Swaps the plain options panel for the sort panel and back. The selection panel is hidden
     * whenever sorting opens, and this only happens when optionsWrapper exists.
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
     * Same overlay toggle as toggleOptionsView, but shows only the selection panel; the more item
     * calls it in edit mode.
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

    protected abstract void setCoverViewDetails(int assetCount, int lastAdded, long coverType);

    protected abstract void setTimerPeriodShare(long lastAdded);

    protected void showEmptyView(boolean shouldShow){

    }

    protected void showTimerTooltip(){

    }

    /**
     * The label gets two trailing spaces and the ImageSpan covers the last one, so the result
     * reads as label, space, location icon. The icon's bounds are set to its intrinsic size
     * because ImageSpan draws a drawable with its bounds.
     */
    protected void setupCoverView() {
        coverView.setActivityContext(this);
        setLocationSpan = new SpannableString(new DynamicLabel("label:location:select", Util.getString(R.string.location_select)).getBody() + "  ");
        Drawable myDrawable = getResources().getDrawable(R.drawable.icon_set_location);
        myDrawable.setBounds(0, 0, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(myDrawable, ImageSpan.ALIGN_BOTTOM);
        setLocationSpan.setSpan(imageSpan, setLocationSpan.length() - 1, setLocationSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    protected abstract void setProgressViewGroup();

    /**
     *
     * Setup views.
     */

    protected void inflateViews() {
        container = findViewById(R.id.container);
        appBar = findViewById(R.id.appBar);
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        map = findViewById(R.id.map);
        addPhotos = findViewById(R.id.addPhotos);
        download = findViewById(R.id.download);
        editAlbum = findViewById(R.id.editAlbum);
        wallpaperMenu = findViewById(R.id.wallpaperMenu);
        optionsView = findViewById(R.id.optionsView);
        optionsWrapper = findViewById(R.id.optionsWrapper);
        // setElevation exists only from API 21, hence the version checks; each panel is optional
        // in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (optionsWrapper != null) {
                optionsWrapper.setElevation(2);
            }
        }
        sortOptionsWrapper = findViewById(R.id.sortOptionsWrapper);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (sortOptionsWrapper != null) {
                sortOptionsWrapper.setElevation(2);
            }
        }
        longPressOptionsWrapper = findViewById(R.id.longPressOptionsWrapper);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (longPressOptionsWrapper != null) {
                longPressOptionsWrapper.setElevation(2);
            }
        }
        fmEmptyForDialog = findViewById(R.id.fm_empty_for_dialog);
        centeredLoadingScreen = findViewById(R.id.loadingScreen);
        coverView = findViewById(R.id.coverView);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (download != null) {
            download.setVisibility(View.GONE);
        }

        // Friend selection used by the match card; it is created here so addButtonListener always
        // has a set to hand to the chooser.
        selectedFriends = new SetNotifier<>();
        selectedFriends.setCallback(this);

        // The share button starts hidden and idle. A click shows its spinner, plays a tap sound,
        // runs the subclass's shareAndRequestPhotos, and then leaves edit mode if it was on.
        matchedAlbumShareButton = findViewById(R.id.matchedAlbumShareButton);
        if (matchedAlbumShareButton != null) {
            matchedAlbumShareButton.setTextSize(16);
            matchedAlbumShareButton.setText(Util.getString(R.string.share_and_get).toUpperCase());
            matchedAlbumShareButton.setBackgroundResource(R.drawable.button_blue_gradient_semi_rounded_reversed);
            matchedAlbumShareButton.setVisibility(View.GONE);
            matchedAlbumShareButton.stopLoading();
            matchedAlbumShareButton.activate();
            matchedAlbumShareButton.setOnClickListener(v -> {
                matchedAlbumShareButton.startLoading();
                SoundHelper.getInstance().playTap();
                shareAndRequestPhotos();
                if(isEditable()){
                    onBackPressed();
                }
            });
        }
        shareViewGroup = findViewById(R.id.share_group);
    }

    protected AlbumAllPhotosFragment getFragmentForAdapter(){
        return new AlbumAllPhotosFragment();
    }

    /**
     * With an adapter, returns the activities fragment the pager holds at page 1; a new one is
     * made only before the adapter exists.
     */
    protected ActivitiesFragment getFragmentForActivities(){
        if (viewPagerAdapter != null){
            return (ActivitiesFragment)viewPagerAdapter.getItem(1);
        } else {
            return new ActivitiesFragment();
        }

    }

    /**
     * An offscreen limit of 2 keeps both pages alive while switching tabs. Opening page 1 clears
     * its badge, marks notifications read, and flushes the analytics queued by activity items;
     * returning to page 0 clears the photos badge and may show the timer tooltip. The menu is
     * rebuilt on every switch because it depends on allActivitiesTabIsOpened.
     */
    protected void setViewPagerAdapter() {
        tabs = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setPagingEnabled(true);
        viewPagerAdapter = getPagerAdapter();
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(viewPagerAdapter);
        tabs.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                currentActiveTab = i;
                if (i == 1) {
                    allActivitiesTabIsOpened = true;
                    updateActivitiesCount(0);
                    markReadToAllNotifications();
                    tabSwitchEvent("albumactivitytab");
                    sendEventsCollectedByRecyclerViewItems();
                } else {
                    allActivitiesTabIsOpened = false;
                    updatePhotosCount(0);
                    tabSwitchEvent("allphotosactivitytab");
                    showTimerTooltip();
                }
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * The Type property follows the concrete screen class; any other subclass sends an empty type.
     */
    public void tabSwitchEvent(String message){
        String type = "";
        if(this instanceof EventViewActivityNew) {
            type = "Event";
        } else if(this instanceof TripViewActivityNew) {
            type = Util.getString(R.string.trip);
        } else if(this instanceof AlbumViewActivityNew) {
            type = Util.getString(R.string.album);
        }
        AnalyticsLib.track(message, new EventProperties("Type", type));
    }

    /**
     * Needs tabs with two entries, which tabs gets through setupWithViewPager. Each tab gets a
     * custom view with a title and a count badge, and both badges start hidden. updatePhotosCount
     * and updateActivitiesCount use these badge fields, so this has to run before any page change
     * calls them.
     */
    public void setTabs() {
        TabLayout.Tab photoTab = tabs.getTabAt(0);
        LinearLayout photosView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_layout_album, tabs, false);
        TextView photosText = photosView.findViewById(R.id.tab_title);
        tvTabNewPhotosCount = photosView.findViewById(R.id.tv_count);
        photosText.setText(Util.getString(R.string.all_photos));
        photoTab.setCustomView(photosView);
        TabLayout.Tab activityTab = tabs.getTabAt(1);
        LinearLayout groupTabView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_layout_album, tabs, false);
        TextView activityText = groupTabView.findViewById(R.id.tab_title);
        tvTabNewActivitiesCount = groupTabView.findViewById(R.id.tv_count);
        activityText.setText(Util.getString(R.string.activities));
        activityTab.setCustomView(groupTabView);

        updatePhotosCount(0);
        updateActivitiesCount(0);
    }

    protected String getActivityNotificationsWhereClause() {
        return "";
    }

    /**
     * Draws left in 1..2 and right in 1..15, that is, 30 possible pairs, and draws again while the
     * pair is already a value in pairHashMap.
     */
    public Pair<Integer, Integer> getNewPair(){
        Integer left = new Random().nextInt(2)+1;
        Integer right = new Random().nextInt(15)+1;

        Pair<Integer, Integer> pair = new Pair<>(left, right);
        if(pairHashMap.containsValue(pair)){
            return getNewPair();
        }
        return pair;
    }

    /**
     * Each option view is optional in a subclass layout and gets the listener only if found;
     * optionsView is required, and clicking it closes the overlay.
     */
    protected void setupOptionMenu() {
        if (map != null) {
            map.setOnClickListener(onClickListener);
        }
        if (addPhotos != null) {
            addPhotos.setOnClickListener(onClickListener);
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
        smartShareSettings = findViewById(R.id.smartShareSettings);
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
        if (smartShareSettings != null) {
            smartShareSettings.setOnClickListener(onClickListener);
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
     * Data Members
     */

    public void setAllPhotosListener(AllPhotosFragmentListener allPhotosListener) {
        this.allPhotosListener = allPhotosListener;
    }

    public Album getAlbum() {
        return album;
    }

    public int getCurrentFilterType() {
        return currentFilterType;
    }

    public AppBarLayout getAppBar(){
        return appBar;
    }

    /**
     * finish is posted to the UI thread, so the screen closes there whichever thread delivers the
     * event.
     */
    public void onEvent(ShowMeSectionEvent event){
        ThreadUtil.postToUiThread(this::finish);
    }

    /**
     * Both accessors assume the pager adapter is set and that page 0 holds a
     * BaseAllPhotosFragment.
     */
    public AlbumViewSectionedPhotosAdapter getSectionPhotosAdapter() {
        return getAllPhotosFragment().getSectionPhotosAdapter();
    }

    protected BaseAllPhotosFragment getAllPhotosFragment(){
        return (BaseAllPhotosFragment) viewPagerAdapter.getItem(0);
    }

    public AlbumFragmentAdapter getViewPagerAdapter() {
        return viewPagerAdapter;
    }

    public int getCurrentActiveTab() {
        return currentActiveTab;
    }

    /**
     * A preference value of true means that tip was already shown. Onboarding is turned on only
     * when it has not been shown and the root is a BaseRelativeLayout; tab values other than 0 to
     * 2 keep shouldShowTip true and show nothing.
     */
    @Override
    public void showOnBoarding(int tab){
        boolean shouldShowTip = true;
        switch (tab){
            case 0:
                shouldShowTip = PreferencesUtil.isOnboardingShareAndGetShown();
                break;
            case 1:
                shouldShowTip = PreferencesUtil.isOnboardingTagAndShareShown();
                break;
            case 2:
                shouldShowTip = PreferencesUtil.isOnboardingViewAndShareShown();
                break;
        }
        if(container instanceof BaseRelativeLayout && !shouldShowTip){
            ((BaseRelativeLayout) container).enableOnBoarding(tab);
        }
    }

    /**
     * Shows the overlay at once. Hiding is immediate for a quick dismiss and otherwise waits 500
     * ms.
     */
    public void onEvent(ToggleEmptyViewForDialogEvent event) {
        if(fmEmptyForDialog != null){
            if(event.isShowView()) {
                fmEmptyForDialog.setVisibility(View.VISIBLE);
            } else {
                if(event.isQuickDismiss()) {
                    fmEmptyForDialog.setVisibility(View.GONE);
                } else {
                    fmEmptyForDialog.postDelayed(() -> fmEmptyForDialog.setVisibility(View.GONE), 500);
                }
            }
        }
    }

    public void setEventDataFromActivityFragment(int suggestionCount, int activitiesCount) {
        this.suggestionCount = suggestionCount;
        this.activitiesCount = activitiesCount;
        sendEvent();
    }

    public void setEventDataFromCoverView(int membersCount) {
        this.memberCount = membersCount;
        sendEvent();
    }

    public void setPhotoCount(int count) {
        this.assetsCount = count;
        sendEvent();
    }

    public void setEventDataFromAlbumActivity(String albumType, int sharedAssetsCount, int unSharedAssetsCount, int totalAsstesCount) {
        this.albumType = albumType;
        this.sharedAssetsCount = sharedAssetsCount;
        this.unSharedAssetsCount = unSharedAssetsCount;
        this.totalAssetsCount = totalAsstesCount;
        sendEvent();
    }

    // Tracks the album-opened event once all four data sources have reported
    private synchronized void sendEvent() {
        sendEventCall++;
        if (sendEventCall == 4) {
            EventProperties eventProperties = new EventProperties();
            eventProperties.put(Util.getString(R.string.members), memberCount);
            eventProperties.put(Util.getString(R.string.photos), assetsCount);
            eventProperties.put("Activity Cards", activitiesCount);
            eventProperties.put("Suggestion Card", suggestionCount);
            eventProperties.put(Util.getString(R.string.photos), totalAssetsCount);
            eventProperties.put(Util.getString(R.string.shared_photos), sharedAssetsCount);
            eventProperties.put("Unshared Photos", unSharedAssetsCount);
            eventProperties.put("Status", hasSharedEver ? "Shared" : Util.getString(R.string.unshared_only));
            AnalyticsLib.track("Opened Album", eventProperties);
        }
    }

    /**
     * On a background executor, gathers the IDs of unseen notifications, leaving out IDs that
     * contain "generated"; the HashSet drops duplicates. With no IDs nothing is posted. After a
     * successful post, every fetched notification is marked seen locally, including those that
     * were left out of the request.
     */
    public void sendViewStatusForActivityNotifications() {
        new VoidTask() {
            boolean success;

            @Override
            protected Void doInBackground(Void... voids) {
                success = false;
                List<Notification> notifications = getActivityNotifications();
                if (notifications != null && !notifications.isEmpty()) {
                    Set<String> notificationIds = new HashSet<>();
                    for (Notification n : notifications) {
                        if (n != null && !n.viewStatus(States.notificationViewStatus.seen)) {
                            if (n.notificationId == null || !n.notificationId.contains("generated")) {
                                notificationIds.add(n.notificationId);
                            }
                        }
                    }
                    if (notificationIds.isEmpty()) {
                        return null;
                    }

                    SyncAPI api = SyncAPI.getInstance();
                    String url = SyncAPI.getUserUrl("/item_views/seen");
                    Request request = new Request(url, "item_views/seen");
                    RequestParams params = new RequestParams();
                    params.put("item_ids", JsonUtil.toArray(notificationIds));
                    params.put("item_type", States.targetType.notification.value());

                    api.post(request, params);

                    if (api.getSuccess()) {
                        for (Notification n : notifications) {
                            n.markAsSeen();
                        }
                    }
                }

                return null;
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    protected String getActivityNotificationKinds() {
        return ModelUtil.makeQuery(new String[]{});
    }

    protected void buildShareViewGroup(String imageUrl) {
        if (shareViewGroup != null && !TextUtils.isEmpty(imageUrl)) {
            shareViewGroup.build(4, imageUrl);
            getLifecycle().addObserver(shareViewGroup);
        }
    }

    /**
     * Loads the album by ID if it is not loaded yet. The rows come from the subclass's where
     * clause, newest first, and are merged with this album's shared-photo reminders when both
     * queries return lists.
     */
    protected List<Notification> getActivityNotifications() {
        if (album == null) {
            album = Album.searchByAlbumId(albumId);
        }
        String clause = getActivityNotificationsWhereClause();

        List<Notification> albumNots = new Select()
                .from(Notification.class)
                .where(clause)
                .orderBy("LastUpdated DESC")
                .execute();

        List<Notification> venueNots = null;
        if (album != null) {
            List<String> kinds = new ArrayList<>();
            kinds.add(States.notificationType.sharedPhotoReminder.value());
            String kindsQuery = StringUtil.toCommaSeparatedString(kinds);

            venueNots = new Select()
                    .from(Notification.class)
                    .where("TargetId = ? AND KIND IN ( " + kindsQuery + " )", album.albumId)
                    .execute();
        }

        if (albumNots != null && venueNots != null) {
            albumNots.addAll(venueNots);
        }

        return albumNots;
    }

    public void addEventsForActivityFragment(ActivityFragmentEventModal modal) {
        activityFragmentEventModals.add(modal);
    }

    /**
     * Sends queued events oldest first and removes each one after it is tracked, which leaves the
     * queue empty.
     */
    public void sendEventsCollectedByRecyclerViewItems() {
        while (activityFragmentEventModals.size() > 0) {
            ActivityFragmentEventModal modal = activityFragmentEventModals.get(0);
            AnalyticsLib.track(modal.getEventName(), modal.getEventProperties());
            activityFragmentEventModals.remove(0);
        }
    }

    public void onEvent(OpenAllActivitiesTab event) {
        viewPager.setCurrentItem(1);
    }

    public int getActivitiesCount() {
        return activitiesCount;
    }

    /**
     * Unlike the photos count, this value is stored and is what getActivitiesCount returns; zero
     * hides the badge.
     */
    public void updateActivitiesCount(int count) {
        activitiesCount = count;
        if (activitiesCount == 0) {
            tvTabNewActivitiesCount.setVisibility(View.GONE);
        } else {
            tvTabNewActivitiesCount.setVisibility(View.VISIBLE);
            tvTabNewActivitiesCount.setText(String.valueOf(activitiesCount));
        }
    }

    public void updatePhotosCount(int count) {
        if (count == 0) {
            tvTabNewPhotosCount.setVisibility(View.GONE);
        } else {
            tvTabNewPhotosCount.setVisibility(View.VISIBLE);
            tvTabNewPhotosCount.setText(String.valueOf(count));
        }
    }

    protected void markReadToAllNotifications() {
        EventBus.getDefault().post(new MarkReadToAllNotifications());
    }

    /**
     * Creates the adapter only once, so later calls return the same instance.
     */
    protected AlbumFragmentAdapter getPagerAdapter(){
        if (viewPagerAdapter == null){
            viewPagerAdapter = new AlbumFragmentAdapter(getSupportFragmentManager());
        }
        return viewPagerAdapter;
    }

    /**
     * Every filter code except 2 (the people sort) allows selection; setFilter leaves edit mode
     * when code 2 is chosen.
     */
    protected boolean isEditableFilter() {
        return currentFilterType == -1 || currentFilterType == 0 || currentFilterType == 1 || currentFilterType == 3 || currentFilterType == 4;
    }

    /**
     * Only when the filter allows selection, the UI thread replaces the toolbar title with "N
     * selected", for example "3 selected", while edit mode is on.
     */
    void onAssetsSelected(){
        if (isEditableFilter()){
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    Set<AssetInterface> list = allPhotosListener.getSelectedList();
                    if (list != null && isEditable() && getSupportActionBar() != null){
                        String title = list.size()+" "+Util.getString(R.string.selected);
                        toolbarTitle.setText(title);
                    }
                }
            });
        }
    }

    /**
     * 3 maps to place headers, -1 and 0 to last-added headers, and every other code (1, 2, 4) to
     * time headers.
     */
    int getFilterTypeForAdapter(){
        if (currentFilterType == 3){
            return AlbumViewSectionedPhotosAdapter.StringHeaderType.place.value();
        } else if (currentFilterType == 0 || currentFilterType == -1){
            return AlbumViewSectionedPhotosAdapter.StringHeaderType.lastAdded.value();
        } else {
            return AlbumViewSectionedPhotosAdapter.StringHeaderType.time.value();
        }
    }

    /**
     * The fragment gets the new code first. Edit mode is then left if the filter forbids
     * selection, the empty view is hidden, and the subclass reloads its data.
     */
    public void setFilter(){
        if (allPhotosListener!= null){
            allPhotosListener.setFilter(currentFilterType);
        }
        if(!isEditableFilter() && isEditable()) {
            onBackPressed();
        }
        showEmptyView(false);
        setFilteredData();
    }

    protected void setText(int count, int lastAdded, long type) {
        setCoverViewDetails(count, lastAdded, type);
        setTimerPeriodShare(type);
    }

    protected void hideToolbarTittle(){
        toolbarTitle.setVisibility(View.INVISIBLE);
    }

    protected void showToolbarAndShiftToMiddle(){
        toolbarTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Only affects invited albums: friendsOf privacy shows the item, friends privacy hides it, and
     * any other privacy leaves it unchanged.
     */
    protected void toggleMenuButton(Album album, MenuItem favourite) {
        if (album != null && favourite != null && album.invited()) {
            if (album.privacy(States.privacy.friendsOf)) {
                favourite.setVisible(true);
            } else if (album.privacy(States.privacy.friends)) {
                favourite.setVisible(false);
            }
        }
    }

    protected void toggleRichMediaMenu(Album album, MenuItem richMedia) {
        if (album != null && richMedia != null) {
            if (album.invited()) {
                richMedia.setVisible(false);
            } else {
                richMedia.setVisible(true);
            }
        }
    }

    protected void toggleRichMediaSnackbar(boolean isAdded){

    }

    /**
     * Share Back
     */

    protected void showShareBackDialog() {
        if (!showReceived && friend != null && album != null) {
            if (myAssetCount > 0) {
                List<Friend> friends = new ArrayList<>();
                friends.add(friend);
                PhotosSwapDialog dialog = new PhotosSwapDialog(this, album, friends);
                dialog.setShouldRequest(false);
                dialog.slideUp();
            } else {
                ToastUtil.makeLongToast(Util.getString(R.string.no_photo_to_share_message));
            }
        }
    }

    /**
     * isShareDialogShown is set before the dialog is shown. Confirming opens the swap dialog for
     * this friend, or shows a toast when the user has no assets of their own.
     */
    protected void showShareDialog() {
        if (showShareDialog && friend != null && !disableSharing) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String dialogMessage = Util.getString(R.string.share_photo_to_friend_message, friend.getFirstName());
            builder.setMessage(dialogMessage);
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
            builder.setPositiveButton(R.string.yes, (dialog1, which) -> {
                if (album != null) {
                    if (myAssetCount > 0) {
                        List<Friend> friends = new ArrayList<>();
                        friends.add(friend);
                        PhotosSwapDialog dialog = new PhotosSwapDialog(DetailViewActivityNew.this, album, friends);
                        dialog.slideUp();
                    } else {
                        ToastUtil.makeLongToast(Util.getString(R.string.no_photo_to_share_message));
                    }
                }
            });
            isShareDialogShown = true;
            builder.show();
        }
    }

    /**
     * Unregisters from the event bus and detaches the share view from the lifecycle, undoing the
     * registrations made in onCreate and buildShareViewGroup.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if(shareViewGroup != null){
            getLifecycle().removeObserver(shareViewGroup);
        }
    }

    /**
     * Holds the target view, root, title and description for the single tooltip that
     * TooltipManager.start chooses.
     */
    class TooltipAlbumData {
        View view;
        ViewGroup tooltipRootView;
        String title;
        String description;

        public void setView(View view) {
            this.view = view;
        }

        public void setRootView(ViewGroup tooltipRootView) {
            this.tooltipRootView = tooltipRootView;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    class TooltipManager {
        /**
         * Works only on page 0, and stops early once both tips have been recorded as shown. The
         * timer tip has priority and needs a public end time still in the future. Otherwise the
         * rich-media tip needs the richMedia menu view to exist. The preference is set before the
         * tooltip is shown, so each tip shows at most once.
         */
        synchronized void start() {
            final long timeDiffForExpiry;

            if (album == null || TextUtils.isEmpty(album.publicEndedAt)) {
                timeDiffForExpiry = 0;
            } else {
                // A positive difference between the album's public end time and the current time
                // means the smart share is still public.
                timeDiffForExpiry = (long) TimeUtil.timeDiff(album.publicEndedAt, TimeUtil.getISODate(), TimeUnit.MILLISECONDS);
            }

            final int viewPagerActiveIndex = viewPager.getCurrentItem();
            final boolean isSmartSharePage = (viewPagerActiveIndex == 0);
            final boolean isSmartShareAlbumPublic = (timeDiffForExpiry > 0);


            boolean hasShownSmartShareTooltip = PreferencesUtil.isSmartShareTimerTipShowed();
            boolean hasShownRichMediaTooltip = PreferencesUtil.isRichMediaTipShowed();

            if (hasShownSmartShareTooltip && hasShownRichMediaTooltip) {
                return;
            }

            if (!isSmartSharePage) {
                return;
            }

            TooltipAlbumData tooltipAlbumData = new TooltipAlbumData();

            if (!hasShownSmartShareTooltip && isSmartShareAlbumPublic) {
                tooltipAlbumData.setView(coverView.getTimerView());
                tooltipAlbumData.setRootView((ViewGroup) findViewById(android.R.id.content));
                tooltipAlbumData.setTitle(Util.getString(R.string.shared_as_story));
                tooltipAlbumData.setDescription(Util.getString(R.string.shared_as_story_description));

                PreferencesUtil.setSmartShareTimerTipShowed(true);
            } else if (!hasShownRichMediaTooltip) {

                if(findViewById(R.id.richMedia) == null){
                    return;
                }

                tooltipAlbumData.setView(findViewById(R.id.richMedia));
                tooltipAlbumData.setRootView((ViewGroup) findViewById(android.R.id.content));
                tooltipAlbumData.setTitle(Util.getString(R.string.tap_to_get_special_media));

                if (tooltipAlbumData.view != null) {
                    PreferencesUtil.setRichMediaTipShowed(true);
                }
            }

            if (tooltipAlbumData.view != null) {
                showTooltip(tooltipAlbumData.view, tooltipAlbumData.tooltipRootView, tooltipAlbumData.title, tooltipAlbumData.description, 3);
            }
        }
    }

    TooltipManager tooltipManager = new TooltipManager();

    /**
     * Each time a tooltip is reported shown, the manager runs again and may pick the next tip that
     * has not been shown.
     */
    @Override
    protected void onTooltipShown() {
        tooltipManager.start();
    }
}
