package com.brivora.shoto.fragments;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.brivora.shoto.AlbumMatchActivity;
import com.brivora.shoto.PhoneMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ScreensScratchTest {
    @Test
    public void library() throws Exception {
        PhoneMedia.signUp("+14155550181");
        for (String k : new String[]{"all_photos","all_videos","camera","whatsapp","favourite","others","smart_albums"}) com.brivora.shoto.lib.util.PreferencesUtil.setLibraryListLoadingShown(k, true);
        com.brivora.shoto.lib.util.PreferencesUtil.setTripListLoadingShown(true);
        AlbumMatchActivity activity = Robolectric.buildActivity(AlbumMatchActivity.class).setup().visible().get();
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new LibraryFragment()).commitNow();
        for (int i = 0; i < 60; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        for (Fragment f : LibraryFragmentTest.all(activity)) {
            System.out.println("fragment " + f.getClass().getSimpleName() + " view=" + (f.getView() != null));
        }
        for (Fragment f : LibraryFragmentTest.all(activity)) if (f.getClass() == PhotosFragment.class) { ((PhotosFragment) f).showPeople(); ((PhotosFragment) f).showPlaces(); System.out.println("photos editable " + ((PhotosFragment) f).isEditable()); }
        for (int i = 0; i < 30; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("done");
    }
}
