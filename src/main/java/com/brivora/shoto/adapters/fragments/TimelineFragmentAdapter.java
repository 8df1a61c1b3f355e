/*
 * Pages between library, feed and profile tabs. createFragment first asks the base class for the
 * instance already attached at the position and builds a new one only when none is recorded. A new
 * library page receives the constructor's bundle as arguments and posts a LibraryFragmentToolTip
 * event on the default bus.
 */
package com.brivora.shoto.adapters.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.fragments.LibraryFragment;
import com.brivora.shoto.fragments.ShotoFeedFragment;
import com.brivora.shoto.fragments.social.ProfileFragmentNew;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.tooltip.LibraryFragmentToolTip;

/**
 * Adapter implementation for timeline fragment.
 */

public class TimelineFragmentAdapter extends BaseFragmentStatePagerAdapter {

    public static final int LIBRARY_POS = 0;
    public static final int FEED_POS = 1;
    public static final int ME_POS = 2;
    /**
     * Lies outside the 0..COUNT-1 range that the pager requests.
     */
    public static final int REMINDERS = 4;
    public static final int COUNT = 3;
    Bundle bundle;

    public TimelineFragmentAdapter(FragmentManager fm, Bundle bundle) {
        super(fm);
        this.bundle = bundle;
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    private Fragment createFragment(int position) {
        // Reusing the tracked instance avoids building a second fragment for a position the pager
        // has already attached. Null means the position has not been instantiated yet, or its
        // entry has been collected.
        AbstractFragment fragment = getFragment(position);
        if (fragment != null) {
            return fragment;
        }
        if (position == FEED_POS) {
            return getUiFragment(position);
        } else if (position == LIBRARY_POS) {
            Fragment libraryFragment = getUiFragment(position);
            if (bundle != null) {
                libraryFragment.setArguments(bundle);
            }

            // Posted each time a new library fragment is built, not when a tracked one is reused.
            EventBus.getDefault().post(new LibraryFragmentToolTip());
            return libraryFragment;
        } else if (position == ME_POS) {
            return getUiFragment(position);
        } else {
            // Positions other than 0, 1 and 2 fail here instead of returning a blank page.
            throw new IllegalArgumentException("Invalid position");
        }
    }

    public Fragment getUiFragment(int position) {
        switch (position) {
            case FEED_POS:
                return new ShotoFeedFragment();
            case ME_POS:
                return new ProfileFragmentNew();
            default:
                break;
        }
        // Library is the default, so any position not matched above, including LIBRARY_POS, yields
        // a LibraryFragment.
        return new LibraryFragment();
    }

    @Override
    public int getCount() {
        return COUNT;
    }
}
