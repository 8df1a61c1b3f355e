package com.brivora.shoto;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.fragments.ShotoFeedFragmentTest;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.events.recyclerView.OverscrollEvent;
import com.brivora.shoto.threads.workers.NotificationWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class TimelineActivityTest {
    private ActivityController<TimelineActivity> screen;

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void pullingTheAlbumMatchCardPastItsEndSlidesInTheSuggestionsAndBackHidesThem() throws Exception {
        PhoneMedia.framesWithClock();
        PhoneMedia.signUp("+14155550341");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AlbumMatchActivityTest.reportFace(ShareTestData.cameraPhoto("DCIM/Camera/beach.jpg").photoId);
        AlbumsTestData.sync();
        new NotificationWorker(true).run();

        // The start (RoutingActivity) has the trips read before the timeline opens.
        GlobalCache.getInstance().refreshTrips();
        PhoneMedia.waitFor(() -> GlobalCache.getInstance().hasFetchedTripData());
        screen = Robolectric.buildActivity(TimelineActivity.class).setup().visible();
        TimelineActivity activity = screen.get();
        View panel = activity.findViewById(R.id.fm_suggestion);
        PhoneMedia.waitFor(() -> activity.findViewById(R.id.recyclerViewPager) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerViewPager)).getAdapter().getItemCount() > 1);
        RecyclerView pager = activity.findViewById(R.id.recyclerViewPager);
        pager.scrollToPosition(pager.getAdapter().getItemCount() - 1);
        PhoneMedia.waitFor(() -> !pager.canScrollHorizontally(1));
        assertEquals(View.GONE, panel.getVisibility());

        // The user drags the card's last page on to the left: the suggestions follow in from the right.
        drag(pager, 1150, 850, 550, 250, 50);
        PhoneMedia.waitFor(() -> panel.getTranslationX() == 0f);
        assertEquals(View.VISIBLE, panel.getVisibility());
        String header = activity.getString(R.string.tag_and_share_header_title);
        PhoneMedia.waitFor(() -> ShotoFeedFragmentTest.text(panel).contains(header));

        // The panel's back arrow slides it out again, and the next back is the feed's own.
        panel.findViewById(R.id.image_back).performClick();
        PhoneMedia.waitFor(() -> panel.getTranslationX() == activity.screenWidth);
        assertTrue(activity.enableOverscroll);
        assertFalse(activity.isFmSuggestionVisible);
    }

    @Test
    public void aTapAfterAShortDragOnTheSuggestionsStillReachesTheBackArrow() throws Exception {
        PhoneMedia.framesWithClock();
        PhoneMedia.signUp("+14155550342");
        screen = Robolectric.buildActivity(TimelineActivity.class).setup().visible();
        TimelineActivity activity = screen.get();
        View panel = activity.findViewById(R.id.fm_suggestion);
        activity.onOverscrollEvent(new OverscrollEvent(-activity.screenWidth));
        PhoneMedia.waitFor(() -> panel.getTranslationX() == 0f && panel.getWidth() > 0);

        // A drag of 100 px to the right is too short to dismiss: the panel snaps back.
        drag(panel, 300, 350, 400);
        PhoneMedia.waitFor(() -> panel.getTranslationX() == 0f);

        // The next plain tap on the back arrow slides the panel out.
        View back = panel.findViewById(R.id.image_back);
        int[] at = new int[2], origin = new int[2];
        back.getLocationInWindow(at);
        panel.getLocationInWindow(origin);
        float x = at[0] - origin[0] + back.getWidth() / 2f, y = at[1] - origin[1] + back.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFmSuggestionVisible);
    }

    /** A finger moves across the view through these x positions, each move carrying the one before. */
    private static void drag(View view, float... xs) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            MotionEvent move = MotionEvent.obtain(t, t + 20 * i - 10, MotionEvent.ACTION_MOVE, xs[i - 1], y, 0);
            move.addBatch(t + 20 * i, xs[i], y, 1, 1, 0);
            view.dispatchTouchEvent(move);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * xs.length, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
    }
}
