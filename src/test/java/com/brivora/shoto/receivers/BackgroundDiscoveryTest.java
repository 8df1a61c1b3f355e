package com.brivora.shoto.receivers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BackgroundDiscoveryTest.MediaScanner.class)
public class BackgroundDiscoveryTest {

    /** The system's media scanner: lists the file with the place its EXIF names, then calls back. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) throws IOException {
            for (String path : paths) {
                float[] latLng = new float[2];
                new ExifInterface(path).getLatLong(latLng);
                PhoneMedia.list(new File(path), System.currentTimeMillis(), latLng[0], latLng[1]);
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    /** The camera: a picture with its GPS tags, written aside and then moved into the folder given. */
    private static File takePicture(String folder, String name) throws IOException {
        return takePicture(folder, name, true);
    }

    private static File takePicture(String folder, String name, boolean gps) throws IOException {
        File aside = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (OutputStream out = new FileOutputStream(aside)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (gps) {
            ExifInterface exif = new ExifInterface(aside.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "15/1,29/1,2724/100");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "73/1,49/1,4008/100");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            exif.saveAttributes();
        }
        Files.write(aside.toPath(), new byte[20_000], StandardOpenOption.APPEND);   // a full-size picture's bytes
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder + "/" + name);
        return Files.move(aside.toPath(), target.toPath()).toFile();
    }

    @Test
    public void bootStartsDiscoveryThatStoresNewCameraPhotoWithItsPlace() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550251");
        PreferencesUtil.setOnboardingState(States.onboardingStage.complete.value());
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs();
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ".thumbnails").mkdirs();

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(BackgroundDiscoveryService.class.getName()));
        BackgroundDiscoveryService service = Robolectric.buildService(BackgroundDiscoveryService.class, started).create().get();
        PhoneMedia.drain(HighPriorityQueue.getInstance());   // the first scan
        server.clearCalls();

        File thumbnail = takePicture(".thumbnails", "IMG_T1.jpg");
        File photo = takePicture("Camera", "IMG_N1.jpg");
        PhoneMedia.waitFor(() -> new Select().from(Photo.class).where("Name = ?", photo.getAbsolutePath()).exists());
        service.observer.stopWatching();
        PhoneMedia.drain(HighPriorityQueue.getInstance());

        Photo row = new Select().from(Photo.class).where("Name = ?", photo.getAbsolutePath()).executeSingle();
        assertTrue(row.location, row.location.contains("15.49") && row.location.contains("73.82"));
        JsonObject stored = server.backend.find("photos", row.photoId);
        assertEquals(15.4909, stored.get("lat").getAsDouble(), 0.001);
        assertEquals(1, server.callsTo(row.userId + "/data/assets").size());
        assertFalse(new Select().from(Photo.class).where("Name = ?", thumbnail.getAbsolutePath()).exists());
    }

    @Test
    public void newCameraPhotoWithoutGpsTagsIsStoredWhileNoLocationFixIsAtHand() throws Exception {
        PhoneMedia.signUp("+14155550252");
        PreferencesUtil.setOnboardingState(States.onboardingStage.complete.value());
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs();
        ServiceController<BackgroundDiscoveryService> discovery = Robolectric.buildService(BackgroundDiscoveryService.class).create();
        PhoneMedia.drain(HighPriorityQueue.getInstance());   // the first scan

        // The location client has not connected, so the photo goes in without a place.
        File photo = takePicture("Camera", "IMG_N2.jpg", false);
        PhoneMedia.waitFor(() -> new Select().from(Photo.class).where("Name = ?", photo.getAbsolutePath()).exists());
        discovery.destroy();
    }
}
