package com.brivora.shoto.feature.smartShare;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.controllers.MultiAlbumShareController;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.JobUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Job;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.tasks.MultiAlbumSharingTask;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.google.gson.JsonObject;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class SmartShareControllerTest {

    /** A camera photo on the phone, imported by the app's photo scan; returns its row. */
    public static Photo cameraPhoto(String path) throws Exception {
        File file = PhoneMedia.add(path, 20_000, 1_700_000_000_000L);
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileUtil.writeBitmap(bitmap, file.getAbsolutePath());
        new PhotoCreatorWorker().run();
        return new Select().from(Photo.class).where("Name = ?", file.getAbsolutePath()).executeSingle();
    }

    /** Runs the main looper (with its clock, for layout and animations) until the condition holds. */
    public static void settle(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static void shot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The viewer on one photo, its menu's share tapped: the share dialog, loaded. */
    public static Dialog openShare(String photoId, SingleImageActivity[] viewer) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleImageActivity.class)
                .putExtra(States.extras.photoIds.value(), new String[]{photoId})
                .putExtra(States.extras.videoIds.value(), new String[]{})
                .putExtra(States.extras.currentPhotoId.value(), photoId);
        viewer[0] = Robolectric.buildActivity(SingleImageActivity.class, intent).setup().get();
        settle(() -> viewer[0].getCurrentAsset() != null);
        shadowOf(viewer[0]).clickMenuItem(R.id.share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        settle(() -> dialog.findViewById(R.id.btn_share) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return dialog;
    }

    public static void pickFirstFriend(Dialog dialog) throws InterruptedException {
        RecyclerView contacts = dialog.findViewById(R.id.rv_contacts);
        settle(() -> contacts.getChildCount() > 0);
        contacts.getChildAt(0).findViewById(R.id.avatar).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Frames come only as the test moves the clock: the share bar's sweep repeats until the share ends. */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void shareFromTheViewerReachesTheFriend() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550301");
        Friend bea = OtherPhone.befriend("+14155550302", "Bea").friend();
        String photoId = cameraPhoto("DCIM/Camera/beach.jpg").photoId;

        Dialog dialog = openShare(photoId, new SingleImageActivity[1]);
        pickFirstFriend(dialog);
        shot(dialog.getWindow().getDecorView(), "j8-share-with-friends");
        dialog.findViewById(R.id.btn_share).performClick();
        settle(() -> !server.callsTo("/shares/send_share_notifications").isEmpty()
                && new Select().from(Notification.class).exists() && !new Select().from(Job.class).exists());

        JsonObject sent = server.callsTo("/data/share").get(0).json().getAsJsonObject();
        assertEquals("[\"" + bea.otherId + "\"]", sent.get("other_ids").toString());
        assertEquals("[\"" + photoId + "\"]", sent.get("photo_ids").toString());
        Share share = new Select().from(Share.class).executeSingle();
        assertEquals(bea.otherId, share.otherId);
        assertEquals(Collections.singleton(photoId), share.getPhotoIdSet());
        assertEquals(Integer.valueOf(1), Photo.searchById(photoId).external);
        assertTrue(server.backend.objectKeys().stream().anyMatch(key -> key.contains(photoId)));
    }

    @Test
    public void cancelWhileSharingWithdrawsTheShare() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550311");
        OtherPhone.befriend("+14155550312", "Cy");
        String photoId = cameraPhoto("DCIM/Camera/hill.jpg").photoId;
        SingleImageActivity[] viewer = new SingleImageActivity[1];
        Dialog dialog = openShare(photoId, viewer);

        // Share with nobody chosen: the dialog asks for someone and sends nothing.
        dialog.findViewById(R.id.btn_share).performClick();
        assertEquals(Util.getString(R.string.please_select_atleast_one), ShadowToast.getTextOfLatestToast());
        assertTrue(server.callsTo("/data/share").isEmpty());

        pickFirstFriend(dialog);
        // The server waits while the progress bar comes up; then the share is made, and the
        // cancel comes before the upload starts (the task's result waits on the main looper).
        synchronized (server.backend) {
            dialog.findViewById(R.id.btn_share).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        long end = System.currentTimeMillis() + 20_000;
        while (!new Select().from(Share.class).exists() && System.currentTimeMillis() < end) Thread.sleep(20);
        viewer[0].findViewById(R.id.image_close).performClick();
        Share share = new Select().from(Share.class).executeSingle();
        settle(() -> "deleted".equals(server.backend.find("shares", share.shareId).get("status").getAsString()));

        assertTrue(server.callsTo("s3/").isEmpty());
        assertTrue(server.callsTo("/shares/send_share_notifications").isEmpty());
        assertEquals("deleted", Share.searchById(share.shareId).getStatus());
    }

    @Test
    public void shareCutOffByARestartResumesFromItsSavedJob() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550321");
        Friend dee = OtherPhone.befriend("+14155550322", "Dee").friend();
        Photo photo = cameraPhoto("DCIM/Camera/lake.jpg");

        // Before the restart: the share was made and its job saved, but the app stopped before
        // the upload (as Util.shareAssetsToPeople and ShareDataHolder leave it).
        MultiAlbumShareController controller = new MultiAlbumShareController();
        controller.setAlbums(Collections.<AlbumInterface>singletonList(photo.getAlbum()));
        controller.setSelectedAssets(Collections.<AssetInterface>singletonList(photo));
        HashArrayList<String, AssetInterface> assetsHash = new HashArrayList<>();
        assetsHash.put(photo.getAlbumId(), photo);
        controller.setAssetsHash(assetsHash);
        controller.setSelectedPeople(new HashSet<>(Collections.singletonList(dee)));
        controller.setSinglePhotoSharing(true);
        MultiAlbumSharingTask task = new MultiAlbumSharingTask(RuntimeEnvironment.getApplication(), controller);
        task.executeBackground();
        JobUtil.INSTANCE.saveJob(RuntimeEnvironment.getApplication(), task.getShareTargetId(), controller);
        settle(() -> new Select().from(Job.class).exists());
        assertTrue(server.callsTo("s3/").isEmpty());

        // The app starts again on its timeline.
        Robolectric.buildActivity(TimelineActivity.class).setup();
        settle(() -> !server.callsTo("/shares/send_share_notifications").isEmpty() && !new Select().from(Job.class).exists());

        assertEquals(Integer.valueOf(1), Photo.searchById(photo.photoId).external);
        String shareId = new Select().from(Share.class).<Share>executeSingle().shareId;
        assertTrue(server.callsTo("/shares/send_share_notifications").get(0).body.contains(shareId));
    }
}
