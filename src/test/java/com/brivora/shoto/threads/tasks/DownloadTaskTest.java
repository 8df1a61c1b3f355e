package com.brivora.shoto.threads.tasks;

import android.content.Intent;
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
import com.brivora.shoto.stubs.server.StandInServer;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static com.brivora.shoto.feature.smartShare.SmartShareControllerTest.settle;
import static com.brivora.shoto.feature.smartShare.SmartShareControllerTest.shot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        PhoneMedia.signUp("+14155550701");
        OtherPhone ida = OtherPhone.befriend("+14155550702", "Ida");
        JSONObject reported = ida.reportPhotos("2024-06-01T12:00:00.000Z", 1);
        String photoId = reported.getJSONArray("photos").getJSONObject(0).getString("id");
        String albumId = reported.getJSONArray("albums").getJSONObject(0).getString("id");
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        ida.upload(photoId, jpeg);
        ida.share(reported, server.backend.userIdByPhone("+14155550701"));
        AlbumsTestData.sync();

        AlbumViewActivityNew screen = Robolectric.buildActivity(AlbumViewActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                        .putExtra(States.extras.albumId.value(), albumId)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.download).performClick();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(menu, "j23-download-menu");
        viewWithText(menu, Util.getString(R.string.album_download_context_all)).performClick();

        File saved = new File(FileUtil.getDownloadPath(photoId, ida.userId));
        try { settle(() -> saved.length() > 0 && !new Select().from(Job.class).exists()); } catch (Throwable t) {
            System.out.println("DBG saved=" + saved + " " + saved.length() + " jobs=" + new Select().from(Job.class).count() + " dir=" + java.util.Arrays.toString(saved.getParentFile().list()));
            for (StandInServer.Call c : server.calls()) System.out.println("DBG CALL " + c);
            throw t;
        }
        assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
        JsonObject sent = server.callsTo("/downloads").get(0).json().getAsJsonObject();
        assertEquals("album", sent.get("target_type").getAsString());
        assertEquals(albumId, sent.get("target_id").getAsString());
        assertEquals("[\"" + photoId + "\"]", sent.get("photo_ids").toString());
    }
}
