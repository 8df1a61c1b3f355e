/*
 * Reuses the two-tab album pager with event-specific pages. The parent constructor calls this
 * override to fill its fragment list, so position 0 holds the event photos page and position 1 the
 * event activities page.
 */
package com.brivora.shoto.adapters.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivora.shoto.fragments.AlbumAllPhotosEventsFragment;
import com.brivora.shoto.fragments.activities.EventActivitiesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter implementation for personalized albums (all photos and activities).
 */

public class EventFragmentAdapter extends AlbumFragmentAdapter {

    public EventFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    protected List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new AlbumAllPhotosEventsFragment());
        fragments.add(new EventActivitiesFragment());

        return fragments;
    }
}
