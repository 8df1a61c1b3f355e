package com.brivora.shoto.fragments;

import android.view.Menu;
import android.view.View;

import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import com.brivora.shoto.ShadowWallpaperService;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.adapters.lists.AssetTimelineAdapter;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.PeriodicQueue;
import com.brivora.shoto.threads.workers.PeriodicWorker;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = {ShadowNativeMemoryChunk.class, ShadowWallpaperService.class}, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class AllPhotosFragmentTest {
    private ActivityController<TimelineActivity> screen;

    @After
    public void close() throws InterruptedException {
        ShadowWallpaperService.wallpaper = null;
        // The grid's selection mode is a static of its adapter, which the user leaves with Back.
        AssetTimelineAdapter.editable = false;
        if (screen != null) screen.pause().stop().destroy();
        PhoneMedia.drain(PeriodicQueue.getInstance());
        PhoneMedia.drain(HighPriorityQueue.getInstance());
    }

    @Test
    public void aChosenPhotoBecomesTheWallpaper() throws Exception {
        PhoneMedia.signUp("+14155550651");
        PhoneMedia.add("DCIM/Camera/IMG_W1.jpg", 20_000, 1_700_000_000_000L);
        PhoneMedia.framesWithClock();
        PeriodicQueue.getInstance().enqueueTask(new PeriodicWorker());
        screen = Robolectric.buildActivity(TimelineActivity.class);
        TimelineActivity activity = screen.setup().visible().get();
        ((View) LibraryFragmentTest.find(activity, TimelineFragment.class).getTabView().getTabItemAtPosition(0)).performClick();
        AllPhotosFragment all = LibraryFragmentTest.shows(activity, AllPhotosFragment.class, 1);

        // A long press starts selecting; tap the photo, then "set as wallpaper" in the edit bar.
        PhoneMedia.waitFor(() -> all.recyclerView.findViewHolderForAdapterPosition(1) != null);
        all.recyclerView.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        PhoneMedia.waitFor(() -> all.isEditable() && !all.recyclerView.isLayoutRequested());
        all.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Menu bar = LibraryFragmentTest.find(activity, LibraryFragment.class).getToolbar().getMenu();
        PhoneMedia.waitFor(() -> bar.findItem(R.id.wallpaper) != null && bar.findItem(R.id.wallpaper).isVisible());
        assertTrue(bar.performIdentifierAction(R.id.wallpaper, 0));

        String done = RuntimeEnvironment.getApplication().getString(R.string.wallpaper_set_success);
        String failed = RuntimeEnvironment.getApplication().getString(R.string.wallpaper_set_error);
        PhoneMedia.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()) || failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        assertEquals(120, ShadowWallpaperService.wallpaper.getWidth());
    }

    @Test
    public void aPhotoTakenWhileTheGridIsOpenShowsOnceInTheViewer() throws Exception {
        PhoneMedia.signUp("+14155550653");
        PhoneMedia.add("DCIM/Camera/IMG_V1.jpg", 20_000, 1_700_000_000_000L);
        PhoneMedia.framesWithClock();
        PeriodicQueue.getInstance().enqueueTask(new PeriodicWorker());
        screen = Robolectric.buildActivity(TimelineActivity.class);
        TimelineActivity activity = screen.setup().visible().get();
        ((View) LibraryFragmentTest.find(activity, TimelineFragment.class).getTabView().getTabItemAtPosition(0)).performClick();
        AllPhotosFragment all = LibraryFragmentTest.shows(activity, AllPhotosFragment.class, 1);

        // A photo taken the next day joins the open grid; a tap on it opens the viewer over the grid's photos.
        PhoneMedia.add("DCIM/Camera/IMG_V2.jpg", 20_000, 1_700_086_400_000L);
        new PhotoCreatorWorker().run();
        LibraryFragmentTest.shows(activity, AllPhotosFragment.class, 2);
        PhoneMedia.waitFor(() -> all.recyclerView.findViewHolderForAdapterPosition(1) != null);
        all.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(2, GlobalCache.getInstance().getSingleImageViewAssets().size());
    }
}
