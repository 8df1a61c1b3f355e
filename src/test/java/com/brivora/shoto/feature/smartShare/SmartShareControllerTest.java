package com.brivora.shoto.feature.smartShare;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.views.share.ShareViewGroup;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.controllers.MultiAlbumShareController;
import com.brivora.shoto.lib.util.JobUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Job;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.tasks.MultiAlbumSharingTask;
import com.google.gson.JsonObject;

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

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

import static com.brivora.shoto.ShareTestData.cameraPhoto;
import static com.brivora.shoto.ShareTestData.openShare;
import static com.brivora.shoto.ShareTestData.pickFirstFriend;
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
public class SmartShareControllerTest {

    /** Frames come only as the test moves the clock: the share bar's sweep repeats until the share ends. */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void shareFromTheViewerReachesTheFriend() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550911");
        Friend bea = OtherPhone.befriend("+14155550912", "Bea").friend();
        String photoId = cameraPhoto("DCIM/Camera/beach.jpg").photoId;

        ActivityController<?>[] viewer = new ActivityController<?>[1];
        Dialog dialog = openShare(photoId, viewer);
        pickFirstFriend(dialog);
        shot(dialog.getWindow().getDecorView(), "share-with-friends");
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
        viewer[0].pause().stop().destroy();
    }

    @Test
    public void anAppWithThreeSendScreensIsListedOnce() throws Exception {
        PhoneMedia.signUp("+14155550331");
        OtherPhone.befriend("+14155550332", "Eli");
        // A chat app that takes shared text in three of its screens.
        for (String screen : new String[]{"Chat", "Status", "Story"}) {
            ComponentName activity = new ComponentName("com.example.chatter", "com.example.chatter." + screen + "Activity");
            IntentFilter sendsText = new IntentFilter(Intent.ACTION_SEND);
            sendsText.addDataType("text/plain");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, sendsText);
        }
        ActivityController<?>[] viewer = new ActivityController<?>[1];
        Dialog dialog = openShare(cameraPhoto("DCIM/Camera/pier.jpg").photoId, viewer);
        RecyclerView apps = dialog.findViewById(R.id.rv_apps);
        settle(() -> apps.getAdapter().getItemCount() > 0);
        int listed = 0;
        for (Apps app : SmartShareSmallView.appsList) if ("com.example.chatter".equals(app.getName())) listed++;
        assertEquals(1, listed);
        viewer[0].pause().stop().destroy();
    }

    @Test
    public void aSmallDragDownOnTheListSlidesTheShareBackUp() throws Exception {
        PhoneMedia.signUp("+14155550913");
        OtherPhone.befriend("+14155550342", "Flo");
        ActivityController<?>[] viewer = new ActivityController<?>[1];
        Dialog dialog = openShare(cameraPhoto("DCIM/Camera/dune.jpg").photoId, viewer);
        // The list is dragged down a few pixels and let go: the share slides back up, it stays open.
        View list = dialog.findViewById(R.id.nested_sv);
        View.OnTouchListener touch = shadowOf(list).getOnTouchListener();
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 900}, {MotionEvent.ACTION_MOVE, 906}, {MotionEvent.ACTION_UP, 906}}) {
            touch.onTouch(list, MotionEvent.obtain(now, now, step[0], 200, step[1], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dialog.isShowing());
        viewer[0].pause().stop().destroy();
    }

    private static RecyclerView list(ShareViewGroup progress) {
        return progress.findViewById(R.id.rv);
    }

    @Test
    public void cancelInTheAlbumsShareProgressWithdrawsTheShare() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550311");
        OtherPhone cy = OtherPhone.befriend("+14155550312", "Cy");
        Photo photo = cameraPhoto("DCIM/Camera/hill.jpg");
        ActivityController<AlbumViewActivityNew> album = Robolectric.buildActivity(AlbumViewActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                        .putExtra(States.extras.albumId.value(), photo.getAlbumId())).setup();
        AlbumViewActivityNew screen = album.get();
        settle(() -> textShown(screen.getWindow().getDecorView(), "1 Photo"));
        shadowOf(screen).clickMenuItem(R.id.shareAlbum);
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_share) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The share settings describe the Public option in words, not with the share text's
        // template (nor does the other apps' settings sheet); Done closes them.
        dialog.findViewById(R.id.ivSmartShareSettings).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shot(dialog.getWindow().getDecorView(), "share-settings");
        View settings = (View) dialog.findViewById(R.id.mvStory).getParent().getParent();
        TextView publicText = settings.findViewById(R.id.mvPublic).findViewById(R.id.tv_description);
        assertEquals(Util.getString(R.string.smart_public_description), publicText.getText().toString());
        assertFalse(textShown(dialog.getWindow().getDecorView(), "%{"));
        settings.findViewById(R.id.tvDone).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Share with nobody chosen: the dialog asks for someone and sends nothing.
        dialog.findViewById(R.id.btn_share).performClick();
        assertEquals(Util.getString(R.string.please_select_atleast_one), ShadowToast.getTextOfLatestToast());
        assertTrue(server.callsTo("/data/share").isEmpty());

        pickFirstFriend(dialog);
        dialog.findViewById(R.id.btn_share).performClick();
        long end = System.currentTimeMillis() + 20_000;
        while (!new Select().from(Share.class).exists() && System.currentTimeMillis() < end) Thread.sleep(20);
        Share share = new Select().from(Share.class).executeSingle();
        // The uploads wait at the server while the user cancels in the album's share progress.
        ShareViewGroup progress = screen.findViewById(R.id.share_group);
        synchronized (server.backend) {
            settle(() -> progress.getVisibility() == View.VISIBLE && list(progress).getAdapter().getItemCount() > 0);
            progress.findViewById(R.id.image_toggle).performClick();
            settle(() -> list(progress).getChildCount() > 0);
            shot(screen.getWindow().getDecorView(), "share-progress");
            list(progress).getChildAt(0).findViewById(R.id.image_close).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        settle(() -> "deleted".equals(server.backend.find("shares", share.shareId).get("status").getAsString())
                && "deleted".equals(Share.searchById(share.shareId).getStatus()));

        assertEquals(cy.userId, share.otherId);
        assertTrue(server.callsTo("/shares/send_share_notifications").isEmpty());
        album.pause().stop().destroy();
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
        ActivityController<TimelineActivity> timeline = Robolectric.buildActivity(TimelineActivity.class).setup();
        settle(() -> !server.callsTo("/shares/send_share_notifications").isEmpty() && !new Select().from(Job.class).exists());

        assertEquals(Integer.valueOf(1), Photo.searchById(photo.photoId).external);
        String shareId = new Select().from(Share.class).<Share>executeSingle().shareId;
        assertTrue(server.callsTo("/shares/send_share_notifications").get(0).body.contains(shareId));
        timeline.pause().stop().destroy();
    }
}
