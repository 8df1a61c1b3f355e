package com.brivora.shoto.fragments;
import com.brivora.shoto.*;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.brivora.shoto.fragments.PhotosFragment;
import com.brivora.shoto.fragments.SmartAlbumsFragment;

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
        TimelineActivity activity = Robolectric.buildActivity(TimelineActivity.class).setup().visible().get();
        for (int i = 0; i < 100; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        for (Fragment f : LibraryFragmentTest.all(activity)) {
            System.out.println("fragment " + f.getClass().getSimpleName() + " view=" + (f.getView() != null));
            if (f instanceof PhotosFragment) { ((PhotosFragment) f).showPeople(); ((PhotosFragment) f).showPlaces(); }
        }
        for (int i = 0; i < 50; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        for (Fragment f : LibraryFragmentTest.all(activity))
            if (f instanceof SmartAlbumsFragment || f instanceof PhotosFragment) System.out.println("after " + f.getClass().getSimpleName() + " view=" + (f.getView() != null));
    }
}
