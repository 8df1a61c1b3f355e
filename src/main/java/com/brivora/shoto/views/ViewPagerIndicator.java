package com.brivora.shoto.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.brivora.shoto.interfaces.PageSelectedCallback;

/**
 * A row of dots, one per page of a BaseViewPager or BaseRecyclerViewPager, with the current page's
 * dot in the selected colour. A BaseViewPager moves the selection itself; for a
 * BaseRecyclerViewPager the caller calls setSelected. Tapping a dot selects it and tells the
 * PageSelectedCallback.
 */
public class ViewPagerIndicator extends LinearLayout {

    int selectedColor = Color.WHITE;
    int unselectedColor = 0x80FFFFFF;
    int selected = 0;
    PageSelectedCallback pageSelectedCallback;
    ViewPager viewPager;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setSelected(position);
        }
    };

    public ViewPagerIndicator(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setup(BaseViewPager pager) {
        if (viewPager != null) viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager = pager;
        pager.addOnPageChangeListener(pageChangeListener);
        buildDots(pager.getAdapter() == null ? 0 : pager.getAdapter().getCount(), pager.getCurrentItem());
    }

    public void setup(BaseRecyclerViewPager pager) {
        buildDots(pager.getAdapter() == null ? 0 : pager.getAdapter().getItemCount(), Math.max(0, pager.getCurrentPosition()));
    }

    /** Colours are resource ids. */
    public void setSelectedColor(int colorRes) {
        selectedColor = ContextCompat.getColor(getContext(), colorRes);
        setSelected(selected);
    }

    public void setUnselectedColor(int colorRes) {
        unselectedColor = ContextCompat.getColor(getContext(), colorRes);
        setSelected(selected);
    }

    public void setPageSelectedCallback(PageSelectedCallback callback) {
        this.pageSelectedCallback = callback;
    }

    public void setSelected(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            ((GradientDrawable) getChildAt(i).getBackground()).setColor(i == position ? selectedColor : unselectedColor);
        }
    }

    private void buildDots(int count, int current) {
        removeAllViews();
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            dot.setBackground(circle);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            final int page = i;
            dot.setOnClickListener(v -> {
                setSelected(page);
                if (pageSelectedCallback != null) pageSelectedCallback.onPageSelected(page);
            });
            addView(dot, params);
        }
        setSelected(current);
    }
}
