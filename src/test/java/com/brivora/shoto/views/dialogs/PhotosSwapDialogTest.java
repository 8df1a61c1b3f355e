package com.brivora.shoto.views.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.activeandroid.query.Select;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.AlbumsTestData;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.RoutingActivity;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import com.brivora.shoto.TripViewActivityNewTest;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Job;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.workers.NotificationWorker;
import com.brivora.shoto.views.dialogs.sharing.FriendShareDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.json.JSONArray;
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

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.brivora.shoto.ShareTestData.cameraPhoto;
import static com.brivora.shoto.ShareTestData.settle;
import static com.brivora.shoto.ShareTestData.settleTurnByTurn;
import static com.brivora.shoto.ShareTestData.shot;
import static com.brivora.shoto.ShareTestData.textShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class PhotosSwapDialogTest {

    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void askingAFriendForAlbumPhotosSharesMineAndRequestsTheirs() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550928");
        OtherPhone gus = OtherPhone.befriend("+14155550602", "Gus");
        Photo photo = cameraPhoto("DCIM/Camera/party.jpg");
        Album album = photo.getAlbum();
        // Gus took two photos at the party too: what would answer the request.
        gus.reportPhotos(photo.startedAt, 2);

        ActivityController<AlbumViewActivityNew> albumView = Robolectric.buildActivity(AlbumViewActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                        .putExtra(States.extras.albumId.value(), album.albumId)).setup();
        AlbumViewActivityNew screen = albumView.get();
        settle(() -> textShown(screen.getWindow().getDecorView(), "1 Photo"));
        // What the album's people list does when the friend's "request" is tapped.
        PhotosSwapDialog dialog = new PhotosSwapDialog(screen, album, Collections.singletonList(gus.friend()));
        dialog.slideUp();
        settle(() -> dialog.findViewById(R.id.loadingScreen).getVisibility() != View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(dialog.getWindow().getDecorView(), "ask-for-photos");
        dialog.findViewById(R.id.spinnerButton).performClick();
        settleTurnByTurn(() -> new Select().from(Notification.class).where("Kind = ?", "requested_photos").exists()
                && new Select().from(Share.class).exists() && !server.callsTo("/shares/send_share_notifications").isEmpty());

        JsonObject sent = server.callsTo("/data/share").get(0).json().getAsJsonObject();
        assertEquals("[\"" + gus.userId + "\"]", sent.get("other_ids").toString());
        assertEquals("[\"" + photo.photoId + "\"]", sent.get("photo_ids").toString());
        assertNotNull(sent.get("requested_at"));
        Share share = new Select().from(Share.class).executeSingle();
        assertEquals(gus.userId, share.otherId);
        assertTrue(share.requested());
        assertEquals(2, share.getRecommendedPhotosCount());
        assertTrue(server.backend.list("notifications").stream().anyMatch(n -> "photos_request".equals(n.get("kind").getAsString())
                && gus.userId.equals(n.get("user_id").getAsString()) && "Share".equals(n.get("target_type").getAsString())
                && share.shareId.equals(n.get("target_id").getAsString())));
        // The user's own note of the request names whom they asked.
        Notification asked = new Select().from(Notification.class).where("Kind = ?", "requested_photos").executeSingle();
        assertTrue(asked.getLabel().second.toString().startsWith("You asked Gus for photos of "));
        albumView.pause().stop().destroy();

        // The a/<id>/request link opens the album on its activities.
        ActivityController<AlbumViewActivityNew> linked = Robolectric.buildActivity(AlbumViewActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                        .putExtra(States.extras.albumId.value(), album.albumId).putExtra(States.extras.deeplinkRequest.value(), true)).setup();
        TabLayout tabs = linked.get().findViewById(R.id.tabs);
        settle(() -> tabs.getSelectedTabPosition() == 1);
        // On All photos, the album stays there as a sync's change of its photos reloads it.
        settle(TripViewActivityNewTest::loadsDone);
        tabs.getTabAt(0).select();
        long loads = FullViewLoaderExecutor.getExecutor().getCompletedTaskCount();
        EventBus.getDefault().post(new AlbumPhotosChangedEvent(album.albumId));
        // Its three loads (header, photos, filter) have run.
        settle(() -> FullViewLoaderExecutor.getExecutor().getCompletedTaskCount() >= loads + 3 && TripViewActivityNewTest.loadsDone());
        assertEquals(0, tabs.getSelectedTabPosition());
        linked.pause().stop().destroy();
    }
    @Test
    public void askingAFriendFromTheirFacePageRequestsTheirPhotosAndSharesMine() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550611");
        OtherPhone ivy = OtherPhone.befriend("+14155550612", "Ivy");
        Photo photo = cameraPhoto("DCIM/Camera/picnic.jpg");
        ActivityController<AlbumViewActivityNew> albumView = Robolectric.buildActivity(AlbumViewActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                        .putExtra(States.extras.albumId.value(), photo.getAlbumId())).setup();
        settle(() -> textShown(albumView.get().getWindow().getDecorView(), "1 Photo"));

        // What the friend's face page (FaceDetailViewActivity) opens on "request".
        FriendPhotosSwapDialog dialog = new FriendPhotosSwapDialog(albumView.get(), ivy.friend(), true);
        dialog.slideUp();
        settle(() -> dialog.findViewById(R.id.loadingScreen).getVisibility() != View.VISIBLE);
        dialog.findViewById(R.id.spinnerButton).performClick();
        // The request goes first; the share ends with the photo's upload.
        settle(() -> !server.callsTo("/requests/friend").isEmpty() && !server.callsTo("/photos/" + photo.photoId).isEmpty()
                && !new Select().from(Job.class).exists());
        assertTrue(Friend.searchByOtherId(ivy.userId).request);

        assertEquals(ivy.friend().friendId, server.callsTo("/requests/friend").get(0).json().getAsJsonObject().get("friend_id").getAsString());
        assertEquals("[\"" + photo.photoId + "\"]", server.callsTo("/data/share").get(0).json().getAsJsonObject().get("photo_ids").toString());
        albumView.pause().stop().destroy();
    }

    @Test
    public void aFriendsRequestsOpenTheirSharedAlbumAndASwapWithThem() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550603");
        PreferencesUtil.setOnboardingState(States.onboardingStage.complete.value());
        OtherPhone gus = OtherPhone.befriend("+14155550604", "Gus");
        String me = Device.getDevice().userId;
        // Gus shares his photo and asks for the user's (his swap dialog); then asks from the user's face page.
        JSONObject reported = gus.reportPhotos(TimeUtil.getISODate(), 1);
        String gusAlbum = reported.getJSONArray("albums").getJSONObject(0).getString("id");
        gus.call("POST", "api/v2/users/" + gus.userId + "/data/share.json", new JSONObject().put("album_id", gusAlbum)
                .put("other_ids", new JSONArray().put(me)).put("requested_at", TimeUtil.getISODate())
                .put("photo_ids", new JSONArray().put(reported.getJSONArray("photos").getJSONObject(0).getString("id"))));
        String gusRowOfMe = server.backend.list("friends").stream().filter(f -> gus.userId.equals(f.get("user_id").getAsString())
                && me.equals(f.get("other_id").getAsString())).findFirst().get().get("id").getAsString();
        gus.call("POST", "api/v2/users/" + gus.userId + "/requests/friend.json", new JSONObject().put("friend_id", gusRowOfMe));
        AlbumsTestData.sync();
        new NotificationWorker(false).run();
        List<String> asked = server.backend.list("notifications").stream().filter(n -> me.equals(n.get("user_id").getAsString())
                && "photos_request".equals(n.get("kind").getAsString())).map(n -> n.get("code").getAsString()).collect(Collectors.toList());

        // The tap on the album request's push opens Gus's album on its activities.
        Robolectric.buildActivity(RoutingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("shoto://n/" + asked.get(0)))
                .setClass(RuntimeEnvironment.getApplication(), RoutingActivity.class)).setup();
        Intent[] opened = new Intent[1];
        settle(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(AlbumViewActivityNew.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(gusAlbum, opened[0].getStringExtra(States.extras.albumId.value()));
        ActivityController<AlbumViewActivityNew> album = Robolectric.buildActivity(AlbumViewActivityNew.class, opened[0]).setup();
        settle(() -> ((TabLayout) album.get().findViewById(R.id.tabs)).getSelectedTabPosition() == 1);
        // The friend request's card, tapped, offers the share with Gus.
        Notification.searchByCode(asked.get(1)).startIntent(album.get());
        settle(() -> ShadowDialog.getLatestDialog() instanceof FriendShareDialog);
        album.pause().stop().destroy();
    }
}
