package com.brivora.shoto;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.views.dialogs.bottomsheet.RichMediaCreatedDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = {ShadowNativeMemoryChunk.class, ManualRichMediaActivityTest.MediaScannerHost.class},
        instrumentedPackages = "com.facebook.imagepipeline.memory")
public class ManualRichMediaActivityTest {

    /** The host's media scanner: it lists the scanned file in the media store, then answers on its own thread. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScannerHost {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                File file = new File(path);
                if (!file.exists()) continue;
                PhoneMedia.list(file, file.lastModified(), 0, 0);
                Uri uri = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), String.valueOf(Math.abs(path.hashCode())));
                if (callback != null) new Thread(() -> callback.onScanCompleted(path, uri)).start();
            }
        }
    }

    /** Runs the main looper across a frame (a layout request holds posted work until the next one). */
    static void frame() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** The picker's grid once it shows the count of items, bound for selection (one more frame). */
    static RecyclerView grid(ManualRichMediaActivity activity, int count) throws InterruptedException {
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        PhoneMedia.waitFor(() -> grid.getChildCount() == count);
        frame();
        return grid;
    }

    @Test
    public void albumPhotosBecomeAGifInTheGallery() throws Exception {
        PhoneMedia.signUp("+14155550194");
        for (int i = 1; i <= 3; i++) PhoneMedia.add("DCIM/Camera/IMG_R" + i + ".jpg", 20_000, 1_700_000_000_000L + i * 60_000L);
        new PhotoCreatorWorker().run();
        String albumId = Photo.getAllUsersPhotos(com.brivora.shoto.lib.Constants.user_id()).get(0).albumId;
        StandInServer server = StandInServer.shared();
        PhoneMedia.pauseFrames();

        // The album's "rich media" action: choose animation, then "create manually".
        Intent albumIntent = new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                .putExtra(States.extras.albumId.value(), albumId);
        AlbumViewActivityNew album = Robolectric.buildActivity(AlbumViewActivityNew.class, albumIntent).setup().visible().get();
        PhoneMedia.waitFor(() -> album.assetsData.size() == 3 && album.getAllPhotosFragment() != null
                && album.getAllPhotosFragment().getSectionPhotosAdapter() != null && album.getAllPhotosFragment().getSectionPhotosAdapter().getItemCount() > 0);
        shadowOf(album).clickMenuItem(R.id.richMedia);
        Dialog create = ShadowDialog.getLatestDialog();
        create.findViewById(R.id.ll_anim).performClick();
        create.findViewById(R.id.btn_create_manually).performClick();
        Intent manual = shadowOf(album).getNextStartedActivity();
        assertEquals(2, manual.getIntExtra(States.extras.richMediaType.value(), -1));

        // Pick the three photos and create.
        ManualRichMediaActivity activity = Robolectric.buildActivity(ManualRichMediaActivity.class, manual).setup().visible().get();
        RecyclerView grid = grid(activity, 3);
        for (int i = 0; i < 3; i++) grid.getChildAt(i).performClick();
        activity.findViewById(R.id.nextBtn).performClick();

        // ffmpeg writes the GIF to the gallery; it becomes a photo of the album, and the server is told.
        PhoneMedia.waitFor(() -> activity.isFinishing());
        Photo gif = new Select().from(Photo.class).where("MediaType = ?", States.mediaType.gif.value()).executeSingle();
        assertEquals(albumId, gif.albumId);
        byte[] header = new byte[4];
        try (java.io.InputStream in = new java.io.FileInputStream(gif.name)) {
            in.read(header);
        }
        assertArrayEquals("GIF8".getBytes(), header);
        com.google.gson.JsonObject compose = server.callsTo("media_composes").get(0).json().getAsJsonObject();
        assertEquals("gif", compose.get("kind").getAsString());
        assertEquals(albumId, compose.get("target_id").getAsString());
        assertEquals(3, compose.getAsJsonArray("item_ids").size());

        // The "created" sheet offers the new GIF.
        PhoneMedia.waitFor(() -> ShadowDialog.getLatestDialog() instanceof RichMediaCreatedDialog);
    }

    @Test
    public void tooFewOrMissingPhotosMakeNoGif() throws Exception {
        PhoneMedia.signUp("+14155550195");
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) files[i] = PhoneMedia.add("DCIM/Camera/IMG_M" + i + ".jpg", 20_000, 1_700_000_000_000L + i * 60_000L);
        new PhotoCreatorWorker().run();
        String albumId = Photo.getAllUsersPhotos(com.brivora.shoto.lib.Constants.user_id()).get(0).albumId;
        files[1].delete();
        PhoneMedia.pauseFrames();

        // The Intent CreateRichMediaDialog builds for an album's manual GIF.
        Intent manual = new Intent(RuntimeEnvironment.getApplication(), ManualRichMediaActivity.class)
                .putExtra(States.extras.albumId.value(), albumId).putExtra(States.extras.richMediaType.value(), 2);
        ManualRichMediaActivity activity = Robolectric.buildActivity(ManualRichMediaActivity.class, manual).setup().visible().get();
        RecyclerView grid = grid(activity, 3);
        // A GIF needs three photos: with two, "create" can't be tapped.
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        frame();
        assertFalse(activity.findViewById(R.id.nextBtn).isEnabled());
        grid.getChildAt(2).performClick();
        frame();
        assertTrue(activity.findViewById(R.id.nextBtn).isEnabled());

        // One photo is gone from the phone: the GIF fails, its message shows and the server hears nothing.
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        activity.findViewById(R.id.nextBtn).performClick();
        PhoneMedia.waitFor(() -> activity.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.failed_to_create_rich_media_message), ShadowToast.getTextOfLatestToast());
        assertTrue(server.callsTo("media_composes").isEmpty());
    }

    @Test
    public void twoPhotosOfTheLibraryBecomeACollage() throws Exception {
        PhoneMedia.signUp("+14155550196");
        for (int i = 0; i < 2; i++) PhoneMedia.add("DCIM/Camera/IMG_C" + i + ".jpg", 20_000, 1_700_000_000_000L + i * 60_000L);
        new PhotoCreatorWorker().run();
        PhoneMedia.pauseFrames();

        // The Intent CreateRichMediaDialog builds from the library (all photos) for a collage: pick
        // two, then "next" shows the layout filled with them, and "done" saves it.
        Intent manual = new Intent(RuntimeEnvironment.getApplication(), ManualRichMediaActivity.class)
                .putExtra(States.extras.richMediaType.value(), 0);
        ManualRichMediaActivity activity = Robolectric.buildActivity(ManualRichMediaActivity.class, manual).setup().visible().get();
        RecyclerView grid = grid(activity, 2);
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        activity.findViewById(R.id.nextBtn).performClick();
        PhoneMedia.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 2);
        View edit = activity.getSupportFragmentManager().getFragments().get(1).getView();
        PhoneMedia.waitFor(() -> edit.findViewById(R.id.loadingScreen).getVisibility() != View.VISIBLE);
        edit.findViewById(R.id.nextBtn).performClick();
        PhoneMedia.waitFor(activity::isFinishing);
        Photo collage = new Select().from(Photo.class).where("MediaType = ?", States.mediaType.collage.value()).executeSingle();
        android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeFile(collage.name);
        assertEquals(picture.getWidth(), picture.getHeight());
        List<StandInServer.Call> composes = StandInServer.shared().callsTo("media_composes");
        assertEquals("collage", composes.get(composes.size() - 1).json().getAsJsonObject().get("kind").getAsString());
    }

    @Test
    public void aVideoBecomesABoomerang() throws Exception {
        PhoneMedia.signUp("+14155550197");
        // The camera (the host's part) records a short video.
        File video = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_B1.mp4");
        video.getParentFile().mkdirs();
        Process camera = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=3:size=320x240:rate=15",
                "-vf", "noise=alls=40:allf=t", "-pix_fmt", "yuv420p", video.getAbsolutePath()).redirectErrorStream(true).start();
        camera.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        assertEquals(0, camera.waitFor());
        PhoneMedia.list(video, 1_700_000_000_000L, 0, 0);
        new PhotoCreatorWorker().run();
        Video source = new Select().from(Video.class).executeSingle();
        PhoneMedia.pauseFrames();

        // The Intent CreateRichMediaDialog builds for an album's manual boomerang: pick the video, create.
        Intent manual = new Intent(RuntimeEnvironment.getApplication(), ManualRichMediaActivity.class)
                .putExtra(States.extras.albumId.value(), source.albumId).putExtra(States.extras.richMediaType.value(), 3);
        ManualRichMediaActivity activity = Robolectric.buildActivity(ManualRichMediaActivity.class, manual).setup().visible().get();
        RecyclerView grid = grid(activity, 1);
        grid.getChildAt(0).performClick();
        activity.findViewById(R.id.nextBtn).performClick();
        PhoneMedia.waitFor(activity::isFinishing);
        Video boomerang = new Select().from(Video.class).where("MediaType = ?", States.mediaType.boomerang.value()).executeSingle();
        assertEquals(source.albumId, boomerang.albumId);
        assertTrue(new File(boomerang.name).length() > 0);
    }

    @Test
    public void tenAlbumPhotosBecomeAVideoMontage() throws Exception {
        PhoneMedia.signUp("+14155550190");
        for (int i = 0; i < 10; i++) PhoneMedia.add("DCIM/Camera/IMG_V" + i + ".jpg", 20_000, 1_700_000_000_000L + i * 60_000L);
        new PhotoCreatorWorker().run();
        String albumId = Photo.getAllUsersPhotos(com.brivora.shoto.lib.Constants.user_id()).get(0).albumId;
        PhoneMedia.pauseFrames();

        // The Intent CreateRichMediaDialog builds for an album's manual video: pick all ten, create.
        Intent manual = new Intent(RuntimeEnvironment.getApplication(), ManualRichMediaActivity.class)
                .putExtra(States.extras.albumId.value(), albumId).putExtra(States.extras.richMediaType.value(), 1);
        ManualRichMediaActivity activity = Robolectric.buildActivity(ManualRichMediaActivity.class, manual).setup().visible().get();
        RecyclerView grid = grid(activity, 10);
        for (int i = 0; i < 10; i++) grid.getChildAt(i).performClick();
        frame();
        activity.findViewById(R.id.nextBtn).performClick();
        PhoneMedia.waitFor(activity::isFinishing);
        Video montage = new Select().from(Video.class).executeSingle();
        assertEquals(albumId, montage.albumId);
        assertTrue(new File(montage.name).length() > 0);
        List<StandInServer.Call> composes = StandInServer.shared().callsTo("media_composes");
        assertEquals("video", composes.get(composes.size() - 1).json().getAsJsonObject().get("kind").getAsString());
    }
}
