package com.brivora.shoto.threads.workers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.activeandroid.query.Select;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.UploadQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetBackupWorkerTest {

    /** Queues a backup as Settings does and waits until the upload queue has run it. */
    private static void backUp() throws InterruptedException {
        UploadQueue.getInstance().enqueueTask(new AssetBackupWorker());
        PhoneMedia.drain(UploadQueue.getInstance());
    }

    @Test
    public void wifiOnlyHoldsBackOnMobileDataThenStaleUploadFieldsAreRenewedOnWifi() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550927");
        PhoneMedia.add("DCIM/Camera/IMG_W1.jpg", 20_000, 1_700_000_000_000L);
        new PhotoCreatorWorker().run();
        Photo photo = Photo.getAll().get(0);
        String prefix = "u/" + photo.userId + "/photos/" + photo.photoId + "/";
        PreferencesUtil.setAutoUploadWifi(true);
        PreferencesUtil.setAutoUpload(true);
        server.clearCalls();

        backUp();   // on mobile data (Robolectric's default network)
        assertNull(server.backend.object(prefix + "medium"));
        assertEquals(0, server.callsTo(photo.userId + "/uploads.json").size());

        // Upload fields signed two days ago, kept from an earlier try.
        photo.setUploadInfo(new JSONObject().put("medium_key", prefix + "medium").put("thumbnail_key", prefix + "thumbnail")
                .put("upload_params", new JSONObject().put("s3_region_endpoint", server.baseUrl() + "s3/")
                        .put("x_amz_date", "20200101T000000Z").put("x_amz_expires", 86400).put("policy", "old").put("x_amz_signature", "old")));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        backUp();

        assertEquals(1, new Select().from(Photo.class).where("PhotoId = ? AND External = 1", photo.photoId).count());
        assertEquals(1, server.callsTo(photo.userId + "/uploads.json").size());
        assertEquals(2, server.callsTo("s3/").stream().filter(c -> String.valueOf(c.fields.get("key")).startsWith(prefix)).count());
        assertFalse(server.backend.object(prefix + "medium").length == 0);
    }
}
