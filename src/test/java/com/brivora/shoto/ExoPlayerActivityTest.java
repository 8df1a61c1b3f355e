package com.brivora.shoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivora.shoto.adapters.lists.AssetTimelineAdapter;
import com.brivora.shoto.fragments.AllPhotosFragment;
import com.brivora.shoto.fragments.LibraryFragmentTest;
import com.brivora.shoto.fragments.TimelineFragment;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.images.SingleImageView;
import com.activeandroid.query.Select;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.PeriodicQueue;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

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

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full-screen viewer, as a person uses it: a photo tapped in the library opens on its own,
 * a swipe shows the next one, and a video's play button plays it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class ExoPlayerActivityTest {
    private static final long DAY = 24 * 3600_000L, T0 = 1_700_000_000_000L;
    private final List<ActivityController<?>> open = new ArrayList<>();

    /** The screens close and the app goes to the background; the queues finish what they hold. */
    @After
    public void close() throws InterruptedException {
        for (ActivityController<?> screen : open) screen.pause().stop().destroy();
        PhoneMedia.drain(PeriodicQueue.getInstance());
        PhoneMedia.drain(HighPriorityQueue.getInstance());
    }

    private <A extends Activity> ActivityController<A> track(ActivityController<A> screen) {
        open.add(screen);
        return screen;
    }

    @Test
    public void tappedPhotoOpensSwipesToTheVideoThatPlaysWhereItWas() throws Exception {
        PhoneMedia.signUp("+14155550185");
        File video = PhoneMedia.add("DCIM/Camera/VID_1.mp4", 200_000, T0 + 2 * DAY);
        PhoneMedia.add("DCIM/Camera/IMG_2.jpg", 20_000, T0 + DAY);
        PhoneMedia.add("DCIM/Camera/IMG_1.jpg", 20_000, T0);
        PhoneMedia.framesWithClock();
        TimelineActivity timeline = track(Robolectric.buildActivity(TimelineActivity.class)).setup().visible().get();
        ((View) LibraryFragmentTest.find(timeline, TimelineFragment.class).getTabView().getTabItemAtPosition(0)).performClick();

        // The library grid, newest first: the video, then the two photos. Tap the newer photo.
        PhoneMedia.waitFor(() -> LibraryFragmentTest.find(timeline, AllPhotosFragment.class) != null
                && position(LibraryFragmentTest.find(timeline, AllPhotosFragment.class), "IMG_2.jpg") >= 0);
        AllPhotosFragment all = LibraryFragmentTest.find(timeline, AllPhotosFragment.class);
        int at = position(all, "IMG_2.jpg");
        PhoneMedia.waitFor(() -> cell(all, at) != null);
        Photo tapped = (Photo) grid(all).getPositionList().get(at);
        cell(all, at).performClick();
        Intent open = shadowOf(timeline).getNextStartedActivity();
        assertEquals(SingleImageActivity.class.getName(), open.getComponent().getClassName());

        SingleImageActivity viewer = track(Robolectric.buildActivity(SingleImageActivity.class, open)).setup().visible().get();
        PhoneMedia.waitFor(() -> viewer.getCurrentAsset() != null && viewer.viewPager.getWidth() > 0);
        assertEquals(tapped.photoId, viewer.getCurrentAsset().getAssetId());
        shadowOf(viewer).clickMenuItem(R.id.favourite);
        assertEquals(Integer.valueOf(1), Photo.searchById(tapped.photoId).favourite);

        // A swipe to the right goes back to the newer item, the video.
        swipe(viewer.viewPager, false);
        // (The pager settles on the page as the screen is drawn.)
        PhoneMedia.waitFor(() -> drawn(viewer) && viewer.adapter.getCurrentView() instanceof SingleImageView);
        assertTrue(viewer.getCurrentAsset() instanceof Video);
        Video shown = (Video) viewer.getCurrentAsset();
        assertEquals(video.getAbsolutePath(), shown.name);
        playButton((ViewGroup) viewer.adapter.getCurrentView()).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(shown.videoId, play.getStringExtra(States.extras.videoIds.value()));

        // The player comes back (say after the phone was turned) at the position it had saved.
        Bundle saved = new Bundle();
        saved.putLong("Position", 4_000L);
        ExoPlayerActivity player = track(Robolectric.buildActivity(ExoPlayerActivity.class, play)).setup(saved).visible().get();
        Player exo = ((PlayerView) player.findViewById(R.id.playerView)).getPlayer();
        PhoneMedia.waitFor(() -> exo.getCurrentMediaItem() != null);
        assertEquals(Uri.parse("file://" + video.getAbsolutePath()), exo.getCurrentMediaItem().playbackProperties.uri);
        assertTrue(exo.getPlayWhenReady());
        assertEquals(4_000L, exo.getContentPosition());
    }

    @Test
    public void aHiddenVideoPlaysDecryptedFromThePhoneItself() throws Exception {
        FakeAndroidKeyStore.install();
        PhoneMedia.framesWithClock();
        PhoneMedia.signUp("+14155550162");
        File file = PhoneMedia.add("DCIM/Camera/VID_2.mp4", 200_000, T0);
        byte[] original = new byte[200_000];
        new Random(5).nextBytes(original);
        Files.write(file.toPath(), original);
        new PhotoCreatorWorker().run();
        PhoneMedia.drain(HighPriorityQueue.getInstance());   // the scan's active-media report, which reads the rows back, ends before the hide
        Video video = new Select().from(Video.class).where("Name = ?", file.getAbsolutePath()).executeSingle();

        // Hidden from the viewer, then opened from the hidden view (no lock set, so it opens at once).
        Intent view = new Intent(RuntimeEnvironment.getApplication(), SingleImageActivity.class)
                .putExtra(States.extras.photoIds.value(), new String[]{})
                .putExtra(States.extras.videoIds.value(), new String[]{video.videoId})
                .putExtra(States.extras.currentPhotoId.value(), video.videoId);
        SingleImageActivity viewer = track(Robolectric.buildActivity(SingleImageActivity.class, view)).setup().get();
        PhoneMedia.waitFor(() -> viewer.getCurrentAsset() != null);
        shadowOf(viewer).clickMenuItem(R.id.hide);
        PhoneMedia.waitFor(() -> Video.searchById(video.videoId).hidden() && !file.exists());
        HiddenPhotosActivity hidden = track(Robolectric.buildActivity(HiddenPhotosActivity.class,
                new Intent(viewer, HiddenPhotosActivity.class).putExtra("authenticated", true))).setup().visible().get();
        PhoneMedia.waitFor(() -> hidden.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) hidden.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(1) != null);
        RecyclerView grid = hidden.findViewById(R.id.recyclerView);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();

        SingleImageActivity secret = track(Robolectric.buildActivity(SingleImageActivity.class, shadowOf(hidden).getNextStartedActivity())).setup().visible().get();
        PhoneMedia.waitFor(() -> drawn(secret) && secret.adapter.getCurrentView() instanceof SingleImageView);
        playButton((ViewGroup) secret.adapter.getCurrentView()).performClick();
        Intent play = shadowOf(secret).getNextStartedActivity();
        assertTrue(play.getBooleanExtra(States.extras.encrypted.value(), false));

        // The player reads the video from a server on the phone itself, which decrypts as it sends.
        ActivityController<ExoPlayerActivity> player = track(Robolectric.buildActivity(ExoPlayerActivity.class, play)).setup();
        Player exo = ((PlayerView) player.get().findViewById(R.id.playerView)).getPlayer();
        PhoneMedia.waitFor(() -> exo.getCurrentMediaItem() != null);
        Uri served = exo.getCurrentMediaItem().playbackProperties.uri;
        assertEquals("localhost", served.getHost());
        try (InputStream in = new URL(served.toString()).openStream()) {
            assertArrayEquals(original, in.readAllBytes());
        }
        player.get().onBackPressed();
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void aVideoThatIsGoneClosesThePlayerWithANote() throws Exception {
        PhoneMedia.signUp("+14155550161");
        Intent play = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)
                .putExtra(States.extras.videoIds.value(), "no-such-video");
        ExoPlayerActivity player = track(Robolectric.buildActivity(ExoPlayerActivity.class, play)).setup().get();
        PhoneMedia.waitFor(player::isFinishing);
        assertEquals(Util.getString(R.string.unable_to_open), ShadowToast.getTextOfLatestToast());
    }

    static AssetTimelineAdapter grid(AllPhotosFragment tab) {
        return (AssetTimelineAdapter) ((RecyclerView) tab.getView().findViewById(R.id.recyclerView)).getAdapter();
    }

    /** Where the grid shows the file of that name, or -1. */
    static int position(AllPhotosFragment tab, String fileName) {
        if (tab.getView() == null || grid(tab).getData() == null) return -1;
        List<Object> cells = grid(tab).getPositionList();
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i) instanceof AssetInterface && ((AssetInterface) cells.get(i)).getName().endsWith("/" + fileName)) return i;
        }
        return -1;
    }

    static View cell(AllPhotosFragment tab, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) tab.getView().findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static Bitmap frame;

    /** Draws the screen once, as the display does each frame; always true. */
    static boolean drawn(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(frame));
        return true;
    }

    /** The round play button drawn over a video's picture. */
    static View playButton(ViewGroup page) {
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof ImageView && child.hasOnClickListeners()) return child;
        }
        throw new AssertionError("no play button");
    }

    /** A finger drawn across the pager, toward the next page (right to left) or the previous one. */
    static void swipe(ViewPager pager, boolean toNext) {
        float y = pager.getHeight() / 2f, from = pager.getWidth() * (toNext ? 0.9f : 0.1f), to = pager.getWidth() * (toNext ? 0.1f : 0.9f);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 8, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, to, y, 0));
    }
}
