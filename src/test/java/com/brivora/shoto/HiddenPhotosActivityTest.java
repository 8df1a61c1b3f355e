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
        android.database.Cursor c = new com.brivora.shoto.lib.util.CursorUtil().getPhotoCursor("", null);
        System.out.println("DBG cursor " + (c == null ? "null" : c.getCount() + " " + java.util.Arrays.toString(c.getColumnNames())));
        c.moveToFirst(); String nm = c.getString(2);
        System.out.println("DBG cond " + nm + " valid=" + Photo.validName(nm) + " rm=" + com.brivora.shoto.lib.util.PreferencesUtil.getRichMediaModel(nm) + " size=" + c.getLong(5) + " t=" + c.getLong(1)+ " " + com.brivora.shoto.lib.util.FileUtil.getFolderName(nm) + " o=" + com.brivora.shoto.lib.util.FileUtil.getCameraPhotoOrientation(nm));
        new PhotoCreatorWorker().run();
        for (Photo p : new com.activeandroid.query.Select().from(Photo.class).<Photo>execute()) System.out.println("DBG photo " + p.name + " " + p.photoId + " " + p.userId);
        System.out.println("DBG file " + file.getAbsolutePath() + " " + file.length() + " calls " + StandInServer.shared().calls());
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
        Thread.UncaughtExceptionHandler prevH = Thread.getDefaultUncaughtExceptionHandler(); Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("DBG uncaught in " + t.getName()); e.printStackTrace(System.out); System.out.flush(); prevH.uncaughtException(t, e); });
        PhoneMedia.signUp("+14155550191");
        System.out.println("DBG step 1"); System.out.flush();
        Photo photo = cameraPhoto("DCIM/Camera/IMG_H1.jpg", Color.RED);
        System.out.println("DBG step 2"); System.out.flush();
        File file = new File(photo.name);
        System.out.println("DBG step 3"); System.out.flush();
        byte[] original = Files.readAllBytes(file.toPath());
        System.out.println("DBG step 4"); System.out.flush();

        // The photo viewer's "hide" action encrypts the file and marks the row hidden.
        Intent view = new Intent(RuntimeEnvironment.getApplication(), SingleImageActivity.class)
                .putExtra(States.extras.photoIds.value(), new String[]{photo.photoId})
                .putExtra(States.extras.videoIds.value(), new String[]{})
                .putExtra(States.extras.currentPhotoId.value(), photo.photoId);
        SingleImageActivity viewer = Robolectric.buildActivity(SingleImageActivity.class, view).setup().get();
        System.out.println("DBG step 5"); System.out.flush();
        PhoneMedia.waitFor(() -> viewer.getCurrentAsset() != null);
        System.out.println("DBG step 6"); System.out.flush();
        shadowOf(viewer).clickMenuItem(R.id.hide);
        System.out.println("DBG step 7"); System.out.flush();
        PhoneMedia.waitFor(() -> Photo.searchById(photo.photoId).hidden());
        System.out.println("DBG step 8"); System.out.flush();
        assertFalse(file.exists());
        System.out.println("DBG step 9"); System.out.flush();
        File encrypted = new File(HideUtil.getEncryptedPath(photo.photoId + ".bin"));
        System.out.println("DBG step 10"); System.out.flush();
        assertTrue(encrypted.exists());
        System.out.println("DBG step 11"); System.out.flush();
        StandInServer server = StandInServer.shared();
        System.out.println("DBG step 12"); System.out.flush();
        PhoneMedia.waitFor(() -> !server.callsTo("/photos/" + photo.photoId).isEmpty());
        System.out.println("DBG step 13"); System.out.flush();

        // No lock yet: the hidden view opens at once, and its options button sets a PIN (typed twice).
        openHidden(viewer);
        System.out.println("DBG step 14"); System.out.flush();
        Intent hidden = shadowOf(viewer).getNextStartedActivity();
        System.out.println("DBG step 15"); System.out.flush();
        ActivityController<HiddenPhotosActivity> first = Robolectric.buildActivity(HiddenPhotosActivity.class, hidden).setup();
        System.out.println("DBG step 16"); System.out.flush();
        first.get().findViewById(R.id.hiddenOptions).performClick();
        System.out.println("DBG step 17"); System.out.flush();
        type("1234");
        System.out.println("DBG step 18"); System.out.flush();
        type("1234");
        System.out.println("DBG step 19"); System.out.flush();
        assertEquals(1, PreferencesUtil.getHiddenProtectedType());
        System.out.println("DBG step 20"); System.out.flush();
        first.pause().stop().destroy();
        System.out.println("DBG step 21"); System.out.flush();

        // A wrong PIN is refused; the right one opens the hidden view.
        openHidden(viewer);
        System.out.println("DBG step 22"); System.out.flush();
        type("4321");
        System.out.println("DBG step 23"); System.out.flush();
        assertNull(shadowOf(viewer).getNextStartedActivity());
        System.out.println("DBG step 24"); System.out.flush();
        openHidden(viewer);
        System.out.println("DBG step 25"); System.out.flush();
        type("1234");
        System.out.println("DBG step 26"); System.out.flush();
        hidden = shadowOf(viewer).getNextStartedActivity();
        System.out.println("DBG step 27"); System.out.flush();
        HiddenPhotosActivity activity = Robolectric.buildActivity(HiddenPhotosActivity.class, hidden).setup().visible().get();
        System.out.println("DBG step 28"); System.out.flush();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        System.out.println("DBG step 29"); System.out.flush();
        PhoneMedia.waitFor(() -> grid.getAdapter().getItemCount() == 3);
        System.out.println("DBG step 30"); System.out.flush();

        // Tapping the photo opens it (decrypted) in the viewer.
        View cell = grid.findViewHolderForAdapterPosition(1).itemView;
        System.out.println("DBG step 31"); System.out.flush();
        cell.performClick();
        System.out.println("DBG step 32"); System.out.flush();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println("DBG step 33"); System.out.flush();
        assertTrue(opened.getBooleanExtra(States.extras.encrypted.value(), false));
        System.out.println("DBG step 34"); System.out.flush();

        // Long-press selects it for unhiding: the file comes back as it was, the row is visible again.
        cell.performLongClick();
        System.out.println("DBG step 35"); System.out.flush();
        activity.findViewById(R.id.unhideBtn).performClick();
        System.out.println("DBG step 36"); System.out.flush();
        PhoneMedia.waitFor(() -> Photo.searchById(photo.photoId).status(States.status.active) && file.exists());
        System.out.println("DBG step 37"); System.out.flush();
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));
        System.out.println("DBG step 38"); System.out.flush();
        assertFalse(encrypted.exists());
        System.out.println("DBG step 39"); System.out.flush();
        assertEquals(Constants.user_id(), photo.userId);
        System.out.println("DBG step 40"); System.out.flush();
    }
}
