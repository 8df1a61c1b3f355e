package com.brivora.shoto;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.UploadQueue;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Backup turned on from the enable_backup link uploads the camera photos and counts them in Settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class BackupTest {

    @Test
    public void enableBackupLinkUploadsPhotoAndShowsCount() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550241");
        PreferencesUtil.setOnboardingState(States.onboardingStage.complete.value());
        PhoneMedia.add("DCIM/Camera/IMG_B1.jpg", 20_000, 1_700_000_000_000L);
        new PhotoCreatorWorker().run();
        Photo photo = Photo.getAll().get(0);
        PhoneMedia.framesWithClock();

        // The Intent RoutingActivity builds for the enable_backup link (shoto://enable_backup).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(States.extras.enable_backup.value(), true).putExtra(States.extras.push.value(), true);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible();
        Activity settings = controller.get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Counted, not loaded: loading the row would refresh the worker's cached Photo mid-upload.
        PhoneMedia.waitFor(() -> new Select().from(Photo.class).where("PhotoId = ? AND External = 1", photo.photoId).exists());
        String prefix = "u/" + photo.userId + "/photos/" + photo.photoId + "/";
        assertNotNull(server.backend.object(prefix + "thumbnail"));
        assertNotNull(server.backend.object(prefix + "medium"));
        List<StandInServer.Call> puts = server.callsTo("/photos/" + photo.photoId + ".json");
        assertTrue(new JSONObject(puts.get(puts.size() - 1).body).getBoolean("external"));
        TextView heading = settings.findViewById(R.id.backupHeading);
        PhoneMedia.waitFor(() -> heading.getText().toString().endsWith("(1 / 1 photo)"));
        PhoneMedia.drain(UploadQueue.getInstance());
        controller.pause().stop().destroy();
    }
}
