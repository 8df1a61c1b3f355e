package com.brivora.shoto.scratch24;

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
public class Scratch24Test {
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
        sleep(6000);
        snap(timeline, "feed-restore");
        ShotoFeedFragment feed = (ShotoFeedFragment) byType(timeline, ShotoFeedFragment.class);
        System.out.println("DBG feed text: " + text(timeline.getWindow().getDecorView()).replace("\n", " | "));
    }
}
