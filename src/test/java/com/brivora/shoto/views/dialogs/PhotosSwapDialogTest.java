package com.brivora.shoto.views.dialogs;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.activeandroid.query.Select;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Job;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.stubs.server.StandInServer;
import com.google.android.material.tabs.TabLayout;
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

import java.time.Duration;
import java.util.Collections;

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
        PhoneMedia.signUp("+14155550601");
        OtherPhone gus = OtherPhone.befriend("+14155550602", "Gus");
        Photo photo = cameraPhoto("DCIM/Camera/party.jpg");
        Album album = photo.getAlbum();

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
        shot(dialog.getWindow().getDecorView(), "j12-ask-for-photos");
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
        assertTrue(server.backend.list("notifications").stream().anyMatch(n -> "photos_request".equals(n.get("kind").getAsString())
                && gus.userId.equals(n.get("user_id").getAsString()) && album.albumId.equals(n.get("target_id").getAsString())));
        albumView.pause().stop().destroy();

        // The a/<id>/request link opens the album on its activities.
        ActivityController<AlbumViewActivityNew> linked = Robolectric.buildActivity(AlbumViewActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                        .putExtra(States.extras.albumId.value(), album.albumId).putExtra(States.extras.deeplinkRequest.value(), true)).setup();
        settle(() -> ((TabLayout) linked.get().findViewById(R.id.tabs)).getSelectedTabPosition() == 1);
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
}
