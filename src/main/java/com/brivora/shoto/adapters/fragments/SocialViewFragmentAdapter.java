/*
 * Feeds a two-page pager with a likes page and a comments page for one asset. Both fragments are
 * created once, in the constructor, and reused. Each getItem call pushes the asset into the chosen
 * fragment, and for the comments page also the callback, before returning it.
 */
package com.brivora.shoto.adapters.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.brivora.shoto.fragments.social.SocialCommentsFragment;
import com.brivora.shoto.fragments.social.SocialUserLikesFragment;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.views.dialogs.social.SocialDialog;

import java.util.ArrayList;
import java.util.List;

public class SocialViewFragmentAdapter extends FragmentStatePagerAdapter {

    final int PAGE_COUNT = 2;
    /**
     * Index 0 holds the likes fragment and index 1 the comments fragment, and getItem casts by
     * those indices.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    AssetInterface asset;
    SocialDialog.SocialViewCallback socialViewCallback;


    public SocialViewFragmentAdapter(FragmentManager manager, AssetInterface asset, SocialDialog.SocialViewCallback socialViewCallback){
        super(manager);
        this.asset = asset;
        this.socialViewCallback = socialViewCallback;
        this.fragments.add(new SocialUserLikesFragment());
        this.fragments.add(new SocialCommentsFragment());
    }

    @Override
    public Fragment getItem(int i) {

        // Any index other than 1, including out-of-range ones, returns the likes page.
        if(i == 1) {
            SocialCommentsFragment fragment = (SocialCommentsFragment)fragments.get(1);
            fragment.setAsset(asset);
            fragment.setSocialViewCallback(socialViewCallback);
            return fragment;
        } else {
            SocialUserLikesFragment fragment = (SocialUserLikesFragment)fragments.get(0);
            fragment.setAsset(asset);
            return fragment;
        }


    }

    public List<Fragment> getFragments() {
        if (fragments.size() == 0) {
            fragments.add(new SocialCommentsFragment());
            fragments.add(new SocialUserLikesFragment());
        }
        // Returns the live list, so callers see and can change the same fragments that getItem
        // serves.
        return fragments;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
