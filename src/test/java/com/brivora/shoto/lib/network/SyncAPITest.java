package com.brivora.shoto.lib.network;

import static org.junit.Assert.assertEquals;

import com.brivora.shoto.models.Device;
import com.brivora.shoto.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncAPITest {

    @Test
    public void requestReachesServerWithTokenGzippedJsonAndArrayQuery() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        Device device = new Device();
        device.deviceId = "device-1";
        device.userId = "user-1";
        device.token = "token-1";
        device.save();

        RequestParams body = new RequestParams();
        body.put("name", "Goa");
        body.put("photo_ids", Arrays.asList("p1", "p2"));
        body.put("v3", true);
        SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/albums"), "v2/albums"), body);

        RequestParams query = new RequestParams();
        query.put("ids", new String[]{"a1", "a 2"});
        query.put("v3", true);
        SyncAPI.getInstance().get(new Request(SyncAPI.getUserUrlV2("/shares")), query);

        List<StandInServer.Call> posts = server.callsTo("api/v2/users/user-1/albums.json");
        assertEquals(1, posts.size());
        StandInServer.Call post = posts.get(0);
        assertEquals("POST", post.method);
        assertEquals("token-1", post.deviceToken);
        JSONObject sent = new JSONObject(post.body);
        assertEquals("Goa", sent.getString("name"));
        assertEquals("p2", sent.getJSONArray("photo_ids").getString(1));
        assertEquals(true, sent.getBoolean("v3"));

        StandInServer.Call get = server.callsTo("api/v2/users/user-1/shares.json").get(0);
        assertEquals("token-1", get.deviceToken);
        assertEquals("ids%5B%5D=a1&ids%5B%5D=a+2&v3=true", get.query);
    }
}
