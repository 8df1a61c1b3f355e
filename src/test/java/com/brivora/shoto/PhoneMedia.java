package com.brivora.shoto;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Choreographer;
import android.view.Choreographer;

import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.Queue;
import com.brivora.shoto.threads.workers.DeviceCreatorWorker;
import com.brivora.shoto.threads.workers.Worker;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplayEventReceiver;
import org.robolectric.shadows.ShadowPausedChoreographer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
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

    /**
     * Writes a file of at least the given size under shared storage, as a camera or another app
     * does, and lists it in the media store: a picture of coloured noise, or a video file.
     */
    public static File add(String path, int size, long takenAt) throws Exception {
        return add(path, size, takenAt, 0, 0);
    }

    /** As add, for a picture taken where the phone knew its place. */
    public static File add(String path, int size, long takenAt, double lat, double lng) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        boolean video = path.endsWith(".mp4");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!video) {
                Random random = new Random(path.hashCode());
                Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
                for (int x = 0; x < 120; x++) for (int y = 0; y < 120; y++) bitmap.setPixel(x, y, random.nextInt() | 0xff000000);
                bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        if (file.length() < size) Files.write(file.toPath(), new byte[(int) (size - file.length())], StandardOpenOption.APPEND);
        long bytes = file.length();
        List<Object[]> rows = video ? videos : images;
        rows.add(new Object[]{images.size() + videos.size() + 1, takenAt, file.getAbsolutePath(), lat, lng, bytes});
        return file;
    }

    /** Lists a file already on the phone in the media store, with where it was taken, as the media scanner does. */
    public static void list(File file, long takenAt, double lat, double lng) {
        (file.getName().endsWith(".mp4") ? videos : images).add(new Object[]{images.size() + videos.size() + 1, takenAt, file.getAbsolutePath(), lat, lng, file.length()});
    }

    /**
     * Frames are drawn as the clock moves (the app's progress bars animate until their work ends),
     * so idling the main looper doesn't spin on them.
     */
    public static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
        mainThreadFramesOnly();
        // The clock and the main queue start again with each test, the display's frame state doesn't:
        // left from an earlier test (a frame time ahead, a frame thought scheduled) it holds frames back.
        ReflectionHelpers.setField(Choreographer.getInstance(), "mLastFrameTimeNanos", 0L);
        ReflectionHelpers.setField(Choreographer.getInstance(), "mFrameScheduled", false);
    }

    /**
     * Frames come every 16 ms of the looper's clock, as on a phone, so waiting doesn't spin on an endless
     * animation. The display's frame state outlives a test: a frame time or a scheduled frame left from an
     * earlier test would hold the frames back.
     */
    public static void framesWithClock() {
        pauseFrames();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /**
     * Paused frames wait for one vsync time that every Choreographer shares, and the first display
     * receiver to see the clock pass it takes the frame: one on another thread (ExoPlayer's
     * frame-release thread outlives its test) would take the main thread's frames. It stops listening.
     */
    private static void mainThreadFramesOnly() {
        Object receivers = ReflectionHelpers.getStaticField(ShadowDisplayEventReceiver.class, "nativeObjRegistry");
        for (Object other : new ArrayList<>(ReflectionHelpers.<Set<?>>getStaticField(ShadowPausedChoreographer.class, "activeChoreographers"))) {
            if (ReflectionHelpers.getField(other, "mLooper") != Looper.getMainLooper()) {
                long ptr = ReflectionHelpers.getField(ReflectionHelpers.getField(other, "mDisplayEventReceiver"), "mReceiverPtr");
                Object listener = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(receivers, "getNativeObject", ClassParameter.from(long.class, ptr)), "clockListener");
                ReflectionHelpers.callStaticMethod(ShadowPausedSystemClock.class, "removeListener",
                        ClassParameter.from(ReflectionHelpers.loadClass(ShadowPausedSystemClock.class.getClassLoader(), ShadowPausedSystemClock.class.getName() + "$Listener"), listener));
            }
        }
    }

    /** Runs the main looper (a frame at least) while the app's queues work, until the condition holds (at most 60 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits (at most 60 s) until the queue has run every task enqueued before this call. */
    public static void drain(Queue queue) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        queue.enqueueTask(new Worker() {
            @Override public void run() { done.set(true); }
        });
        waitFor(done::get);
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
