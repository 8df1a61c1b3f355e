package com.brivora.shoto;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.views.dialogs.PhotosSwapDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripViewActivityNewTest {

    @Test
    public void tripShowsThePhotosOfItsDaysAndDeleteHidesThem() throws Exception {
        AlbumsTestData.signUp("+14155550908");
        AlbumsTestData.reportPhotos("2024-06-10T10:00:00.000Z", 32.24, 77.19, 2);
        AlbumsTestData.reportPhotos("2024-06-11T10:00:00.000Z", 32.25, 77.18, 1);
        // The first scan's end: the server groups consecutive days into a trip.
        SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/onboarding/complete")), new RequestParams());
        AlbumsTestData.sync();
        Trip trip = new Select().from(Trip.class).executeSingle();

        // As the trip's share link (a/<trip>/share) opens it: on the share dialog.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripViewActivityNew.class)
                .putExtra(States.extras.tripId.value(), trip.tripId).putExtra(States.extras.deeplinkShare.value(), true);
        TripViewActivityNew activity = Robolectric.buildActivity(TripViewActivityNew.class, intent).setup().get();
        AlbumsTestData.waitFor(() -> activity.assetsData.size() == 3 && ShadowDialog.getLatestDialog() instanceof PhotosShareDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // Done in the edit dialog renames the trip, on the phone and on the server.
        activity.findViewById(R.id.editAlbum).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        AlbumsTestData.waitFor(() -> edit.findViewById(R.id.loadingScreen).getVisibility() == View.GONE);
        ((EditText) edit.findViewById(R.id.editTitle)).setText("Spiti with Asha");
        edit.findViewById(R.id.spinnerButton).performClick();
        AlbumsTestData.waitFor(() -> "Spiti with Asha".equals(AlbumsTestData.server().backend.find("trips", trip.tripId).get("title").getAsString()));
        assertEquals("Spiti with Asha", new Select().from(Trip.class).where("TripId = ?", trip.tripId).<Trip>executeSingle().title);
        assertFalse(edit.isShowing());
        // The rename reloads the trip: the link's share dialog opened once, not again.
        AlbumsTestData.waitFor(TripViewActivityNewTest::loadsDone);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PhotosShareDialog).count());

        activity.findViewById(R.id.editAlbum).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteAlbum).performClick();
        for (String albumId : trip.getAlbumIds())
            AlbumsTestData.waitFor(() -> "hidden".equals(AlbumsTestData.server().backend.find("albums", albumId).get("status").getAsString()));
        assertEquals(0, new Select().from(Photo.class).where("Status = ?", "active").count());
    }

    @Test
    public void aFriendsRequestForTheTripOpensItOnTheSwapDialog() throws Exception {
        PhoneMedia.framesWithClock();
        PhoneMedia.signUp("+14155550711");
        PreferencesUtil.setOnboardingState(States.onboardingStage.complete.value());
        PhoneMedia.add("DCIM/Camera/zermatt1.jpg", 20_000, 1_719_914_400_000L, 46.02, 7.75);
        PhoneMedia.add("DCIM/Camera/zermatt2.jpg", 20_000, 1_720_000_800_000L, 46.01, 7.74);
        new PhotoCreatorWorker().run();
        SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/onboarding/complete")), new RequestParams());
        OtherPhone jo = OtherPhone.befriend("+14155550712", "Jo");
        AlbumsTestData.sync();
        Trip trip = new Select().from(Trip.class).executeSingle();
        // Jo asks for the trip's photos from the peek card; the server pushes the request.
        String me = Device.getDevice().userId;
        jo.call("POST", "api/v2/users/" + jo.userId + "/requests/peek_request.json", new JSONObject().put("trip_id", trip.tripId).put("user_id", me));
        String code = null;
        for (JsonObject n : AlbumsTestData.server().backend.list("notifications"))
            if (me.equals(n.get("user_id").getAsString()) && "photos_request".equals(n.get("kind").getAsString())) code = n.get("code").getAsString();

        // The push's tap opens its notification's screen.
        Robolectric.buildActivity(RoutingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("shoto://n/" + code))
                .setClass(RuntimeEnvironment.getApplication(), RoutingActivity.class)).setup();
        Intent[] opened = new Intent[1];
        PhoneMedia.waitFor(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(TripViewActivityNew.class.getName(), opened[0].getComponent().getClassName());
        // Closed once its photos page shows but while its load waits on the loader, the screen opens no dialog when the
        // load ends.
        CountDownLatch loader = new CountDownLatch(1);
        FullViewLoaderExecutor.getExecutor().execute(() -> { try { loader.await(); } catch (InterruptedException e) { } });
        ActivityController<TripViewActivityNew> closed = Robolectric.buildActivity(TripViewActivityNew.class, opened[0]).setup();
        PhoneMedia.waitFor(() -> closed.get().getAllPhotosFragment().getView() != null);
        closed.get().finish();
        closed.pause().stop().destroy();
        loader.countDown();
        PhoneMedia.waitFor(TripViewActivityNewTest::loadsDone);
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // Opened again, it opens on the Activities tab and the swap dialog.
        ActivityController<TripViewActivityNew> screen = Robolectric.buildActivity(TripViewActivityNew.class, opened[0]).setup();
        PhoneMedia.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PhotosSwapDialog);
        TabLayout tabs = screen.get().findViewById(R.id.tabs);
        assertEquals(1, tabs.getSelectedTabPosition());

        // GET PHOTOS with the trip's photos picked shares them with Jo, who is told.
        Dialog swap = ShadowDialog.getLatestDialog();
        PhoneMedia.waitFor(() -> swap.findViewById(R.id.loadingScreen).getVisibility() != View.VISIBLE);
        swap.findViewById(R.id.spinnerButton).performClick();
        PhoneMedia.waitFor(() -> AlbumsTestData.server().backend.list("notifications").stream().anyMatch(n ->
                jo.userId.equals(n.get("user_id").getAsString()) && n.get("kind").getAsString().startsWith("trip_")));
        assertEquals(2, AlbumsTestData.server().backend.list("shares").stream().filter(s -> jo.userId.equals(s.get("other_id").getAsString()))
                .mapToInt(s -> s.getAsJsonArray("photo_ids").size()).sum());
        // The trip reloads as the photos are shared: the request's swap dialog opened once, not again.
        PhoneMedia.waitFor(TripViewActivityNewTest::loadsDone);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PhotosSwapDialog).count());
        // On All photos, the trip stays there as it reloads (its edit panel closed tells it the trip changed).
        tabs.getTabAt(0).select();
        screen.get().findViewById(R.id.editAlbum).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        PhoneMedia.waitFor(TripViewActivityNewTest::loadsDone);
        assertEquals(0, tabs.getSelectedTabPosition());

        // The trip screen is closed; the user opens the trip again and closes its edit panel, which tells screens the
        // trip changed: the closed one reloads nothing and builds no dialog.
        screen.pause().stop().destroy();
        Robolectric.buildActivity(TripViewActivityNew.class, new Intent(RuntimeEnvironment.getApplication(), TripViewActivityNew.class)
                .putExtra(States.extras.tripId.value(), trip.tripId)).setup().get().findViewById(R.id.editAlbum).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.dismiss();
        PhoneMedia.waitFor(TripViewActivityNewTest::loadsDone);
        assertSame(edit, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFriendTheTripIsSharedWithCountsOnceAsNewMember() throws Exception {
        AlbumsTestData.signUp("+14155550713");
        JSONObject day = AlbumsTestData.reportPhotos("2024-06-10T10:00:00.000Z", 32.24, 77.19, 2);
        AlbumsTestData.reportPhotos("2024-06-11T10:00:00.000Z", 32.25, 77.18, 1);
        SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/onboarding/complete")), new RequestParams());
        OtherPhone jo = OtherPhone.befriend("+14155550714", "Jo");
        // The user shares the trip's first day with Jo, one photo and then the other.
        for (int k = 0; k < 2; k++) {
            RequestParams share = new RequestParams();
            share.put("album_id", day.getJSONArray("albums").getJSONObject(0).getString("id"));
            share.put("photo_ids", new JSONArray().put(day.getJSONArray("photos").getJSONObject(k).getString("id")));
            share.put("other_ids", new JSONArray().put(jo.userId));
            SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/data/share")), share);
        }
        AlbumsTestData.sync();

        // Opened, the trip's cover counts Jo once as a new member.
        Trip trip = new Select().from(Trip.class).executeSingle();
        TripViewActivityNew activity = Robolectric.buildActivity(TripViewActivityNew.class, new Intent(RuntimeEnvironment.getApplication(),
                TripViewActivityNew.class).putExtra(States.extras.tripId.value(), trip.tripId)).setup().get();
        AlbumsTestData.waitFor(() -> activity.assetsData.size() == 3 && loadsDone());
        assertEquals("1", ((TextView) activity.findViewById(R.id.count)).getText().toString());
    }

    /** The trip screens' loads have run and the main thread has nothing left to do. */
    public static boolean loadsDone() {
        ThreadPoolExecutor loader = FullViewLoaderExecutor.getExecutor();
        return loader.getActiveCount() == 0 && loader.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }
}
