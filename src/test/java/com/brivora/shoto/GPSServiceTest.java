package com.brivora.shoto;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** After a boot, the phone's moves become check-ins once the user has signed up (auto check-in). */
@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {

    private static void moveTo(LocationManager locations, double lat, double lng) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
    }

    @Test
    public void bootStartsCheckInsOnlyForSignedUpUser() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(GPSService.class.getName()));

        // Not signed up yet: auto check-in is off, so this boot's service asks for no locations.
        Robolectric.buildService(GPSService.class, started).create();
        moveTo(locations, 15.49, 73.82);
        PhoneMedia.signUp("+14155550261");
        String checkins = Constants.user_id() + "/checkins.json";
        Robolectric.buildService(GPSService.class, started).create();
        moveTo(locations, 15.60, 73.82);   // 12 km north

        PhoneMedia.waitFor(() -> !server.callsTo(checkins).isEmpty());
        long settled = System.currentTimeMillis() + 500;   // time for any other check-in to arrive
        PhoneMedia.waitFor(() -> System.currentTimeMillis() > settled);
        List<StandInServer.Call> checkIns = server.callsTo(checkins);
        assertEquals(1, checkIns.size());
        assertEquals("15.6", new JSONObject(checkIns.get(0).body).getString("lat"));
    }
}
