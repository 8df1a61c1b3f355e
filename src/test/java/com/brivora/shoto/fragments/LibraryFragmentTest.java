package com.brivora.shoto.fragments;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class LibraryFragmentTest {

    @Test
    public void phonePhotosShowInTheLibraryTabs() throws Exception {
        PhoneMedia.signUp("+14155550181");
        long day = 24 * 3600_000L;
        PhoneMedia.add("DCIM/Camera/IMG_1.jpg", 20_000, 1_700_000_000_000L);
        PhoneMedia.add("DCIM/Camera/IMG_2.jpg", 20_000, 1_700_000_000_000L + day);
        PhoneMedia.add("DCIM/Camera/VID_1.mp4", 200_000, 1_700_000_000_000L + 2 * day);
        PhoneMedia.add("WhatsApp/Media/WhatsApp Images/IMG-WA1.jpg", 20_000, 1_700_000_000_000L + 3 * day);
        PhoneMedia.add("Pictures/Screenshots/Screenshot_1.png", 20_000, 1_700_000_000_000L + 4 * day);

        PhoneMedia.pauseFrames();
        TimelineActivity activity = Robolectric.buildActivity(TimelineActivity.class).setup().visible().get();
        PhoneMedia.waitFor(() -> Photo.getAllUsersPhotos(com.brivora.shoto.lib.Constants.user_id()).size() == 4);
        ((android.view.View) ((TimelineFragment) byType(activity, TimelineFragment.class)).getTabView().getTabItemAtPosition(0)).performClick();
        PhoneMedia.waitFor(() -> byType(activity, AllPhotosFragment.class) != null && ((AllPhotosFragment) byType(activity, AllPhotosFragment.class)).adapter.getItemCount() > 0);
        AllPhotosFragment all = (AllPhotosFragment) byType(activity, AllPhotosFragment.class);
        System.out.println("all: " + all.adapter.getPositionList());
        for (Fragment f : all(activity)) System.out.println("fragment " + f.getClass().getSimpleName() + " items=" + items(f.getView()));
        System.out.println("snap");
        snap(activity, "library");
        System.out.println("snapped");
    }

    static String items(android.view.View v) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView) { androidx.recyclerview.widget.RecyclerView.Adapter a = ((androidx.recyclerview.widget.RecyclerView) v).getAdapter(); return a == null ? "null " : a.getItemCount() + " "; }
        if (v instanceof android.view.ViewGroup) { String s = ""; for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s += items(((android.view.ViewGroup) v).getChildAt(i)); return s; }
        return "";
    }
    static Fragment byType(FragmentActivity a, Class<?> c) { for (Fragment f : all(a)) if (f.getClass() == c) return f; return null; }
    static void snap(android.app.Activity activity, String name) throws Exception {
        android.view.View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        java.io.File file = new java.io.File("/tmp/jobs18-screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
    }
    static List<Fragment> all(FragmentActivity activity) {
        List<Fragment> out = new ArrayList<>();
        collect(activity.getSupportFragmentManager().getFragments(), out);
        return out;
    }

    private static void collect(List<Fragment> fragments, List<Fragment> out) {
        for (Fragment f : fragments) {
            out.add(f);
            if (f.isAdded()) collect(f.getChildFragmentManager().getFragments(), out);
        }
    }
}
