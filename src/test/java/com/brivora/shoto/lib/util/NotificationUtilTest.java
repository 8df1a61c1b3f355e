package com.brivora.shoto.lib.util;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Notification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilTest {

    /** A notification as the server sends it, stored and checked as NotificationUtil.processNotifications does. */
    private static int validity(String kind, String message) throws Exception {
        JSONObject json = new JSONObject().put("id", kind + message.length()).put("kind", kind).put("target_id", "https://example.org/news")
                .put("message", message).put("status", "active").put("last_updated", "2024-01-02T10:00:00.000Z").put("updated_at", "2024-01-02T10:00:00.000Z");
        Notification notification = Notification.updateOrCreate(JsonUtil.convertJson(json));
        NotificationUtil.validateNotification(notification);
        return Notification.searchById(notification.notificationId).updatedRecently;
    }

    @Test
    public void notificationsTheFeedCannotShowAreMarkedFailed() throws Exception {
        assertEquals(States.notificationState.valid.value(), validity("web", "Read what is new"));
        assertEquals("a web note with no text", States.notificationState.failed.value(), validity("web", ""));
        assertEquals("a kind the app does not know", States.notificationState.failed.value(), validity("made_up_kind", "Hello"));
    }
}
