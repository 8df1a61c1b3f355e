package com.brivora.shoto.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.brivora.shoto.*;
import com.brivora.shoto.fragments.ShotoFeedFragment;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.threads.queues.PeriodicQueue;
import com.brivora.shoto.threads.tasks.GetUserDataTask;
import com.brivora.shoto.threads.workers.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Scratch24FeedTest {
    static void snap(Activity a, String name) throws Exception {
        android.view.View root = a.getWindow().getDecorView(); android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888); root.draw(new android.graphics.Canvas(b)); new java.io.File("/tmp/screens24").mkdirs(); try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/screens24/" + name + ".png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
    }
    static Fragment byType(FragmentActivity activity, Class<?> type) {
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i).getClass() == type) return fragments.get(i);
            if (fragments.get(i).isAdded()) fragments.addAll(fragments.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }
    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
    static Object nextTask() throws Exception {
        java.lang.reflect.Field f = com.brivora.shoto.threads.queues.Queue.class.getDeclaredField("handler"); f.setAccessible(true);
        android.os.Handler h = (android.os.Handler) f.get(PeriodicQueue.getInstance());
        return org.robolectric.Shadows.shadowOf(h.getLooper()).getNextScheduledTaskTime() + " idle=" + org.robolectric.Shadows.shadowOf(h.getLooper()).isIdle();
    }
    static void sleep(long ms) throws Exception { long t = System.currentTimeMillis(); PhoneMedia.waitFor(() -> System.currentTimeMillis() - t > ms); }

    @Test
    public void scratch() throws Exception {
        OtherPhone before = OtherPhone.signUp("+14155550291", "Mia");
        before.reportPhotos("2024-05-01T10:00:00Z", 3);
        PhoneMedia.signUp("+14155550291");
        PreferencesUtil.setOnboardingState(States.onboardingStage.complete.value());
        new PhotoCreatorWorker().run();
        System.out.println("DBG sentOB=" + PreferencesUtil.sentOBComplete());
        new GetUserDataTask(true).executeBackground();
        System.out.println("DBG beforeOB=" + PreferencesUtil.getLastDeltaIndexBeforeOB());
        PeriodicQueue.getInstance().enqueueTask(new PeriodicWorker());
        PhoneMedia.pauseFrames();
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().visible().get();
        PhoneMedia.waitFor(() -> byType(timeline, ShotoFeedFragment.class) != null);
        sleep(15000);
        for (com.brivora.shoto.models.Notification n : new com.activeandroid.query.Select().from(com.brivora.shoto.models.Notification.class).<com.brivora.shoto.models.Notification>execute()) System.out.println("DBG notif " + n.kind + " " + n.targetType_2 + " vis=" + n.getVisibility());
        System.out.println("DBG calls " + com.brivora.shoto.stubs.server.StandInServer.shared().callsTo("notifications"));
        ShotoFeedFragment feed = (ShotoFeedFragment) byType(timeline, ShotoFeedFragment.class);
        System.out.println("DBG feed text: " + text(timeline.getWindow().getDecorView()).replace("\n", " | "));
        View card = null;
        for (int i = 0; i < feed.recyclerView.getChildCount(); i++) if (text(feed.recyclerView.getChildAt(i)).contains("found in your backup")) card = feed.recyclerView.getChildAt(i);
        View button = card.findViewById(R.id.actionButton);
        System.out.println("DBG button " + button + " vis=" + button.getVisibility() + " text=" + text(button));
        { View cv = card; android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), android.graphics.Bitmap.Config.ARGB_8888); cv.draw(new android.graphics.Canvas(b)); try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/screens24/restore-card-before.png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); } }
        System.out.println("DBG clock0 " + android.os.SystemClock.uptimeMillis());
        button.performClick();
        View c = card;
        try { PhoneMedia.waitFor(() -> text(c).contains("Backup restored")); } catch (Throwable t) { System.out.println("DBG timeout"); }
        System.out.println("DBG card text: " + text(card).replace("\n", " | ") + " restoring=" + PreferencesUtil.restoringBackup() + " processing=" + PreferencesUtil.processingRestoredBackup() + " restored=" + PreferencesUtil.backupRestored());
        for (com.brivora.shoto.models.Photo p : com.brivora.shoto.models.Photo.getAll()) System.out.println("DBG photo " + p.photoId + " " + p.status);
        for (com.brivora.shoto.models.Delta d : new com.activeandroid.query.Select().from(com.brivora.shoto.models.Delta.class).<com.brivora.shoto.models.Delta>execute()) System.out.println("DBG delta " + d.deltaIndex + " " + d.targetType + " " + d.processed);
        { android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(card.getWidth(), card.getHeight(), android.graphics.Bitmap.Config.ARGB_8888); card.draw(new android.graphics.Canvas(b)); try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/screens24/restore-card.png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); } }
        System.out.println("DBG clock1 " + android.os.SystemClock.uptimeMillis() + " next=" + nextTask());
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) if (e.getKey().getName().contains("Queue")) { System.out.println("DBG thread " + e.getKey().getName() + " " + e.getKey().getState()); for (int i = 0; i < Math.min(12, e.getValue().length); i++) System.out.println("DBG    " + e.getValue()[i]); }
        System.out.println("DBG calls " + com.brivora.shoto.stubs.server.StandInServer.shared().callsTo("deltas"));
    }
}
