package com.brivora.shoto.threads.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.AlbumsTestData;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.models.Job;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.stubs.server.StandInServer;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import static com.brivora.shoto.ShareTestData.settle;
import static com.brivora.shoto.ShareTestData.shot;
import static com.brivora.shoto.ShareTestData.textShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class DownloadTaskTest {

    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    static View viewWithText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void downloadAllSavesTheFriendsPhotosToTheGallery() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550923");
        OtherPhone ida = OtherPhone.befriend("+14155550924", "Ida");
        JSONObject reported = ida.reportPhotos("2024-06-01T12:00:00.000Z", 1);
        String photoId = reported.getJSONArray("photos").getJSONObject(0).getString("id");
        String albumId = reported.getJSONArray("albums").getJSONObject(0).getString("id");
        // A picture of noise, so its file is above the photo scan's 10 KB floor.
        Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        java.util.Random noise = new java.util.Random(7);
        for (int x = 0; x < 160; x++) for (int y = 0; y < 120; y++) picture.setPixel(x, y, noise.nextInt() | 0xff000000);
        ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpegOut);
        byte[] jpeg = jpegOut.toByteArray();
        ida.upload(photoId, jpeg);
        ida.share(reported, server.backend.userIdByPhone("+14155550923"));
        AlbumsTestData.sync();

        ActivityController<AlbumViewActivityNew> album = Robolectric.buildActivity(AlbumViewActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                        .putExtra(States.extras.albumId.value(), albumId)).setup();
        AlbumViewActivityNew screen = album.get();
        settle(() -> textShown(screen.getWindow().getDecorView(), "1 Photo"));
        screen.findViewById(R.id.download).performClick();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(menu, "download-menu");
        viewWithText(menu, Util.getString(R.string.album_download_context_all)).performClick();

        File saved = new File(FileUtil.getDownloadPath(photoId, ida.userId));
        settle(() -> saved.length() > 0 && !new Select().from(Job.class).exists());
        assertEquals(160, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        assertEquals("downloaded=true", new ExifInterface(saved.getPath()).getAttribute(ExifInterface.TAG_USER_COMMENT));
        JsonObject sent = server.callsTo("/downloads").get(0).json().getAsJsonObject();
        assertEquals("Album", sent.get("target_type").getAsString());
        assertEquals(albumId, sent.get("target_id").getAsString());
        assertEquals("[\"" + photoId + "\"]", sent.get("photo_ids").toString());

        // The media scanner lists the saved file; the app's photo scan registers it as the user's photo.
        PhoneMedia.list(saved, 1_717_243_200_000L, 0, 0);
        new PhotoCreatorWorker().run();
        Photo registered = new Select().from(Photo.class).where("Name = ?", saved.getAbsolutePath()).executeSingle();
        assertTrue(registered.isUsers());
        album.pause().stop().destroy();
    }

    @Test
    public void aPhotoTheServerCannotServeIsNotSavedAndItsDownloadStaysQueued() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550925");
        OtherPhone jon = OtherPhone.befriend("+14155550926", "Jon");
        JSONObject reported = jon.reportPhotos("2024-06-02T12:00:00.000Z", 1);
        String photoId = reported.getJSONArray("photos").getJSONObject(0).getString("id");
        String albumId = reported.getJSONArray("albums").getJSONObject(0).getString("id");
        // Jon's phone has not uploaded the picture yet: the server answers its image with 404.
        jon.share(reported, server.backend.userIdByPhone("+14155550925"));
        AlbumsTestData.sync();

        ActivityController<AlbumViewActivityNew> album = Robolectric.buildActivity(AlbumViewActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                        .putExtra(States.extras.albumId.value(), albumId)).setup();
        AlbumViewActivityNew screen = album.get();
        settle(() -> textShown(screen.getWindow().getDecorView(), "1 Photo"));
        screen.findViewById(R.id.download).performClick();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        viewWithText(menu, Util.getString(R.string.album_download_context_all)).performClick();

        settle(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Downloaded"));
        assertFalse(new File(FileUtil.getDownloadPath(photoId, jon.userId)).exists());
        assertTrue(new Select().from(Job.class).exists());
        album.pause().stop().destroy();
    }
}
