package com.brivora.shoto.lib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.RoutingActivity;
import com.brivora.shoto.fragments.ShotoFeedFragmentTest;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.receivers.ForceNotificationService;
import com.brivora.shoto.stubs.server.StandInServer;
import com.google.gson.JsonObject;
import com.onesignal.NotificationExtenderService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void signedUp() throws Exception {
        PhoneMedia.signUp("+14155550141");
        PreferencesUtil.setOnboardingState(States.onboardingStage.complete.value());
    }

    /** What the push service does with a push: hands its payload to the app's extender service. */
    private void push(String alert, JSONObject data) throws Exception {
        JSONObject payload = new JSONObject().put("alert", alert).put("custom", new JSONObject().put("i", "push-" + alert.hashCode()).put("a", data));
        Intent intent = new Intent(context, PushNotificationFactory.class).putExtra(NotificationExtenderService.EXTRA_PAYLOAD, payload.toString());
        Robolectric.buildService(PushNotificationFactory.class, intent).create().startCommand(0, 1);
    }

    /** The system notifications showing the given text (the app's other work may show its own). */
    private List<android.app.Notification> shown(String text) {
        List<android.app.Notification> found = new ArrayList<>();
        for (android.app.Notification n : shadowOf(notifications).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)))) found.add(n);
        }
        return found;
    }

    /** The code of the user's notification about the other person. */
    private static String codeAbout(OtherPhone other) throws Exception {
        String code = null;
        for (JsonObject n : StandInServer.shared().backend.list("notifications")) {
            if (Constants.user_id().equals(n.get("user_id").getAsString()) && other.userId.equals(n.get("subject_id").getAsString())) code = n.get("code").getAsString();
        }
        return code;
    }

    /** The alarms that start ForceNotificationService. */
    private List<ShadowAlarmManager.ScheduledAlarm> reminders() {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && ForceNotificationService.class.getName().equals(intent.getComponent().getClassName())) found.add(alarm);
        }
        return found;
    }

    @Test
    public void pushStoresItsNotificationShowsItAndItsTapOpensRouting() throws Exception {
        OtherPhone ann = ShotoFeedFragmentTest.joinsThroughInvite("+14155550142", "Ann Lee");
        String code = codeAbout(ann);

        push("Ann joined Shoto from your invite", new JSONObject().put("co", code));
        PhoneMedia.waitFor(() -> shown("Ann joined Shoto from your invite").size() == 1);

        Notification stored = Notification.searchByCode(code);
        assertEquals("friend_joined_invite", stored.kind);
        assertEquals(ann.userId, stored.subjectId);
        android.app.Notification notification = shown("Ann joined Shoto from your invite").get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RoutingActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(States.extras.push.value(), false));
        assertEquals(code, tap.getStringExtra(States.extras.notificationCode.value()));
    }

    @Test
    public void eachPushTapOpensItsOwnTarget() throws Exception {
        push("Ann joined your event", new JSONObject().put("dlink", "web").put("url", "https://example.org/events/goa"));
        push("See what's new", new JSONObject().put("dlink", "web").put("url", "https://example.org/news"));
        PhoneMedia.waitFor(() -> shown("See what's new").size() == 1 && shown("Ann joined your event").size() == 1);

        // The first push, tapped after the second arrived, still opens its own page.
        shown("Ann joined your event").get(0).contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RoutingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.org/events/goa", opened.getStringExtra("url"));
    }

    @Test
    public void silentDestroyDeletesOthersAlbumAndResetHiddenNeedsTheUsersToken() throws Exception {
        Album album = new Album();
        album.albumId = "a1";
        album.userId = "ann";
        album.status_2 = States.status.active.value();
        album.save();
        Photo annsPhoto = photo("p1", "ann"), myPhoto = photo("p2", Constants.user_id());
        PreferencesUtil.setHidePhotosEncryptedPin("pin-of-the-vault");

        // A reset whose token names another user leaves the vault as it is (pushes are handled in turn).
        String wrong = Base64.encodeToString(("000000000000000000000000" + "12345678").getBytes(), Base64.DEFAULT);
        push("Reset", new JSONObject().put("reset_hidden", true).put("token", wrong));
        push("Album removed", new JSONObject().put("silent", true).put("action", "destroy").put("target_type", "album").put("target_id", "a1"));
        PhoneMedia.waitFor(() -> shown("Album removed").size() == 1);
        assertEquals("pin-of-the-vault", PreferencesUtil.getHidePhotosEncryptedPin());
        assertEquals(States.status.deleted.value(), Photo.searchById(annsPhoto.photoId).status);
        assertEquals(States.status.active.value(), Photo.searchById(myPhoto.photoId).status);
        assertEquals(States.status.deleted.value(), Album.searchByAlbumId("a1").status_2);

        // (The reset then rescans the phone, which may retire the user's photo that has no file here.)
        String right = Base64.encodeToString((Constants.user_id() + "12345678").getBytes(), Base64.DEFAULT);
        push("Reset", new JSONObject().put("reset_hidden", true).put("token", right));
        PhoneMedia.waitFor(() -> PreferencesUtil.getHidePhotosEncryptedPin().isEmpty());
        assertTrue("the resets show nothing", shown("Reset").isEmpty());
    }

    @Test
    public void silentDestroyDeletesEachOfOthersPhotosInTheAlbum() throws Exception {
        Photo first = photo("p1", "ann"), second = photo("p3", "ann");
        push("Album removed", new JSONObject().put("silent", true).put("action", "destroy").put("target_type", "album").put("target_id", "a1"));
        PhoneMedia.waitFor(() -> shown("Album removed").size() == 1);
        assertEquals(States.status.deleted.value(), Photo.searchById(first.photoId).status);
        assertEquals(States.status.deleted.value(), Photo.searchById(second.photoId).status);
    }

    private static Photo photo(String id, String userId) {
        Photo photo = new Photo();
        photo.photoId = id;
        photo.userId = userId;
        photo.albumId = "a1";
        photo.status = States.status.active.value();
        photo.startedAt = "2024-01-01T10:00:00.000Z";
        photo.save();
        return photo;
    }

    @Test
    public void dismissedPushIsShownAgainOnceTenMinutesLater() throws Exception {
        String code = codeAbout(ShotoFeedFragmentTest.joinsThroughInvite("+14155550143", "Ben Roy"));
        String text = "Ben joined Shoto from your invite", newer = "Your photos are backed up";
        push(text, new JSONObject().put("co", code));
        push(newer, new JSONObject());
        PhoneMedia.waitFor(() -> shown(text).size() == 1 && shown(newer).size() == 1);

        // The user swipes both away, the older first: the system sends each one's delete intent.
        dismiss(shown(text).get(0));
        dismiss(shown(newer).get(0));
        assertEquals(2, reminders().size());
        assertTrue(reminders().get(0).getTriggerAtMs() - System.currentTimeMillis() > 9 * 60_000);
        notifications.cancelAll();
        start(reminder(text));
        assertEquals(1, shown(text).size());
        // Its tap opens what the push was about.
        assertEquals(code, shadowOf(shown(text).get(0).contentIntent).getSavedIntent().getStringExtra(States.extras.notificationCode.value()));
        start(reminder(newer));
        assertEquals(1, shown(newer).size());

        // Dismissed a second time, it stays away: no further reminder is set.
        dismiss(shown(newer).get(0));
        assertEquals(2, reminders().size());
    }

    /** What the reminder set for the notification showing the text starts when its alarm goes off. */
    private Intent reminder(String text) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : reminders()) {
            if (text.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("alert"))) return shadowOf(alarm.operation).getSavedIntent();
        }
        return null;
    }

    private void dismiss(android.app.Notification notification) {
        start(shadowOf(notification.deleteIntent).getSavedIntent());
    }

    private void start(Intent intent) {
        Robolectric.buildService(ForceNotificationService.class, intent).create().startCommand(0, 1);
    }
}
