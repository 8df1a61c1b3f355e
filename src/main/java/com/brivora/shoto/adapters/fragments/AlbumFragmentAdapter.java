/*
 * Pages between two tabs whose fragments are built once, in the constructor, so each getItem call
 * for a position returns the same instance. Subclasses change the pages by overriding
 * getFragments. Titles and the tab count stay fixed here, so an override should return two
 * fragments in the same order.
 */
package com.brivora.shoto.adapters.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.brivora.shoto.R;
import com.brivora.shoto.fragments.AlbumAllPhotosFragment;
import com.brivora.shoto.fragments.activities.ActivitiesFragment;
import com.brivora.shoto.lib.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter implementation for personalized albums.
 */

public class AlbumFragmentAdapter extends FragmentStatePagerAdapter {

    public static final int ALL_PHOTOS_POS = 0;

    public static final int ACTIVITIES_POS = 1;
    final int TABS_COUNT = 2;
    protected String[] tabTitles = {Util.getString(R.string.all_photos), Util.getString(R.string.activities)};
    protected List<Fragment> fragments;


    public AlbumFragmentAdapter(FragmentManager fm) {
        super(fm);
        // getFragments is called only here, so the pages are fixed for the adapter's whole life.
        fragments = getFragments();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case ALL_PHOTOS_POS:
                return fragments.get(position);
            case ACTIVITIES_POS:
                return fragments.get(position);
            default:
                // Any position other than 0 or 1 falls back to the first fragment instead of
                // throwing.
                return fragments.get(ALL_PHOTOS_POS);
        }
    }

    protected List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new AlbumAllPhotosFragment());
        fragments.add(new ActivitiesFragment());
        return fragments;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes the title array directly, so a position outside 0..1 throws
        // ArrayIndexOutOfBoundsException.
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return TABS_COUNT;
    }
}
