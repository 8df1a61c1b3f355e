package com.brivora.shoto;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.workers.DeviceCreatorWorker;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone the tests run on: a signed-up device, and the system's media store (the host's part)
 * answering with the files a camera and other apps wrote to shared storage.
 */
public class PhoneMedia extends ContentProvider {
    private static final List<Object[]> images = new ArrayList<>();
    private static final List<Object[]> videos = new ArrayList<>();

    /** Creates the device and signs the user up with the texted code, as onboarding does. */
    public static void signUp(String phone) throws Exception {
        StandInServer server = StandInServer.shared();
        new DeviceCreatorWorker(false).run();
        SyncAPI api = SyncAPI.getInstance();
        RequestParams text = new RequestParams();
        text.put("phone", phone);
        String codeId = new JSONObject(api.post(new Request(SyncAPI.getDeviceUrlV2("/text_mes")), text)).getString("id");
        RequestParams check = new RequestParams();
        check.put("code", server.backend.lastCode(phone));
        String answer = api.put(new Request(SyncAPI.getDeviceUrlV2("/text_mes/" + codeId)), check);
        Device.getDevice().setUserId(new JSONObject(answer).getString("user_id"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        images.clear();
        videos.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(PhoneMedia.class).create(info);
    }

    /** Writes a file of the given size under shared storage and lists it in the media store. */
    public static File add(String path, int bytes, long takenAt) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        boolean video = path.endsWith(".mp4");
        List<Object[]> rows = video ? videos : images;
        rows.add(new Object[]{images.size() + videos.size() + 1, takenAt, file.getAbsolutePath(), 0.0, 0.0, (long) bytes});
        return file;
    }

    /** Runs the main looper while the app's queues work, until the condition holds (at most 30 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : uri.getPath().contains("/video/") ? videos : images) {
            if (selection == null || selection.isEmpty() || row[2].equals(args[0])) cursor.addRow(row);
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
