/*
 * Supplies the eight photo-category tabs of a pager and builds a new fragment on every getItem
 * call according to the position constants. The base class remembers which instance the pager
 * attached at each position. The constants double as tab indices for callers, so their values,
 * COUNT and the switch in createFragment have to change together.
 */
package com.brivora.shoto.adapters.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivora.shoto.fragments.AllPhotosFragment;
import com.brivora.shoto.fragments.AllVideosFragment;
import com.brivora.shoto.fragments.CameraFragment;
import com.brivora.shoto.fragments.FavouritesFragment;
import com.brivora.shoto.fragments.OthersFragment;
import com.brivora.shoto.fragments.PeopleFragment;
import com.brivora.shoto.fragments.TripListFragment;
import com.brivora.shoto.fragments.WhatsappFragment;

/**
 * Adapter implementation for photos fragment.
 */

public class PhotosFragmentAdapter extends BaseFragmentStatePagerAdapter {
    public static final int TIMELINE_POS = 0;
    public static final int PEOPLE_POS = 1;
    public static final int TRIPS_POS = 2;
    public static final int VIDEOS_POS = 3;
    public static final int CAMERA_POS = 4;
    public static final int WHATSAPP_POS = 5;
    public static final int FAVOURITES_POS = 6;
    public static final int OTHERS_POS = 7;
    /**
     * Equals OTHERS_POS + 1. Adding a tab means raising this value and adding a case, or the new
     * position falls through to the default.
     */
    private final int COUNT = 8;
    private Bundle bundle;

    public PhotosFragmentAdapter(FragmentManager fm, Bundle bundle) {
        super(fm);
        this.bundle = bundle;
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    private Fragment createFragment(int position) {
        switch (position) {
            case TIMELINE_POS:
                return new AllPhotosFragment();
            case PEOPLE_POS:
                return new PeopleFragment();
            case TRIPS_POS:
                return new TripListFragment();
            case VIDEOS_POS:
                return new AllVideosFragment();
            case CAMERA_POS:
                return new CameraFragment();
            case WHATSAPP_POS:
                return new WhatsappFragment();
            case FAVOURITES_POS:
                return new FavouritesFragment();
            case OTHERS_POS:
                return new OthersFragment();
            // Reached only for positions outside 0..7, which the pager does not request because
            // getCount returns 8.
            default:
                return new Fragment();
        }
    }

    @Override
    public int getCount() {
        return COUNT;
    }
}
