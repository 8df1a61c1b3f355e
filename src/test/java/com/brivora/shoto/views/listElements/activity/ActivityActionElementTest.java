package com.brivora.shoto.views.listElements.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Job;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.workers.NotificationWorker;
import com.brivora.shoto.views.OutboxElementActionButton;
import com.brivora.shoto.views.dialogs.PhotosSwapDialog;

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

import java.time.Duration;
import java.util.Collections;

import static com.brivora.shoto.ShareTestData.cameraPhoto;
import static com.brivora.shoto.ShareTestData.settle;
import static com.brivora.shoto.ShareTestData.settleTurnByTurn;
import static com.brivora.shoto.ShareTestData.shot;
import static com.brivora.shoto.ShareTestData.textShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class ActivityActionElementTest {

    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void askingAFriendForPhotosThenRemindingThemFromTheAlbumsActivities() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550631");
        OtherPhone gus = OtherPhone.befriend("+14155550632", "Gus");
        Album album = cameraPhoto("DCIM/Camera/beach.jpg").getAlbum();
        Notification card = askForPhotos(album, gus);

        ActivityController<AlbumViewActivityNew> activities = open(album, true);
        View root = activities.get().getWindow().getDecorView();
        settle(() -> textShown(root, "Remind"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        OutboxElementActionButton remind = button(root);
        shot((View) remind.getParent(), "remind-card");
        remind.findViewById(R.id.alphaButton).performClick();
        settle(() -> !server.callsTo("/notifications/remind").isEmpty() && textShown(root, "Reminded"));

        Uri sent = Uri.parse("?" + server.callsTo("/notifications/remind").get(0).query);
        Share share = new Select().from(Share.class).where("OtherId = ?", gus.userId).executeSingle();
        assertEquals(card.notificationId, sent.getQueryParameter("id"));
        assertEquals(share.shareId, sent.getQueryParameter("share_id"));
        assertTrue(server.backend.list("notifications").stream().anyMatch(n -> "shared_photo_reminder".equals(n.get("kind").getAsString())
                && gus.userId.equals(n.get("user_id").getAsString()) && album.albumId.equals(n.get("target_id").getAsString())));
        activities.pause().stop().destroy();
    }

    @Test
    public void aFriendWhoHasLookedIsNotReminded() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550929");
        OtherPhone ivy = OtherPhone.befriend("+14155550930", "Ivy");
        Album album = cameraPhoto("DCIM/Camera/lake.jpg").getAlbum();
        askForPhotos(album, ivy);

        // Ivy's app marks what it was sent as seen; this phone's app then fetches its notifications.
        JSONArray seen = new JSONArray();
        server.backend.list("notifications").stream().filter(n -> ivy.userId.equals(n.get("user_id").getAsString()))
                .forEach(n -> seen.put(n.get("id").getAsString()));
        ivy.call("POST", "api/users/" + ivy.userId + "/item_views/seen.json", new JSONObject().put("item_ids", seen).put("item_type", "notification"));
        new NotificationWorker(false).run();
        ageTheCard();

        ActivityController<AlbumViewActivityNew> activities = open(album, true);
        View root = activities.get().getWindow().getDecorView();
        settle(() -> textShown(root, "viewed your photos"));
        assertFalse(textShown(root, "Remind"));
        activities.pause().stop().destroy();
    }

    /** The user asks the friend for the album's photos (sharing theirs) in the album's swap dialog; returns the card that follows it up, two minutes on. */
    private static Notification askForPhotos(Album album, OtherPhone friend) throws Exception {
        ActivityController<AlbumViewActivityNew> albumView = open(album, false);
        settle(() -> textShown(albumView.get().getWindow().getDecorView(), "1 Photo"));
        PhotosSwapDialog dialog = new PhotosSwapDialog(albumView.get(), album, Collections.singletonList(friend.friend()));
        dialog.slideUp();
        settle(() -> dialog.findViewById(R.id.loadingScreen).getVisibility() != View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.findViewById(R.id.spinnerButton).performClick();
        settleTurnByTurn(() -> new Select().from(Notification.class).where("Kind = ?", "shared_photos_action").exists()
                && !new Select().from(Job.class).exists());
        albumView.pause().stop().destroy();
        Notification card = ageTheCard();
        assertEquals(friend.userId, card.subjectId);
        return card;
    }

    /** Two minutes on: the card waits that long before it offers Remind. */
    private static Notification ageTheCard() {
        Notification card = new Select().from(Notification.class).where("Kind = ?", "shared_photos_action").executeSingle();
        card.createdAt = TimeUtil.getISODate(System.currentTimeMillis() - 3 * 60_000L);
        card.save();
        return card;
    }

    private static ActivityController<AlbumViewActivityNew> open(Album album, boolean onActivities) {
        return Robolectric.buildActivity(AlbumViewActivityNew.class, new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                .putExtra(States.extras.albumId.value(), album.albumId)
                .putExtra(States.extras.deeplinkRequest.value(), onActivities)).setup();
    }

    private static OutboxElementActionButton button(View view) {
        if (view instanceof OutboxElementActionButton && view.isShown()) return (OutboxElementActionButton) view;
        if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) {
                OutboxElementActionButton found = button(((ViewGroup) view).getChildAt(k));
                if (found != null) return found;
            }
        }
        return null;
    }
}
