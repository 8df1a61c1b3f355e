package com.brivora.shoto;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.fragments.activities.mapview.ChangeLocationActivity;
import com.brivora.shoto.fragments.activities.mapview.SuggestionCardsMapActivity;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.threads.workers.NotificationWorker;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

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
}
