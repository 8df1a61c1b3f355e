package com.brivora.shoto.fragments;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimelineUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.PeriodicQueue;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A returning user on a new install restores the earlier install's data from the feed's banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RestoreBackupTest {

    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** As PhoneMedia.waitFor, with the time the whole timeline needs to lay out and sync (at most 2 minutes). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static View banner(TimelineActivity timeline) {
        List<Fragment> all = new ArrayList<>(timeline.getSupportFragmentManager().getFragments());
        for (int f = 0; f < all.size(); f++) {
            if (all.get(f).isAdded()) all.addAll(all.get(f).getChildFragmentManager().getFragments());
            if (!(all.get(f) instanceof ShotoFeedFragment) || ((ShotoFeedFragment) all.get(f)).recyclerView == null) continue;
            RecyclerView list = ((ShotoFeedFragment) all.get(f)).recyclerView;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (text(list.getChildAt(i)).contains("found in your backup")) return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void bannerRestoresTheEarlierInstallsPhotos() throws Exception {
        StandInServer server = StandInServer.shared();
        OtherPhone earlier = OtherPhone.signUp("+14155550291", "Mia");   // the install this phone had before
        earlier.reportPhotos("2024-05-01T10:00:00Z", 3);
        PhoneMedia.signUp("+14155550291");
        TimelineUtil.setFinished();   // the end of onboarding for a returning user
        new PhotoCreatorWorker().run();   // the app's first scan of the phone's photos reports onboarding complete
        waitFor(() -> PreferencesUtil.getLastDeltaIndexBeforeOB() > 0);
        PhoneMedia.framesWithClock();   // the feed's progress bars animate without end
        ActivityController<TimelineActivity> controller = Robolectric.buildActivity(TimelineActivity.class).setup().visible();
        try {
            View[] card = new View[1];
            waitFor(() -> (card[0] = banner(controller.get())) != null);

            card[0].findViewById(R.id.actionButton).performClick();
            waitFor(() -> text(card[0]).contains("Backup restored"));

            assertEquals(3, new Select().from(Photo.class).where("UserId = ? AND Status = ?", earlier.userId, "active").count());
            assertEquals(1, server.callsTo(earlier.userId + "/deltas.json").stream().filter(c -> c.query.startsWith("limit=4&index=0")).count());
        } finally {
            controller.pause().stop().destroy();
            PhoneMedia.drain(HighPriorityQueue.getInstance());
            PhoneMedia.drain(PeriodicQueue.getInstance());
        }
    }
}
