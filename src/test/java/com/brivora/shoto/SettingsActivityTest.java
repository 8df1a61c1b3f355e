package com.brivora.shoto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.views.SettingsItemToggle;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SettingsActivityTest {

    @After
    public void close() {
        EditProfileActivityTest.closeAll();
    }

    /** Settings, opened from the Me tab's settings button. */
    static SettingsActivity openSettings() throws Exception {
        TimelineActivity timeline = EditProfileActivityTest.meTab();
        timeline.findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(timeline).getNextStartedActivity();
        return EditProfileActivityTest.start(SettingsActivity.class, intent);
    }

    static SettingsItemToggle tap(SettingsActivity settings, int id) {
        SettingsItemToggle toggle = settings.findViewById(id);
        toggle.performClick();
        return toggle;
    }

    static void confirm() throws InterruptedException {
        Dialog alert = ShadowDialog.getLatestDialog();
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneMedia.waitFor(() -> !alert.isShowing());
    }

    @Test
    public void togglesAreSavedAndLogoutClearsEverything() throws Exception {
        EditProfileActivityTest.signUp("+14155550907");
        ShareTestData.cameraPhoto("DCIM/Camera/IMG_S1.jpg");
        StandInServer server = StandInServer.shared();
        String token = Constants.device_token();
        PreferencesUtil.setAutoUpload(false); // as the start sequence leaves a new device
        SettingsActivity settings = openSettings();

        // Backup on Wi-Fi: asked first, then on.
        tap(settings, R.id.backupWifiToggle);
        confirm();
        assertTrue(PreferencesUtil.getAutoUpload() && PreferencesUtil.getAutoUploadWifi());

        // Notifications go to the device on the server.
        tap(settings, R.id.getPhotosToggle);
        tap(settings, R.id.sharePhotosToggle);
        PhoneMedia.waitFor(() -> server.backend.device(token).has("notify_request_photos") && server.backend.device(token).has("notify_swappable_journal"));
        JsonObject device = server.backend.device(token);
        assertFalse(device.get("notify_request_photos").getAsBoolean());
        assertFalse(device.get("notify_start_sharing").getAsBoolean() || device.get("notify_swappable_journal").getAsBoolean());
        assertFalse(PreferencesUtil.getGetPhotosSetting() || PreferencesUtil.getSharePhotosSetting());

        // Local settings: downloads, and recognition, which sets both face settings alike.
        boolean download = PreferencesUtil.getAllowDownloadSetting();
        tap(settings, R.id.allowDownloadToggle);
        assertEquals(!download, PreferencesUtil.getAllowDownloadSetting());
        boolean recognition = tap(settings, R.id.allowRecognitionToggle).isChecked();
        assertEquals(recognition, PreferencesUtil.getGroupFacesSetting());
        assertEquals(recognition, PreferencesUtil.getSuggestNamesSetting());

        // "Discover": the switch flips a second after the last touch.
        boolean discover = PreferencesUtil.getShowDiscoverItems();
        View discoverSwitch = ((SettingsItemToggle) settings.findViewById(R.id.ftueToggle)).getSettingSwitch();
        long now = SystemClock.uptimeMillis();
        discoverSwitch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(!discover, PreferencesUtil.getShowDiscoverItems());

        // Sounds: the notification sound is a setting on the server.
        settings.findViewById(R.id.sounds).performClick();
        Dialog sounds = ShadowDialog.getLatestDialog();
        PhoneMedia.waitFor(sounds::isShowing);
        SettingsItemToggle notificationSound = find(sounds.getWindow().getDecorView());
        notificationSound.performClick();
        String uid = Constants.user_id();
        PhoneMedia.waitFor(() -> !server.callsTo("/settings").isEmpty() && server.callsTo("/settings").get(server.callsTo("/settings").size() - 1).method.equals("PUT"));
        PhoneMedia.waitFor(() -> server.backend.user(uid).has("settings"));
        assertFalse(server.backend.user(uid).getAsJsonObject("settings").get("enable_notification_sound").getAsBoolean());
        sounds.dismiss();

        // Logout: the device goes from the server, the data from the phone, and the app restarts.
        settings.findViewById(R.id.logout).performClick();
        confirm();
        PhoneMedia.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(server.backend.device(token));
        assertNull(Device.getDevice());
        assertEquals(0, new com.activeandroid.query.Select().from(Photo.class).count());
        assertFalse(PreferencesUtil.getAutoUpload());
    }

    /** The first toggle row inside the dialog's list of options. */
    static SettingsItemToggle find(View view) {
        if (view instanceof SettingsItemToggle) return (SettingsItemToggle) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                SettingsItemToggle found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aToggleTheServerRefusesIsTurnedBackOnce() throws Exception {
        EditProfileActivityTest.signUp("+14155550502");
        StandInServer server = StandInServer.shared();
        SettingsActivity settings = openSettings();
        // The device was signed out elsewhere: the server no longer knows its token.
        SyncAPI.getInstance().delete(new Request(SyncAPI.getDeviceUrlV2("")));
        server.clearCalls();

        SettingsItemToggle friendsPhotos = tap(settings, R.id.friendsPhotosToggle);
        assertFalse(friendsPhotos.isChecked());
        PhoneMedia.waitFor(friendsPhotos::isChecked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        List<StandInServer.Call> puts = server.callsTo("/devices/");
        assertEquals(1, puts.size());
        assertEquals(401, puts.get(0).status);
        assertTrue(friendsPhotos.isChecked());
        assertTrue(PreferencesUtil.getFriendsPhotosSetting());
    }

    @Test
    public void debugScreenListsSettingsRateUsAndAccountIsDeleted() throws Exception {
        EditProfileActivityTest.signUp("+14155550503");
        StandInServer server = StandInServer.shared();
        String uid = Constants.user_id();
        PreferencesUtil.setAllowDownloadSetting(true);

        // The debug screen (Settings' debug row in debug builds) lists the on/off settings.
        AllSettingsDebugActivity debug = EditProfileActivityTest.start(AllSettingsDebugActivity.class, null);
        RecyclerView rows = debug.findViewById(R.id.rv);
        int booleans = 0;
        for (Object value : PreferencesUtil.getPreferences().getAll().values()) if (value instanceof Boolean) booleans++;
        assertTrue(booleans > 0);
        assertEquals(booleans, rows.getAdapter().getItemCount());
        // Tapping the row of a setting that is on turns it off.
        int row = 0;
        while (!"AllowDownloadSetting".equals(((AllSettingsDebugActivity.SettingsAdapter) rows.getAdapter()).getData().get(row).getFirst())) row++;
        int at = row;
        rows.scrollToPosition(at);
        PhoneMedia.waitFor(() -> rows.findViewHolderForAdapterPosition(at) != null);
        rows.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.rb).performClick();
        assertFalse(PreferencesUtil.getAllowDownloadSetting());

        SettingsActivity settings = openSettings();
        // "Rate us" opens the app's page in the store.
        settings.findViewById(R.id.rateUs).performClick();
        assertEquals("market://details?id=" + settings.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());

        settings.findViewById(R.id.deleteAccount).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.delete).performClick();
        PhoneMedia.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("deleted", server.backend.user(uid).get("status").getAsString());
        assertNull(Device.getDevice());
        assertEquals("", PreferencesUtil.getPhone());
    }
}
