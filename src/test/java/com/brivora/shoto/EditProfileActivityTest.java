package com.brivora.shoto;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.views.IconTabView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class EditProfileActivityTest {

    /** A camera photo on the phone, imported by the app's photo scan. */
    static Photo cameraPhoto(String path) throws Exception {
        File file = PhoneMedia.add(path, 20_000, 1_700_000_000_000L);
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileUtil.writeBitmap(bitmap, file.getAbsolutePath());
        new PhotoCreatorWorker().run();
        return new Select().from(Photo.class).where("Name = ?", file.getAbsolutePath()).executeSingle();
    }

    /** The signed-up user's timeline, on the Me tab. */
    static TimelineActivity meTab() throws Exception {
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().visible().get();
        ((IconTabView) timeline.findViewById(R.id.iconTabView)).getTabItemAtPosition(2).performClick();
        PhoneMedia.waitFor(() -> timeline.findViewById(R.id.rl_camera) != null && timeline.findViewById(R.id.rl_camera).isShown());
        return timeline;
    }

    @Test
    public void meTabEditsTheProfileOnTheServer() throws Exception {
        PhoneMedia.signUp("+14155550301");
        cameraPhoto("DCIM/Camera/IMG_P1.jpg");
        StandInServer server = StandInServer.shared();
        TimelineActivity timeline = meTab();
        TextView name = timeline.findViewById(R.id.tv_name);
        assertEquals(timeline.getString(R.string.edit_user_name_blank), name.getText().toString());
        assertEquals("+14155550301", ((TextView) timeline.findViewById(R.id.tv_number)).getText().toString());

        PhoneMedia.waitFor(() -> true);
        server.clearCalls();
        timeline.findViewById(R.id.rl_camera).performClick();
        Intent edit = shadowOf(timeline).getNextStartedActivity();
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().visible().get();
        String userPath = "/users/" + com.brivora.shoto.lib.Constants.user_id() + ".json";
        PhoneMedia.waitFor(() -> !server.callsTo(userPath).isEmpty());

        // An invalid email is refused: the screen stays and nothing is sent.
        ((EditText) activity.findViewById(R.id.et_name)).setText("Ann Lee");
        ((EditText) activity.findViewById(R.id.et_email)).setText("ann@");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(activity.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        for (StandInServer.Call call : server.callsTo(userPath)) assertEquals("GET", call.method);

        ((EditText) activity.findViewById(R.id.et_email)).setText("ann@example.com");
        activity.findViewById(R.id.tv_female).performClick();
        activity.findViewById(R.id.tv_dob).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/03/1990", ((TextView) activity.findViewById(R.id.tv_dob)).getText().toString());
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue(activity.isFinishing());

        PhoneMedia.waitFor(() -> "Ann Lee".equals(name.getText().toString()));
        JsonObject user = server.backend.user(com.brivora.shoto.lib.Constants.user_id());
        assertEquals("Ann Lee", user.get("name").getAsString());
        assertEquals("ann@example.com", user.get("email").getAsString());
        assertEquals("f", user.get("gender").getAsString());
        assertEquals("05/03/1990", user.get("dob").getAsString());
        assertEquals("ann@example.com", PreferencesUtil.getEmail());
        assertEquals("05/03/1990", PreferencesUtil.getDob());
    }
}
