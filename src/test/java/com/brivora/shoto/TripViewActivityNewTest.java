package com.brivora.shoto;

import android.content.Intent;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TripViewActivityNewTest {

    @Test
    public void tripShowsThePhotosOfItsDaysAndDeleteHidesThem() throws Exception {
        AlbumsTestData.signUp("+14155550701");
        AlbumsTestData.reportPhotos("2024-06-10T10:00:00.000Z", 32.24, 77.19, 2);
        AlbumsTestData.reportPhotos("2024-06-11T10:00:00.000Z", 32.25, 77.18, 1);
        // The first scan's end: the server groups consecutive days into a trip.
        SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/onboarding/complete")), new RequestParams());
        AlbumsTestData.sync();
        Trip trip = new Select().from(Trip.class).executeSingle();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripViewActivityNew.class)
                .putExtra(States.extras.tripId.value(), trip.tripId);
        TripViewActivityNew activity = Robolectric.buildActivity(TripViewActivityNew.class, intent).setup().get();
        AlbumsTestData.waitFor(() -> activity.assetsData.size() == 3);

        activity.findViewById(R.id.editAlbum).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteAlbum).performClick();
        for (String albumId : trip.getAlbumIds())
            AlbumsTestData.waitFor(() -> "hidden".equals(AlbumsTestData.server().backend.find("albums", albumId).get("status").getAsString()));
        assertEquals(0, new Select().from(Photo.class).where("Status = ?", "active").count());
    }
}
