/*
 * Shows one person's profile: a cover view in a collapsing app bar, and a two-tab pager with all
 * photos at position 0 and activity at position 1. onCreate reads the intent extras, builds the
 * views and the pager from the ids in those extras, then calls getData, which looks up the Friend
 * (or a Contact) on a background executor and fills the cover, the title, the friend toggle and
 * any share dialog the extras asked for. The photos fragment drives selection, edit mode, loading
 * and the tab-visibility state through the FriendProfileCallbacks methods and the
 * allPhotosListener it registers. The options menu is rebuilt from three flags: activity tab open,
 * edit mode, or normal. The activity registers with EventBus in onCreate, and friend-state events
 * reload the data through refreshFriend.
 */
package com.brivora.shoto;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.brivora.shoto.adapters.fragments.friendProfile.FriendProfileAllPhotosFragment;
import com.brivora.shoto.adapters.fragments.friendProfile.FriendProfileFragmentAdapter;
import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.interfaces.AllPhotosFriendProfileFragmentListener;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.FileHandlingCallback;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FriendRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendStateChangedEvent;
import com.brivora.shoto.lib.eventbus.events.SpecialEventWebpageSubmittedEvent;
import com.brivora.shoto.lib.eventbus.events.activities.MarkReadToAllNotifications;
import com.brivora.shoto.lib.eventbus.events.activities.UnreadActivitiesCountEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.FetchUserDetailsFromDeviceUtil;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.pojo.ActivityFragmentEventModal;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.LongQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.FriendStateTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.ContactsImporter;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.views.BaseLoadingScreen;
import com.brivora.shoto.views.FriendProfileCoverView;
import com.brivora.shoto.views.NonSwipeableViewPager;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.PhotosSwapDialog;
import com.brivora.shoto.views.dialogs.bottomsheet.CreateRichMediaDialog;
import com.brivora.shoto.views.dialogs.sharing.FriendShareDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Besides being the screen, it listens to app bar offsets to fade the title and the cover. It
 * takes delete and hide results for selected files, share-back clicks from photo rows, and state
 * reports from the all-photos fragment.
 */
public class UserProfileViewActivity extends AbstractAppCompatActivity implements AppBarLayout.OnOffsetChangedListener,
        FileHandlingCallback, ReceivedPhotoOnClickInterface, FriendProfileAllPhotosFragment.FriendProfileCallbacks {

    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.90f;
    /**
     * Fraction of the app bar's scroll range at which the cover view becomes fully transparent.
     * The same value scales the fade, so the cover reaches zero alpha exactly at that point.
     */
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.95f;
    //  AppBar
    AppBarLayout appBar;
    private TabLayout tabView;
    Toolbar toolbar;
    BaseTextView toolbarTitle;
    private FriendProfileCoverView coverView;
    MenuItem favouriteMenu;
    ViewGroup container;
    /**
     * Avatar asset and its id, filled by prepareFriendAvatarObject during the background load.
     * Both stay null when no friend is found or the friend has no avatar id.
     */
    AssetInterface friendAsset;
    String friendAvatarId;
    Friend friend;
    SpinnerButton matchedAlbumShareButton;
    BaseLoadingScreen centeredLoadingScreen;

    /**
     * Ids read from the intent extras. getData prefers friendId and falls back to userId, then
     * contactId; the pager adapter also receives all three when it is created.
     */
    String friendId, userId, contactId;
    /**
     * forceShare, showShare and showRequest are one-shot requests from the intent. getData's
     * onPostExecute opens at most one share dialog and then clears the flag it used.
     */
    boolean forceShare;
    String afterShareUrl;
    protected NonSwipeableViewPager viewPager;
    protected FriendProfileFragmentAdapter viewPagerAdapter;
    BaseTextView tabAllPhotosCount, tabActivitiesCount;

    protected int PADDING = Util.getCellPadding();
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    /**
     * Last text passed to setToolbarTitle; dismissEditableView writes it back to the title view
     * when edit mode ends.
     */
    String toolbarTitleStr = "";
    boolean isAppBarCollapsed = false;

    /**
     * Filter code checked by isEditableFilter. The initial -1 counts as editable, so selection
     * titles update before any filter is chosen.
     */
    protected int currentFilterType = -1;
    protected boolean isOptionsViewVisible = false;
    protected boolean isSortOptionsViewVisible = false;
    protected View optionsView;
    protected View optionsWrapper;
    protected View sortOptionsWrapper;
    protected View longPressOptionsWrapper;
    protected BaseTextView hidePhotosBtn;
    protected BaseTextView deletePhotosBtn;
    /**
     * Set by the all-photos fragment through setAllPhotosListener and null until then. Most
     * callers check for null before forwarding selection, share, hide and delete work to it.
     */
    AllPhotosFriendProfileFragmentListener allPhotosListener;
    protected Contact contact;
    protected Album album;
    protected Boolean hiddenAlbum = false;
    protected Boolean deeplinkShare = false;
    protected Boolean deeplinkRequest = false;
    /**
     * showShareBackDialog opens its overlay only when this is false; with the default true,
     * share-back requests end without a dialog.
     */
    protected Boolean showReceived = true;
    private GoogleApiClient client;
    protected AlphaImageButton optionsButton;
    Boolean showShare = false, showRequest = false;
    boolean requestButtonEnabled = true;
    int maxPhotoSelectCount;
    boolean isRequest = false;
    protected BaseTextView unfriend;
    /**
     * isFriend starts true and is replaced in the background load by whether the friend's status
     * is active; it drives the add/remove label. isFirstPass is set only when the intent has
     * extras.
     */
    boolean isFriend = true, isFirstPass = false;
    private FriendShareDialog friendShareDialog;
    /**
     * The pending profile load. onPostExecute sets it back to null, and a real exit through
     * onBackPressed cancels it if it is still set.
     */
    VoidTask getFriendTask = null;
    int currentActiveTab = 0;

    /**
     * True while the activity tab (pager position 1) is selected; onCreateOptionsMenu then
     * inflates the activities menu before checking for edit mode.
     */
    boolean allActivitiesTabIsOpened = false;

    /**
     * Analytics events queued by the activity list's rows. They are sent in arrival order only
     * when the activity tab is selected.
     */
    List<ActivityFragmentEventModal> activityFragmentEventModals = new ArrayList<>();
    /**
     * Reported by the photos fragment; while true, showCreateRichMediaDialog refuses to open and
     * shows a toast.
     */
    private boolean allAssetsAreReceived = false;

    /**
     * Latch that keeps the tabs visible once the fragment has reported content at least once.
     */
    private boolean tabsShownAtLeastOnce = false;

    /**
     * Without a listener this returns a fresh empty SetNotifier, so callers see an empty selection
     * instead of null. With a listener it returns the fragment's set, which callers still
     * null-check.
     */
    protected Set<AssetInterface> getSelectedList() {
        Set<AssetInterface> newSelectedList = new SetNotifier<>();
        if (allPhotosListener != null) {
            newSelectedList = allPhotosListener.getSelectedList();
        }
        return newSelectedList;
    }

    protected boolean isEditable() {
        if (allPhotosListener != null) {
            return allPhotosListener.isEditable();
        }
        return false;
    }

    /**
     * Leaves multi-select mode. It restores the gradient toolbar and the stored title, choosing
     * the title alpha from isAppBarCollapsed. It turns the fragment's editable flag off and
     * re-enables swiping, which happens only when a listener is registered. invalidateOptionsMenu
     * then makes onCreateOptionsMenu build the non-editable menu.
     */
    protected void dismissEditableView() {
        toolbar.setBackgroundResource(R.drawable.shoto_toolbar_gradient);
        toolbarTitle.setText(toolbarTitleStr);
        if (isAppBarCollapsed) {
            toolbarTitle.setAlpha(1.0f);
        } else {
            toolbarTitle.setAlpha(0f);
        }

        if (allPhotosListener != null) {
            allPhotosListener.setEditable(false);
            viewPager.setPagingEnabled(true);
        }

        invalidateOptionsMenu();
    }

    /**
     * After the fragment updates its list, the back step closes whichever layer is on top: the
     * options overlay first, then edit mode. It only leaves the screen when neither is showing.
     */
    @Override
    public void onFilesDeleted() {
        if (allPhotosListener != null) {
            allPhotosListener.onFilesDeleted();
        }
        onBackPressed();
    }

    @Override
    public void onFilesUnhide() {

    }

    @Override
    public void onFilesHide() {
        if (allPhotosListener != null) {
            allPhotosListener.onFilesHide();
        }
        onBackPressed();
    }

    /**
     * Only editable filters show a selection count. The update is posted to the UI thread, and
     * there it rechecks edit mode and the action bar. For example, three selected assets give the
     * title "3 " followed by the selected string.
     */
    @Override
    public void onAssetsSelected(Set<AssetInterface> assetList) {
        if (isEditableFilter()) {
            ThreadUtil.postToUiThread(() -> {
                Set<AssetInterface> selectedList = allPhotosListener.getSelectedList();
                if (selectedList != null && isEditable() && getSupportActionBar() != null) {
                    setToolbarTitle(selectedList.size() + " " + Util.getString(R.string.selected));
                }
            });
        }
    }

    /**
     * Once any call passes false (content present), the latch stays set. Later true calls no
     * longer hide the tabs or lock paging. Example: true hides the tabs, false shows them, and a
     * following true leaves them shown.
     */
    @Override
    public void showEmptyView(boolean status) {
        if (!status) {
            tabsShownAtLeastOnce = true;
        }
        if (tabsShownAtLeastOnce) {
            tabView.setVisibility(View.VISIBLE);
            viewPager.setPagingEnabled(true);
        } else {
            tabView.setVisibility(View.GONE);
            viewPager.setPagingEnabled(false);
        }
    }

    @Override
    public void stopLoading() {
        centeredLoadingScreen.stopLoading();
    }

    @Override
    public boolean getEditableFilter() {
        return isEditableFilter();
    }

    @Override
    public void invalidateMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public void toggleViewPager(boolean status) {
        viewPager.setPagingEnabled(status);
    }

    @Override
    public void updateAllPhotosAreReceived(boolean bool) {
        allAssetsAreReceived = bool;
    }

    /**
     * Filters -1, 0, 1, 3 and 4 allow selection; any other value, such as 2, returns false, and
     * onAssetsSelected then skips the title update.
     */
    protected boolean isEditableFilter() {

        return currentFilterType == -1 || currentFilterType == 0 ||
                currentFilterType == 1 || currentFilterType == 3 ||
                currentFilterType == 4;
    }

    public void setAllPhotosListener(
            AllPhotosFriendProfileFragmentListener allPhotosListener) {
        this.allPhotosListener = allPhotosListener;
    }

    /**
     * Both analytics pairs are tracked on every result, whatever the request code. They read the
     * current grant state of the storage and contact groups, not just the permissions in this
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When the result arrays are empty, a denial leads to an alert that sends the user to the
        // settings page. Otherwise a snackbar offers to ask again for the same request code.
        boolean isEmpty = permissions == null || permissions.length == 0;

        boolean granted = PermissionUtil.isPermissionsGranted(this, permissions);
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
        switch (requestCode) {
            // storage permission request
            case PermissionUtil.REQUEST_STORAGE:
                if (granted) {
                    // With storage granted, photo creation is queued on the high-priority queue.
                    HighPriorityQueue.getInstance().enqueueTask(new PhotoCreatorWorker());
                } else {
                    if (isEmpty) {
                        PermissionUtil.showPermissionsAlertDialog(this,
                                Util.getString(R.string.permission_storage_denied_message) + " " +
                                        Util.getString(R.string.permission_settings_page_choose_permission));
                    } else {
                        PermissionUtil.showInfoSnackbar(this, container, R.string.permission_storage_denied_message,
                                PermissionUtil.REQUEST_STORAGE);
                    }
                }
                break;

            // contact permission request
            case PermissionUtil.REQUEST_CONTACT:
                if (granted) {
                    // With contacts granted, contacts are imported on the long-task queue and the
                    // device owner's details are fetched.
                    LongQueue.getInstance().enqueueTask(new ContactsImporter());
                    FetchUserDetailsFromDeviceUtil.fetchOwnerInfo(this);
                } else {
                    if (isEmpty) {
                        PermissionUtil.showPermissionsAlertDialog(this,
                                Util.getString(R.string.permission_contact_denied_message) + " " +
                                        Util.getString(R.string.permission_settings_page_choose_permission));
                    } else {
                        PermissionUtil.showInfoSnackbar(this, container, R.string.permission_contact_denied_message,
                                PermissionUtil.REQUEST_CONTACT);
                    }
                }
                break;

            // For the combined request, only the contact group is acted on here; the storage
            // result is only tracked above.
            case PermissionUtil.REQUEST_ALL:
                if (PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsContact())) {
                    FetchUserDetailsFromDeviceUtil.fetchOwnerInfo(this);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Sets the text and forces full opacity. The title is visible even with the app bar expanded,
     * until the next scroll to the fully expanded position hides it again.
     */
    public void setToolbarTitle(String title) {
        toolbarTitleStr = title;
        toolbarTitle.setText(title);
        if (toolbarTitle.getAlpha() != 1F) {
            toolbarTitle.setAlpha(1F);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        setToolBarTitleViewAlpha(appBarLayout, verticalOffset);
        setCoverViewAlpha(appBarLayout, verticalOffset);
    }

    /**
     * Acts only at the two ends of the scroll. With a range of 400, an offset of -400 shows the
     * page title, 0 clears and hides it, and -200 leaves it as it was. In edit mode it returns at
     * once so the selection count is not overwritten.
     */
    private void setToolBarTitleViewAlpha(AppBarLayout appBarLayout, int verticalOffset) {
        if (isEditable()) {
            return;
        }
        if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
            toolbarTitle.setAlpha(1.0f);
            toolbarTitle.setText(getPageTitle());
        } else if (verticalOffset == 0) {
            toolbarTitle.setAlpha(0.0f);
            toolbarTitle.setText("");
        }
    }

    /**
     * A new weak reference on each call lets callers reach the app bar without keeping it alive.
     */
    public WeakReference<AppBarLayout> getAppBar() {
        return new WeakReference<>(appBar);
    }

    /**
     * Fades the cover linearly until 95% of the range. With maxScroll 400, an offset of -190 gives
     * 190 / 380 = 0.5, so alpha 0.5. At -380 the ratio 380 / 400 reaches 0.95, so alpha becomes 0.
     */
    private void setCoverViewAlpha(AppBarLayout appBarLayout, int verticalOffset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        float absVerticalOffset = Math.abs(verticalOffset);
        float absOffset = Math.abs(verticalOffset);
        float percentage = (float) Math.abs(verticalOffset) / (maxScroll * PERCENTAGE_TO_HIDE_TITLE_DETAILS);
        if ((absVerticalOffset / (float) maxScroll) >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            coverView.setAlpha(0.0f);
        } else {
            coverView.setAlpha((1.0f - Math.min(percentage, 1.0f)));
        }

    }

    /**
     * removeGroup(0) clears the default-group items before inflating, so repeated invalidations do
     * not stack duplicate items. getMenu yields the empty menu until the friend has loaded.
     */
    protected void handleAllPhotosMenu(Menu menu, ActionBar ab) {

        menu.removeGroup(0);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(getMenu(), menu);
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.shoto_icon_defaul_left_back);
            ab.setTitle(getPageTitle());
        }
    }

    /**
     * Keeps the favourite item so setFavourites can change its icon later. The close icon replaces
     * the back arrow while items are selected.
     */
    protected void handleLongPressMenu(Menu menu, ActionBar ab) {

        menu.removeGroup(0);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(getLongPressOptionsMenu(), menu);
        favouriteMenu = menu.findItem(R.id.favourite);
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_close_blue);
        }
    }

    public MenuItem getFavouriteMenu() {
        return favouriteMenu;
    }

    protected int getMenu() {
        int menu;
        if (friend == null) {
            menu = R.menu.menu_empty;
        } else {
            menu = R.menu.menu_friend_profile;
        }
        return menu;
    }

    /**
     * Flips the favourite flag, then reads it back to choose the filled or outline icon. A null
     * asset changes nothing.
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
     * Menu precedence is activity tab, then edit mode, then the normal friend menu. Any
     * invalidateOptionsMenu call rebuilds it from these flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar ab = getSupportActionBar();
        if (allActivitiesTabIsOpened) {
            menu.removeGroup(0);
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(getAllActivitiesOptionsMenu(), menu);
            if (ab != null) {
                ab.setHomeAsUpIndicator(R.drawable.shoto_icon_defaul_left_back);
            }
        } else if (isEditable()) {
            handleLongPressMenu(menu, ab);
        } else {
            handleAllPhotosMenu(menu, ab);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Set<AssetInterface> selectedList = allPhotosListener.getSelectedList();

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

            // Only the first element returned by the selection's iterator is toggled, so with
            // several assets selected only one of them changes.
            case R.id.favourite:
                if (selectedList != null && !selectedList.isEmpty()) {
                    setFavourites(selectedList.iterator().next());
                } else {
                    ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                }
                return true;

            // Sharing is delegated to the fragment; in edit mode the following back step then
            // leaves selection mode.
            case R.id.share:
                AnalyticsLib.track("friendprofileshareicontap");
                allPhotosListener.handleShare();
                if (isEditable()) {
                    onBackPressed();
                }
                return true;
            case R.id.richMedia:
                showCreateRichMediaDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A friend and at least one photo are both required. With photos but no friend loaded, nothing
     * happens and no toast appears. Before opening the dialog, the fragment's full list is stored
     * in GlobalCache.
     */
    protected void showCreateRichMediaDialog() {

        if (allAssetsAreReceived) {
            Toast.makeText(this, Util.getString(R.string.cannot_create_rich_media_with_rec_photos), Toast.LENGTH_SHORT).show();
            return;
        }

        boolean isAssetAvailable = allPhotosListener != null &&
                allPhotosListener.getAllPhotosList().size() > 0;

        if (friend != null && isAssetAvailable) {

            if (allPhotosListener != null) {
                GlobalCache.getInstance().setAllAssets(allPhotosListener.getAllPhotosList());
            }

            CreateRichMediaDialog dialog = new CreateRichMediaDialog(this);
            dialog.setFriend(friend);
            dialog.setCallback(this::handleRichMediaCallback);
            dialog.show();
            AnalyticsLib.track("RM_IconTapped", new EventProperties("Type", Util.getString(R.string.friend_profile)));
        } else if (!isAssetAvailable) {
            ToastUtil.makeShortToast(Util.getString(R.string.no_photo_to_share_message));
        }

    }

    /**
     * Results that arrive after the activity has started finishing are dropped, so no snackbar is
     * shown on a closing screen.
     */
    protected void handleRichMediaCallback(boolean isSuccess) {
        if (isFinishing()) return;
        toggleRichMediaSnackbar(isSuccess);
    }

    protected void toggleRichMediaSnackbar(boolean isSuccess) {
    }

    /**
     * The full-screen theme is applied before super.onCreate and setContentView so the window is
     * built with it. setupIntent must run before setupViews because the pager adapter is created
     * with the intent's ids. getData runs after the views exist because its onPostExecute writes
     * to the cover, the toggle and the title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        makeFullScreen();
        super.onCreate(savedInstanceState);

        setContentView(getLayout());

        setupIntent();
        setupViews();
        getData();


        setSupportActionBar(toolbar);
        EventBus.getDefault().register(this);

        appBar.addOnOffsetChangedListener(this);

        // Client for the app indexing API; onStart connects it and onStop disconnects it.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    protected int getLayout() {
        return R.layout.activity_user_profile_view;
    }

    protected void makeFullScreen() {
        setTheme(R.style.FullScreen);
    }

    /**
     * The friend reference is cleared as the activity finishes.
     */
    @Override
    public void finish() {
        friend = null;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the options overlay, then leaves edit mode. Only a real exit cancels
        // the pending load and unregisters from EventBus here; onDestroy also unregisters.
        if (isOptionsViewVisible) {
            toggleOptionsView();
        } else if (isEditable()) {
            dismissEditableView();
        } else {
            if (getFriendTask != null) {
                getFriendTask.cancel(true);
            }
            super.onBackPressed();
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * Uses the friend's first name once loaded, otherwise the generic profile title.
     */
    protected String getPageTitle() {
        String pageTitle = Util.getString(R.string.title_user_profile);
        if (friend != null) {
            pageTitle = friend.getFirstName();
        }
        return pageTitle;
    }

    /**
     * Without extras the ids stay null and the flags keep their false defaults, so getData finds
     * neither a friend nor a contact. Missing keys fall back to null, false or 0.
     */
    protected void setupIntent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            friendId = bundle.getString(States.extras.friendId.value(), null);
            userId = bundle.getString(States.extras.userId.value(), null);
            contactId = bundle.getString(States.extras.contactId.value(), null);
            showShare = bundle.getBoolean(States.extras.showShare.value(), false);
            showRequest = bundle.getBoolean(States.extras.showRequest.value(), false);
            maxPhotoSelectCount = bundle.getInt(States.extras.photoCount.value(), 0);
            afterShareUrl = bundle.getString(States.extras.afterShareUrl.value(), null);
            forceShare = bundle.getBoolean(States.extras.forceShare.value(), false);
            AnalyticsLib.openedProfile(friendId);
            isFirstPass = true;
        }
    }

    protected void signalHidePhotosEvent() {
        AnalyticsLib.track("hidephoto", new EventProperties("medium", "profile view_l"));
    }

    protected void edit() {
    }

    protected String getUnformattedDate() {
        return "";
    }

    protected void showMapView() {
    }


    protected void showDownloadMenu() {
    }

    protected void setFilteredData() {
    }

    /**
     * Flips the overlay and always resets its inner panels to the main options list. Reopening it
     * after the sort or long-press panel therefore starts from the main list.
     */
    protected void toggleOptionsView() {
        isOptionsViewVisible = !isOptionsViewVisible;
        optionsView.setVisibility(isOptionsViewVisible ? View.VISIBLE : View.GONE);

        // Show the options menu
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
     * Changes only the panels inside the overlay, not the overlay itself. Closing the sort panel
     * brings back the main options. The long-press panel is hidden only when the main options
     * wrapper exists.
     */
    protected void toggleSortOptionsView() {

        isSortOptionsViewVisible = !isSortOptionsViewVisible;
        if (sortOptionsWrapper != null) {
            sortOptionsWrapper.setVisibility(isSortOptionsViewVisible ? View.VISIBLE : View.GONE);
        }

        // Show sort options and hide all options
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
     * Uses the same visibility flag as toggleOptionsView. A back press while this panel is open
     * closes the overlay through toggleOptionsView, which also switches the inner panel back to
     * the main list.
     */
    protected void toggleLongPressOptionsView() {
        isOptionsViewVisible = !isOptionsViewVisible;
        optionsView.setVisibility(isOptionsViewVisible ? View.VISIBLE : View.GONE);

        // Show long press options and hide other options.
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
     * The views are looked up before setupOptionMenu and setupTabs, which depend on them. The
     * toolbar's navigation icon follows the same layered back handling as the hardware back
     * button.
     */
    protected void inflateViews() {
        container = (ViewGroup) findViewById(R.id.container);
        appBar = (AppBarLayout) findViewById(R.id.appBar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbarTitle = (BaseTextView) findViewById(R.id.toolbarTitle);
        centeredLoadingScreen = findViewById(R.id.loadingScreen);
        coverView = (FriendProfileCoverView) findViewById(R.id.coverView);
        setupOptionMenu();

        tabView = findViewById(R.id.tabView);
        setupTabs();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The share button is optional in the layout and starts hidden, idle and active.
        matchedAlbumShareButton = (SpinnerButton) findViewById(R.id.matchedAlbumShareButton);
        if (matchedAlbumShareButton != null) {
            matchedAlbumShareButton.setTextSize(16);
            matchedAlbumShareButton.setText(Util.getString(R.string.share_and_get).toUpperCase());
            matchedAlbumShareButton.setBackgroundResource(R.drawable.button_blue_gradient_semi_rounded_reversed);
            matchedAlbumShareButton.setVisibility(View.GONE);
            matchedAlbumShareButton.stopLoading();
            matchedAlbumShareButton.activate();
            matchedAlbumShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner starts before shareAndRequestPhotos runs; if the screen is in
                    // edit mode, the back step then leaves selection mode.
                    matchedAlbumShareButton.startLoading();
                    SoundHelper.getInstance().playTap();
                    shareAndRequestPhotos();
                    if (isEditable()) {
                        onBackPressed();
                    }
                }
            });
        }
    }

    /**
     * Relies on setupWithViewPager having created one tab per adapter page, at positions 0 and 1.
     * Each gets a custom view with a title and a count badge, and both badges start hidden through
     * a count of 0.
     */
    public void setupTabs() {
        setViewPagerAdapter();
        TabLayout.Tab tabOne = tabView.getTabAt(0);
        LinearLayout tabTwo = (LinearLayout) LayoutInflater.from(UserProfileViewActivity.this).inflate(R.layout.tab_layout_album, tabView, false);
        TextView tab_title = (TextView) tabTwo.findViewById(R.id.tab_title);
        tabAllPhotosCount = (BaseTextView) tabTwo.findViewById(R.id.tv_count);
        tab_title.setText(Util.getString(R.string.all_photos));
        tabOne.setCustomView(tabTwo);


        TabLayout.Tab tabThree = tabView.getTabAt(1);
        LinearLayout tabFour = (LinearLayout) LayoutInflater.from(UserProfileViewActivity.this).inflate(R.layout.tab_layout_album, tabView, false);
        tab_title = (TextView) tabFour.findViewById(R.id.tab_title);
        tabActivitiesCount = (BaseTextView) tabFour.findViewById(R.id.tv_count);
        tab_title.setText(Util.getString(R.string.activity));
        tabThree.setCustomView(tabFour);

        updatePhotosCount(0);
        updateActivitiesCount(0);
    }

    /**
     * An offscreen limit of 2 keeps the pages next to the current one alive, so switching tabs
     * does not recreate the photos fragment or lose its selection.
     */
    protected void setViewPagerAdapter() {
        viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
        viewPager.setPagingEnabled(true);
        viewPagerAdapter = getPagerAdapter();
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(viewPagerAdapter);
        tabView.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentActiveTab = position;
                if (position == 1) {
                    allActivitiesTabIsOpened = true;
                    updateActivitiesCount(0);
                    markReadToAllNotifications();
                    tabSwitchEvent("albumactivitytab");
                    sendEventsCollectedByRecyclerViewItems();
                } else {
                    allActivitiesTabIsOpened = false;
                    updatePhotosCount(0);
                    tabSwitchEvent("allphotosactivitytab");
                }
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void tabSwitchEvent(String event) {

    }

    /**
     * Creates the adapter once with the ids known at that moment; later calls return the same
     * adapter, so ids that change later do not reach it.
     */
    protected FriendProfileFragmentAdapter getPagerAdapter() {
        if (viewPagerAdapter == null) {
            viewPagerAdapter = new FriendProfileFragmentAdapter(
                    getSupportFragmentManager(),
                    friendId,
                    contactId,
                    userId
            );
        }
        return viewPagerAdapter;
    }

    public int getCurrentActiveTab() {
        return currentActiveTab;
    }

    public void addEventsForActivityFragment(ActivityFragmentEventModal event) {
        activityFragmentEventModals.add(event);
    }

    /**
     * Sends and removes the head of the queue until it is empty, so each buffered event is tracked
     * once, in the order it was added.
     */
    public void sendEventsCollectedByRecyclerViewItems() {
        while (activityFragmentEventModals.size() > 0) {
            ActivityFragmentEventModal event = activityFragmentEventModals.get(0);
            AnalyticsLib.track(event.getEventName(), event.getEventProperties());
            activityFragmentEventModals.remove(0);
        }
    }

    /**
     * Returns the adapter's first page. Without an adapter it returns a new fragment that is not
     * attached to this screen.
     */
    protected AbstractFragment getFragmentForPhotos() {
        if (viewPagerAdapter != null) {
            return (AbstractFragment) viewPagerAdapter.getItem(0);

        } else {
            return new FriendProfileAllPhotosFragment();
        }
    }

    protected void markReadToAllNotifications() {
        EventBus.getDefault().post(new MarkReadToAllNotifications());
    }

    /**
     * A count of 0 hides the badge; any other value, including a negative one, is shown as its
     * number.
     */
    public void updateActivitiesCount(int count) {
        if (count == 0) {
            tabActivitiesCount.setVisibility(View.GONE);
        } else {
            tabActivitiesCount.setVisibility(View.VISIBLE);
            tabActivitiesCount.setText(String.valueOf(count));
        }
    }

    public void updatePhotosCount(int count) {
        if (count == 0) {
            tabAllPhotosCount.setVisibility(View.GONE);
        } else {
            tabAllPhotosCount.setVisibility(View.VISIBLE);
            tabAllPhotosCount.setText(String.valueOf(count));
        }
    }

    protected void shareAndRequestPhotos() {
    }

    protected Trip getTrip(Album tempAlbum) {
        if (tempAlbum != null) {
            return GlobalCache.getInstance().getTripForAlbum(tempAlbum.albumId);
        } else {
            return null;
        }
    }

    /**
     * setupOptionMenu also runs inside inflateViews. Running it again finds the same views and
     * sets the same listeners. The lambda then replaces optionsView's listener, and both versions
     * toggle the overlay. The loading screen started here is stopped by the fragment through
     * stopLoading.
     */
    protected void setupViews() {

        inflateViews();

        setupOptionMenu();

        isRequest = false;

        optionsView.setOnClickListener(v -> toggleOptionsView());

        resetElement();

        centeredLoadingScreen.startLoading();
    }

    /**
     * Runs on the background thread from getData. If the friend is still missing, it tries a
     * lookup by userId and then asks getAvatarFromApi for the avatar asset.
     */
    void prepareFriendAvatarObject() {

        // Check if not data available
        if (friend == null && userId != null) {
            friend = Friend.searchByOtherId(userId);
        }

        if (friend != null) {

            friendAvatarId = friend.getAvatarId();

            if (friendAvatarId != null) {

                friendAsset = getAvatarFromApi(friendAvatarId);
            }

        }

    }

    /**
     * Opens the avatar full screen only when its status is active or friend, or when it belongs to
     * the current user. The viewer gets a one-photo id list, an empty video list and the current
     * id. The asset list is stored in GlobalCache before the activity starts.
     */
    void openAvatarOnFullScreen() {

        if (friendAsset != null) {
            boolean reachable = friendAsset.getStatus().equals(States.status.active.value()) || friendAsset.getStatus().equals(States.status.statusFriend.value());
            boolean isSelfPic = friendAsset.getUserId().equals(Constants.user_id());
            if (reachable || isSelfPic) {
                List<AssetInterface> assets = new ArrayList<>();
                assets.add(friendAsset);

                List<String> photoIds = new ArrayList<>();

                List<String> videoIds = new ArrayList<>();

                photoIds.add(friendAvatarId);

                Intent zoomIntent = new Intent(this, SingleImageActivity.class);
                zoomIntent.putExtra(States.extras.photoIds.value(), photoIds.toArray(new String[photoIds.size()]));
                zoomIntent.putExtra(States.extras.videoIds.value(), videoIds.toArray(new String[videoIds.size()]));
                zoomIntent.putExtra(States.extras.currentPhotoId.value(), friendAsset.getAssetId());

                GlobalCache.getInstance().setSingleImageViewAssets(assets);
                startActivity(zoomIntent);
            }
        }

    }


    protected void hidePhotos(Set<AssetInterface> selectedList) {
        signalHidePhotosEvent();
        HideUtil.hideFiles(this, selectedList, this, true);
    }

    /**
     * Elevation is set only on API 21 and later, where setElevation exists. The three panels are
     * optional in the layout, but unfriend is used without a null check, so the layout must
     * contain it.
     */
    protected void setupOptionMenu() {

        optionsView = findViewById(R.id.optionsView);

        optionsWrapper = findViewById(R.id.optionsWrapper);
        // setup options
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (optionsWrapper != null) {
                optionsWrapper.setElevation(2);
            }
        }

        sortOptionsWrapper = findViewById(R.id.sortOptionsWrapper);
        // setup sort options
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

        optionsView.setOnClickListener(onClickListener);

        if (optionsButton != null) {
            optionsButton.setOnClickListener(onClickListener);
        }

        deletePhotosBtn = (BaseTextView) findViewById(R.id.deletePhotos);
        hidePhotosBtn = (BaseTextView) findViewById(R.id.hidePhotos);

        if (deletePhotosBtn != null) {
            deletePhotosBtn.setOnClickListener(onClickListener);
        }
        if (hidePhotosBtn != null) {
            hidePhotosBtn.setOnClickListener(onClickListener);
        }

        unfriend = (BaseTextView) findViewById(R.id.unfriend);
        // Each tap asks for the opposite of the current state: removal goes through confirmation
        // and adding applies at once.
        unfriend.setOnClickListener((View v) -> {
            toggleFriend(!isFriend);
        });
    }

    /**
     * Builds the message from a dynamic label, falling back to the string resource, with the
     * friend's first name as the user value.
     */
    void showAlreadyRequestedHUD(Friend friend) {
        if (friend != null) {
            DynamicLabel.Context context = new DynamicLabel.Context();
            String message = Util.getString(R.string.album_friend_already_requested_text);
            context.put("user", friend.getFirstName());
            ToastUtil.makeLongToast(new DynamicLabel("label:album:request:already_request:message", message, context).getBody());
        }
    }

    /**
     * Removal needs confirmation and reads the friend's first name, so friend must be loaded. The
     * confirming action is on the dialog's negative button, labelled yes, while the positive
     * button, labelled no, only dismisses.
     */
    protected void toggleFriend(Boolean state) {
        if (!state) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(new DynamicLabel("label:user_profile:alert:unconfirm", Util.getString(R.string.user_profile_alert_unconfirm), new DynamicLabel.Context("user", friend.getFirstName())).getBody())
                    .setPositiveButton(Util.getString(R.string.no), (dialog1, which) -> dialog1.dismiss())
                    .setNegativeButton(Util.getString(R.string.yes), (dialog1, which) -> {
                        dialog1.dismiss();
                        changeUserState(false);
                    }).create();

            dialog.show();
        } else {
            changeUserState(state);
        }
    }

    /**
     * The label and isFriend change before the background task runs. The task receives a weak
     * reference to this activity and sets the friend to active when adding, or hidden when
     * removing.
     */
    protected void changeUserState(Boolean state) {

        //Update elements
        isFriend = state;
        setupRemoveFriendOption(isFriend);

        States.status status = state ? States.status.active : States.status.hidden;
        new FriendStateTask(new WeakReference<>(this), friend, status)
                .executeOnExecutor(AsyncTaskExecutor.getExecutor());

    }

    public Boolean resetElement() {
        coverView.resetElement();
        return true;
    }

    /**
     * The background step loads the album and checks for an active share of it from the current
     * user to that friend; the check runs only while a friend is loaded. On the main thread, the
     * share-back dialog follows only when no share exists and no share or request dialog was asked
     * for.
     */
    protected void shareBackTask(String albumId, String friendId) {
        new VoidTask() {

            boolean isAlbumUnShared = false;

            @Override
            protected Void doInBackground(Void... params) {
                album = Album.searchByAlbumId(albumId);
                if (friend != null) {
                    isAlbumUnShared = !new Select().from(Share.class).where("AlbumId = ? AND OtherId = ? AND UserId = ? AND Status = ?", albumId, friendId, Constants.user_id(), States.status.active.value()).exists();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                boolean showShareBackDialogCondition = isAlbumUnShared && !(showShare || showRequest);

                if (showShareBackDialogCondition) {
                    showShareBackDialog();
                }
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Needs showReceived to be false and both the friend and the album loaded; the overlay is set
     * not to request photos.
     */
    protected void showShareBackDialog() {
        if (!showReceived) {
            if (friend != null && album != null) {
                List<Friend> friends = new ArrayList<>();
                friends.add(friend);
                PhotosSwapDialog shareBackOverlay = new PhotosSwapDialog(this, album, friends);
                shareBackOverlay.setShouldRequest(false);
                shareBackOverlay.slideUp();
            }
        }
    }

    @Override
    public void hiddenPhotoOnClick(final AssetInterface asset) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                shareBackTask(asset.getAlbumId(), asset.getUserId());
            }
        });

    }

    @Override
    public void handleSwapClick(String albumId, String friendId) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                shareBackTask(albumId, friendId);
            }
        });
    }

    /**
     * Lookup order: a friendId searches by id. A userId alone searches by other id, then falls
     * back to the temporary event friend stored in preferences. A contact is read only when no
     * friend was found and contactId is non-empty. All fields are written on the background thread
     * and read in onPostExecute on the main thread.
     */
    protected void getData() {
        getFriendTask = new VoidTask() {
            String locations = "";
            String friendName = "";

            @Override
            protected Void doInBackground(Void... voids) {


                if (friendId == null && userId != null) {
                    friend = Friend.searchByOtherId(userId);

                    if (friend == null) {
                        friend = PreferencesUtil.getTemporaryEventFriend(userId);
                    }

                } else if (friendId != null) {
                    friend = Friend.searchById(friendId);
                }

                if (friend == null && !TextUtils.isEmpty(contactId)) {
                    contact = Contact.searchById(contactId);
                }

                if (friend != null) {
                    isFriend = friend.status(States.status.active);
                    friendName = friend.getFirstName();
                }
                prepareFriendAvatarObject();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                resetElement();
                // Label chosen from isFriend, which keeps its default true when no friend was
                // found.
                if(isFriend){
                    unfriend.setText(Util.getString(R.string.user_profile_remove_friend));
                }else {
                    unfriend.setText(Util.getString(R.string.user_profile_add_friend));
                }
                if (friend != null) {
                    coverView.setUser(friend);
                    setToolbarTitle(friend.getFirstName());
                    setupRemoveFriendOption(isFriend);
                    // At most one dialog opens per load, with precedence forceShare, then
                    // showShare, then showRequest. Each flag is cleared after use, so a later
                    // reload through refreshFriend does not reopen it. The non-forced branches
                    // pass forceShare, which is false there.
                    if (forceShare) {
                        if(friend != null && !isFinishing()) {
                            friendShareDialog = new FriendShareDialog(UserProfileViewActivity.this, friend, maxPhotoSelectCount, afterShareUrl, forceShare);
                            friendShareDialog.slideUp();
                        }
                        forceShare = false;
                    } else if (showShare) {
                        if(friend != null && !isFinishing()) {
                            friendShareDialog = new FriendShareDialog(UserProfileViewActivity.this, friend, maxPhotoSelectCount, afterShareUrl, forceShare);
                            friendShareDialog.slideUp();
                        }
                        showShare = false;
                    } else if (showRequest) {
                        if(friend != null && !isFinishing()) {
                            friendShareDialog = new FriendShareDialog(UserProfileViewActivity.this, friend, maxPhotoSelectCount, afterShareUrl, forceShare);
                            friendShareDialog.slideUp();
                        }
                        showRequest = false;
                    }
                } else {
                    // With no friend, the cover shows the contact if one was found; otherwise it
                    // keeps the reset state.
                    if (contact != null) {
                        coverView.setContact(contact);
                    }
                }
                getFriendTask = null;
            }
        };
        getFriendTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    private void setupRemoveFriendOption(boolean isFriend) {
        if(isFriend){
            unfriend.setText(Util.getString(R.string.user_profile_remove_friend));
        }else {
            unfriend.setText(Util.getString(R.string.user_profile_add_friend));
        }
    }

    /**
     * Acts only when the event is about the friend shown, matched by otherId. It adopts the new
     * object and reloads through getData, which searches again using the intent's ids.
     */
    protected void refreshFriend(Friend friend) {
        if (this.friend != null && friend != null) {
            if (friend.otherId.equals(this.friend.otherId)) {
                this.friend = friend;
                this.friend.friendId = friend.friendId;
                getData();
            }
        }
    }

    public void onEvent(FriendStateChangedEvent event) {
        refreshFriend(event.getFriend());
    }

    public void onEvent(FriendRequestedEvent event) {
        refreshFriend(event.getFriend());
    }

    /**
     * Submitting the special event webpage closes this profile.
     */
    public void onEvent(SpecialEventWebpageSubmittedEvent event) {
        finish();
    }

    public void onEvent(UnreadActivitiesCountEvent event){
        updateActivitiesCount(event.getCount());
    }

    /**
     * Starts the app-indexing view action on the client connected here; onStop ends the same
     * action before disconnecting.
     */
    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "UserProfileView Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.brivora.shoto/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "UserProfileView Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.brivora.shoto/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * The share dialog is dismissed before the window goes away, and the EventBus registration
     * from onCreate is removed.
     */
    @Override
    protected void onDestroy() {
        // Destroy shareDialog if visible
        if ((friendShareDialog != null) && friendShareDialog.isShowing()) {
            friendShareDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Menu resources for the activity tab and for edit mode, read by onCreateOptionsMenu and
     * handleLongPressMenu.
     */
    protected int getAllActivitiesOptionsMenu() {
        return R.menu.menu_all_activities;
    }

    protected int getLongPressOptionsMenu() {
        return R.menu.menu_assets_editable;
    }

    /**
     * Shared click handler for the overlay and its buttons. Delete and hide need a non-empty
     * selection, otherwise a toast is shown. After either action the overlay is closed, and the
     * results come back through onFilesDeleted and onFilesHide.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.deletePhotos:
                    Set<AssetInterface> selectedList = getSelectedList();
                    if (selectedList != null && !selectedList.isEmpty()) {
                        SupportUtil.deleteFiles(UserProfileViewActivity.this, selectedList, UserProfileViewActivity.this);
                        toggleOptionsView();
                    } else {
                        ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                    }
                    break;
                case R.id.hidePhotos:

                    selectedList = getSelectedList();
                    if (selectedList != null && !selectedList.isEmpty()) {
                        hidePhotos(selectedList);
                        toggleOptionsView();
                    } else {
                        ToastUtil.makeLongToast(Util.getString(R.string.no_photos_selected_for_the_action));
                    }
                    break;
                case R.id.optionsView:
                    toggleOptionsView();
                    break;
                case R.id.action_back:
                    onBackPressed();
                    break;
            }
        }
    };
}
