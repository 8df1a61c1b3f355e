package com.brivora.shoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.fragments.activities.mapview.ChangeLocationActivity;
import com.brivora.shoto.fragments.activities.mapview.SuggestionCardsMapActivity;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.threads.workers.NotificationWorker;
import com.brivora.shoto.views.AlbumMatchFaceTagPermissionView;
import com.brivora.shoto.views.listElements.albums.AlbumMatchElement;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderHost.class, instrumentedPackages = "com.google.android.gms.maps")
public class SuggestionCardsMapActivityTest {

    @Test
    public void suggestedAlbumIsMarkedAndAChosenPlaceMovesTheMap() throws Exception {
        AlbumsTestData.signUp("+14155550601");
        JSONObject answer = AlbumsTestData.reportPhotos("2024-04-05T10:00:00.000Z", 12.97, 77.59, 2);
        AlbumMatchActivityTest.reportFace(answer.getJSONArray("photos").getJSONObject(0).getString("id"));
        JSONObject noPlace = AlbumsTestData.reportPhotos("2024-04-08T10:00:00.000Z", null, null, 1);
        AlbumMatchActivityTest.reportFace(noPlace.getJSONArray("photos").getJSONObject(0).getString("id"));
        AlbumsTestData.sync();
        new NotificationWorker(true).run();

        // The suggestion list's "view on map" opens this; the map host hands over its map.
        SuggestionCardsMapActivity activity = Robolectric.buildActivity(SuggestionCardsMapActivity.class).setup().get();
        FakeGoogleMap host = new FakeGoogleMap();
        activity.onMapReady(host.map);
        // The camera comes to rest after the intro; the clusters are drawn then.
        long[] lastIdle = {0};
        AlbumsTestData.waitFor(() -> {
            if (System.currentTimeMillis() - lastIdle[0] > 2000) {
                lastIdle[0] = System.currentTimeMillis();
                host.cameraIdle();
            }
            return host.markers.contains(new LatLng(12.97, 77.59));
        });

        // A suggestion without a place goes to the Hall of Faces.
        activity.findViewById(R.id.imgHallOfFaces).performClick();
        HallOfFacesActivity faces = Robolectric.buildActivity(HallOfFacesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        String noPlaceAlbum = noPlace.getJSONArray("albums").getJSONObject(0).getString("id");
        AlbumsTestData.waitFor(() -> faces.adapter.getListItems().contains(Album.searchByAlbumId(noPlaceAlbum)));

        // The location bar: the user searches a place and picks it.
        GeocoderHost.knows("Baga Beach", 15.55, 73.75);
        activity.findViewById(R.id.linLocationBar).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        ChangeLocationActivity places = Robolectric.buildActivity(ChangeLocationActivity.class, pick.intent).setup().get();
        ((EditText) places.findViewById(R.id.edtSearchPlaces)).setText("baga");
        RecyclerView list = places.findViewById(R.id.recyclerViewPlaces);
        AlbumsTestData.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlbumsTestData.waitFor(places::isFinishing);

        Intent result = shadowOf(places).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(places).getResultCode());
        assertEquals("Baga Beach", result.getStringExtra("place_name"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertEquals(new LatLng(15.55, 73.75), host.cameraTargets.get(host.cameraTargets.size() - 1));
    }

    @Test
    public void cardOfAnAlbumSharedMeanwhileLeavesThePager() throws Exception {
        AlbumsTestData.signUp("+14155550602");
        OtherPhone ann = OtherPhone.signUp("+14155550603", "Ann Lee");
        JSONObject album = faceAlbum("2024-04-05");
        AlbumsTestData.sync();
        new NotificationWorker(true).run();
        SuggestionCardsMapActivity activity = openMap();

        // The count bar shows the cards in view: the album's, then the face permission card.
        activity.findViewById(R.id.linCountBar).performClick();
        RecyclerView pager = activity.findViewById(R.id.recyclerViewPager);
        AlbumsTestData.waitFor(() -> pager.getAdapter().getItemCount() == 2 && pager.findViewHolderForAdapterPosition(0) != null);

        // The album is shared from another screen: its card is done and the pager moves on to the next one.
        share(album, ann);
        AlbumsTestData.waitFor(() -> pager.getAdapter().getItemCount() == 1 && pager.findViewHolderForAdapterPosition(0) != null
                && pager.findViewHolderForAdapterPosition(0).itemView instanceof AlbumMatchFaceTagPermissionView);
    }

    @Test
    public void groupedCardsSharedMeanwhileLeaveTheMap() throws Exception {
        AlbumsTestData.signUp("+14155550604");
        OtherPhone ann = OtherPhone.signUp("+14155550605", "Ann Lee");
        OtherPhone bob = OtherPhone.signUp("+14155550606", "Bob Ray");
        // Three albums at one place: one marker, the newest card with the two older ones grouped under it.
        JSONObject oldest = faceAlbum("2024-04-05"), middle = faceAlbum("2024-04-07"), newest = faceAlbum("2024-04-09");
        AlbumsTestData.sync();
        new NotificationWorker(true).run();
        SuggestionCardsMapActivity activity = openMap();

        // The newest is shared with two friends (one event per share), the oldest with one, while the pager shows neither.
        share(newest, ann, bob);
        share(oldest, ann);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.linCountBar).performClick();
        RecyclerView pager = activity.findViewById(R.id.recyclerViewPager);
        AlbumsTestData.waitFor(() -> pager.getAdapter().getItemCount() == 2 && pager.findViewHolderForAdapterPosition(0) != null);
        assertEquals(middle.getJSONArray("albums").getJSONObject(0).getString("id"),
                ((AlbumMatchElement) pager.findViewHolderForAdapterPosition(0).itemView).getAlbumId());
    }

    @Test
    public void pagingEndsOnceAtTheOldestSuggestion() throws Exception {
        AlbumsTestData.signUp("+14155550607");
        faceAlbum("2024-04-05");
        String older = faceAlbum("2024-04-07").getJSONArray("albums").getJSONObject(0).getString("id");
        AlbumsTestData.sync();
        new NotificationWorker(true).run();
        // The older album's suggestion came three days ago and has changed since: its page holds no card.
        Notification found = new Select().from(Notification.class).where("Kind = ? AND TargetId = ?",
                States.notificationType.faces_found.value(), older).executeSingle();
        found.createdAt = TimeUtil.getISODate(System.currentTimeMillis() - 3 * 24 * 3600_000L);
        found.updatedRecently = States.notificationState.updated.value();
        found.save();

        ShadowToast.reset();
        openMap();
        AlbumsTestData.waitFor(() -> ShadowToast.showedToast("ALL cards loaded"));
        long settle = System.currentTimeMillis() + 3000;
        AlbumsTestData.waitFor(() -> System.currentTimeMillis() > settle);
        // The end is reported once: no page is loaded after it.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Photos with a found face, taken at 12.97, 77.59 on the day; returns the server's answer. */
    private static JSONObject faceAlbum(String day) throws Exception {
        JSONObject answer = AlbumsTestData.reportPhotos(day + "T10:00:00.000Z", 12.97, 77.59, 2);
        AlbumMatchActivityTest.reportFace(answer.getJSONArray("photos").getJSONObject(0).getString("id"));
        return answer;
    }

    /** The map, once the camera has come to rest and the marker at 12.97, 77.59 is drawn. */
    private static SuggestionCardsMapActivity openMap() throws InterruptedException {
        SuggestionCardsMapActivity activity = Robolectric.buildActivity(SuggestionCardsMapActivity.class).setup().get();
        FakeGoogleMap host = new FakeGoogleMap();
        activity.onMapReady(host.map);
        long[] lastIdle = {0};
        AlbumsTestData.waitFor(() -> {
            if (System.currentTimeMillis() - lastIdle[0] > 2000) {
                lastIdle[0] = System.currentTimeMillis();
                host.cameraIdle();
            }
            return host.markers.contains(new LatLng(12.97, 77.59));
        });
        return activity;
    }

    /** The user shares the album's first photo with these people from another screen; the sync brings the shares in. */
    private static void share(JSONObject answer, OtherPhone... people) throws Exception {
        RequestParams share = new RequestParams();
        share.put("album_id", answer.getJSONArray("albums").getJSONObject(0).getString("id"));
        share.put("photo_ids", new JSONArray().put(answer.getJSONArray("photos").getJSONObject(0).getString("id")));
        JSONArray others = new JSONArray();
        for (OtherPhone person : people) others.put(person.userId);
        share.put("other_ids", others);
        SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/data/share")), share);
        AlbumsTestData.sync();
    }
}
