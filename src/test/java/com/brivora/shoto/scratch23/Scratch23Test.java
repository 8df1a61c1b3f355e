package com.brivora.shoto.scratch23;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brivora.shoto.EditProfileActivity;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.fragments.TimelineFragment;
import com.brivora.shoto.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Scratch23Test {
    static void snap(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File f = new File("/tmp/jobs23-screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void me() throws Exception {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { new Throwable("EXIT " + status).printStackTrace(System.out); throw new SecurityException("exit"); }
        });
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        System.out.println("DEFAULT HANDLER " + prev);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t.getName()); e.printStackTrace(System.out); });
        PhoneMedia.signUp("+14155550301");
        PhoneMedia.add("DCIM/Camera/IMG_1.jpg", 20_000, 1_700_000_000_000L);
        TimelineActivity activity = Robolectric.buildActivity(TimelineActivity.class).setup().visible().get();
        PhoneMedia.waitFor(() -> true);
        TimelineFragment tf = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof TimelineFragment) tf = (TimelineFragment) f;
        System.out.println("tf " + tf);
        tf.getViewPager().setCurrentItem(2);
        for (int i = 0; i < 100; i++) { Thread.sleep(20); shadowOf(android.os.Looper.getMainLooper()).idle(); }
        snap(activity, "me");
        activity.findViewById(R.id.rl_camera).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("next " + next);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, next).setup().visible().get();
        for (int i = 0; i < 100; i++) { Thread.sleep(20); shadowOf(android.os.Looper.getMainLooper()).idle(); }
        snap(edit, "edit");
        com.brivora.shoto.SettingsActivity st = Robolectric.buildActivity(com.brivora.shoto.SettingsActivity.class).setup().visible().get();
        for (int i = 0; i < 50; i++) { Thread.sleep(20); shadowOf(android.os.Looper.getMainLooper()).idle(); }
        snap(st, "settings");
        for (StandInServer.Call c : StandInServer.shared().calls()) System.out.println("  " + c);
    }
}
