package com.brivora.shoto.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivora.shoto.models.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    @Test
    public void idsFollowTheStoredDevice() {
        assertNull(Constants.device_token());

        Map<String, Object> created = new HashMap<>();
        created.put("id", "device-1");
        created.put("token", "token-1");
        created.put("status", "active");
        Device device = Device.updateOrCreate(created);

        assertEquals("device-1", Constants.device_id());
        assertEquals("token-1", Constants.device_token());
        assertNull(Constants.user_id());

        device.setUserId("user-1");
        assertEquals("user-1", Constants.user_id());
    }
}
