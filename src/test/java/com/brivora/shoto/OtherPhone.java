package com.brivora.shoto;

import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.workers.UserImporterWorker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A friend's phone (the host's part): signs up on its own device with the stand-in server and
 * acts there over plain HTTP, as that person's app would.
 */
public class OtherPhone {
    public final String userId;
    private final String token;

    private OtherPhone(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    /** Signs up with the texted code and sets the name. */
    public static OtherPhone signUp(String phone, String name) throws Exception {
        StandInServer server = StandInServer.shared();
        JSONObject device = call("POST", "api/v2/devices.json", new JSONObject().put("udid", phone), null);
        String deviceId = device.getString("id"), token = device.getString("token");
        String codeId = call("POST", "api/v2/devices/" + deviceId + "/text_mes.json", new JSONObject().put("phone", phone), token).getString("id");
        String userId = call("PUT", "api/v2/devices/" + deviceId + "/text_mes/" + codeId + ".json",
                new JSONObject().put("code", server.backend.lastCode(phone)), token).getString("user_id");
        OtherPhone other = new OtherPhone(userId, token);
        other.call("PUT", "api/v2/users/" + userId + ".json", new JSONObject().put("name", name));
        return other;
    }

    /** The app's user saves this phone as a contact; the server makes them friends and the app imports them. */
    public static OtherPhone befriend(String phone, String name) throws Exception {
        OtherPhone other = signUp(phone, name);
        Util.sendContactToServer(name, "h" + phone, phone, null);
        new UserImporterWorker().run();
        return other;
    }

    /** The app's row for this person. */
    public Friend friend() {
        return Friend.searchByOtherId(userId);
    }

    /** This person's phone reports photos taken at one time and place; returns the server's answer (photos, albums). */
    public JSONObject reportPhotos(String startedAt, int count) throws Exception {
        JSONArray photos = new JSONArray();
        for (int k = 0; k < count; k++) {
            photos.put(new JSONObject().put("sa", startedAt).put("i", k + 1).put("b", 2000 + k)
                    .put("loc", new JSONArray().put(73.8).put(15.5)));
        }
        JSONObject body = new JSONObject().put("photos", photos).put("videos", new JSONArray());
        return call("POST", "api/v2/users/" + userId + "/data/assets.json", body);
    }

    /** This person shares the reported photos' album with another user, as their app's share does. */
    public void share(JSONObject reported, String otherUserId) throws Exception {
        JSONArray photoIds = new JSONArray();
        for (int k = 0; k < reported.getJSONArray("photos").length(); k++) photoIds.put(reported.getJSONArray("photos").getJSONObject(k).getString("id"));
        call("POST", "api/v2/users/" + userId + "/data/share.json", new JSONObject()
                .put("album_id", reported.getJSONArray("albums").getJSONObject(0).getString("id"))
                .put("other_ids", new JSONArray().put(otherUserId)).put("photo_ids", photoIds)
                .put("downloadable_photo_ids", photoIds).put("video_ids", new JSONArray()));
    }

    /** This person's app uploads the large image of one reported photo, as S3 takes it (multipart with the signed policy). */
    public void upload(String photoId, byte[] jpeg) throws Exception {
        JSONObject info = call("POST", "api/v2/users/" + userId + "/uploads.json",
                new JSONObject().put("photo_ids", new JSONArray().put(photoId))).getJSONObject(photoId);
        JSONObject params = info.getJSONObject("upload_params");
        String boundary = "----upload" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = {{"key", info.getString("large_key")}, {"Policy", params.getString("policy")},
                {"X-Amz-Signature", params.getString("x_amz_signature")}};
        for (String[] field : fields) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"large.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(jpeg);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(params.getString("s3_region_endpoint")).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        if (c.getResponseCode() != 204) throw new IllegalStateException("upload refused: " + c.getResponseCode());
    }

    public JSONObject call(String method, String path, JSONObject body) throws Exception {
        return call(method, path, body, token);
    }

    private static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.shared().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("X-Device-Token", token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        in.transferTo(text);
        return new JSONObject(text.toString("UTF-8"));
    }
}
