/*
 * Shows one onboarding view per model in a ViewPager and builds plain views rather than fragments.
 * The page count comes from the list given to setModels, not from the count passed to the
 * constructor. setModels therefore has to run before any pages appear, and changing the models
 * after the pager has drawn needs notifyDataSetChanged. The context is held only weakly.
 */
package com.brivora.shoto.adapters.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.brivora.shoto.views.OnboardingView;
import com.brivora.shoto.views.dialogs.contextual.OnboardingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class OnBoardingFragmentAdapter extends PagerAdapter {
    int count = 0;
    OnboardingView onboardingView = null;
    List<OnboardingDialog.OnboardingModel> models = new ArrayList<>();
    WeakReference<Context> weakContext;


    /**
     * Passed to every page's setData together with its model and position.
     */
    int onnboardingType = 0;

    public OnBoardingFragmentAdapter(int count, WeakReference<Context> weakContext) {
        this.count = count;
        this.weakContext = weakContext;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key object is the page view itself, so removing it undoes the addView in
        // instantiateItem.
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        // When the context has been collected, no new view is built or added for this position.
        if (weakContext != null && weakContext.get() != null) {
            onboardingView = new OnboardingView(weakContext.get());
            container.addView(onboardingView);
            onboardingView.init(container);
            onboardingView.setData(models.get(position), onnboardingType, position);
        }

        return onboardingView;
    }

    public void setModels(List<OnboardingDialog.OnboardingModel> models, int onnboardingType) {
        this.models = models;
        this.onnboardingType = onnboardingType;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Holds because instantiateItem returns the page view itself as the key object.
        return view == (View) object;
    }
}
