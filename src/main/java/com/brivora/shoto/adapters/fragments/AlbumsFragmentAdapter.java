/*
 * Supplies three album tabs to a pager and builds a new fragment on each getItem call. The base
 * class records the instances the pager actually attaches, so callers can reach them by position.
 */
package com.brivora.shoto.adapters.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivora.shoto.fragments.MyAlbumsFragment;
import com.brivora.shoto.fragments.SharedAlbumsFragment;
import com.brivora.shoto.fragments.SmartAlbumsFragment;

/**
 * Adapter implementation for album fragment.
 */

public class AlbumsFragmentAdapter extends BaseFragmentStatePagerAdapter {
    public static final int SMART_ALBUM_POS = 0;
    public static final int MY_ALBUM_POS = 1;
    public static final int SHARED_ALBUM_POS = 2;
    private final int COUNT = 3;
    private Bundle bundle;

    public AlbumsFragmentAdapter(FragmentManager fm, Bundle bundle) {
        super(fm);
        this.bundle = bundle;
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    /**
     * Cases follow the public position constants. Anything outside 0..2 gets an empty plain
     * Fragment, and getCount keeps the pager inside that range.
     */
    private Fragment createFragment(int position) {
        switch (position) {
            case SMART_ALBUM_POS:
                return new SmartAlbumsFragment();
            case MY_ALBUM_POS:
                return new MyAlbumsFragment();
            case SHARED_ALBUM_POS:
                return new SharedAlbumsFragment();
            default:
                return new Fragment();
        }
    }

    @Override
    public int getCount() {
        // Must stay in step with the three position constants above.
        return COUNT;
    }
}
