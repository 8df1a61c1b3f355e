/*
 * Supplies five onboarding pages to a ViewPager, each an OnboardingCarouselView built for its page
 * index and added to the container when the pager asks for it.
 */
package com.brivora.shoto.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.brivora.shoto.onboarding.OnboardingCarouselView;

public class OnboardingCarouselAdapter extends PagerAdapter {
    final int COUNT = 5;
    Context context;

    public OnboardingCarouselAdapter(Context context) {
        this.context = context;
    }

    private ViewGroup createView(ViewGroup container, int position) {
        OnboardingCarouselView view = new OnboardingCarouselView(context);
        // The position is set before createView builds the page.
        view.setPosition(position);
        view.createView(container);
        return view;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // The page view itself is returned as the key object, which is why isViewFromObject can
        // compare by identity.
        ViewGroup pageView = createView(collection, position);
        collection.addView(pageView);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The key is cast to RelativeLayout, so page views must be RelativeLayout instances.
        collection.removeView((RelativeLayout) view);
    }

    @Override
    public int getCount() {
        return COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
