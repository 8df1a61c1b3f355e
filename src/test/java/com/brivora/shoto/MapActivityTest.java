package com.brivora.shoto;

import android.content.Intent;

import com.brivora.shoto.lib.States;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGoogleMap.Fragment.class, instrumentedPackages = "com.google.android.gms.maps")
public class MapActivityTest {

    @Test
    public void albumMapMarksWhereItsPhotosWereTaken() throws Exception {
        AlbumsTestData.signUp("+14155550501");
        JSONObject answer = AlbumsTestData.reportPhotos("2024-05-01T09:00:00.000Z", 15.49, 73.82, 1);
        AlbumsTestData.reportPhotos("2024-05-01T17:00:00.000Z", 15.55, 73.75, 1);
        String albumId = answer.getJSONArray("albums").getJSONObject(0).getString("id");
        AlbumsTestData.sync();

        // The intent the album screen's map button builds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra(States.extras.albumId.value(), albumId);
        Robolectric.buildActivity(MapActivity.class, intent).setup();
        FakeGoogleMap host = new FakeGoogleMap();
        FakeGoogleMap.Fragment.callback.onMapReady(host.map);

        AlbumsTestData.waitFor(() -> host.markers.size() == 2);
        assertEquals(new HashSet<>(Arrays.asList(new LatLng(15.49, 73.82), new LatLng(15.55, 73.75))), new HashSet<>(host.markers));
    }
}
