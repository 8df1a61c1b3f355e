package com.brivora.shoto;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.views.IconTabView;
import com.brivora.shoto.views.dialogs.location.HomeLocationPickerDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class EditProfileActivityTest {

    private static final List<ActivityController<?>> open = new ArrayList<>();

    /** Starts the activity as the system does; closeAll closes it after the test. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        open.add(controller);
        return controller.get();
    }

    /** Closes, last first, what the test left open, so that none of it runs on into the next test. */
    public static void closeAll() {
        while (!open.isEmpty()) {
            ActivityController<?> controller = open.remove(open.size() - 1);
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    @After
    public void close() {
        closeAll();
    }

    /**
     * Sign-up as onboarding does it: the device, the texted code, and the number kept in the settings.
     * Frames come as the clock moves (the app's progress indicators loop until their work ends).
     */
    public static void signUp(String phone) throws Exception {
        ShadowChoreographer.setPaused(true);
        PhoneMedia.signUp(phone);
        PreferencesUtil.setPhone(phone);
    }

    /** The signed-up user's timeline, on the Me tab. */
    public static TimelineActivity meTab() throws Exception {
        TimelineActivity timeline = start(TimelineActivity.class, null);
        ((IconTabView) timeline.findViewById(R.id.iconTabView)).getTabItemAtPosition(2).performClick();
        PhoneMedia.waitFor(() -> timeline.findViewById(R.id.rl_camera) != null && timeline.findViewById(R.id.rl_camera).isShown());
        return timeline;
    }

    /** Waits, as the user does before typing, until the profile screen has shown what it loaded (its load goes first on the executor that saves). */
    static void profileLoaded() throws Exception {
        FullViewLoaderExecutor.getExecutor().submit(() -> { }).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void meTabEditsTheProfileOnTheServer() throws Exception {
        signUp("+14155550900");
        ShareTestData.cameraPhoto("DCIM/Camera/IMG_P1.jpg");
        StandInServer server = StandInServer.shared();
        TimelineActivity timeline = meTab();
        TextView name = timeline.findViewById(R.id.tv_name);
        assertEquals(timeline.getString(R.string.edit_user_name_blank), name.getText().toString());
        assertEquals("+14155550900", ((TextView) timeline.findViewById(R.id.tv_number)).getText().toString());

        // The profile as saved earlier from another phone of the user's.
        RequestParams saved = new RequestParams();
        saved.put("name", "Ann");
        saved.put("email", "old@example.com");
        SyncAPI.getInstance().put(new Request(SyncAPI.getUserUrlV2("")), saved);
        server.clearCalls();
        timeline.findViewById(R.id.rl_camera).performClick();
        Intent edit = shadowOf(timeline).getNextStartedActivity();
        ActivityController<EditProfileActivity> screen = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().visible();
        EditProfileActivity activity = screen.get();
        String userPath = "/users/" + com.brivora.shoto.lib.Constants.user_id() + ".json";
        EditText email = activity.findViewById(R.id.et_email);
        profileLoaded();
        PhoneMedia.waitFor(() -> "old@example.com".equals(email.getText().toString()));
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.et_name)).getText().toString());

        // An invalid email is refused: the screen stays and nothing is sent.
        ((EditText) activity.findViewById(R.id.et_name)).setText("Ann Lee");
        email.setText("ann@");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(activity.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        for (StandInServer.Call call : server.callsTo(userPath)) assertEquals("GET", call.method);

        email.setText("ann@example.com");
        activity.findViewById(R.id.tv_female).performClick();
        activity.findViewById(R.id.tv_dob).performClick();
        PhoneMedia.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView dob = activity.findViewById(R.id.tv_dob);
        PhoneMedia.waitFor(() -> "05/03/1990".equals(dob.getText().toString()));
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();

        PhoneMedia.waitFor(() -> "Ann Lee".equals(name.getText().toString()));
        JsonObject user = server.backend.user(com.brivora.shoto.lib.Constants.user_id());
        assertEquals("Ann Lee", user.get("name").getAsString());
        assertEquals("ann@example.com", user.get("email").getAsString());
        assertEquals("f", user.get("gender").getAsString());
        assertEquals("05/03/1990", user.get("dob").getAsString());
        assertEquals("ann@example.com", PreferencesUtil.getEmail());
        assertEquals("05/03/1990", PreferencesUtil.getDob());
    }

    @Test
    public void profileSavedBeforeAGenderIsPickedSendsNoGender() throws Exception {
        signUp("+14155550302");
        StandInServer server = StandInServer.shared();
        String uid = com.brivora.shoto.lib.Constants.user_id();
        EditProfileActivity activity = start(EditProfileActivity.class, null);
        profileLoaded();
        ((EditText) activity.findViewById(R.id.et_name)).setText("Ann");
        activity.findViewById(R.id.btn_save).performClick();
        PhoneMedia.waitFor(() -> server.backend.user(uid).has("name") && "Ann".equals(server.backend.user(uid).get("name").getAsString()));
        assertFalse(server.backend.user(uid).has("gender"));
    }

    /** The image editor app (the host's part): its output copy, found by the content uri it returns. */
    public static class EditorOutput extends ContentProvider {
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Picks the only photo of the photo selector the picker opens; the image editor (the host's part)
     * then hands back an unchanged copy of it.
     */
    static void pickAndEdit(Activity activity, Dialog picker, Photo photo) throws Exception {
        picker.findViewById(R.id.ll_gallery).performClick();
        RecyclerView[] grid = new RecyclerView[1];
        PhoneMedia.waitFor(() -> ShadowDialog.getLatestDialog() != picker
                && (grid[0] = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView)) != null
                && grid[0].findViewHolderForAdapterPosition(0) != null);
        grid[0].findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, editor.intent.getAction());
        File copy = new File(new File(photo.name).getParentFile(), "edited.jpg");
        Files.copy(new File(photo.name).toPath(), copy.toPath());
        EditorOutput.path = copy.getAbsolutePath();
        ProviderInfo info = new ProviderInfo();
        info.authority = "editor";
        Robolectric.buildContentProvider(EditorOutput.class).create(info);
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, new Intent()
                .putExtra("bitmap-changed", false).putExtra("extra-output-uri", Uri.parse("content://editor/1")));
        PhoneMedia.waitFor(() -> !copy.exists());
    }

    @Test
    @Config(shadows = GeocoderHost.class)
    public void photoBecomesAvatarHomeIsSetAndPhotoIsPostedToTheFeed() throws Exception {
        signUp("+14155550302");
        Photo photo = ShareTestData.cameraPhoto("DCIM/Camera/IMG_P2.jpg");
        StandInServer server = StandInServer.shared();
        ActivityController<EditProfileActivity> screen = Robolectric.buildActivity(EditProfileActivity.class).setup().visible();
        EditProfileActivity activity = screen.get();

        // Avatar: the camera button, the gallery, the photo, the editor.
        activity.findViewById(R.id.fm_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickAndEdit(activity, ShadowDialog.getLatestDialog(), photo);
        PhoneMedia.waitFor(() -> photo.photoId.equals(PreferencesUtil.getAvatarId()));
        String uid = com.brivora.shoto.lib.Constants.user_id();
        assertEquals(photo.photoId, server.backend.user(uid).get("avatar_id").getAsString());
        assertTrue(server.backend.find("photos", photo.photoId).get("external").getAsBoolean());
        PhoneMedia.waitFor(() -> activity.findViewById(R.id.avatarIcon).isShown());

        // Home: the location row opens the place picker; typing finds the place, a tap saves it.
        GeocoderHost.knows("Panaji, Goa", 15.5, 73.8);
        activity.findViewById(R.id.et_location).performClick();
        Dialog places = ShadowDialog.getLatestDialog();
        assertTrue(places instanceof HomeLocationPickerDialog);
        ((EditText) places.findViewById(R.id.searchView)).setText("Panaji");
        RecyclerView suggestions = places.findViewById(R.id.recyclerView);
        PhoneMedia.waitFor(() -> suggestions.isShown() && suggestions.findViewHolderForAdapterPosition(0) != null);
        suggestions.findViewHolderForAdapterPosition(0).itemView.performClick();
        TextView home = activity.findViewById(R.id.et_location);
        PhoneMedia.waitFor(() -> !places.isShowing() && home.getText().length() > 0);
        assertEquals("[73.8,15.5]", server.backend.user(uid).getAsJsonObject("home").get("location").toString());
        assertEquals("15.50, 73.80", home.getText().toString());
        screen.pause().stop().destroy();

        // Post to feed: the feed tab's post button, the gallery, the photo.
        TimelineActivity timeline = start(TimelineActivity.class, null);
        PhoneMedia.waitFor(() -> timeline.findViewById(R.id.image_post_icon) != null);
        timeline.findViewById(R.id.image_post_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickAndEdit(timeline, ShadowDialog.getLatestDialog(), photo);
        PhoneMedia.waitFor(() -> Notification.getAll().stream().anyMatch(n -> "feed_post".equals(n.kind) && photo.photoId.equals(n.targetId)));
        assertEquals(1, server.callsTo("/photos/post_to_feed").size());
    }
}
