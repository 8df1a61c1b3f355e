package com.brivora.shoto.models;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.JsonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static Notification fromServer(String json) throws Exception {
        return Notification.updateOrCreate(JsonUtil.convertJson(new JSONObject(json)));
    }

    @Test
    public void serverNotificationIsStoredAndLabelledByKind() throws Exception {
        Friend.create(JsonUtil.convertJson(new JSONObject("{\"id\":\"f1\",\"other_id\":\"u2\",\"name\":\"Ann Lee\",\"status\":\"active\"}")));

        fromServer("{\"id\":\"n1\",\"kind\":\"friend_joined\",\"subject_type\":\"user\",\"subject_id\":\"u2\",\"target_type\":\"user\","
                + "\"target_id\":\"u2\",\"status\":\"active\",\"last_updated\":\"2024-01-02T10:00:00.000Z\",\"updated_at\":\"2024-01-02T10:00:00.000Z\"}");
        fromServer("{\"id\":\"n2\",\"kind\":\"friend_joined_invite\",\"subject_type\":\"user\",\"subject_id\":\"u2\",\"target_type\":\"user\","
                + "\"target_id\":\"u2\",\"items_ids\":[\"u2\"],\"status\":\"active\",\"last_updated\":\"2024-01-03T10:00:00.000Z\",\"updated_at\":\"2024-01-03T10:00:00.000Z\"}");

        Notification joined = Notification.searchById("n1");
        assertEquals("active", joined.status_2);
        assertEquals("user", joined.targetType_2);
        assertEquals("Your friend joined Shoto", joined.getLabel().second.toString());
        assertEquals("Ann joined Shoto from your invite", Notification.searchById("n2").getLabel().second.toString());
    }

    @Test
    public void eventCardWhoseEventIsNotOnThePhoneYetIsLabelled() throws Exception {
        Friend.create(JsonUtil.convertJson(new JSONObject("{\"id\":\"f2\",\"other_id\":\"u3\",\"name\":\"Bo Kim\",\"status\":\"active\"}")));

        fromServer("{\"id\":\"n4\",\"kind\":\"envelope_started\",\"subject_type\":\"user\",\"subject_id\":\"u3\",\"target_type\":\"envelope\","
                + "\"target_id\":\"e1\",\"status\":\"active\",\"last_updated\":\"2024-01-04T10:00:00.000Z\",\"updated_at\":\"2024-01-04T10:00:00.000Z\"}");

        assertEquals("The event has started", Notification.searchById("n4").getLabel().second.toString());
    }

    @Test
    public void eventCardWhoseEventHasNoEndTimeIsLabelled() throws Exception {
        Friend.create(JsonUtil.convertJson(new JSONObject("{\"id\":\"f3\",\"other_id\":\"u4\",\"name\":\"Cy Wu\",\"status\":\"active\"}")));
        Envelope.updateOrCreate(JsonUtil.convertJson(new JSONObject("{\"id\":\"e2\",\"user_id\":\"u4\",\"title\":\"Picnic\",\"status\":\"active\"}")), null);

        fromServer("{\"id\":\"n5\",\"kind\":\"envelope_started\",\"subject_type\":\"user\",\"subject_id\":\"u4\",\"target_type\":\"envelope\","
                + "\"target_id\":\"e2\",\"status\":\"active\",\"last_updated\":\"2024-01-05T10:00:00.000Z\",\"updated_at\":\"2024-01-05T10:00:00.000Z\"}");

        assertEquals("The event has started", Notification.searchById("n5").getLabel().second.toString());
    }

    @Test
    public void deletedServerNotificationIsHidden() throws Exception {
        fromServer("{\"id\":\"n3\",\"kind\":\"friend_joined\",\"subject_id\":\"u9\",\"target_type\":\"user\",\"status\":\"deleted\","
                + "\"last_updated\":\"2024-01-02T10:00:00.000Z\",\"updated_at\":\"2024-01-02T10:00:00.000Z\"}");

        Notification stored = Notification.searchById("n3");
        assertEquals(States.notificationVisibility.hidden.value(), stored.visibility.intValue());
    }
}
