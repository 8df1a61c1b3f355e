/*
 * Pager adapter with two tabs, themes at position 0 and all photos at position 1. Both fragments
 * are built once in the constructor and receive the same userId argument.
 */
package com.brivora.shoto.adapters.fragments.friendProfile;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;

import java.util.ArrayList;
import java.util.List;

public class FriendProfileSharePhotosFragmentAdapter extends FragmentStatePagerAdapter {

    public static final int THEMES_POS = 0;
    public static final int ALL_PHOTOS_POS = 1;

    protected String[] tabTitles;
    protected List<Fragment> fragments;
    final int TABS_COUNT = 2;
    String otherId;

    public FriendProfileSharePhotosFragmentAdapter(FragmentManager fm, String otherId) {
        super(fm);
        this.tabTitles = new String[] {
                Util.getString(R.string.themes),
                Util.getString(R.string.all_photos)
        };
        this.otherId = otherId;
        // otherId must be assigned before this call, because getFragments copies it into each
        // fragment's arguments.
        fragments = getFragments();
    }

    @Override
    public Fragment getItem(int position) {

        switch (position)
        {
            case THEMES_POS:
                // getItem returns these stored instances instead of creating new fragments on each
                // call.
                return fragments.get(position);
            case ALL_PHOTOS_POS:
                return fragments.get(position);
            default:
                // Any position other than 0 or 1 falls back to the themes fragment.
                return fragments.get(THEMES_POS);
        }
    }

    protected List<Fragment> getFragments() {
        List<Fragment> sectionFragmentList = new ArrayList<Fragment>();
        Fragment themesFragment = new FriendProfileSharePhotosThemesFragment();
        Bundle args1 = new Bundle();
        args1.putString(States.extras.userId.value(), otherId);
        themesFragment.setArguments(args1);

        Fragment allPhotosFragment = new FriendProfileSharePhotosAllPhotosFragment();
        Bundle args2 = new Bundle();
        // Both fragments read userId from this key in initControls.
        args2.putString(States.extras.userId.value(), otherId);
        allPhotosFragment.setArguments(args2);

        sectionFragmentList.add(themesFragment);
        sectionFragmentList.add(allPhotosFragment);
        return sectionFragmentList;
    }

    @Override
    public int getCount() {
        return TABS_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // There is no fallback here, so position must be 0 or 1.
        return tabTitles[position];
    }

}
