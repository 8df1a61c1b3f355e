package com.brivora.shoto;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.onboarding.OnboardingPermissionsActivity;
import com.brivora.shoto.onboarding.WelcomeActivity;
import com.brivora.shoto.receivers.BackgroundLocalDiscoveryService;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.workers.DeviceCreatorWorker;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.views.ActionEditTextView;
import com.brivora.shoto.views.images.TogglePhotoView;
import com.activeandroid.query.Select;
import com.brivora.shoto.models.Photo;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonElement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A guest joins a live event by its code, allows storage, picks from the phone's photos, signs up and joins it, and the picked photo is submitted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventViewOBActivityTest {

    @Test
    public void guestJoinsByCodePicksPhonePhotosSignsUpAndTheyAreSubmitted() throws Exception {
        PhoneMedia.pauseFrames();
        StandInServer server = StandInServer.shared();
        OtherPhone host = OtherPhone.signUp("+14155550391", "Mira");
        host.call("POST", "api/web/e/create_event.json", new JSONObject().put("title", "Party").put("invite_code", "PARTY1"));
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(Pictures.class).create(media);
        new DeviceCreatorWorker(true).run();

        List<ActivityController<?>> opened = new ArrayList<>();
        ServiceController<BackgroundLocalDiscoveryService> discovery = null;
        try {
            Activity welcome = open(opened, Robolectric.buildActivity(WelcomeActivity.class).setup().visible());
            welcome.findViewById(R.id.joinEvent).performClick();
            ActionEditTextView code = welcome.findViewById(R.id.joinEventView);
            code.setText("PARTY1");
            code.findViewById(R.id.actionNext).performClick();
            Intent started = next(EventViewOBActivity.class);
            assertTrue(PreferencesUtil.getEventOBActive());
            String envelopeId = started.getStringExtra(States.extras.envelopeId.value());
            assertEquals(envelopeId, PreferencesUtil.getEventOBEventID());

            Activity event = open(opened, Robolectric.buildActivity(EventViewOBActivity.class, started).setup().visible());
            // The system's part: it runs the service the screen starts.
            Intent service;
            do service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            while (service.getComponent() == null || !service.getComponent().getClassName().equals(BackgroundLocalDiscoveryService.class.getName()));
            discovery = Robolectric.buildService(BackgroundLocalDiscoveryService.class, service).create().startCommand(0, 1);
            PhoneMedia.waitFor(() -> !BackgroundLocalDiscoveryService.getInstance().isLoading());
            snap(event, "event-ob");

            // A new phone hasn't allowed storage yet: Submit asks, the guest allows it, and the phone's photos are listed;
            // the guest picks one, and submit again asks to sign up.
            event.findViewById(R.id.submitView).performClick();
            assertEquals(8, shadowOf(event).getLastRequestedPermission().requestCode);
            String[] storage = shadowOf(event).getLastRequestedPermission().requestedPermissions;
            assertTrue(Arrays.asList(storage).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
            int[] allowed = new int[storage.length];
            Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
            event.onRequestPermissionsResult(8, storage, allowed);
            PhoneMedia.waitFor(() -> BackgroundLocalDiscoveryService.getInstance().getPhotosOnPhone().size() == 2);
            RecyclerView grid = event.findViewById(R.id.recyclerView);
            PhoneMedia.waitFor(() -> grid.getChildCount() > 0);
            View photo = null;
            for (int k = 0; k < grid.getChildCount() && photo == null; k++) if (grid.getChildAt(k) instanceof TogglePhotoView) photo = grid.getChildAt(k);
            photo.performClick();
            snap(event, "event-ob-pick");
            event.findViewById(R.id.submitView).performClick();
            JSONArray picked = PreferencesUtil.getEventOBPhotosSubmitted().getJSONArray("data");
            assertEquals(1, picked.length());
            assertEquals(View.VISIBLE, event.findViewById(R.id.signupWrapper).getVisibility());
            View pane = event.findViewById(R.id.phoneVerificationView), bar = event.findViewById(R.id.submitView);
            PhoneMedia.waitFor(() -> !pane.isLayoutRequested());
            int[] paneAt = new int[2], barAt = new int[2];
            pane.getLocationInWindow(paneAt);
            bar.getLocationInWindow(barAt);
            assertTrue("the sign-up pane shows whole above the Submit bar", paneAt[1] >= 0 && paneAt[1] + pane.getHeight() <= barAt[1]);
            snap(event, "event-ob-signup");
            ((EditText) event.findViewById(R.id.phoneNumber)).setText("9876500003");
            event.findViewById(R.id.question).performClick();
            PhoneMedia.waitFor(() -> server.backend.lastCode("+919876500003") != null);
            ((EditText) event.findViewById(R.id.otp)).setText(server.backend.lastCode("+919876500003"));
            Activity permissions = open(opened, Robolectric.buildActivity(OnboardingPermissionsActivity.class, next(OnboardingPermissionsActivity.class)).setup());
            assertNull("one permissions screen", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
            permissions.findViewById(R.id.continueButton).performClick();
            String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            int[] granted = new int[asked.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            permissions.onRequestPermissionsResult(shadowOf(permissions).getLastRequestedPermission().requestCode, asked, granted);

            Intent joined = next(EventViewActivityNew.class);
            assertEquals(envelopeId, joined.getStringExtra(States.extras.envelopeId.value()));
            boolean member = false;
            for (JsonElement id : server.backend.find("envelopes", envelopeId).getAsJsonArray("other_ids")) member |= id.getAsString().equals(Device.getDevice().userId);
            assertTrue("the guest joined the event on the server", member);

            // The guest leaves the event screen for the timeline; then the system's background importer sends the
            // phone's photos: the timeline and the guest's first event screen, still open behind it, both hear of
            // them, and the picked one is submitted once.
            open(opened, Robolectric.buildActivity(EventViewActivityNew.class, joined).setup()).onBackPressed();
            open(opened, Robolectric.buildActivity(TimelineActivity.class, next(TimelineActivity.class)).setup());
            new PhotoCreatorWorker().run();
            PhoneMedia.waitFor(() -> server.backend.find("envelopes", envelopeId).getAsJsonArray("photo_ids").size() == 1);
            Future<?> queued = ShareAndRequestTaskExecutor.getExecutor().submit(() -> {});
            PhoneMedia.waitFor(queued::isDone);
            assertEquals(1, server.callsTo("envelope_submissions").size());
            String submitted = server.backend.find("envelopes", envelopeId).getAsJsonArray("photo_ids").get(0).getAsString();
            assertEquals(picked.getInt(0), (int) new Select().from(Photo.class).where("PhotoId = ?", submitted).<Photo>executeSingle().localId);
        } finally {
            for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
            if (discovery != null) discovery.destroy();
        }
    }

    @Test
    public void storageAllowedInTheSettingsListsThePhonesPhotos() throws Exception {
        PhoneMedia.pauseFrames();
        OtherPhone host = OtherPhone.signUp("+14155550392", "Kiran");
        String envelopeId = host.call("POST", "api/web/e/create_event.json", new JSONObject().put("title", "Picnic")).getString("id");
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(Pictures.class).create(media);
        new DeviceCreatorWorker(true).run();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventViewOBActivity.class).putExtra(States.extras.envelopeId.value(), envelopeId);
        ActivityController<EventViewOBActivity> controller = Robolectric.buildActivity(EventViewOBActivity.class, intent).setup().visible();
        ServiceController<BackgroundLocalDiscoveryService> discovery = Robolectric.buildService(BackgroundLocalDiscoveryService.class).create().startCommand(0, 1);
        try {
            // The guest denies storage; the next Submit shows the app's own dialog, whose OK opens the app's settings page.
            EventViewOBActivity event = controller.get();
            event.findViewById(R.id.submitView).performClick();
            String[] storage = shadowOf(event).getLastRequestedPermission().requestedPermissions;
            event.onRequestPermissionsResult(8, storage, new int[storage.length]);
            for (String permission : storage) shadowOf(event.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
            event.findViewById(R.id.submitView).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(Util.getString(R.string.permission_storage_denied_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            PhoneMedia.waitFor(() -> !dialog.isShowing());
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
            // There the guest allows storage and comes back: Submit lists the phone's photos.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
            controller.pause().resume();
            event.findViewById(R.id.submitView).performClick();
            assertEquals(View.GONE, event.findViewById(R.id.signupWrapper).getVisibility());
            RecyclerView grid = event.findViewById(R.id.recyclerView);
            PhoneMedia.waitFor(() -> {
                int listed = 0;
                for (int k = 0; k < grid.getChildCount(); k++) if (grid.getChildAt(k) instanceof TogglePhotoView) listed++;
                return listed == 2;
            });
        } finally {
            controller.pause().stop().destroy();
            discovery.destroy();
        }
    }

    private static Activity open(List<ActivityController<?>> opened, ActivityController<? extends Activity> controller) {
        // As the system does, a screen that finished is destroyed once the next one is up.
        for (ActivityController<?> each : new ArrayList<>(opened)) if (each.get().isFinishing()) opened.remove(each.pause().stop().destroy());
        opened.add(0, controller);
        return controller.get();
    }

    /** The phone's media store: two pictures taken at the party (the columns asked for, by name). */
    public static class Pictures extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            if (uri.getPath().contains("/video/")) return cursor;
            for (int id = 1; id <= 2; id++) {
                Object[] row = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    row[k] = projection[k].equals(MediaStore.Images.Media._ID) ? id : projection[k].equals(MediaStore.Images.Media.SIZE) ? 200_000
                            : projection[k].equals(MediaStore.Images.Media.DATA) ? "/sdcard/DCIM/Camera/party" + id + ".jpg"
                            : projection[k].equals(MediaStore.Images.Media.DATE_TAKEN) ? System.currentTimeMillis() - id * 3_600_000L : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    private Intent next(Class<? extends Activity> type) throws Exception {
        Intent[] started = new Intent[1];
        PhoneMedia.waitFor(() -> {
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(type.getName());
        });
        return started[0];
    }

    private void snap(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
