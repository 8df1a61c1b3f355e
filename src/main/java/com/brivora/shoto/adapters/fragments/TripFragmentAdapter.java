/*
 * Reuses the two-tab album pager for trips, with the titles inherited. The parent constructor
 * calls this override to fill its list, so position 0 holds the trip photos page and position 1
 * the trip activities page.
 */
package com.brivora.shoto.adapters.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivora.shoto.fragments.AlbumAllPhotosTripsFragment;
import com.brivora.shoto.fragments.activities.TripActivitiesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter implementation for trips.
 */

public class TripFragmentAdapter extends AlbumFragmentAdapter {

    public TripFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    protected List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new AlbumAllPhotosTripsFragment());
        fragments.add(new TripActivitiesFragment());

        return fragments;
    }
}
