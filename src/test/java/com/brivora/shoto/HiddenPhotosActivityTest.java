package com.brivora.shoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.pinview.PinView;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class HiddenPhotosActivityTest {

    /** A camera photo on the phone, imported by the app's photo scan; returns its row. */
    static Photo cameraPhoto(String path, int color) throws Exception {
        File file = PhoneMedia.add(path, 20_000, 1_700_000_000_000L);
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileUtil.writeBitmap(bitmap, file.getAbsolutePath());
        new PhotoCreatorWorker().run();
        return new com.activeandroid.query.Select().from(Photo.class).where("Name = ?", file.getAbsolutePath()).executeSingle();
    }

    /** The Me tab's "Hidden" row: verify, then open the hidden view as authenticated. */
    static void openHidden(Activity from) throws InterruptedException {
        Util.openHidden(from, new HiddenPhotosVerificationCallback() {
            @Override public void onVerificationSuccess() {
                from.startActivity(new Intent(from, HiddenPhotosActivity.class).putExtra("authenticated", true));
            }
            @Override public void onVerificationError() { }
            @Override public void onVerificationExited() { }
        }, true);
        PhoneMedia.waitFor(() -> true);
    }

    static void type(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((PinView) dialog.findViewById(R.id.pinView)).setText(pin);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hiddenPhotoOpensOnlyWithThePinUntilUnhidden() throws Exception {
        FakeAndroidKeyStore.install();
        PhoneMedia.signUp("+14155550191");
        Photo photo = cameraPhoto("DCIM/Camera/IMG_H1.jpg", Color.RED);
        File file = new File(photo.name);
        byte[] original = Files.readAllBytes(file.toPath());

        // The photo viewer's "hide" action encrypts the file and marks the row hidden.
        Intent view = new Intent(RuntimeEnvironment.getApplication(), SingleImageActivity.class)
                .putExtra(States.extras.photoIds.value(), new String[]{photo.photoId})
                .putExtra(States.extras.videoIds.value(), new String[]{})
                .putExtra(States.extras.currentPhotoId.value(), photo.photoId);
        SingleImageActivity viewer = Robolectric.buildActivity(SingleImageActivity.class, view).setup().get();
        PhoneMedia.waitFor(() -> viewer.getCurrentAsset() != null);
        shadowOf(viewer).clickMenuItem(R.id.hide);
        PhoneMedia.waitFor(() -> Photo.searchById(photo.photoId).hidden());
        assertFalse(file.exists());
        File encrypted = new File(HideUtil.getEncryptedPath(photo.photoId + ".bin"));
        assertTrue(encrypted.exists());
        StandInServer server = StandInServer.shared();
        PhoneMedia.waitFor(() -> !server.callsTo("/photos/" + photo.photoId).isEmpty());

        // No lock yet: the hidden view opens at once, and its options button sets a PIN (typed twice).
        openHidden(viewer);
        Intent hidden = shadowOf(viewer).getNextStartedActivity();
        ActivityController<HiddenPhotosActivity> first = Robolectric.buildActivity(HiddenPhotosActivity.class, hidden).setup();
        first.get().findViewById(R.id.hiddenOptions).performClick();
        type("1234");
        type("1234");
        assertEquals(1, PreferencesUtil.getHiddenProtectedType());
        first.pause().stop().destroy();

        // A wrong PIN is refused; the right one opens the hidden view.
        openHidden(viewer);
        type("4321");
        assertNull(shadowOf(viewer).getNextStartedActivity());
        openHidden(viewer);
        type("1234");
        hidden = shadowOf(viewer).getNextStartedActivity();
        HiddenPhotosActivity activity = Robolectric.buildActivity(HiddenPhotosActivity.class, hidden).setup().visible().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        PhoneMedia.waitFor(() -> grid.getAdapter().getItemCount() == 3);

        // Tapping the photo opens it (decrypted) in the viewer.
        View cell = grid.findViewHolderForAdapterPosition(1).itemView;
        cell.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra(States.extras.encrypted.value(), false));

        // Long-press selects it for unhiding: the file comes back as it was, the row is visible again.
        cell.performLongClick();
        activity.findViewById(R.id.unhideBtn).performClick();
        PhoneMedia.waitFor(() -> Photo.searchById(photo.photoId).status(States.status.active) && file.exists());
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));
        assertFalse(encrypted.exists());
        assertEquals(Constants.user_id(), photo.userId);
    }
}
