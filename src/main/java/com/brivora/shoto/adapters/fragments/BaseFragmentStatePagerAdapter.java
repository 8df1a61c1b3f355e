/*
 * Records, per position, each fragment the pager instantiates, so subclasses and callers can fetch
 * the live instance with getFragment instead of creating another. Every page fragment must extend
 * AbstractFragment, because instantiateItem casts the result to it.
 */
package com.brivora.shoto.adapters.fragments;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.brivora.shoto.fragments.AbstractFragment;

import java.util.WeakHashMap;

public abstract class BaseFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    protected WeakHashMap<Integer, AbstractFragment> integerWeakHashMap = new WeakHashMap<>();


    public BaseFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public BaseFragmentStatePagerAdapter(FragmentManager fm, Bundle bundle) {
        super(fm);
    }


    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        AbstractFragment abstractFragment = (AbstractFragment) super.instantiateItem(viewGroup, position);
        // Overwrites any earlier entry for the same position, so the map tracks the most recent
        // instance.
        integerWeakHashMap.put(position, abstractFragment);
        return abstractFragment;
    }

    public AbstractFragment getFragment(int position) {
        // Returns null for a position that has not been instantiated through this adapter.
        return integerWeakHashMap.get(position);
    }

}
