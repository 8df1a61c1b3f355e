/*
 * Pages between photos and albums tabs and builds a new fragment on each getItem call. When a
 * Bundle was given to the constructor, both fragments receive that same Bundle as their arguments.
 */
package com.brivora.shoto.adapters.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivora.shoto.fragments.AlbumsFragment;
import com.brivora.shoto.fragments.PhotosFragment;

/**
 * Adapter implementation for library fragment.
 */

public class LibraryFragmentAdapter extends BaseFragmentStatePagerAdapter {
    public static final int PHOTOS_POS = 0;
    public static final int ALBUMS_POS = 1;

    private final int COUNT = 2;
    private Bundle bundle;

    public LibraryFragmentAdapter(FragmentManager fm, Bundle bundle) {
        super(fm);
        this.bundle = bundle;
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    private Fragment createFragment(int position) {
        switch (position) {
            case PHOTOS_POS:
                PhotosFragment photosFragment = new PhotosFragment();
                // setArguments is skipped for a null bundle, so the fragment's getArguments then
                // returns null rather than an empty bundle.
                if (this.bundle != null)
                    photosFragment.setArguments(this.bundle);
                return photosFragment;
            case ALBUMS_POS:
                AlbumsFragment albumsFragment = new AlbumsFragment();
                if (this.bundle != null)
                    albumsFragment.setArguments(this.bundle);
                return albumsFragment;
            default:
                // Positions outside 0..1 get a plain Fragment. The base class casts every
                // instantiated page to AbstractFragment, so getCount must keep the pager within
                // range.
                return new Fragment();
        }
    }

    @Override
    public int getCount() {
        return COUNT;
    }
}
