/*
 * Albums screen built on PhotosFragment's tab and pager machinery, filling in its hooks for three
 * album tabs. It creates an AlbumsFragmentAdapter from the fragment arguments, gives each of the
 * three tabs a custom label, and picks the starting tab from a "view" argument. Tab switches are
 * tracked and leave any child edit mode. Every exit from edit mode goes through
 * removeEditableView, which calls the child's onBackPressed, clears the library title and removes
 * menu group 0 from the toolbar. refreshFragments and removeEditables apply the same step to each
 * child that exists.
 */
package com.brivora.shoto.fragments;

import android.graphics.Typeface;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.adapters.fragments.AlbumsFragmentAdapter;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.views.actionBars.BaseToolbar;
import com.brivora.shoto.views.textViews.BaseTextView;

public class AlbumsFragment extends PhotosFragment {

    @Override
    protected void signalAnalytics(int newPosition) {
        if (newPosition == 0) {
            AnalyticsLib.track("Smartalbum_tab");
        } else if (newPosition == 1) {
            AnalyticsLib.track("Myalbum_tab");
        } else if (newPosition == 2) {
            AnalyticsLib.track("Sharedalbum_tab");
        }
    }

    @Override
    protected AbstractFragment getFragment(int position) {
        return adapter.getFragment(position);
    }

    @Override
    protected void createAdapter() {
        // The adapter receives this fragment's arguments, so the same Bundle also drives
        // setupData.
        adapter = new AlbumsFragmentAdapter(getChildFragmentManager(), getArguments());
    }

    @Override
    protected void setupData() {
        // A "view" of "events" or "attend_event" moves both the pager and the tab view to tab 2. A
        // missing value or any other value selects only tab 0 in the tab view, without moving the
        // pager.
        if (getArguments() != null) {
            String from = getArguments().getString("view", "");
            if (from != null && ("events".equals(from) || "attend_event".equals(from))) {
                viewPager.setCurrentItem(2);
                tabView.setSelectedTabPosition(2, false);
            } else {
                tabView.setSelectedTabPosition(0, false);
            }
        } else {
            tabView.setSelectedTabPosition(0, false);
        }
    }

    @Override
    protected void setTabs() {
        // Scrollable mode lets the three custom labels keep their natural width. Each label is
        // inflated against tabView without being attached, then set as the tab's custom view, so
        // tabs 0 to 2 must already exist.
        tabView.setTabMode(TabLayout.MODE_SCROLLABLE);
        TabLayout.Tab tabLabel = tabView.getTabAt(0);
        BaseTextView smartAlbumsTabView = (BaseTextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout_gallery, tabView, false);
        smartAlbumsTabView.setText(Util.getString(R.string.smart_albums));
        tabLabel.setCustomView(smartAlbumsTabView);

        tabLabel = tabView.getTabAt(1);
        BaseTextView myAlbumsTabView = (BaseTextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout_gallery, tabView, false);
        myAlbumsTabView.setText(Util.getString(R.string.my_albums));
        tabLabel.setCustomView(myAlbumsTabView);

        tabLabel = tabView.getTabAt(2);
        BaseTextView sharedAlbumsTabView = (BaseTextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout_gallery, tabView, false);
        sharedAlbumsTabView.setText(Util.getString(R.string.shared_albums));
        tabLabel.setCustomView(sharedAlbumsTabView);

        tabView.setTabSelectionListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ((TimelineActivity) getActivity()).toggleBottomTabView(false);
                boolean isEditable = false;
                AbstractFragment currentFragment = getFragment(currentActiveTab);
                // The edit state of the tab being left is read before currentActiveTab changes,
                // because getFragment(currentActiveTab) must still point at the old tab.
                if (currentFragment != null && currentFragment.isEditable()) {
                    isEditable = true;
                    removeEditableView(currentFragment);
                }
                currentActiveTab = tab.getPosition();
                SoundHelper.getInstance().playTap();
                currentFragment = getFragment(currentActiveTab);
                // If the old tab was in edit mode, the newly selected tab's fragment also goes
                // through removeEditableView, whether or not that fragment is editable.
                if (currentFragment != null && isEditable) {
                    removeEditableView(currentFragment);
                }

                resetNewSection(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Only the smart albums label is bolded, matching the default selection of tab 0.
        smartAlbumsTabView.setTypeFace(getContext(), Typeface.BOLD);
    }

    @Override
    protected void removeEditableView(AbstractFragment currentFragment) {
        // Backing out of the child ends its edit mode. The shared title and toolbar menu group 0
        // are then reset, because edit mode changes them.
        currentFragment.onBackPressed();
        getLibraryFragment().setTitle("");
        ((BaseToolbar) getActivity().findViewById(R.id.toolbar)).getMenu().removeGroup(0);
    }

    @Override
    public void refreshFragments() {
        // Calls onResume directly on each child the adapter has created, so each reloads its
        // content. Missing children are skipped.
        Fragment smartAlbumsFragment = getFragment(AlbumsFragmentAdapter.SMART_ALBUM_POS);
        if (smartAlbumsFragment != null) {
            smartAlbumsFragment.onResume();
        }
        Fragment myAlbumsFragment = getFragment(AlbumsFragmentAdapter.MY_ALBUM_POS);
        if (myAlbumsFragment != null) {
            myAlbumsFragment.onResume();
        }
        Fragment sharedAlbumsFragment = getFragment(AlbumsFragmentAdapter.SHARED_ALBUM_POS);
        if (sharedAlbumsFragment != null) {
            sharedAlbumsFragment.onResume();
        }
    }

    @Override
    public void removeEditables() {
        // Each of the three children is checked on its own, so every one that is in edit mode
        // leaves it.
        AbstractFragment currentFragment = getFragment(AlbumsFragmentAdapter.SMART_ALBUM_POS);
        if (currentFragment != null && currentFragment.isEditable()) {
            removeEditableView(currentFragment);
        }
        currentFragment = getFragment(AlbumsFragmentAdapter.MY_ALBUM_POS);
        if (currentFragment != null && currentFragment.isEditable()) {
            removeEditableView(currentFragment);
        }
        currentFragment = getFragment(AlbumsFragmentAdapter.SHARED_ALBUM_POS);
        if (currentFragment != null && currentFragment.isEditable()) {
            removeEditableView(currentFragment);
        }
    }


}
