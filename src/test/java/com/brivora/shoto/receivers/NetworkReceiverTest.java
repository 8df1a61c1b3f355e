package com.brivora.shoto.receivers;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The system's connectivity broadcasts create the device once the phone is online, and only once. */
@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    private static void network(NetworkInfo.DetailedState state) throws InterruptedException {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
        long settled = System.currentTimeMillis() + 300;
        PhoneMedia.waitFor(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void goingOnlineCreatesTheMissingDeviceOnce() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        network(NetworkInfo.DetailedState.DISCONNECTED);
        assertNull(Device.getDevice());

        network(NetworkInfo.DetailedState.CONNECTED);
        PhoneMedia.waitFor(() -> Device.getDevice() != null);
        network(NetworkInfo.DetailedState.CONNECTED);

        Device device = Device.getDevice();
        assertEquals(server.backend.device(device.token).get("id").getAsString(), device.deviceId);
        assertEquals(1, server.callsTo("v2/devices.json").size());
    }
}
