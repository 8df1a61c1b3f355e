package com.brivora.shoto.views;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NonSwipeableViewPagerTest {

    private NonSwipeableViewPager pagerWithThreePages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NonSwipeableViewPager pager = new NonSwipeableViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        activity.setContentView(pager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1000, 1000);
        return pager;
    }

    /** A quick finger drag from the right edge to the left. */
    private static void swipeLeft(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 900, 500, 0));
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 900 - i * 100, 500, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    @Test
    public void swipeIsIgnoredUntilPagingIsEnabled() {
        NonSwipeableViewPager pager = pagerWithThreePages();

        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());

        pager.setPagingEnabled(true);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }
}
