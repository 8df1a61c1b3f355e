/*
 * Supplies the two tabs of a friend profile pager: all photos and activity. The constructor stores
 * the friend, contact and user ids, then builds both fragments once. Each fragment gets its own
 * Bundle carrying the same three ids. getItem returns those prebuilt instances, and the titles are
 * resolved from string resources when the adapter is constructed.
 */
package com.brivora.shoto.adapters.fragments.friendProfile;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.brivora.shoto.R;
import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;

import java.util.ArrayList;
import java.util.List;

public class FriendProfileFragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * These positions are also the indices into fragments and tabTitles, so they must match the
     * add order in getFragments.
     */
    public static final int ALL_PHOTOS_POS = 0;
    public static final int ACTIVITIES_POS = 1;
    final int TABS_COUNT = 2;

    protected String[] tabTitles = { Util.getString(R.string.all_photos) , Util.getString(R.string.activity)};
    protected List<Fragment> fragments;
    String friendId;
    String contactId;
    String userId;

    public FriendProfileFragmentAdapter(FragmentManager fm, String friendId, String contactId, String userId) {
        super(fm);
        this.friendId = friendId;
        this.contactId = contactId;
        this.userId = userId;
        // Must run after the id fields are set, because getFragments copies them into the argument
        // bundles.
        fragments = getFragments ();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        switch (position) {
            case ALL_PHOTOS_POS:
            case ACTIVITIES_POS:
                f = fragments.get(position);
                break;
            // Any other position falls back to the all-photos fragment instead of failing.
            default:
                f = fragments.get(0);
                break;
        }
        return f;
    }

    protected List<Fragment> getFragments () {
        final List<Fragment> fragmentsList = new ArrayList<Fragment>();
        AbstractFragment allPhotos = new FriendProfileAllPhotosFragment();
        Bundle bundle = new Bundle();
        bundle.putString(States.extras.friendId.value(), friendId);
        bundle.putString(States.extras.contactId.value(), contactId);
        bundle.putString(States.extras.userId.value(), userId);
        allPhotos.setArguments(bundle);

        AbstractFragment activities = new FriendProfileActivitiesFragment();
        // A fresh Bundle keeps the two fragments' arguments separate.
        bundle = new Bundle();
        bundle.putString(States.extras.friendId.value(), friendId);
        bundle.putString(States.extras.contactId.value(), contactId);
        bundle.putString(States.extras.userId.value(), userId);
        activities.setArguments(bundle);

        fragmentsList.add(allPhotos);
        fragmentsList.add(activities);

        return fragmentsList;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // There is no bounds check: a position outside 0..1 throws ArrayIndexOutOfBoundsException.
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return TABS_COUNT;
    }
}
