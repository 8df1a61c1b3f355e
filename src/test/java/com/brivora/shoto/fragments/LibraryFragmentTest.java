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

        TimelineActivity activity = Robolectric.buildActivity(TimelineActivity.class).setup().visible().get();
        PhoneMedia.waitFor(() -> Photo.getAllUsersPhotos(com.brivora.shoto.lib.Constants.user_id()).size() == 4);
        for (int i = 0; i < 100; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        for (Photo p : Photo.getAllUsersPhotos(com.brivora.shoto.lib.Constants.user_id()))
            System.out.println("photo " + p.name + " net=" + p.network + " sub=" + p.networkSubtype + " mt=" + p.mediaType + " album=" + p.albumId);
        for (Fragment f : all(activity)) System.out.println("fragment " + f.getClass().getSimpleName() + " view=" + (f.getView() != null));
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
