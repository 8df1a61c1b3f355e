package com.brivora.shoto;

import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.adapters.fragments.friendProfile.FriendProfileSharePhotosAllPhotosFragment;
import com.google.android.material.tabs.TabLayout;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.FileUtil;
import com.activeandroid.query.Select;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.google.gson.JsonObject;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.views.dialogs.sharing.FriendShareDialog;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import static com.brivora.shoto.ShareTestData.cameraPhoto;
import static com.brivora.shoto.ShareTestData.settle;
import static com.brivora.shoto.ShareTestData.shot;
import static com.brivora.shoto.ShareTestData.textShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class UserProfileViewActivityTest {

    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void friendProfileShowsTheirSharedPhotos() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550909");
        OtherPhone fay = OtherPhone.befriend("+14155550910", "Fay");
        JSONObject reported = fay.reportPhotos("2024-05-01T09:00:00.000Z", 2);
        fay.share(reported, server.backend.userIdByPhone("+14155550909"));
        AlbumsTestData.sync();

        // The intent the f/<id> link (RoutingActivity) builds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileViewActivity.class)
                .putExtra(States.extras.friendId.value(), fay.friend().friendId);
        ActivityController<UserProfileViewActivity> profile = Robolectric.buildActivity(UserProfileViewActivity.class, intent).setup();
        UserProfileViewActivity activity = profile.get();
        settle(() -> activity.findViewById(R.id.recyclerViewFriendProfile) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerViewFriendProfile)).getAdapter().getItemCount() >= 2);
        RecyclerView grid = activity.findViewById(R.id.recyclerViewFriendProfile);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(activity.getWindow().getDecorView(), "friend-profile");
        assertEquals(2, grid.getChildCount() - 1);
        assertEquals("Fay", ((TextView) activity.findViewById(R.id.txtFriendName)).getText().toString());

        // Remove the friend: the app asks first, then hides them on the server.
        String friendRow = fay.friend().friendId;
        activity.findViewById(R.id.unfriend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(() -> "hidden".equals(server.backend.find("friends", friendRow).get("status").getAsString()));
        assertEquals("hidden", Friend.searchByOtherId(fay.userId).status);

        // Add them back: no question this time.
        activity.findViewById(R.id.unfriend).performClick();
        settle(() -> "active".equals(server.backend.find("friends", friendRow).get("status").getAsString()));
        profile.pause().stop().destroy();
    }

    private static RecyclerView allPhotos(UserProfileSharePhotosActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FriendProfileSharePhotosAllPhotosFragment && f.getView() != null) return f.getView().findViewById(R.id.recyclerViewFriendProfile);
        }
        return null;
    }

    @Test
    public void photosSharedFromTheFriendsShareScreenReachThem() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550511");
        OtherPhone kim = OtherPhone.befriend("+14155550512", "Kim");
        Photo photo = cameraPhoto("DCIM/Camera/kite.jpg");

        // The intent the activity feed's "share photos with" action builds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileSharePhotosActivity.class)
                .putExtra(States.extras.userId.value(), kim.userId);
        ActivityController<UserProfileSharePhotosActivity> screen = Robolectric.buildActivity(UserProfileSharePhotosActivity.class, intent).setup();
        UserProfileSharePhotosActivity activity = screen.get();
        // The user opens the "All photos" tab; the themes tab lists the notification's photos only.
        ((TabLayout) activity.findViewById(R.id.tabView)).getTabAt(1).select();
        settle(() -> allPhotos(activity) != null && allPhotos(activity).getChildCount() > 0);
        activity.findViewById(R.id.selectAll).performClick();
        settle(() -> activity.findViewById(R.id.shareBtn).getVisibility() == View.VISIBLE);
        shot(activity.getWindow().getDecorView(), "share-with-friend");
        activity.findViewById(R.id.shareBtn).performClick();
        settle(() -> new Select().from(Share.class).exists() && !server.callsTo("/shares/send_share_notifications").isEmpty());

        JsonObject sent = server.callsTo("/data/share").get(0).json().getAsJsonObject();
        assertEquals("[\"" + kim.userId + "\"]", sent.get("other_ids").toString());
        assertEquals("[\"" + photo.photoId + "\"]", sent.get("photo_ids").toString());
        screen.pause().stop().destroy();
    }

    @Test
    public void aShareCardForATripNotYetOnThePhoneShowsInTheFriendsActivities() throws Exception {
        PhoneMedia.signUp("+14155550531");
        OtherPhone ned = OtherPhone.befriend("+14155550532", "Ned");
        Photo photo = cameraPhoto("DCIM/Camera/dune.jpg");
        // The card the server keeps for the user's share of a trip's photo with Ned, fetched before the trip itself.
        String sent = TimeUtil.getISODate(System.currentTimeMillis() - 3 * 60_000L);
        Notification.updateOrCreate(JsonUtil.convertJson(new JSONObject().put("id", "n-trip-share").put("kind", "shared_photos_action")
                .put("type", "activity").put("subject_type", "User").put("subject_id", ned.userId).put("target_type", "Trip")
                .put("target_id", "trip-not-fetched").put("items_ids", new JSONArray().put(photo.photoId)).put("object_ids", new JSONArray().put(ned.userId))
                .put("status", "active").put("created_at", sent).put("updated_at", sent).put("last_updated", sent)));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileViewActivity.class)
                .putExtra(States.extras.friendId.value(), ned.friend().friendId);
        ActivityController<UserProfileViewActivity> profile = Robolectric.buildActivity(UserProfileViewActivity.class, intent).setup();
        View root = profile.get().getWindow().getDecorView();
        ((TabLayout) profile.get().findViewById(R.id.tabView)).getTabAt(1).select();
        settle(() -> textShown(root, "Your friend has not viewed your photos yet"));
        profile.pause().stop().destroy();
    }

    @Test
    public void leavingTheShareScreenBeforeItHasLoadedIsSafe() throws Exception {
        PhoneMedia.signUp("+14155550521");
        OtherPhone lea = OtherPhone.befriend("+14155550522", "Lea");
        // The screen's loads wait behind this task until the user has left the screen.
        CountDownLatch left = new CountDownLatch(1);
        FullViewLoaderExecutor.getExecutor().execute(() -> { try { left.await(); } catch (InterruptedException ignored) { } });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileSharePhotosActivity.class)
                .putExtra(States.extras.userId.value(), lea.userId);
        ActivityController<UserProfileSharePhotosActivity> screen = Robolectric.buildActivity(UserProfileSharePhotosActivity.class, intent).setup();
        settle(() -> allPhotos(screen.get()) != null);
        screen.pause().stop().destroy();
        Future<?> loaded = FullViewLoaderExecutor.getExecutor().submit(() -> { });
        left.countDown();
        settle(loaded::isDone);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharingAllPhotosWithAFriendAlsoSharesTheAlbumNotYetSharedWithThem() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550533");
        OtherPhone lou = OtherPhone.befriend("+14155550534", "Lou");
        // Two photos taken months apart, so in two albums.
        File boatFile = PhoneMedia.add("DCIM/Camera/boat.jpg", 20_000, 1_690_000_000_000L);
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        FileUtil.writeBitmap(bitmap, boatFile.getAbsolutePath());
        File kite2File = PhoneMedia.add("DCIM/Camera/kite2.jpg", 20_000, 1_700_000_060_000L);
        FileUtil.writeBitmap(bitmap, kite2File.getAbsolutePath());
        Photo kite = cameraPhoto("DCIM/Camera/kite.jpg");
        Photo boat = new Select().from(Photo.class).where("Name = ?", boatFile.getAbsolutePath()).executeSingle();
        Photo kite2 = new Select().from(Photo.class).where("Name = ?", kite2File.getAbsolutePath()).executeSingle();
        assertNotEquals(kite.albumId, boat.albumId);
        assertEquals(kite.albumId, kite2.albumId);
        // The kite's album is already shared with Lou, without the second kite photo.
        RequestParams share = new RequestParams();
        share.put("album_id", kite.albumId);
        share.put("photo_ids", new JSONArray().put(kite.photoId));
        share.put("other_ids", new JSONArray().put(lou.userId));
        SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/data/share")), share);
        AlbumsTestData.sync();
        server.clearCalls();

        // Lou's profile, opened to share photos with him; all photos come selected.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileViewActivity.class)
                .putExtra(States.extras.friendId.value(), lou.friend().friendId)
                .putExtra(States.extras.forceShare.value(), true);
        ActivityController<UserProfileViewActivity> profile = Robolectric.buildActivity(UserProfileViewActivity.class, intent).setup();
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView) != null
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.spinnerButton).performClick();
        PhoneMedia.waitFor(() -> new Select().from(Share.class).where("AlbumId = ? AND OtherId = ?", boat.albumId, lou.userId).exists());
        // The kite's share with Lou takes the second kite photo too.
        PhoneMedia.waitFor(() -> ((Share) new Select().from(Share.class).where("AlbumId = ? AND OtherId = ?", kite.albumId, lou.userId)
                .executeSingle()).getPhotoIdSet().contains(kite2.photoId));

        JsonObject sent = server.callsTo("/data/share").get(0).json().getAsJsonObject();
        assertEquals(boat.albumId, sent.get("album_id").getAsString());
        assertEquals("[\"" + boat.photoId + "\"]", sent.get("photo_ids").toString());
        profile.pause().stop().destroy();
    }

    @Test
    public void aShareCappedToSomePhotosStartsWithNoneSelectedAndOffersAll() throws Exception {
        PhoneMedia.signUp("+14155550541");
        OtherPhone ida = OtherPhone.befriend("+14155550542", "Ida");
        cameraPhoto("DCIM/Camera/fern.jpg");

        // Ida's profile, opened to share at most one photo with her: nothing comes selected.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileViewActivity.class)
                .putExtra(States.extras.friendId.value(), ida.friend().friendId)
                .putExtra(States.extras.forceShare.value(), true)
                .putExtra(States.extras.photoCount.value(), 1);
        ActivityController<UserProfileViewActivity> profile = Robolectric.buildActivity(UserProfileViewActivity.class, intent).setup();
        settle(() -> ShadowDialog.getLatestDialog() instanceof FriendShareDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.loadingScreen).getVisibility() == View.GONE);
        TextView selectAll = ShadowDialog.getLatestDialog().findViewById(R.id.selectAll);
        assertEquals(Util.getString(R.string.all_caps), selectAll.getText().toString());
        profile.pause().stop().destroy();
    }
}
