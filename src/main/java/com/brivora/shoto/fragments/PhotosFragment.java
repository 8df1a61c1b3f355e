package com.brivora.shoto.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.fragments.BaseFragmentStatePagerAdapter;
import com.brivora.shoto.adapters.fragments.PhotosFragmentAdapter;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.drag.DisableViewPagerEvent;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.views.NonSwipeableViewPager;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.tabs.BaseTabLayout;
import com.brivora.shoto.views.textViews.BaseTextView;

/**
 * Photos page of the library: a tab bar over a pager of the photo sections (all, people, places,
 * videos, camera, WhatsApp, favourites, others). AlbumsFragment reuses it with the album tabs.
 * The tabs are created from the pager, so setTabs only dresses them.
 */
public class PhotosFragment extends AbstractFragment {

    /**
     * Tab names under which PreferencesUtil keeps when a photos tab was last opened, by
     * PhotosFragmentAdapter position; null where the tab shows no new section.
     */
    private static final String[] GALLERY_TABS = {"all_photos", null, null, "videos", "camera", "whatsapp", null, null};
    private static final String[] TAB_ANALYTICS = {"All_tab", "People_tab", "Places_tab", "Videos_tab",
            "Camera_tab", "Whatsapp_tab", "Favourites_tab", "Others_tab"};

    protected BaseFragmentStatePagerAdapter adapter;
    protected BaseTabLayout tabView;
    protected NonSwipeableViewPager viewPager;
    protected int currentActiveTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_photos, container, false);
        tabView = rootView.findViewById(R.id.tabView);
        viewPager = rootView.findViewById(R.id.viewPager);
        viewPager.setPagingEnabled(true);

        createAdapter();
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        viewPager.setAdapter(adapter);
        // One tab per page; tapping a tab moves the pager.
        tabView.setupWithViewPager(viewPager);

        setTabs();
        setupData();
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    protected void createAdapter() {
        adapter = new PhotosFragmentAdapter(getChildFragmentManager(), getArguments());
    }

    protected void setupData() {
        tabView.setSelectedTabPosition(0, false);
    }

    protected void setTabs() {
        tabView.setTabMode(TabLayout.MODE_SCROLLABLE);
        String[] titles = getResources().getStringArray(R.array.photos_tabs);
        for (int i = 0; i < tabView.getTabCount() && i < titles.length; i++) {
            BaseTextView tabText = (BaseTextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout_gallery, tabView, false);
            tabText.setText(titles[i]);
            tabView.getTabAt(i).setCustomView(tabText);
        }

        tabView.setTabSelectionListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Edit mode does not carry across tabs.
                AbstractFragment currentFragment = getFragment(currentActiveTab);
                if (currentFragment != null && currentFragment.isEditable()) {
                    removeEditableView(currentFragment);
                }
                currentActiveTab = tab.getPosition();
                SoundHelper.getInstance().playTap();
                signalAnalytics(currentActiveTab);
                resetNewSection(currentActiveTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    protected void signalAnalytics(int newPosition) {
        if (newPosition >= 0 && newPosition < TAB_ANALYTICS.length) {
            AnalyticsLib.track(TAB_ANALYTICS[newPosition]);
        }
    }

    public void signalFirstTimeAnalytics() {
        signalAnalytics(viewPager.getCurrentItem());
    }

    /**
     * Opening a photos tab marks its assets as seen, so its "new" section empties on the next load.
     */
    protected void resetNewSection(int position) {
        if (adapter instanceof PhotosFragmentAdapter && position >= 0 && position < GALLERY_TABS.length
                && GALLERY_TABS[position] != null) {
            PreferencesUtil.setGalleryTabLastOpened(GALLERY_TABS[position], TimeUtil.getISODate());
        }
    }

    /**
     * Null for a page the pager has not created yet.
     */
    protected AbstractFragment getFragment(int position) {
        return adapter == null ? null : adapter.getFragment(position);
    }

    public AbstractFragment getActiveFragment() {
        return getFragment(viewPager.getCurrentItem());
    }

    public void showFragment(int position) {
        if (viewPager == null) {
            return;
        }
        viewPager.setCurrentItem(position);
        tabView.setSelectedTabPosition(position, false);
    }

    public void showPeople() {
        showFragment(PhotosFragmentAdapter.PEOPLE_POS);
    }

    public void showPlaces() {
        showFragment(PhotosFragmentAdapter.TRIPS_POS);
    }

    @Override
    public boolean isEditable() {
        AbstractFragment currentFragment = viewPager == null ? null : getActiveFragment();
        return currentFragment != null && currentFragment.isEditable();
    }

    /**
     * Back goes to the page shown (it leaves its edit mode).
     */
    @Override
    public boolean onBackPressed() {
        AbstractFragment currentFragment = viewPager == null ? null : getActiveFragment();
        return currentFragment == null || currentFragment.onBackPressed();
    }

    public LibraryFragment getLibraryFragment() {
        return (LibraryFragment) getParentFragment();
    }

    public BaseToolbar getToolbar() {
        return getLibraryFragment().getToolbar();
    }

    /**
     * Leaving edit mode runs the page's back handling, clears the library title and drops the
     * edit menu group.
     */
    protected void removeEditableView(AbstractFragment currentFragment) {
        currentFragment.onBackPressed();
        getLibraryFragment().setTitle("");
        getToolbar().getMenu().removeGroup(0);
    }

    /**
     * Re-runs onResume on every page that exists.
     */
    public void refreshFragments() {
        for (int i = 0; i < adapter.getCount(); i++) {
            AbstractFragment fragment = getFragment(i);
            if (fragment != null) {
                fragment.onResume();
            }
        }
    }

    public void removeEditables() {
        for (int i = 0; i < adapter.getCount(); i++) {
            AbstractFragment fragment = getFragment(i);
            if (fragment != null && fragment.isEditable()) {
                removeEditableView(fragment);
            }
        }
    }

    /**
     * Swiping between tabs stops while a page is selecting items.
     */
    public void onEvent(DisableViewPagerEvent event) {
        if (!event.isHidden()) {
            viewPager.setPagingEnabled(!event.isDisable());
        }
    }
}
