/*
 * Shows another user's photos in a two-tab pager, themes and all photos, where the viewer can
 * select photos and share them; the user id comes from the intent extras and is passed to the
 * pager adapter. Each tab's fragment registers itself through setThemesListener or
 * setAllPhotosListener. Every selection, edit and share action goes to the listener that matches
 * currentActiveTab, which the page-change listener keeps in step with the visible page. Selection
 * callbacks from the fragments drive the "N selected" title, the select-all label and the share
 * button. Back leaves edit mode before it closes the screen, and a completed share notification
 * posted on the event bus also closes it.
 */
package com.brivora.shoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.brivora.shoto.adapters.fragments.friendProfile.FriendProfileAllPhotosFragment;
import com.brivora.shoto.adapters.fragments.friendProfile.FriendProfileSharePhotosFragmentAdapter;
import com.brivora.shoto.interfaces.AllPhotosFriendProfileFragmentListener;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.share.SendShareNotificationCompletedEvent;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.NonSwipeableViewPager;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.Set;

/**
 * Implements the fragment callbacks so both tabs can report selection, deletion, empty state and
 * paging changes to one shared toolbar.
 */
public class UserProfileSharePhotosActivity extends AbstractAppCompatActivity implements FriendProfileAllPhotosFragment.FriendProfileCallbacks {

    protected NonSwipeableViewPager viewPager;
    BaseTextView title;
    BaseAppCompatImageView imageBack;
    AlphaBaseText selectAll;
    SpinnerButton shareBtn;

    /**
     * Zero is the themes tab and any other index is the all-photos tab, as decided by
     * getActivePhotosListener.
     */
    int currentActiveTab = 0;

    /**
     * Both listeners stay null until the matching fragment registers, so every use first checks
     * getActivePhotosListener for null.
     */
    AllPhotosFriendProfileFragmentListener themesListener;
    AllPhotosFriendProfileFragmentListener allPhotosListener;
    private TabLayout tabView;
    BaseTextView tabThemesCount;
    BaseTextView tabAllPhotosCount;

    protected FriendProfileSharePhotosFragmentAdapter viewPagerAdapter;
    /**
     * Starts at -1, which isEditableFilter accepts, so selection updates are shown by default.
     */
    protected int currentFilterType = -1;

    String userId= null;
    String notificationId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window being created.
        makeFullScreen();

        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        // Must run before setupViews, because the pager adapter built there needs userId.
        setupIntent();
        setupViews();

        // Unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode, hides the selection title and unlocks paging;
        // outside edit mode it closes the activity.
        if(isEditable() && getActivePhotosListener() != null){
            getActivePhotosListener().setEditable(false);
            title.setAlpha(0f);
            toggleViewPager(true);
        } else {
            super.onBackPressed();
        }
    }

    private AllPhotosFriendProfileFragmentListener getActivePhotosListener(){
        if(currentActiveTab == 0){
            return themesListener;
        } else {
            return allPhotosListener;
        }

    }

    protected void makeFullScreen() {
        setTheme(R.style.FullScreen);
    }

    protected void setupIntent() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Without extras, userId stays null and the adapter is built with null.
            userId = bundle.getString(States.extras.userId.value(), null);
            notificationId = bundle.getString(States.extras.notificationId.value(), null);
        }
    }

    protected void inflateViews() {
        title = findViewById(R.id.title);
        imageBack = findViewById(R.id.image_back);
        tabView = findViewById(R.id.tabView);
        selectAll = findViewById(R.id.selectAll);
        shareBtn = findViewById(R.id.shareBtn);

        // Hidden until onAssetsSelected has a count to show.
        title.setAlpha(0f);

        selectAll.setOnClickListener(view -> {
            if (getActivePhotosListener() != null) {
                // A non-empty selection makes this button act as deselect, which goes through the
                // same path as back; an empty one selects every photo in the active tab.
                boolean isDeSelect = getActivePhotosListener().getSelectedList().size() > 0;

                if(isDeSelect){
                    onBackPressed();
                    selectAll.setText(Util.getString(R.string.select_all));
                } else {
                    getActivePhotosListener().selectAllPhotos(true);
                    selectAll.setText(Util.getString(R.string.deselect_all));
                }
            }
        });

        imageBack.setOnClickListener(view -> {
            onBackPressed();
        });

        shareBtn.setTextSize(15);
        shareBtn.stopLoading();
        shareBtn.activate();
        shareBtn.setBackgroundResource(R.drawable.button_blue_gradient);
        shareBtn.setTextColor(Util.getColor(R.color.white));
        shareBtn.setText(Util.getString(R.string.share));
        // Acts only in edit mode: the spinner starts, the active fragment shares, and edit mode
        // ends. The finished share arrives later as SendShareNotificationCompletedEvent.
        shareBtn.setOnClickListener(view -> {
            SoundHelper.getInstance().playTap();
            if(isEditable() && getActivePhotosListener() != null){
                shareBtn.startLoading();
                getActivePhotosListener().handleShare();
                getActivePhotosListener().setEditable(false);
            }
        });
        // Stays hidden until onAssetsSelected sees at least one selected asset.
        shareBtn.setVisibility(View.GONE);
    }

    protected void setupViews() {
        // Views must be looked up first, because setupTabs uses tabView.
        inflateViews();
        setupTabs();
    }

    public void setupTabs() {
        // The adapter must be attached and linked to tabView before getTabAt(0) and getTabAt(1)
        // return tabs, so this call comes first; it relies on the adapter having at least two
        // pages.
        setViewPagerAdapter();

        // Set the custom view for the themes tab and the all photos tab
        TabLayout.Tab tab = tabView.getTabAt(0);
        LinearLayout tabLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_layout_album, tabView, false);
        TextView tabTextView = tabLayout.findViewById(R.id.tab_title);
        tabThemesCount = tabLayout.findViewById(R.id.tv_count);
        tabTextView.setText(Util.getString(R.string.themes));
        tab.setCustomView(tabLayout);

        tab = tabView.getTabAt(1);
        tabLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tab_layout_album, tabView, false);
        tabTextView = tabLayout.findViewById(R.id.tab_title);
        tabAllPhotosCount = tabLayout.findViewById(R.id.tv_count);
        tabTextView.setText(Util.getString(R.string.all_photos));
        tab.setCustomView(tabLayout);

        // A zero count hides both badges until the fragments report real numbers.
        updateThemesCount(0);
        updatePhotosCount(0);
    }

    protected void setViewPagerAdapter() {
        viewPager = findViewById(R.id.viewPager);
        viewPager.setPagingEnabled(true);
        viewPagerAdapter = getPagerAdapter();
        // With two pages, a limit of 2 keeps both fragments alive when the tabs switch.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(viewPagerAdapter);
        tabView.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Only page selection matters: it keeps the routing in getActivePhotosListener
                // aligned with the visible tab.
                currentActiveTab = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Builds the adapter once with the current userId and reuses it on later calls.
     */
    protected FriendProfileSharePhotosFragmentAdapter getPagerAdapter() {
        if (viewPagerAdapter == null) {
            viewPagerAdapter = new FriendProfileSharePhotosFragmentAdapter(getSupportFragmentManager(), userId);
        }
        return viewPagerAdapter;
    }

    public int getCurrentActiveTab() {
        return currentActiveTab;
    }


    /**
     * Zero hides the badge; a count of 5, for example, shows "5".
     */
    public void updateThemesCount(int count) {
        if(count == 0){
            tabThemesCount.setVisibility(View.GONE);
        } else {
            tabThemesCount.setVisibility(View.VISIBLE);
            tabThemesCount.setText(String.valueOf(count));
        }
    }

    public void updatePhotosCount(int count) {
        if(count == 0){
            tabAllPhotosCount.setVisibility(View.GONE);
        } else {
            tabAllPhotosCount.setVisibility(View.VISIBLE);
            tabAllPhotosCount.setText(String.valueOf(count));
        }
    }


    /**
     * When no listener is registered yet, this returns a new empty SetNotifier instead of null.
     */
    protected Set<AssetInterface> getSelectedList() {
        Set<AssetInterface> assets = new SetNotifier<>();
        if (getActivePhotosListener() != null) {
            assets = getActivePhotosListener().getSelectedList();
        }
        return assets;
    }

    protected boolean isEditable() {
        if (getActivePhotosListener() != null) {
            return getActivePhotosListener().isEditable();
        }
        return false;
    }

    /**
     * Leaves edit mode in the active tab and unlocks swiping between tabs.
     */
    protected void dismissEditableView() {
        if (getActivePhotosListener() != null) {
            getActivePhotosListener().setEditable(false);
            viewPager.setPagingEnabled(true);
        }
    }

    /**
     * Deletion and hiding take the same route: the active fragment refreshes through onFilesHide,
     * then back leaves edit mode.
     */
    @Override
    public void onFilesDeleted() {
        if (getActivePhotosListener() != null) {
            getActivePhotosListener().onFilesHide();
        }
        onBackPressed();
    }

    @Override
    public void onFilesHide() {
        if (getActivePhotosListener() != null) {
            getActivePhotosListener().onFilesHide();
        }
        onBackPressed();
    }

    /**
     * The update is posted to the UI thread and re-reads the selection from the active listener
     * rather than using the passed set. For example, 3 selected items show "3 " plus the selected
     * string, switch the label to deselect all and show the share button.
     */
    @Override
    public void onAssetsSelected(Set<AssetInterface> assets) {
        if (isEditableFilter()) {
            ThreadUtil.postToUiThread(() -> {
                Set<AssetInterface> assetList = getActivePhotosListener().getSelectedList();
                if (assetList != null && isEditable()) {
                    String text = assetList.size() + " " + Util.getString(R.string.selected);
                    title.setText(text);
                    if (title.getAlpha() != 1.0f) {
                        title.setAlpha(1f);
                    }
                    if (assetList.size() > 0) {
                        selectAll.setText(Util.getString(R.string.deselect_all));
                        shareBtn.setVisibility(View.VISIBLE);
                    } else {
                        shareBtn.setVisibility(View.GONE);
                    }
                }
            });

        }
    }

    @Override
    public void updateAllPhotosAreReceived(boolean allPhotosAreReceived) {

    }

    @Override
    public void showEmptyView(boolean show) {
        // An empty view hides the tabs and locks paging so the user cannot swipe to the other tab.
        tabView.setVisibility(show ? View.GONE : View.VISIBLE);
        viewPager.setPagingEnabled(!show);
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
    public void stopLoading() {

    }

    @Override
    public void toggleViewPager(boolean enable) {
        viewPager.setPagingEnabled(enable);
    }

    /**
     * Filter types 2 and 5 and above are rejected, which makes onAssetsSelected ignore selection
     * changes.
     */
    protected boolean isEditableFilter() {
        return currentFilterType == -1
                || currentFilterType == 0
                || currentFilterType == 1
                || currentFilterType == 3
                || currentFilterType == 4;
    }

    public void setThemesListener(AllPhotosFriendProfileFragmentListener themesListener) {
        this.themesListener = themesListener;
    }

    public void setAllPhotosListener(AllPhotosFriendProfileFragmentListener allPhotosListener) {
        this.allPhotosListener = allPhotosListener;
    }

    public void setShareBtnText(String shareBtnText) {
        shareBtn.setText(shareBtnText);
    }

    /**
     * Posted to the UI thread because it calls onBackPressed, which touches views. The share
     * button has already left edit mode, so this back press normally closes the screen.
     */
    public void onEvent(SendShareNotificationCompletedEvent event){
        ThreadUtil.postToUiThread(this::onBackPressed);
    }

    protected int getLayout(){
        return R.layout.dialog_friend_profile_share_photos;
    }
}
