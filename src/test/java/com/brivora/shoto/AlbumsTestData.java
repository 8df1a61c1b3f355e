package com.brivora.shoto;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.threads.workers.DeviceCreatorWorker;
import com.brivora.shoto.threads.workers.DeltaImporterWorker;
import com.brivora.shoto.threads.workers.DeltaProcessorWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signed-up user whose phone reported photos (with places) to the server, synced back as rows. */
public class AlbumsTestData {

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
    }

    /** Posts photos as the photo scan does ({sa, i, b, loc:[lng,lat]}); returns the server's answer. */
    public static JSONObject reportPhotos(String startedAt, Double lat, Double lng, int count) throws Exception {
        JSONArray photos = new JSONArray();
        for (int k = 0; k < count; k++) {
            photos.put(new JSONObject().put("sa", startedAt).put("i", (int) (Math.random() * 1e9)).put("b", 1000 + k)
                    .put("loc", lat == null ? new JSONArray() : new JSONArray().put(lng).put(lat)));
        }
        RequestParams params = new RequestParams();
        params.put("photos", photos);
        params.put("videos", new JSONArray());
        return new JSONObject(SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/data/assets")), params));
    }

    /** The stand-in server (started with the app). */
    public static StandInServer server() {
        try {
            return StandInServer.shared();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's sync: fetch the server's deltas and store them as rows. */
    public static void sync() {
        new DeltaImporterWorker().run();
        new DeltaProcessorWorker().run();
    }

    /** Clicks the view under root that shows exactly this text. */
    public static void clickText(View root, String text) {
        View found = withText(root, text);
        if (found == null) throw new AssertionError("no view shows " + text);
        found.performClick();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Another phone with the app, calling the server as the app does, with its own device and user. */
    public static final class OtherPhone {
        public final String userId;
        private final String token;

        public OtherPhone(String phone) throws Exception {
            JSONObject device = new JSONObject(call("POST", "v2/devices.json", null, new JSONObject().put("udid", phone).put("platform", "android")));
            token = device.getString("token");
            String devicePath = "v2/devices/" + device.getString("id");
            String codeId = new JSONObject(call("POST", devicePath + "/text_mes.json", token, new JSONObject().put("phone", phone))).getString("id");
            userId = new JSONObject(call("PUT", devicePath + "/text_mes/" + codeId + ".json", token,
                    new JSONObject().put("code", server().backend.lastCode(phone)))).getString("user_id");
        }

        /** A call to {API}path (the path after "api/"), answered with the body's text. */
        public String call(String method, String path, JSONObject body) throws Exception {
            return OtherPhone.call(method, path.replace("{user}", "v2/users/" + userId), token, body);
        }

        private static String call(String method, String path, String token, JSONObject body) throws Exception {
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server().baseUrl() + "api/" + path).openConnection();
            http.setRequestMethod(method);
            if (token != null) http.setRequestProperty("X-Device-Token", token);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            http.setDoOutput(true);
            http.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            try (java.io.InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        }
    }

    /** The texts a view shows (its own and its children's), joined by " | ". */
    public static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(text);
            }
        }
        return out.toString();
    }

    /**
     * Runs the main looper while the app's queues work, until the condition holds (at most 60 s, as PhoneMedia.waitFor). Its due
     * tasks run a bounded number at a time: an endless animation (an upload indicator) never lets it idle.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            for (int i = 0; i < 500 && !main.isIdle(); i++) main.runOneTask();
        }
    }
}
