/*
 * Hosts a two-page library screen of photos and albums, with a collapsing app bar that holds a
 * large tab strip and a small tab strip. The pager and both strips are kept in sync from any of
 * them: a page change or a tab tap updates the other two. The app bar's scroll offset drives the
 * cross-fade between the strips, and tells every created page whether the bar counts as collapsed.
 * A chain of one-at-a-time tooltips walks through albums, people, trips and events tips, skipping
 * those already recorded in preferences. The fragment registers with the EventBus when its view is
 * built and unregisters when the view is destroyed.
 */
package com.brivora.shoto.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.fenchtose.tooltip.Tooltip;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.brivora.shoto.AbstractAppCompatActivity;
import com.brivora.shoto.CreateEventNativeActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.fragments.LibraryFragmentAdapter;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.TimelineTabItemsCountChangedEvent;
import com.brivora.shoto.lib.eventbus.events.drag.DisableViewPagerEvent;
import com.brivora.shoto.lib.util.DoubleUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.MyPopupMenu;
import com.brivora.shoto.views.NonSwipeableViewPager;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.dialogFragments.SearchDialog;
import com.brivora.shoto.views.dialogs.CreateAlbumDialog;
import com.brivora.shoto.views.dialogs.bottomsheet.CreateRichMediaDialog;
import com.brivora.shoto.views.tabs.BaseTabLayout;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.brivora.shoto.views.toolTips.ToolTipSmallView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class LibraryFragment extends AbstractFragment {
    /**
     * View references are filled in onCreateView, so they are null before it runs and after the
     * view is torn down.
     */
    BaseToolbar toolbar;
    BaseTextView actionBarTitle;
    View create;
    View search;
    AppBarLayout appBar;
    CoordinatorLayout coordinator;
    BaseTabLayout tabView;
    BaseTabLayout tabViewSmall;
    NonSwipeableViewPager viewPager;
    ViewGroup rootView;
    Context context;
    AlphaBaseText hideBtn;
    LibraryFragmentAdapter adapter;
    CollapsingToolbarLayout collapsingToolbar;
    /**
     * True only when the app bar is fully collapsed, that is when the scrolled fraction equals 1;
     * it chooses which strip's albums tab anchors the delayed tooltip post.
     */
    boolean showingSmallTab = false;
    boolean shouldShowToolTip = true;
    /**
     * Delay in milliseconds passed to postDelayed before showToolTip runs.
     */
    long tooltipDelay = 150;
    float oldOffset = 0;
    /**
     * Last page chosen through the pager or either tab strip.
     */
    int currentActiveTab = 0;
    Tooltip tooltip;
    /**
     * showToolTip returns early while all four of these counts are zero.
     */
    int albumCount;
    int peopleCount;
    int tripsCount;
    int eventsCount;
    /**
     * Which tip showToolTip is on: 0 albums, 1 people, 2 trips, 3 events. It matches the order of
     * tooltipTitles and of the preference flags.
     */
    private int tipIndex = 0;
    private AtomicBoolean firedFirstEvent = new AtomicBoolean(false);
    /**
     * Tip texts looked up when the fragment is constructed and indexed by tipIndex, so their order
     * must stay in step with the preference checks in showToolTip.
     */
    private String[] tooltipTitles = new String[]{
            Util.getString(R.string.tip_albums),
            Util.getString(R.string.tip_people),
            Util.getString(R.string.tip_trips),
            Util.getString(R.string.tip_events)
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Shows tips only when the fragment is both marked visible to the user and actually on
        // screen; any other case cancels them.
        if (isVisibleToUser && isVisible()) {
            shouldShowToolTip = true;
            TabLayout.Tab tab;
            // The anchor tab comes from whichever strip is currently showing, so the delayed post
            // runs on a view that is laid out.
            if (showingSmallTab)
                tab = tabViewSmall.getTabAt(LibraryFragmentAdapter.ALBUMS_POS);
            else
                tab = tabView.getTabAt(LibraryFragmentAdapter.ALBUMS_POS);
            shouldShowToolTip = true;

            // The albums tab's custom view only supplies the handler and the delay; showToolTip
            // itself picks the anchor view.
            if (tab != null)
                tab.getCustomView().postDelayed(this::showToolTip, tooltipDelay);
        } else {
            shouldShowToolTip = false;
            stopToolTip();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates with the container's context, so this expects a non-null container.
        rootView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_library, container, false);

        coordinator = rootView.findViewById(R.id.coordinatorLayout);
        collapsingToolbar = rootView.findViewById(R.id.collapsingToolbar);
        toolbar = rootView.findViewById(R.id.toolbar);
        actionBarTitle = rootView.findViewById(R.id.actionBarTitle);
        hideBtn = rootView.findViewById(R.id.hideBtn);
        search = rootView.findViewById(R.id.search);
        create = rootView.findViewById(R.id.create);

        search.setOnClickListener(v -> {
            SearchDialog dialog = new SearchDialog();
            Bundle bundle = new Bundle();
            // Searches albums and envelopes but not friends.
            bundle.putBoolean("search_albums", true);
            bundle.putBoolean("search_envelopes", true);
            bundle.putBoolean("search_friends", false);
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), "Search in Library");
        });

        create.setOnClickListener(v -> {
            Context wrapper = new ContextThemeWrapper(requireActivity(), R.style.CustomPopupTheme);

            MyPopupMenu popup = new MyPopupMenu(wrapper, create);
            try {
                // Looks through the fields declared on MyPopupMenu's own class for one named
                // mPopup, then calls setForceShowIcon(true) on its value through reflection so
                // that menu items show their icons.
                Field[] fields = popup.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popup);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                .getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod(
                                "setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }

            popup.getMenuInflater().inflate(R.menu.menu_create_album_event, popup.getMenu());
            // Each menu item opens its own flow: an album dialog, the native event activity, or
            // the rich media sheet. Every click counts as handled.
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.action_create_album:
                        CreateAlbumDialog dialog = new CreateAlbumDialog(requireContext(), null);
                        dialog.slideUp();
                        break;

                    case R.id.action_create_event:
                        Intent intent = new Intent(requireContext(), CreateEventNativeActivity.class);
                        requireContext().startActivity(intent);
                        break;

                    case R.id.action_create_special_media:
                        showCreateRichMediaDialog();
                        break;

                }
                return true;
            });
            popup.show();
        });

        viewPager = rootView.findViewById(R.id.viewPager);
        viewPager.setPagingEnabled(true);
        adapter = new LibraryFragmentAdapter(getChildFragmentManager(), getArguments());
        // A limit of count minus one keeps every page alive once it has been created, so
        // adapter.getFragment can reach all pages for the delegation methods below.
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        viewPager.setAdapter(adapter);

        viewPager.requestDisallowInterceptTouchEvent(true);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping mirrors the page onto both strips, so the three stay in agreement.
                currentActiveTab = position;
                tabViewSmall.setSelectedTabPosition(position, false);
                tabView.setSelectedTabPosition(position, false);
                signalFirstTimeAnalytics();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        appBar = rootView.findViewById(R.id.appBar);
        tabView = rootView.findViewById(R.id.tabView);
        tabViewSmall = rootView.findViewById(R.id.tabViewSmall);

        // setTabs dereferences both strips, so it must run after they are found. setupData then
        // selects the first tab on each.
        setTabs();
        setupData();
        // Needs the host activity to be an AbstractAppCompatActivity, because setupActionbar casts
        // to it.
        setupActionbar();
        // Paired with the unregister call in onDestroyView, so events reach this fragment only
        // while its view exists.
        EventBus.getDefault().register(this);

        // A listener to be called when a offset changed event occurs.
        // This is called to add a listener for all the appBarLayout scroll events
        appBar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, verticalOffset) -> {
            // While a page is in edit mode, the strips keep their current alpha and the pages are
            // not told about offset changes.
            if (isEditable())
                return;
            // Fraction of the scroll range used so far. For example, an offset of -20 in a range
            // of 200 gives 0.1.
            float percentVisble = Math.abs(verticalOffset) / (float) layout.getTotalScrollRange();

            // Threshold, in percent of the scroll range, where the strips start to swap.
            float delayPercent = 10;

            float realPercent = 0;

            // calculate the realPercent based on the delayPercent to show the collapsing animation
            if (delayPercent != 0)
                realPercent = (Math.abs(verticalOffset) / (layout.getTotalScrollRange() * delayPercent / 100));

            // Uses DoubleUtil.isEqualTo to compare with 1, which only happens at full collapse.
            showingSmallTab = DoubleUtil.isEqualTo(percentVisble, 1);

            // Past the threshold the small strip fades in as realPercent - 1, reaching alpha 1 at
            // 20% of the range, while the large strip's value drops as 1 - realPercent. Below the
            // threshold the large strip is fully shown and the small strip is hidden.
            if (percentVisble >= delayPercent / 100) {
                tabViewSmall.setAlpha(realPercent - 1);
                tabView.setAlpha(1 - realPercent);
            } else {
                tabViewSmall.setAlpha(0);
                tabView.setAlpha(1);
            }
            // Pages count as collapsed from the 10% threshold on, not only at full collapse.
            sendAppBarOffsetEvent(percentVisble >= delayPercent / 100);
        });

        // Puts a fresh AppBarLayout.Behavior on the bar whenever it has layout params. The cast
        // assumes the bar sits directly in a CoordinatorLayout.
        if (appBar.getLayoutParams() != null)
            ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).setBehavior(new AppBarLayout.Behavior());

        // Raises the search and create buttons above the other views in their parent.
        search.bringToFront();
        create.bringToFront();

        return rootView;
    }

    /**
     * The dialog's result goes back through handleRichMediaCallback.
     */
    protected void showCreateRichMediaDialog() {
        CreateRichMediaDialog dialog = new CreateRichMediaDialog(getContext());
        dialog.setCallback(this::handleRichMediaCallback);
        dialog.show();
    }

    protected void handleRichMediaCallback(boolean created) {
        // The callback can arrive after the host activity is gone or finishing, and in that case
        // no UI is touched.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        toggleRichMediaSnackbar(created);
    }

    private void sendAppBarOffsetEvent(boolean isCollapsed) {
        // Notifies every page the adapter has created so far; pages not yet built are skipped.
        for (int i = 0; i < adapter.getCount(); i++) {
            AbstractFragment fragment = adapter.getFragment(i);
            if (fragment != null)
                fragment.isAppBarCollapsed(isCollapsed);
        }
    }

    @Override
    public boolean isEditable() {
        // Assumes page 0 is a PhotosFragment and page 1 an AlbumsFragment. A page the adapter has
        // not created yet is not in edit mode. This is called from the app bar offset listener.
        PhotosFragment photosFragment = (PhotosFragment) adapter.getFragment(LibraryFragmentAdapter.PHOTOS_POS);
        AlbumsFragment albumsFragment = (AlbumsFragment) adapter.getFragment(LibraryFragmentAdapter.ALBUMS_POS);
        return (photosFragment != null && photosFragment.isEditable()) || (albumsFragment != null && albumsFragment.isEditable());
    }


    public void signalFirstTimeAnalytics() {
        // The first step tracks only the tab event; the second forwards the first-time signal to
        // the current page's fragment.
        signalAnalytics(viewPager.getCurrentItem());

        PhotosFragment photosFragment = (PhotosFragment) adapter.getFragment(viewPager.getCurrentItem());
        if (photosFragment != null)
            photosFragment.signalFirstTimeAnalytics();

    }

    protected void signalAnalytics(int position) {
        // Only the photos and albums positions are tracked; other positions send nothing.
        if (position == LibraryFragmentAdapter.PHOTOS_POS) {
            AnalyticsLib.track("Photos_tab");
        } else if (position == LibraryFragmentAdapter.ALBUMS_POS) {
            AnalyticsLib.track("Albums_tab");
        }
    }

    /**
     * Setup the Actionbar.
     */
    protected void setupActionbar() {
        ((AbstractAppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AbstractAppCompatActivity) getActivity()).getSupportActionBar();

        // disables the back button for the actionbar
        if (ab != null) {
            // Turns off the up and home affordances while keeping the title, because the library
            // is a top-level screen.
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setHomeButtonEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Sets the tabs for the Gallery which seperates it between photos and albums.
     */
    public void setTabs() {
        // Tab positions follow insertion order, photos first and albums second. The other methods
        // index these strips with the adapter's position constants.
        tabView.setTabMode(TabLayout.MODE_SCROLLABLE);
        final TabLayout.Tab photosTab = tabView.newTab();
        final BaseTextView photosTabView = (BaseTextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout_gallery, tabView, false);
        photosTabView.setTextSize(30);
        photosTabView.setText(Util.getString(R.string.photos_c));
        photosTab.setCustomView(photosTabView);

        tabView.addTab(photosTab);

        final TabLayout.Tab albumsTab = tabView.newTab();
        final BaseTextView albumsTabView = (BaseTextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout_gallery, tabView, false);
        albumsTabView.setTextSize(30);
        albumsTabView.setText(Util.getString(R.string.albums_c));
        albumsTab.setCustomView(albumsTabView);

        tabView.addTab(albumsTab);

        // A tap moves the pager, mirrors the choice onto the small strip, plays a tap sound, and
        // takes the photos page out of edit mode.
        tabView.setTabSelectionListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentActiveTab = tab.getPosition();
                viewPager.setCurrentItem(currentActiveTab);
                tabViewSmall.setSelectedTabPosition(currentActiveTab, false);
                SoundHelper.getInstance().playTap();

                AbstractFragment photosFragment = adapter.getFragment(LibraryFragmentAdapter.PHOTOS_POS);

                /* When a tab is selected, remove the editable view of the photos tab */
                if (photosFragment != null && photosFragment.isEditable()) {
                    removeEditableView(photosFragment);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Photos starts bold because setupData selects the first tab.
        photosTabView.setTypeFace(getContext(), Typeface.BOLD);

        // The minor tab bar shown when the app bar is collapsed
        tabViewSmall.setTabMode(TabLayout.MODE_FIXED);
        final TabLayout.Tab photosTab2 = tabViewSmall.newTab();
        final BaseTextView photosTabView2 = (BaseTextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout_gallery, tabViewSmall, false);
        photosTabView2.setText(" " + Util.getString(R.string.photos_c) + " ");
        photosTab2.setCustomView(photosTabView2);

        tabViewSmall.addTab(photosTab2);

        final TabLayout.Tab albumsTab2 = tabViewSmall.newTab();
        final BaseTextView albumsTabView2 = (BaseTextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout_gallery, tabViewSmall, false);
        albumsTabView2.setText(" " + Util.getString(R.string.albums_c) + " ");
        albumsTab2.setCustomView(albumsTabView2);

        tabViewSmall.addTab(albumsTab2);

        // Same flow as the large strip's listener, but it mirrors onto the large strip instead.
        tabViewSmall.setTabSelectionListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentActiveTab = tab.getPosition();
                viewPager.setCurrentItem(currentActiveTab);
                tabView.setSelectedTabPosition(currentActiveTab, false);
                SoundHelper.getInstance().playTap();

                AbstractFragment photosFragment = adapter.getFragment(LibraryFragmentAdapter.PHOTOS_POS);

                /* When a tab is selected, remove the editable view of the photos tab */
                if (photosFragment != null && photosFragment.isEditable()) {
                    removeEditableView(photosFragment);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        photosTabView2.setTypeFace(getContext(), Typeface.BOLD);
    }

    public BaseToolbar getToolbar(){
        return toolbar;
    }

    protected void showSearch() {
        // Shows search only when storage permission is granted; before onCreateView the null check
        // skips it.
        boolean hasPermissionStorage = PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsStorage());

        if (search != null) {
            if (hasPermissionStorage)
                search.setVisibility(View.VISIBLE);
            else
                search.setVisibility(View.GONE);
        }
    }

    protected void showCreate() {
        // Same permission rule as showSearch, applied to the create button.
        boolean hasPermissionStorage = PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsStorage());

        if (create != null) {
            if (hasPermissionStorage)
                create.setVisibility(View.VISIBLE);
            else
                create.setVisibility(View.GONE);
        }
    }

    protected AppBarLayout getAppBar() {
        return appBar;
    }

    protected void stopAppBarScrolling() {
        // Hides both strips, then collapses the bar without animation.
        tabViewSmall.setVisibility(View.GONE);
        tabView.setVisibility(View.GONE);
        appBar.setExpanded(false, false);
        appBar.setActivated(false);
    }

    protected void startAppBarScrolling() {
        tabView.setVisibility(View.VISIBLE);
        // The small strip comes back fully transparent. The offset listener sets its real alpha on
        // the next offset change.
        tabViewSmall.setAlpha(0);
        tabViewSmall.setVisibility(View.VISIBLE);
        appBar.setActivated(true);
        appBar.setExpanded(true, false);

    }

    protected void hideSearch() {
        search.setVisibility(View.GONE);
    }

    protected void hideCreate() {
        create.setVisibility(View.GONE);
    }

    protected void showTabView() {
        tabView.setVisibility(View.VISIBLE);
        tabViewSmall.setAlpha(0);
        tabViewSmall.setVisibility(View.VISIBLE);
    }

    protected void hideTabView() {
        tabViewSmall.setVisibility(View.GONE);
        tabView.setVisibility(View.GONE);
    }

    protected void showHideBtn() {
        hideBtn.setVisibility(View.VISIBLE);
    }

    protected void hideHideBtn() {
        hideBtn.setVisibility(View.GONE);
    }

    /**
     * Does nothing in this class; it is the hook reached from handleRichMediaCallback.
     */
    protected void toggleRichMediaSnackbar(boolean shouldShow){

    }

    public void setOnHideClickListener(View.OnClickListener listener) {
        // A null listener leaves any existing click handler in place.
        if (listener != null)
            hideBtn.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        // Safe to call before the view exists; the title is simply not set.
        if (actionBarTitle != null)
            actionBarTitle.setText(title);
    }


    /**
     * Remove the editable mode in case the user selected it the other fragment in the viewPager
     */
    private void removeEditableView(AbstractFragment fragmentAbstract) {
        // Leave the editable mode of the fragment and reset the title
        fragmentAbstract.onBackPressed();
        setTitle("");
        // hide the options menu
        toolbar.getMenu().removeGroup(0);
    }

    /**
     * Refreshes the photos and albums tabs.
     */
    public void refreshFragments() {
        // Each page is refreshed only if the adapter has already created it.
        PhotosFragment photosFragment = (PhotosFragment) adapter.getFragment(LibraryFragmentAdapter.PHOTOS_POS);
        if (photosFragment != null)
            photosFragment.refreshFragments();

        AlbumsFragment albumsFragment = (AlbumsFragment) adapter.getFragment(LibraryFragmentAdapter.ALBUMS_POS);
        if (albumsFragment != null)
            albumsFragment.refreshFragments();

    }

    public void removeEditables() {
        // Clears edit state on each created page, the same way refreshFragments delegates.
        PhotosFragment photosFragment = (PhotosFragment) adapter.getFragment(LibraryFragmentAdapter.PHOTOS_POS);
        if (photosFragment != null)
            photosFragment.removeEditables();

        AlbumsFragment albumsFragment = (AlbumsFragment) adapter.getFragment(LibraryFragmentAdapter.ALBUMS_POS);

        if (albumsFragment != null)
            albumsFragment.removeEditables();
    }

    protected void setupData() {

        // Starts both strips on the first tab to match the pager's initial page.
        tabView.setSelectedTabPosition(0, false);
        tabViewSmall.setSelectedTabPosition(0, false);
    }

    protected void showPhotos(int type, boolean editable) {
        // Returns when the view is not built yet or there are no pages.
        if (tabView == null || adapter.getCount() <= 0) {
            return;
        }

        // Moves the pager and both strips first, then picks the sub-view of type type inside the
        // photos page.
        viewPager.setCurrentItem(LibraryFragmentAdapter.PHOTOS_POS);
        tabView.setSelectedTabPosition(LibraryFragmentAdapter.PHOTOS_POS, false);
        tabViewSmall.setSelectedTabPosition(LibraryFragmentAdapter.PHOTOS_POS, false);
        PhotosFragment photosFragment = (PhotosFragment) adapter.getFragment(LibraryFragmentAdapter.PHOTOS_POS);
        if (photosFragment != null) {
            photosFragment.showFragment(type);
            // Edit mode is set on the sub-fragment that showFragment(type) chose, so type must
            // name a sub-fragment that photosFragment.getFragment resolves.
            if (editable)
                photosFragment.getFragment(type).setEditable(editable);
        }

    }

    protected void showAlbums(int type, boolean isAlbum) {
        if (tabView == null || adapter.getCount() <= 0) {
            return;
        }

        // Same order as showPhotos, but for the albums page; no edit mode is applied here.
        viewPager.setCurrentItem(LibraryFragmentAdapter.ALBUMS_POS);
        tabView.setSelectedTabPosition(LibraryFragmentAdapter.ALBUMS_POS, false);
        tabViewSmall.setSelectedTabPosition(LibraryFragmentAdapter.ALBUMS_POS, false);

        AlbumsFragment albumsFragment = (AlbumsFragment) adapter.getFragment(LibraryFragmentAdapter.ALBUMS_POS);
        if (albumsFragment != null) {
            albumsFragment.showFragment(type);
        }

    }

    public AbstractFragment getActiveFragment() {
        if (adapter != null) {
            // For the photos page this returns its inner active fragment rather than the page
            // itself. Before onCreateView it returns null.
            AbstractFragment returnFragment = adapter.getFragment(viewPager.getCurrentItem());
            if (returnFragment instanceof PhotosFragment)
                return ((PhotosFragment) returnFragment).getActiveFragment();
            else
                return returnFragment;
        } else {
            return null;
        }
    }

    public void showPeople() {
        if (adapter != null) {
            // Switches to the photos page before delegating; the instanceof check also covers a
            // page not yet created.
            viewPager.setCurrentItem(LibraryFragmentAdapter.PHOTOS_POS);
            AbstractFragment returnFragment = adapter.getFragment(LibraryFragmentAdapter.PHOTOS_POS);
            if (returnFragment instanceof PhotosFragment) {
                ((PhotosFragment) returnFragment).showPeople();
            }
        }
    }

    public void showPlaces() {
        if (adapter != null) {
            // Mirrors showPeople, but opens the places view.
            viewPager.setCurrentItem(LibraryFragmentAdapter.PHOTOS_POS);
            AbstractFragment returnFragment = adapter.getFragment(LibraryFragmentAdapter.PHOTOS_POS);
            if (returnFragment instanceof PhotosFragment) {
                ((PhotosFragment) returnFragment).showPlaces();
            }
        }
    }

    public void onEvent(TimelineTabItemsCountChangedEvent event) {
        // prevent tab not initialize.
        if (tabView == null)
            return;
        // The work is handed to ThreadUtil.postToUiThread, and visibility is checked again when it
        // runs, because the fragment may have been hidden meanwhile.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible() && getUserVisibleHint()) {
                    TabLayout.Tab tab;
                    if (showingSmallTab)
                        tab = tabViewSmall.getTabAt(LibraryFragmentAdapter.ALBUMS_POS);
                    else
                        tab = tabView.getTabAt(LibraryFragmentAdapter.ALBUMS_POS);
                    shouldShowToolTip = true;

                    if (tab != null)
                        tab.getCustomView().postDelayed(() -> showToolTip(), tooltipDelay);
                }
            }
        });
    }

    public void showToolTip() {
        // Every call restarts from the albums tip, and the preference checks below then skip tips
        // already seen.
        tipIndex = 0;

        boolean hasPermissionStorage = false;
        // A permission check that throws is reported and counts as not granted.
        try {
            hasPermissionStorage = PermissionUtil.isPermissionsGranted(getActivity(), PermissionUtil.getPermissionsStorage());
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        // user has not given storage permission, hence does not need to be notified of tips
        if (!hasPermissionStorage) {
            return;
        }

        // Anchor views for the four tips, indexed by tipIndex.
        View[] views = new View[]{
                tabView.getChildAt(0),
                tabView.getChildAt(1),
                tabView.getChildAt(2),
                tabView.getChildAt(3)
        };

        boolean albumTipShown = PreferencesUtil.getGalleryAlbumTipShown();
        boolean peopleTipShown = PreferencesUtil.getGalleryPeopleTipShown();
        boolean tripsTipShown = PreferencesUtil.getGalleryTripsTipShown();
        boolean eventsTipShown = PreferencesUtil.getGalleryEventsTipShown();
        // user does not need to be shown any tips
        if (!shouldShowToolTip)
            return;

        // return if no library events and albums are there
        if (albumCount == 0
                && peopleCount == 0
                && tripsCount == 0
                && eventsCount == 0)
            return;


        // Walks past tips already recorded as shown. For example, with albums and people seen and
        // trips not, tipIndex goes 0 to 1 to 2 and the trips tip is shown. If all four are seen,
        // the method returns at the events check.
        if (tipIndex == 0 && albumTipShown) {
            tipIndex = 1;
        }

        if (tipIndex == 1 && peopleTipShown) {
            tipIndex = 2;
        }
        if (tipIndex == 2 && tripsTipShown) {
            tipIndex = 3;
        }
        if (tipIndex == 3 && eventsTipShown) {
            return;
        }

        if (tipIndex == 4) {
            tipIndex = 0;
            return;
        }

        // fail-safe return
        if (tooltip != null) {
            return;
        }

        tooltip = getTipBuilder(views[tipIndex], getTooltipView(tipIndex), rootView, R.color.tool_tip)
                .withListener(() -> {

                    // Dismisses the tip, records the current tipIndex as seen, then calls
                    // showToolTip again so the next unseen tip follows. Any index other than 0, 1
                    // or 2 is recorded as the events tip.
                    if (tooltip != null) {
                        tooltip.dismiss();
                        tooltip = null;
                        // remember that the user has seen the tip
                        if (tipIndex == 0) {
                            PreferencesUtil.setGalleryAlbumTipShown(true);
                        } else if (tipIndex == 1) {
                            PreferencesUtil.setGalleryPeopleTipShown(true);
                        } else if (tipIndex == 2) {
                            PreferencesUtil.setGalleryTripsTipShown(true);
                        } else {
                            PreferencesUtil.setGalleryEventsTipShown(true);
                        }
                        showToolTip();
                    }
                }).show();
    }

    private void stopToolTip() {
        // Also blocks any delayed showToolTip posts that are still pending, because they return
        // once shouldShowToolTip is false.
        shouldShowToolTip = false;
        if (tooltip != null) {
            tooltip.dismiss();
            tooltip = null;
        }
    }

    /**
     * This forms the layout information of the tool tip
     */
    protected View getTooltipView(int index) {
        ToolTipSmallView toolTipSmallView = new ToolTipSmallView(getActivity());
        toolTipSmallView.setTitle(tooltipTitles[index]);
        // The button dismisses the current tooltip directly. Unlike the builder's listener, it
        // neither clears the tooltip field nor records the tip as seen.
        toolTipSmallView.setButtonClickListener(v -> {
            if (tooltip != null) {
                tooltip.dismiss();
            }
        });
        return toolTipSmallView;
    }

    public void onEvent(DisableViewPagerEvent event){
        // Events flagged as hidden are ignored; otherwise paging is turned off when the event asks
        // to disable it and turned back on when it does not.
        if(!event.isHidden()){
            LogUtil.controlledLog("onEvent, DisableViewPagerEvent  isDisable:"+event.isDisable());

            viewPager.setPagingEnabled(!event.isDisable());
        }

    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes away, balancing the register call in onCreateView.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The context is kept only when the host is an AppCompatActivity; otherwise the field
        // stays as it was.
        if (context instanceof AppCompatActivity) {
            this.context = context;
        }
    }
}
