// Stand-in for the app's own backend: the state (devices, users, activation codes, media, albums, trips,
// shares, invites, events, notifications, comments, likes, friends, contacts, faces, uploads, deltas),
// kept in memory, and the answers to the calls the app makes, computed from what it was sent.
// StandInServer carries the HTTP; the JSON shapes follow the app's callers (SyncAPI and its users).
package com.brivora.shoto.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Backend {

    /** One request as the backend sees it: PATCH arrives as PUT, the query keys lose their "[]". */
    static final class Req {
        final String method;
        final String path;
        final Map<String, List<String>> query;
        final JsonElement json;
        final String token;
        final Map<String, String> fields;
        final Map<String, byte[]> files;
        final byte[] raw;

        Req(String method, String path, Map<String, List<String>> query, JsonElement json, String token,
            Map<String, String> fields, Map<String, byte[]> files, byte[] raw) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.json = json;
            this.token = token;
            this.fields = fields;
            this.files = files;
            this.raw = raw;
        }

        JsonObject body() {
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }

        String q(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> qs(String name) {
            List<String> values = query.get(name);
            return values == null ? new ArrayList<String>() : values;
        }
    }

    static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(int status, JsonElement json) {
            return new Res(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Res ok(JsonElement json) {
            return json(200, json);
        }

        static Res html(String html) {
            return new Res(200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }

        static Res error(int status, String message) {
            return json(status, o("error", message));
        }
    }

    static final String[] STATUS_CODES = {"active", "recommended", "moved", "hidden", "deleted", "system", "inactive"};
    static final String[] PRIVACY_CODES = {"me", "friends", "friends-of", "world"};
    static final String[] KINDS = {"photos", "videos", "albums", "trips", "shares", "contacts", "faces", "friends",
            "envelopes", "notifications", "comments", "likes", "invites", "profiles", "composes", "records"};
    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    final String base;
    final String api;
    private final byte[] secret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong counter = new AtomicLong();

    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Activation codes sent by text or call, by id. */
    final Map<String, JsonObject> codes = new LinkedHashMap<>();
    /** Texts the server "sent": {to, text}. */
    final List<JsonObject> messages = new ArrayList<>();
    final Map<String, Map<String, JsonObject>> tables = new LinkedHashMap<>();
    final Map<String, List<JsonObject>> deltas = new HashMap<>();
    /** Uploaded files by key (S3 keys such as u/{uid}/photos/{id}/medium, and faces/{id}.jpg). */
    final Map<String, byte[]> objects = new LinkedHashMap<>();
    final Map<String, Integer> views = new HashMap<>();
    final Map<String, Integer> joinMisses = new HashMap<>();

    Backend(String base) {
        this.base = base;
        this.api = base + "api/";
        random.nextBytes(secret);
        counter.set(random.nextInt(1 << 20));
        for (String kind : KINDS) tables.put(kind, new LinkedHashMap<String, JsonObject>());
    }

    // ---------------------------------------------------------------- reading the state (for tests)

    /** The last activation code sent to this phone number (by text or call), or null. */
    public synchronized String lastCode(String phone) {
        String code = null;
        for (JsonObject c : codes.values()) if (phone.equals(s(c, "phone"))) code = s(c, "code");
        return code;
    }

    /** Copies of the texts sent so far, each {to, text}. */
    public synchronized List<JsonObject> messages() {
        return copies(messages);
    }

    public synchronized JsonObject device(String id) {
        return copy(devices.get(id));
    }

    public synchronized JsonObject user(String id) {
        return copy(users.get(id));
    }

    /** The user id signed up with this phone number, or null. */
    public synchronized String userIdByPhone(String phone) {
        JsonObject user = userByPhone(phone);
        return user == null ? null : s(user, "id");
    }

    /** A stored object of one kind (photos, albums, shares, notifications, …, see KINDS), or null. */
    public synchronized JsonObject find(String kind, String id) {
        return copy(tables.get(kind).get(id));
    }

    public synchronized List<JsonObject> list(String kind) {
        return copies(tables.get(kind).values());
    }

    public synchronized List<JsonObject> deltas(String userId) {
        return copies(deltas.getOrDefault(userId, new ArrayList<JsonObject>()));
    }

    /** Forgets everything stored, as a freshly started server. */
    public synchronized void reset() {
        for (Map<?, ?> map : new Map<?, ?>[]{devices, users, codes, deltas, objects, views, joinMisses}) map.clear();
        for (Map<String, JsonObject> table : tables.values()) table.clear();
        messages.clear();
    }

    /** An uploaded file by key, or null. */
    public synchronized byte[] object(String key) {
        return objects.get(key);
    }

    public synchronized Set<String> objectKeys() {
        return new LinkedHashSet<>(objects.keySet());
    }

    // ---------------------------------------------------------------- dispatch

    private JsonObject device;
    private String uid;

    synchronized Res handle(Req r) {
        String p = r.path;
        device = null;
        uid = null;
        if (p.startsWith("s3/")) return s3(r, p.substring(3));
        if (p.startsWith("link/")) return link(r, p.substring(5));
        if (p.startsWith("web/")) return web(r, p.substring(4));
        if (!p.startsWith("api/")) return Res.error(404, "not found");
        p = p.substring(4);
        String[] g;
        if ((g = m(p, "(?:v2/)?users/([0-9a-f]+)/(photos|videos)/([0-9a-f]+)/(\\w+)\\.jpg")) != null && r.method.equals("GET"))
            return image(assetKey(g[1], g[2], g[3]));
        if ((g = m(p, "v2/users/([0-9a-f]+)/avatar\\.jpg")) != null) return avatar(g[0]);
        if ((g = m(p, "v2/users/([0-9a-f]+)/faces/([0-9a-f]+)\\.jpg")) != null) return image(new String[]{"faces/" + g[1] + ".jpg"});
        if (p.equals("v2/devices.json") && r.method.equals("POST")) return createDevice(r.body());

        device = devices.get(r.token != null ? r.token : r.q("token") != null ? r.q("token") : s(r.body(), "token"));
        if (device == null) return Res.error(401, "unknown device token");
        device.addProperty("last_seen_at", now());
        if ((g = m(p, "v2/devices/([0-9a-f]+)(/.*)?\\.json")) != null) {
            if (!g[0].equals(s(device, "id"))) return Res.error(403, "not this device");
            return deviceCall(r, g[1] == null ? "" : g[1]);
        }
        if ((g = m(p, "(v2/)?users/([0-9a-f]+)(\\.json|/.*)?")) != null) {
            if (!g[1].equals(s(device, "user_id"))) return Res.error(403, "not this user");
            uid = g[1];
            JsonObject user = users.get(uid);
            if (user == null || "deleted".equals(s(user, "status"))) return Res.error(404, "no such user");
            user.addProperty("last_active_at", now());
            String rest = g[2] == null ? "" : g[2];
            return g[0] != null ? userV2(r, rest.replaceFirst("\\.json$", ""), user) : userV1(r, rest, user);
        }
        uid = s(device, "user_id");
        return other(r, p);
    }

    private static String[] m(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.matches()) return null;
        String[] groups = new String[matcher.groupCount()];
        for (int i = 0; i < groups.length; i++) groups[i] = matcher.group(i + 1);
        return groups;
    }

    // ---------------------------------------------------------------- devices and sign-up

    private Res createDevice(JsonObject body) {
        JsonObject d = body.deepCopy();
        d.remove("token");
        d.addProperty("id", newId());
        d.addProperty("token", newCode(32));
        d.addProperty("status", "pending");
        d.addProperty("created_at", now());
        d.addProperty("updated_at", now());
        devices.put(s(d, "token"), d);
        return Res.json(201, deviceOut(d));
    }

    private JsonObject deviceOut(JsonObject d) {
        JsonObject out = o("id", s(d, "id"), "token", s(d, "token"), "status", s(d, "status"), "udid", s(d, "udid"),
                "created_at", s(d, "created_at"), "updated_at", s(d, "updated_at"));
        if (d.has("user_id")) out.addProperty("user_id", s(d, "user_id"));
        return out;
    }

    private Res deviceCall(Req r, String rest) {
        JsonObject body = r.body();
        String[] g;
        if (rest.isEmpty()) {
            if (r.method.equals("GET")) return Res.ok(deviceOut(device));
            if (r.method.equals("DELETE")) {
                device.addProperty("status", "deleted");
                devices.remove(s(device, "token"));
                return Res.ok(deviceOut(device));
            }
            merge(device, body, "id", "token", "user_id", "status", "udid");
            return Res.ok(deviceOut(device));
        }
        if ((rest.equals("/text_mes") || rest.equals("/call_mes")) && r.method.equals("POST")) {
            String phone = s(body, "phone");
            if (phone == null || !phone.matches("\\+?[0-9]{6,15}")) return Res.error(422, "phone number needed");
            JsonObject c = o("id", newId(), "device_id", s(device, "id"), "phone", phone, "state", "pending",
                    "code", String.valueOf(1000 + random.nextInt(9000)), "kind", rest.substring(1), "tries", 0,
                    "created_at", now());
            codes.put(s(c, "id"), c);
            String text = "Your shoto code is " + s(c, "code");
            messages.add(o("to", phone, "text", text));
            System.out.println("stand-in server: to " + phone + ": " + text);
            JsonObject out = o("id", s(c, "id"), "state", "pending");
            if (rest.equals("/call_mes")) out.addProperty("code", s(c, "code"));
            return Res.json(201, out);
        }
        if ((g = m(rest, "/text_mes/([0-9a-f]+)")) != null && r.method.equals("PUT")) return checkCode(g[0], s(body, "code"));
        if (rest.equals("/marketing/track_device_campaign")) {
            device.add("campaign", o("campaign", s(body, "campaign"), "sid", s(body, "sid"), "at", now()));
            return Res.ok(device.get("campaign"));
        }
        if ((g = m(rest, "/social/profiles(?:/([0-9a-f]+))?")) != null) {
            JsonObject profile = g[0] == null ? null : tables.get("profiles").get(g[0]);
            if (profile == null) profile = store("profiles", o("device_id", s(device, "id"), "user_id", s(device, "user_id")));
            merge(profile, body, "id", "user_id", "device_id");
            JsonObject user = users.get(s(device, "user_id"));
            if (user != null) {
                if (s(user, "name") == null && s(body, "name") != null) user.addProperty("name", s(body, "name"));
                if (s(user, "email") == null && s(body, "email") != null) user.addProperty("email", s(body, "email"));
            }
            JsonObject out = profile.deepCopy();
            out.remove("token");
            return Res.ok(out);
        }
        return Res.error(404, "not found");
    }

    /** The phone network's part: the person answers the verification call to this phone and keys in its code. */
    public synchronized void answerCall(String phone) {
        for (JsonObject c : new ArrayList<>(codes.values())) {
            if (!"call_mes".equals(s(c, "kind")) || !phone.equals(s(c, "phone")) || !"pending".equals(s(c, "state"))) continue;
            for (JsonObject d : devices.values()) if (s(d, "id").equals(s(c, "device_id"))) device = d;
            checkCode(s(c, "id"), s(c, "code"));
        }
    }

    private Res checkCode(String id, String code) {
        JsonObject c = codes.get(id);
        if (c == null || !s(device, "id").equals(s(c, "device_id"))) return Res.error(404, "no such code");
        if (!"completed".equals(s(c, "state"))) {
            if (i(c, "tries") >= 5) return Res.error(429, "too many tries");
            if (code == null || !code.equals(s(c, "code"))) {
                c.addProperty("tries", i(c, "tries") + 1);
                return Res.ok(o("id", id, "state", "failed"));
            }
            c.addProperty("state", "completed");
        }
        String phone = s(c, "phone");
        JsonObject user = userByPhone(phone);
        boolean existing = user != null;
        boolean recent = existing && s(user, "last_active_at") != null
                && s(user, "last_active_at").compareTo(iso(System.currentTimeMillis() - 30L * 86400000L)) > 0;
        if (user == null) {
            user = o("id", newId(), "phone", phone, "status", "active", "processed", false,
                    "created_at", now(), "updated_at", now());
            users.put(s(user, "id"), user);
            friendsFromContacts(user);
        }
        // An existing user signing in on another device hears that the earlier data can be restored.
        if (existing && lastDeltaIndex(s(user, "id")) > 0) notify(s(user, "id"), "in_app_action", s(user, "id"), "Delta", s(user, "id"), null, null);
        user.addProperty("last_active_at", now());
        device.addProperty("user_id", s(user, "id"));
        device.addProperty("status", "active");
        JsonObject out = o("id", id, "state", "completed", "user_id", s(user, "id"), "name", s(user, "name"),
                "avatar_url", s(user, "avatar_id") == null ? null : api + "v2/users/" + s(user, "id") + "/avatar.jpg",
                "existing_user", existing, "recently_active", recent);
        return Res.ok(out);
    }

    private JsonObject userByPhone(String phone) {
        for (JsonObject user : users.values()) {
            if (phone.equals(s(user, "phone")) && !"deleted".equals(s(user, "status"))) return user;
        }
        return null;
    }

    /** A new user whose phone is in others' contacts becomes their friend, and they hear of it. */
    private void friendsFromContacts(JsonObject user) {
        for (JsonObject contact : new ArrayList<>(tables.get("contacts").values())) {
            if (!strs(contact.get("phones")).contains(s(user, "phone"))) continue;
            String owner = s(contact, "user_id");
            if (owner.equals(s(user, "id"))) continue;
            befriend(owner, s(user, "id"), s(contact, "id"));
            notify(owner, "friend_joined", s(user, "id"), "User", s(user, "id"), new JsonArray(), null);
        }
    }

    // ---------------------------------------------------------------- v1 user paths: users/{uid}/…

    private Res userV1(Req r, String rest, JsonObject user) {
        JsonObject body = r.body();
        String[] g;
        if (rest.equals(".json") && r.method.equals("PUT")) return updateUser(user, body);
        if (rest.equals("/versions.json")) {
            String newest = "";
            for (JsonObject d : devices.values()) {
                String v = s(d, "info_version");
                if (uid.equals(s(d, "user_id")) && v != null && v.compareToIgnoreCase(newest) > 0) newest = v;
            }
            return Res.ok(o("version", newest));
        }
        if (rest.equals("/notifications.json")) return notifications(r);
        if ((g = m(rest, "/n/(\\w+)\\.json")) != null) {
            for (JsonObject n : tables.get("notifications").values()) {
                if (g[0].equals(s(n, "code")) && uid.equals(s(n, "user_id"))) return Res.ok(notificationOut(n));
            }
            return Res.error(404, "no such notification");
        }
        if (rest.equals("/notifications/remind.json")) return remind(r.q("id"), r.q("share_id"));
        if ((g = m(rest, "/notifications/([0-9a-f]+)\\.json")) != null) return updateOwn("notifications", g[0], body);
        if (rest.equals("/item_views/seen.json")) {
            List<String> ids = body.has("item_ids") ? strs(body.get("item_ids")) : Collections.singletonList(s(body, "item_id"));
            for (String id : ids) {
                JsonObject n = tables.get("notifications").get(id);
                if (n != null && uid.equals(s(n, "user_id"))) {
                    n.addProperty("view_status", "seen");
                    // The sharer's card for what this user has now looked at learns that they looked.
                    for (JsonObject card : tables.get("notifications").values()) {
                        if ("shared_photos_action".equals(s(card, "kind")) && uid.equals(s(card, "subject_id"))
                                && String.valueOf(s(n, "subject_id")).equals(s(card, "user_id")) && String.valueOf(s(n, "target_id")).equals(s(card, "target_id")))
                            touch(card, o("view_status", "seen"));
                    }
                } else if (id != null) views.merge(id, 1, Integer::sum);
            }
            return Res.ok(o("seen", ids.size()));
        }
        if (rest.equals("/item_views/batch.json")) {
            JsonElement batch = body.get("batch");
            if (batch != null && batch.isJsonPrimitive()) batch = JsonParser.parseString(batch.getAsString());
            int count = 0;
            for (JsonElement e : batch == null ? new JsonArray() : batch.getAsJsonArray()) {
                String id = s(e.getAsJsonObject(), "item_id");
                if (id != null && !"Album".equals(s(e.getAsJsonObject(), "item_type"))) views.merge(id, 1, Integer::sum);
                count++;
            }
            return Res.ok(o("viewed", count));
        }
        if (rest.equals("/bulk_photos/index.json")) return commentsAndLikes(body);
        if ((g = m(rest, "/(photos|videos)/([0-9a-f]+)/(comments|likes)\\.json")) != null && r.method.equals("POST"))
            return commentOrLike(g[0], g[1], g[2], body);
        if ((g = m(rest, "/(photo|video)_(comments|likes)/([0-9a-f]+)\\.json")) != null && r.method.equals("DELETE"))
            return removeCommentOrLike(g[1], g[2]);
        if ((g = m(rest, "/albums/([0-9a-f]+)/merge\\.json")) != null) return mergeAlbums(g[0], body);
        if (rest.equals("/checkins.json")) return Res.json(201, record("checkin", body));
        if (rest.equals("/item_flags.json")) return Res.json(201, record("flag", body));
        if ((g = m(rest, "/social/facebook_albums/([0-9a-f]+)\\.json")) != null) {
            body.addProperty("share_id", g[0]);
            return Res.ok(record("facebook_album", body));
        }
        if (rest.startsWith("/envelopes") && r.method.equals("GET")) {
            StringBuilder html = new StringBuilder("<h1>Events</h1><ul>");
            for (JsonObject e : memberEnvelopes(uid)) html.append("<li>").append(esc(s(e, "title"))).append(" (").append(esc(s(e, "code"))).append(")</li>");
            return Res.html(html.append("</ul>").toString());
        }
        if (rest.startsWith("/rewards") && r.method.equals("GET")) {
            int accepted = 0;
            for (JsonObject invite : tables.get("invites").values()) {
                if (uid.equals(s(invite, "user_id"))) accepted += a(invite, "accepted_by").size();
            }
            return Res.html("<h1>Rewards</h1><p>Friends who joined through your invites: " + accepted + "</p>");
        }
        return Res.error(404, "not found");
    }

    private Res updateUser(JsonObject user, JsonObject body) {
        if (body.has("home") && body.get("home").isJsonArray()) {
            // The app sends [lng, lat] and reads back {location, city}; with no geocoder here the
            // point is named by its coordinates.
            JsonArray at = body.getAsJsonArray("home");
            String city = String.format(Locale.US, "%.2f, %.2f", at.get(1).getAsDouble(), at.get(0).getAsDouble());
            body.add("home", o("location", at, "city", city, "name", city));
        }
        merge(user, body, "id", "phone", "processed", "token");
        if ("deleted".equals(s(user, "status"))) {
            for (JsonObject d : new ArrayList<>(devices.values())) {
                if (uid.equals(s(d, "user_id"))) devices.remove(s(d, "token"));
            }
        }
        return Res.ok(userOut(user));
    }

    private JsonObject userOut(JsonObject user) {
        JsonObject out = o("id", s(user, "id"), "name", s(user, "name"), "email", s(user, "email"),
                "gender", s(user, "gender"), "dob", s(user, "dob"), "avatar_id", s(user, "avatar_id"),
                "status", s(user, "status"), "delta_index", lastDeltaIndex(s(user, "id")),
                "processed", b(user, "processed"), "created_at", s(user, "created_at"));
        if (user.has("home")) out.add("home", user.get("home"));
        return out;
    }

    // ---------------------------------------------------------------- v2 user paths: v2/users/{uid}/…

    private Res userV2(Req r, String rest, JsonObject user) {
        JsonObject body = r.body();
        String get = r.method.equals("GET") ? rest : null;
        String post = r.method.equals("POST") ? rest : null;
        String put = r.method.equals("PUT") ? rest : null;
        String[] g;
        if (rest.isEmpty()) return r.method.equals("GET") ? Res.ok(userOut(user)) : updateUser(user, body);
        if ("/settings".equals(get)) return Res.ok(o("settings", settings(user)));
        if ("/settings".equals(put)) {
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                JsonElement v = e.getValue();
                boolean text = v.isJsonPrimitive() && v.getAsJsonPrimitive().isString();
                settings(user).add(e.getKey(), text && v.getAsString().matches("true|false") ? new JsonPrimitive(Boolean.parseBoolean(v.getAsString())) : v);
            }
            return Res.ok(o("settings", settings(user)));
        }
        if ("/data/assets".equals(post)) return Res.ok(registerAssets(body));
        if ("/onboarding/upload".equals(post)) {
            if (body.has("contacts")) addContacts(a(body, "contacts"));
            JsonObject out = registerAssets(body);
            user.addProperty("processed", true);
            makeTrips();
            return Res.ok(out);
        }
        if ("/onboarding/complete".equals(post)) {
            user.addProperty("processed", true);
            makeTrips();
            return Res.ok(ownAssetsShort());
        }
        if ("/onboarding/inactivate".equals(post)) {
            Set<String> active = new LinkedHashSet<>(strs(body.get("device_active_media_ids")));
            JsonArray inactivated = new JsonArray();
            for (String kind : new String[]{"photos", "videos"}) {
                for (JsonObject asset : tables.get(kind).values()) {
                    if (uid.equals(s(asset, "user_id")) && "active".equals(s(asset, "status"))
                            && !b(asset, "external") && !active.contains(s(asset, "id"))) {
                        change(kind, asset, o("status", "inactive"));
                        inactivated.add(s(asset, "id"));
                    }
                }
            }
            return Res.ok(o("inactivated", inactivated));
        }
        if ("/data/all".equals(get)) return Res.ok(dataAll(r.qs("filter")));
        if ("/deltas".equals(get)) {
            int index = r.q("index") == null ? 0 : Integer.parseInt(r.q("index"));
            int limit = r.q("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(r.q("limit"));
            JsonArray out = new JsonArray();
            for (JsonObject d : deltas.getOrDefault(uid, new ArrayList<JsonObject>())) {
                if (i(d, "delta_index") > index && out.size() < limit) out.add(d.deepCopy());
            }
            return Res.ok(out);
        }
        if ("/uploads".equals(post)) {
            JsonObject out = new JsonObject();
            for (String kind : new String[]{"photos", "videos"}) {
                for (String id : strs(body.get(kind.substring(0, 5) + "_ids"))) {
                    JsonObject asset = tables.get(kind).get(id);
                    if (asset != null && uid.equals(s(asset, "user_id"))) out.add(id, uploadInfo(kind, id));
                }
            }
            return Res.ok(out);
        }
        if ("/photos".equals(post)) {
            JsonObject source = tables.get("photos").get(s(body, "photo_id"));
            JsonObject photo = newAsset("photos", s(body, "started_at"), body.get("bytes"), body.get("index"), body.get("loc"), null, null, null);
            if (source != null) photo.addProperty("album_id", s(source, "album_id"));
            photo.addProperty("media_type", "others");
            created("photos", photo);
            return Res.json(201, out("photos", photo));
        }
        if ("/photos/post_to_feed".equals(post)) {
            JsonObject photo = tables.get("photos").get(s(body, "id"));
            if (photo == null) return Res.error(404, "no such photo");
            for (JsonObject friend : friendsOf(uid)) {
                notify(s(friend, "other_id"), "feed_post", uid, "Photo", s(photo, "id"), arr(s(photo, "id")), null);
            }
            return Res.ok(o("notification", notificationOut(notify(uid, "feed_post", uid, "Photo", s(photo, "id"), arr(s(photo, "id")), null))));
        }
        if ("/bulk_updates/model_update".equals(put)) {
            for (JsonElement e : a(body, "data")) {
                JsonObject item = e.getAsJsonObject();
                String kind = s(item, "targetType").toLowerCase(Locale.US) + "s";
                JsonObject target = tables.containsKey(kind) ? tables.get(kind).get(s(item, "targetId")) : null;
                if (target != null && uid.equals(s(target, "user_id"))) {
                    JsonObject changes = item.deepCopy();
                    changes.remove("targetType");
                    changes.remove("targetId");
                    change(kind, target, changes);
                }
            }
            return Res.ok(o("updated", a(body, "data").size()));
        }
        if ("/bulk_updates/album".equals(put)) {
            int count = 0;
            for (String id : strs(body.get("id"))) {
                for (String kind : new String[]{"albums", "trips"}) {
                    JsonObject target = tables.get(kind).get(id);
                    if (target != null && uid.equals(s(target, "user_id"))) {
                        change(kind, target, o("status", s(body, "status")));
                        count++;
                    }
                }
            }
            return Res.ok(o("updated", count));
        }
        if ("/bulk_updates/friends".equals(put)) {
            for (String id : strs(body.get("ids"))) {
                JsonObject friend = tables.get("friends").get(id);
                if (friend != null && uid.equals(s(friend, "user_id"))) friend.addProperty("status", s(body, "status"));
            }
            return Res.ok(o("updated", strs(body.get("ids")).size()));
        }
        if ("/bulk_updates/contacts".equals(post)) {
            JsonArray out = new JsonArray();
            for (String id : strs(body.get("delete"))) {
                JsonObject contact = tables.get("contacts").get(id);
                if (contact != null && uid.equals(s(contact, "user_id"))) tables.get("contacts").remove(id);
            }
            JsonObject update = body.has("update") && body.get("update").isJsonObject() ? body.getAsJsonObject("update") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : update.entrySet()) {
                JsonObject contact = tables.get("contacts").get(e.getKey());
                if (contact == null || !uid.equals(s(contact, "user_id"))) continue;
                contactFields(contact, e.getValue().getAsJsonObject());
                out.add(out("contacts", contact));
            }
            return Res.ok(out);
        }
        if ("/data/contacts".equals(post)) return Res.ok(o("contacts", addContacts(a(body, "contacts"))));
        if ("/albums".equals(post)) {
            JsonObject album = o("user_id", uid, "name", s(body, "name"), "title", s(body, "title"),
                    "started_at", s(body, "started_at"), "ended_at", s(body, "started_at"), "status", "active",
                    "privacy", "me", "created_by", s(body, "created_by") == null ? "user" : s(body, "created_by"),
                    "invited", false, "created_at", now(), "updated_at", now());
            if (body.has("lat")) album.add("lat", body.get("lat"));
            if (body.has("lng")) album.add("lng", body.get("lng"));
            album.add("user_ids", new JsonArray());
            created("albums", album);
            return Res.json(201, out("albums", album));
        }
        if ("/albums/add_media".equals(post)) {
            JsonObject album = tables.get("albums").get(s(body, "id"));
            if (album == null || !uid.equals(s(album, "user_id"))) return Res.error(404, "no such album");
            moveAssets(strs(body.get("photo_ids")), strs(body.get("video_ids")), album);
            return Res.ok(o("album", out("albums", album)));
        }
        if ("/downloads".equals(post)) {
            JsonObject download = record("download", body);
            Set<String> owners = new LinkedHashSet<>();
            for (String kind : new String[]{"photos", "videos"}) {
                for (String id : strs(body.get(kind.substring(0, 5) + "_ids"))) {
                    JsonObject asset = tables.get(kind).get(id);
                    if (asset != null && !uid.equals(s(asset, "user_id"))) owners.add(s(asset, "user_id"));
                }
            }
            for (String owner : owners) notify(owner, "photos_downloaded", uid, cap(s(body, "target_type")), s(body, "target_id"), a(body, "photo_ids"), null);
            return Res.json(201, download);
        }
        if ("/download_wallpapers".equals(post)) return Res.json(201, record("wallpaper_download", body));
        if ("/media_composes".equals(post)) {
            // A compose of the user's own photos (no album, trip or friend named) is the user's.
            if (s(body, "target_id") == null) {
                body.addProperty("target_type", "User");
                body.addProperty("target_id", uid);
            }
            JsonObject compose = store("composes", o("user_id", uid, "kind", s(body, "kind"), "notification_key", s(body, "notification_key"),
                    "target_type", s(body, "target_type"), "target_id", s(body, "target_id"), "create_type", s(body, "create_type"),
                    "status", "active", "created_at", now()));
            compose.add("item_ids", a(body, "item_ids"));
            JsonObject note = notify(uid, "media_created", uid, cap(s(body, "target_type")), s(body, "target_id"), a(body, "item_ids"),
                    o("media_compose_id", s(compose, "id"), "kind", s(body, "kind")));
            note.addProperty("items_type", s(body, "kind"));
            return Res.json(201, o("id", s(compose, "id"), "code", 200, "message", s(body, "kind") + " created", "notification", notificationOut(note)));
        }
        if ("/data/share".equals(post)) return share(body);
        if ("/data/share_trip".equals(post)) return shareTrip(body);
        if ("/data/share_journal".equals(post)) return shareJournal(body);
        if ("/shares/send_share_notifications".equals(post)) return sendShareNotifications(body);
        if ("/shares/sharing_settings".equals(get)) return Res.ok(sharingSettings());
        if ((g = m(rest, "/shares/([0-9a-f]+)")) != null && r.method.equals("PUT")) return updateShare(g[0], body);
        if ("/requests/bulk".equals(post)) return requestBulk(body);
        if ("/requests/friend".equals(post)) {
            JsonObject friend = tables.get("friends").get(s(body, "friend_id"));
            if (friend == null || !uid.equals(s(friend, "user_id"))) return Res.error(404, "no such friend");
            friend.addProperty("request", true);
            String other = s(friend, "other_id");
            return Res.ok(o("notifications", arr(request(other, "Friend", s(friendRow(other, uid), "id"), "User", other))));
        }
        if ("/requests/peek_request".equals(post)) {
            JsonObject trip = tables.get("trips").get(s(body, "trip_id"));
            if (trip == null) return Res.error(404, "no such trip");
            // The app keeps the answer as its own "friend travelling requested" card for the trip.
            notify(s(trip, "user_id"), "photos_request", uid, "Trip", s(trip, "id"), new JsonArray(), null);
            JsonObject mine = notificationOut(notify(uid, "friend_travelling_requested", s(trip, "user_id"), "Trip", s(trip, "id"), new JsonArray(), null));
            return Res.ok(o("shares", new JsonArray(), "notifications", arr(mine)));
        }
        if ("/requests/face_tagged_photos".equals(post)) {
            JsonObject note = tables.get("notifications").get(s(body, "notification_id"));
            if (note == null || !uid.equals(s(note, "user_id"))) return Res.error(404, "no such notification");
            touch(note, o("status", "requested"));
            if (s(note, "subject_id") != null && !uid.equals(s(note, "subject_id")))
                notify(s(note, "subject_id"), "face_photos_requested", uid, s(note, "target_type"), s(note, "target_id"), a(note, "items_ids"), null);
            return Res.ok(notificationOut(note));
        }
        if ("/invites".equals(post)) return invite(body);
        if ((g = m(rest, "/invites/(content|process_public_album_trips|process_envelope)")) != null && get != null)
            return inviteContent(g[0], r.q("code"));
        if ("/invites/accepted".equals(post)) {
            JsonObject inv = inviteByCode(s(body, "code"));
            if (inv == null) return Res.error(404, "no such invite");
            accept(inv);
            // The app keeps the answer as the inviter's friend row.
            JsonObject friend = friendRow(uid, s(inv, "user_id"));
            JsonObject out = friend == null ? new JsonObject() : out("friends", friend);
            out.addProperty("code", s(inv, "code"));
            out.addProperty("accepted", true);
            return Res.ok(out);
        }
        if ("/marketing/track_campaign".equals(post) || "/marketing/track_campaign".equals(put)) return Res.json(201, record("campaign", body));
        if ("/trigger_generic_campaigns".equals(post)) return Res.json(201, record("generic_campaign", body));
        if ("/envelopes/join".equals(post)) return joinEnvelope(s(body, "code"));
        if ("/envelopes".equals(get)) {
            JsonArray out = new JsonArray();
            List<String> ids = r.qs("ids");
            for (JsonObject e : ids.isEmpty() ? memberEnvelopes(uid) : found("envelopes", ids)) out.add(envelopeOut(e));
            return Res.ok(out);
        }
        if ("/envelopes/info".equals(post)) return envelopeInfo(body);
        if ("/envelopes/friend".equals(post)) {
            JsonObject e = tables.get("envelopes").get(s(body, "envelope_id"));
            String other = s(body, "other_id");
            if (e == null || !strs(e.get("other_ids")).contains(uid) || !strs(e.get("other_ids")).contains(other))
                return Res.error(404, "not in this event");
            return Res.ok(o("friend", out("friends", befriend(uid, other, null))));
        }
        if ("/envelope_submissions".equals(post)) return submit(body, true);
        if ("/envelope_submissions/remove_photos".equals(put)) return submit(body, false);
        if ((g = m(rest, "/(albums|photos|videos|shares|trips|contacts|faces)")) != null && get != null) {
            JsonArray out = new JsonArray();
            for (JsonObject obj : found(g[0], r.qs("ids"))) if (visible(g[0], obj)) out.add(out(g[0], obj));
            return Res.ok(out);
        }
        if ("/friends".equals(get)) {
            JsonArray out = new JsonArray();
            for (JsonObject f : friendsOf(uid)) out.add(out("friends", f));
            return Res.ok(out);
        }
        if ("/faces/batch".equals(post)) return faceBatch(a(body, "batch"));
        if ("/faces/tag".equals(post)) return Res.ok(o("face_group_id", tag(strs(body.get("face_ids")), body, null)));
        if ("/faces/untag_faces".equals(post)) {
            for (String id : strs(body.get("face_ids"))) {
                JsonObject face = ownFace(id);
                if (face != null) change("faces", face, o("contact_id", "", "other_id", "", "group_id", newId()));
            }
            return Res.ok(o("face_ids", body.get("face_ids")));
        }
        if ((g = m(rest, "/face_groups/([0-9a-f]+)(/untag)?")) != null && put != null) {
            List<String> ids = facesOfGroup(g[0]);
            if (ids.isEmpty()) return Res.error(404, "no such face group");
            if (g[1] != null) {
                for (String id : ids) change("faces", ownFace(id), o("contact_id", "", "other_id", ""));
                return Res.ok(o("group_id", g[0]));
            }
            return Res.ok(o("group_id", tag(ids, body, g[0])));
        }
        if ("/face_groups/merge".equals(post)) {
            List<String> ids = new ArrayList<>();
            for (String group : strs(body.get("face_group_ids"))) ids.addAll(facesOfGroup(group));
            return Res.ok(o("group_id", tag(ids, body, null)));
        }
        if ((g = m(rest, "/(albums|photos|videos|trips|contacts|friends|faces)/([0-9a-f]+)")) != null && put != null)
            return updateOwn(g[0], g[1], body);
        return Res.error(404, "not found");
    }

    private JsonObject settings(JsonObject user) {
        if (!user.has("settings")) user.add("settings", o("enable_notification_sound", true));
        return user.getAsJsonObject("settings");
    }

    // ---------------------------------------------------------------- media

    /** Registers the posted photos and videos (short keys), clustering them into albums by day. */
    private JsonObject registerAssets(JsonObject body) {
        JsonObject out = o("photos", new JsonArray(), "videos", new JsonArray(), "albums", new JsonArray());
        Map<String, JsonObject> albums = new LinkedHashMap<>();
        JsonObject given = tables.get("albums").get(s(body, "album_id"));
        for (String kind : new String[]{"photos", "videos"}) {
            for (JsonElement e : a(body, kind)) {
                JsonObject item = e.getAsJsonObject();
                JsonObject asset = null;
                for (JsonObject known : tables.get(kind).values()) {
                    if (uid.equals(s(known, "user_id")) && String.valueOf(s(item, "i")).equals(s(known, "local_id"))
                            && String.valueOf(s(item, "sa")).equals(s(known, "started_at"))) asset = known;
                }
                if (asset == null) {
                    asset = newAsset(kind, s(item, "sa"), item.get("b"), item.get("i"), item.get("loc"),
                            item.get("_ne"), s(item, "nw_st"), s(item, "mt"));
                    JsonObject album = given != null && uid.equals(s(given, "user_id")) ? given : albumForDay(s(item, "sa"));
                    asset.addProperty("album_id", s(album, "id"));
                    widen(album, asset);
                    created(kind, asset);
                }
                JsonObject album = tables.get("albums").get(s(asset, "album_id"));
                if (album != null) albums.put(s(album, "id"), album);
                out.getAsJsonArray(kind).add(shortOut(asset));
            }
        }
        for (JsonObject album : albums.values()) out.getAsJsonArray("albums").add(out("albums", album));
        return out;
    }

    private JsonObject newAsset(String kind, String startedAt, JsonElement bytes, JsonElement localId, JsonElement loc,
                                JsonElement network, String subtype, String mediaType) {
        JsonObject asset = o("user_id", uid, "started_at", startedAt == null ? now() : startedAt,
                "status", "active", "privacy", "me", "external", false, "network_subtype", subtype,
                "media_type", mediaType, "created_at", now(), "updated_at", now());
        asset.add("bytes", bytes == null ? JsonNull.INSTANCE : bytes);
        asset.add("local_id", localId == null ? JsonNull.INSTANCE : localId);
        asset.add("network", network == null ? new JsonPrimitive(0) : network);
        if (loc != null && loc.isJsonArray() && loc.getAsJsonArray().size() == 2) {
            asset.add("lng", loc.getAsJsonArray().get(0));
            asset.add("lat", loc.getAsJsonArray().get(1));
        }
        return asset;
    }

    private JsonObject albumForDay(String startedAt) {
        String day = startedAt == null ? now().substring(0, 10) : startedAt.substring(0, Math.min(10, startedAt.length()));
        for (JsonObject album : tables.get("albums").values()) {
            if (uid.equals(s(album, "user_id")) && "shoto".equals(s(album, "created_by")) && "active".equals(s(album, "status"))
                    && s(album, "started_at") != null && s(album, "started_at").startsWith(day)) return album;
        }
        JsonObject album = o("user_id", uid, "name", "", "title", "", "status", "active", "privacy", "me",
                "created_by", "shoto", "invited", false, "started_at", startedAt, "ended_at", startedAt,
                "created_at", now(), "updated_at", now());
        album.add("user_ids", new JsonArray());
        return created("albums", album);
    }

    /** Stretches the album's time span over the asset, and takes its place when the album has none. */
    private void widen(JsonObject album, JsonObject asset) {
        String at = s(asset, "started_at");
        if (at == null) return;
        if (s(album, "started_at") == null || at.compareTo(s(album, "started_at")) < 0) album.addProperty("started_at", at);
        if (s(album, "ended_at") == null || at.compareTo(s(album, "ended_at")) > 0) album.addProperty("ended_at", at);
        if (!album.has("lat") && asset.has("lat")) {
            album.add("lat", asset.get("lat"));
            album.add("lng", asset.get("lng"));
        }
    }

    private void moveAssets(List<String> photoIds, List<String> videoIds, JsonObject album) {
        for (String kind : new String[]{"photos", "videos"}) {
            for (String id : kind.equals("photos") ? photoIds : videoIds) {
                JsonObject asset = tables.get(kind).get(id);
                if (asset == null || !uid.equals(s(asset, "user_id"))) continue;
                change(kind, asset, o("album_id", s(album, "id")));
                widen(album, asset);
            }
        }
        change("albums", album, new JsonObject());
    }

    /** Consecutive days of located albums (two or more, not yet in a trip) become a trip. */
    private void makeTrips() {
        List<JsonObject> albums = new ArrayList<>();
        Set<String> inTrips = new LinkedHashSet<>();
        for (JsonObject trip : tables.get("trips").values()) inTrips.addAll(strs(trip.get("album_ids")));
        for (JsonObject album : tables.get("albums").values()) {
            if (uid.equals(s(album, "user_id")) && "active".equals(s(album, "status")) && album.has("lat")
                    && s(album, "started_at") != null && !inTrips.contains(s(album, "id"))) albums.add(album);
        }
        albums.sort((x, y) -> s(x, "started_at").compareTo(s(y, "started_at")));
        List<JsonObject> run = new ArrayList<>();
        for (int k = 0; k <= albums.size(); k++) {
            JsonObject album = k < albums.size() ? albums.get(k) : null;
            if (album != null && (run.isEmpty() || days(s(run.get(run.size() - 1), "ended_at"), s(album, "started_at")) <= 1)) {
                run.add(album);
                continue;
            }
            if (run.size() >= 2) {
                JsonObject trip = o("user_id", uid, "status", "active", "privacy", "me", "invited", false,
                        "started_at", s(run.get(0), "started_at"), "ended_at", s(run.get(run.size() - 1), "ended_at"),
                        "created_at", now(), "updated_at", now());
                JsonArray ids = new JsonArray(), names = new JsonArray(), photoIds = new JsonArray();
                for (JsonObject a : run) {
                    ids.add(s(a, "id"));
                    if (s(a, "name") != null && !s(a, "name").isEmpty()) names.add(s(a, "name"));
                    for (JsonObject p : tables.get("photos").values()) if (s(a, "id").equals(s(p, "album_id"))) photoIds.add(s(p, "id"));
                }
                trip.add("album_ids", ids);
                trip.add("names", names);
                trip.add("photo_ids", photoIds);
                trip.add("other_ids", new JsonArray());
                trip.addProperty("title", names.size() > 0 ? names.get(0).getAsString() : "");
                created("trips", trip);
                // Friends hear that this user is travelling (a peek card, which asks for the trip's photos).
                for (JsonObject f : friendsOf(uid)) notify(s(f, "other_id"), "friend_travelling", uid, "Trip", s(trip, "id"), photoIds,
                        o("pc", photoIds.size(), "vc", 0, "loc", s(trip, "title"), "started_at", s(trip, "started_at"), "ended_at", s(trip, "ended_at")));
            }
            run = new ArrayList<>();
            if (album != null) run.add(album);
        }
    }

    private JsonObject ownAssetsShort() {
        JsonObject out = o("photos", new JsonArray(), "videos", new JsonArray(), "albums", new JsonArray());
        for (String kind : new String[]{"photos", "videos", "albums"}) {
            for (JsonObject obj : tables.get(kind).values()) {
                if (uid.equals(s(obj, "user_id"))) out.getAsJsonArray(kind).add(kind.equals("albums") ? out(kind, obj) : shortOut(obj));
            }
        }
        return out;
    }

    private JsonObject dataAll(List<String> filter) {
        JsonObject out = new JsonObject();
        for (String kind : new String[]{"contacts", "friends", "shares", "photos", "albums", "envelopes", "trips"}) {
            if (!filter.isEmpty() && !filter.contains(kind)) continue;
            JsonArray list = new JsonArray();
            if (kind.equals("friends")) {
                for (JsonObject f : friendsOf(uid)) list.add(out(kind, f));
            } else if (kind.equals("envelopes")) {
                for (JsonObject e : memberEnvelopes(uid)) list.add(envelopeOut(e));
            } else {
                for (JsonObject obj : tables.get(kind).values()) {
                    if (visible(kind, obj) && !"deleted".equals(s(obj, "status"))) list.add(out(kind, obj));
                }
            }
            out.add(kind, list);
        }
        return out;
    }

    /** Keys and signed S3-style fields for the three sizes of one asset. */
    private JsonObject uploadInfo(String kind, String id) {
        String prefix = "u/" + uid + "/" + kind + "/" + id + "/";
        String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US) {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }}.format(new Date());
        JsonObject policyJson = o("expiration", iso(System.currentTimeMillis() + 86400000L));
        JsonArray conditions = new JsonArray();
        conditions.add(o("acl", "private"));
        JsonArray startsWith = new JsonArray();
        startsWith.add("starts-with");
        startsWith.add("$key");
        startsWith.add(prefix);
        conditions.add(startsWith);
        policyJson.add("conditions", conditions);
        String policy = Base64.getEncoder().encodeToString(policyJson.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject params = o("s3_region_endpoint", base + "s3/", "acl", "private", "x_amz_algorithm", "AWS4-HMAC-SHA256",
                "x_amz_credential", "standin/" + date.substring(0, 8) + "/local/s3/aws4_request", "x_amz_date", date,
                "x_amz_expires", 86400, "x_amz_signature", sign(policy), "policy", policy);
        return o("thumbnail_key", prefix + "thumbnail", "medium_key", prefix + "medium", "large_key", prefix + "large",
                "upload_params", params);
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return String.format("%064x", new BigInteger(1, mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Multipart POST s3/ (the signed form of uploadInfo), or a raw PUT of a face crop to s3/faces/{id}.jpg. */
    private Res s3(Req r, String key) {
        if (r.method.equals("POST") && key.isEmpty()) {
            String policy = r.fields.get("Policy");
            byte[] file = r.files.get("file");
            if (policy == null || file == null || !sign(policy).equals(r.fields.get("X-Amz-Signature")))
                return Res.error(403, "signature does not match");
            JsonObject p = JsonParser.parseString(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).getAsJsonObject();
            String prefix = a(p, "conditions").get(1).getAsJsonArray().get(2).getAsString();
            String target = r.fields.getOrDefault("key", "");
            if (s(p, "expiration").compareTo(now()) < 0 || !target.startsWith(prefix)) return Res.error(403, "policy does not allow this key");
            objects.put(target, file);
            return new Res(204, "text/plain", new byte[0]);
        }
        String[] g = m(key, "faces/([0-9a-f]+)\\.jpg");
        JsonObject d = devices.get(r.token);
        JsonObject face = g == null ? null : tables.get("faces").get(g[0]);
        if (r.method.equals("PUT") && face != null && d != null && s(face, "user_id").equals(s(d, "user_id")) && r.raw.length > 0) {
            objects.put(key, r.raw);
            return Res.ok(o("key", key, "bytes", r.raw.length));
        }
        return Res.error(403, "not allowed");
    }

    /** Keys to try, best first, for the bytes of an asset image in one size. */
    private String[] assetKey(String kind, String id, String size) {
        JsonObject asset = tables.get(kind).get(id);
        if (asset == null) return new String[0];
        String prefix = "u/" + s(asset, "user_id") + "/" + kind + "/" + id + "/";
        if (size.equals("thumbnail") || size.equals("small"))
            return new String[]{prefix + "thumbnail", prefix + "medium", prefix + "large"};
        if (size.equals("medium")) return new String[]{prefix + "medium", prefix + "large", prefix + "thumbnail"};
        return new String[]{prefix + "large", prefix + "medium", prefix + "thumbnail"};
    }

    private Res image(String[] keys) {
        for (String key : keys) {
            if (objects.containsKey(key)) return new Res(200, "image/jpeg", objects.get(key));
        }
        return Res.error(404, "no image uploaded");
    }

    private Res avatar(String userId) {
        JsonObject user = users.get(userId);
        String avatar = user == null ? null : s(user, "avatar_id");
        return avatar == null ? Res.error(404, "no avatar") : image(assetKey("photos", avatar, "medium"));
    }

    // ---------------------------------------------------------------- sharing and requests

    private Res share(JsonObject body) {
        JsonObject album = tables.get("albums").get(s(body, "album_id"));
        if (album == null || !visible("albums", album)) return Res.error(404, "no such album");
        JsonArray shares = new JsonArray();
        for (String other : strs(body.get("other_ids"))) {
            if (users.containsKey(other)) shares.add(shareOut(shareTo(other, album, null, body, false)));
        }
        JsonObject out = o("shares", shares, "friends", new JsonArray(), "notifications", new JsonArray());
        // A share sent with requested_at also asks each friend for their photos of the album.
        if (s(body, "requested_at") != null) {
            for (JsonElement share : shares) {
                String other = s(share.getAsJsonObject(), "other_id");
                out.getAsJsonArray("notifications").add(request(other, "Share", s(share.getAsJsonObject(), "id"), "Album", s(album, "id")));
            }
        }
        List<String> contacts = strs(body.get("contact_ids"));
        if (!contacts.isEmpty()) {
            JsonObject inv = invite(o("album_id", s(album, "id"), "photo_ids", body.get("photo_ids"),
                    "video_ids", body.get("video_ids"), "contact_ids", body.get("contact_ids")), contacts);
            out.add("invite", o("code", s(inv, "code"), "url", base + "link/i/" + s(inv, "code")));
        }
        return Res.ok(out);
    }

    /** Finds or makes the share of this album from the user to another, adding the posted assets to it. */
    private JsonObject shareTo(String other, JsonObject album, String tripId, JsonObject body, boolean replace) {
        JsonObject share = null;
        for (JsonObject known : tables.get("shares").values()) {
            if (uid.equals(s(known, "user_id")) && other.equals(s(known, "other_id")) && s(album, "id").equals(s(known, "album_id"))) share = known;
        }
        boolean isNew = share == null;
        if (isNew) {
            share = o("user_id", uid, "other_id", other, "album_id", s(album, "id"), "trip_id", tripId,
                    "status", "active", "created_status", "active", "created_at", now());
            for (String key : new String[]{"photo_ids", "video_ids", "downloadable_photo_ids", "downloadable_video_ids", "quality_photo_ids"})
                share.add(key, new JsonArray());
        }
        JsonObject changes = new JsonObject();
        for (String key : new String[]{"photo_ids", "video_ids", "downloadable_photo_ids", "downloadable_video_ids", "quality_photo_ids"}) {
            if (!body.has(key)) continue;
            Set<String> ids = new LinkedHashSet<>(replace ? new ArrayList<String>() : strs(share.get(key)));
            ids.addAll(strs(body.get(key)));
            changes.add(key, arr(ids));
        }
        for (String key : new String[]{"privacy", "duration", "disappearing", "requested_at", "status"}) {
            if (body.has(key)) changes.add(key, body.get(key));
        }
        if (!changes.has("status")) changes.addProperty("status", "active");
        // The receiver's app first learns of the album and the shared photos, then of the share.
        delta(other, "create", "Album", s(album, "id"), new JsonObject(), uid);
        for (String kind : new String[]{"photos", "videos"}) {
            if (changes.has(kind.substring(0, 5) + "_ids"))
                for (String id : strs(changes.get(kind.substring(0, 5) + "_ids"))) delta(other, "create", TARGETS.get(kind), id, new JsonObject(), uid);
        }
        if (isNew) {
            merge(share, changes);
            store("shares", share);
            delta(uid, "create", "Share", s(share, "id"), changes, other);
            delta(other, "create", "Share", s(share, "id"), changes, uid);
        } else {
            touch(share, changes);
            String action = "deleted".equals(s(share, "status")) ? "destroy" : "update";
            delta(uid, action, "Share", s(share, "id"), changes, other);
            delta(other, action, "Share", s(share, "id"), changes, uid);
        }
        befriend(uid, other, null);
        return share;
    }

    private JsonObject shareOut(JsonObject share) {
        JsonObject out = out("shares", share);
        JsonObject upload = new JsonObject();
        for (String kind : new String[]{"photos", "videos"}) {
            for (String id : strs(share.get(kind.substring(0, 5) + "_ids"))) {
                JsonObject asset = tables.get(kind).get(id);
                if (asset != null && uid.equals(s(asset, "user_id")) && !b(asset, "external")) upload.add(id, uploadInfo(kind, id));
            }
        }
        out.add("upload", upload);
        return out;
    }

    private Res shareTrip(JsonObject body) {
        JsonObject trip = tables.get("trips").get(s(body, "trip_id"));
        if (trip == null || !uid.equals(s(trip, "user_id"))) return Res.error(404, "no such trip");
        JsonArray shares = new JsonArray();
        if (body.has("share_ids") && body.get("share_ids").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("share_ids").entrySet()) {
                JsonObject share = tables.get("shares").get(e.getKey());
                if (share == null || !uid.equals(s(share, "user_id"))) continue;
                touch(share, e.getValue().getAsJsonObject());
                delta(uid, "destroy", "Share", e.getKey(), e.getValue().getAsJsonObject(), s(share, "other_id"));
                delta(s(share, "other_id"), "destroy", "Share", e.getKey(), e.getValue().getAsJsonObject(), uid);
                shares.add(out("shares", share));
            }
            return Res.ok(o("shares", shares, "friends", new JsonArray(), "notifications", new JsonArray()));
        }
        JsonObject albums = body.has("albums") && body.get("albums").isJsonObject() ? body.getAsJsonObject("albums") : new JsonObject();
        Set<String> others = new LinkedHashSet<>(strs(trip.get("other_ids")));
        for (String other : strs(body.get("other_ids"))) {
            if (!users.containsKey(other)) continue;
            for (Map.Entry<String, JsonElement> e : albums.entrySet()) {
                JsonObject album = tables.get("albums").get(e.getKey());
                if (album == null) continue;
                JsonObject part = e.getValue().getAsJsonObject().deepCopy();
                if (body.has("privacy")) part.add("privacy", body.get("privacy"));
                shares.add(shareOut(shareTo(other, album, s(trip, "id"), part, false)));
            }
            others.add(other);
        }
        change("trips", trip, o("other_ids", arr(others)));
        JsonObject out = o("shares", shares, "friends", new JsonArray(), "notifications", new JsonArray());
        List<String> contacts = strs(body.get("contact_ids"));
        if (!contacts.isEmpty()) {
            JsonObject inv = invite(o("trip_id", s(trip, "id")), contacts);
            out.add("invite", o("code", s(inv, "code"), "url", base + "link/i/" + s(inv, "code")));
        }
        return Res.ok(out);
    }

    /** {journal:{id, album_ids}, albums:{albumId:{others:{otherId:{photo_ids, video_ids}}, contacts:{…}}}} */
    private Res shareJournal(JsonObject body) {
        JsonArray shares = new JsonArray();
        JsonObject albums = body.has("albums") && body.get("albums").isJsonObject() ? body.getAsJsonObject("albums") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : albums.entrySet()) {
            JsonObject album = tables.get("albums").get(e.getKey());
            if (album == null || !uid.equals(s(album, "user_id"))) continue;
            JsonObject others = e.getValue().getAsJsonObject().has("others") ? e.getValue().getAsJsonObject().getAsJsonObject("others") : new JsonObject();
            for (Map.Entry<String, JsonElement> other : others.entrySet()) {
                if (users.containsKey(other.getKey())) shares.add(shareOut(shareTo(other.getKey(), album, null, other.getValue().getAsJsonObject(), false)));
            }
            JsonObject contacts = e.getValue().getAsJsonObject().has("contacts") ? e.getValue().getAsJsonObject().getAsJsonObject("contacts") : new JsonObject();
            for (Map.Entry<String, JsonElement> contact : contacts.entrySet()) {
                JsonObject part = contact.getValue().getAsJsonObject();
                invite(o("album_id", e.getKey(), "photo_ids", part.get("photo_ids"), "video_ids", part.get("video_ids")),
                        Collections.singletonList(contact.getKey()));
            }
        }
        JsonObject journal = body.has("journal") ? body.getAsJsonObject("journal") : new JsonObject();
        JsonObject note = tables.get("notifications").get(s(journal, "id"));
        JsonArray notes = new JsonArray();
        if (note != null && uid.equals(s(note, "user_id"))) {
            touch(note, o("status", "shared"));
            notes.add(notificationOut(note));
        }
        return Res.ok(o("shares", shares, "friends", new JsonArray(), "notifications", notes));
    }

    /** Tells the recipients of the given shares about the assets, once they are up. */
    private Res sendShareNotifications(JsonObject body) {
        boolean trip = body.has("trip_id");
        String target = trip ? s(body, "trip_id") : s(body, "album_id");
        JsonArray items = body.has("photo_ids") ? a(body, "photo_ids") : new JsonArray();
        Map<String, String> recipients = new LinkedHashMap<>();
        for (String id : strs(body.get("share_ids"))) {
            JsonObject share = tables.get("shares").get(id);
            if (share != null && uid.equals(s(share, "user_id")) && "active".equals(s(share, "status"))) recipients.put(s(share, "other_id"), id);
        }
        for (String other : recipients.keySet()) {
            boolean requested = body.has("requested_at") && !body.get("requested_at").isJsonNull();
            String kind = trip ? (b(body, "share_back") ? "trip_photos_added" : "trip_invite") : requested ? "requested_photos" : "photos_added";
            notify(other, kind, uid, trip ? "Trip" : "Album", target, items, o("share_ids", body.get("share_ids")));
        }
        JsonArray notes = new JsonArray();
        // The sender's records, one per friend (subject and objects): the share (with requested_at when it
        // asked for photos back) and its activity card, which offers Remind while the friend has not looked.
        for (Map.Entry<String, String> e : recipients.entrySet()) {
            JsonObject message = o("share_id", e.getValue(), "requested_at", body.has("requested_at") ? body.get("requested_at") : null);
            for (String kind : new String[]{"shared_photo", "shared_photos_action"}) {
                JsonObject n = notify(uid, kind, e.getKey(), trip ? "Trip" : "Album", target, items, message);
                n.add("object_ids", arr(e.getKey()));
                if (kind.equals("shared_photos_action")) n.addProperty("type", "activity");
                notes.add(notificationOut(n));
            }
        }
        return Res.ok(o("notifications", notes));
    }

    private Res updateShare(String id, JsonObject body) {
        JsonObject share = tables.get("shares").get(id);
        if (share == null || !(uid.equals(s(share, "user_id")) || uid.equals(s(share, "other_id")))) return Res.error(404, "no such share");
        JsonObject album = tables.get("albums").get(s(share, "album_id"));
        if (album == null) return Res.error(404, "no such album");
        JsonObject part = body.deepCopy();
        for (String key : new String[]{"v3", "v4", "s3_version"}) part.remove(key);
        String before = s(share, "status");
        String owner = uid;
        uid = s(share, "user_id");
        JsonObject updated = shareTo(s(share, "other_id"), album, s(share, "trip_id"), part, true);
        JsonArray notes = new JsonArray();
        if ("active".equals(s(updated, "status")) && !"active".equals(before)) {
            notes.add(notificationOut(notify(uid, "shared_photo", uid, "Album", s(album, "id"), a(updated, "photo_ids"), null)));
        }
        JsonObject out = o("shares", arr(uid.equals(owner) ? shareOut(updated) : out("shares", updated)), "notifications", notes);
        uid = owner;
        return Res.ok(out);
    }

    private JsonObject sharingSettings() {
        Map<String, Integer> networks = new HashMap<>();
        for (JsonObject invite : tables.get("invites").values()) {
            if (uid.equals(s(invite, "user_id")) && s(invite, "network") != null) networks.merge(s(invite, "network"), 1, Integer::sum);
        }
        List<String> order = new ArrayList<>(networks.keySet());
        order.sort((x, y) -> networks.get(y) - networks.get(x));
        boolean hasFriends = !friendsOf(uid).isEmpty();
        return o("app_order", arr(order), "sharing_opts", o("screen", hasFriends ? "screen_1" : "screen_2",
                "select_all_recent", hasFriends, "select_all_friends", false, "select_all_contacts", !hasFriends));
    }

    /** {albums|trips: {id: {other_ids, contact_ids}}, requested_at}: each other user is asked for the photos. */
    private Res requestBulk(JsonObject body) {
        JsonArray notes = new JsonArray(), shares = new JsonArray();
        for (String kind : new String[]{"albums", "trips"}) {
            if (!body.has(kind) || !body.get(kind).isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject(kind).entrySet()) {
                JsonObject who = e.getValue().getAsJsonObject();
                for (String other : strs(who.get("other_ids"))) {
                    if (kind.equals("trips")) {
                        notes.add(request(other, "Trip", e.getKey(), "Trip", e.getKey()));
                    } else if (users.containsKey(other)) {
                        // An album is asked for through its share to the friend, stamped requested_at: the friend's app opens that share.
                        JsonObject share = shareTo(other, tables.get("albums").get(e.getKey()), null, o("requested_at", body.get("requested_at")), false);
                        shares.add(shareOut(share));
                        notes.add(request(other, "Share", s(share, "id"), "Album", e.getKey()));
                    }
                }
                if (who.has("contact_ids")) invite(o(kind.substring(0, kind.length() - 1) + "_id", e.getKey()), strs(who.get("contact_ids")));
            }
        }
        return Res.ok(o("shares", shares, "friends", new JsonArray(), "notifications", notes));
    }

    /** The other user is asked for photos of what their app opens (a share, a trip or the friend); the requester's own notification (its items: the asked friend's id) is returned. */
    private JsonObject request(String other, String askedType, String askedId, String targetType, String targetId) {
        notify(other, "photos_request", uid, askedType, askedId, new JsonArray(), null);
        return notificationOut(notify(uid, "requested_photos", other, targetType, targetId, arr(other), null));
    }

    // ---------------------------------------------------------------- invites

    private Res invite(JsonObject body) {
        JsonArray invites = new JsonArray();
        List<String> contacts = new ArrayList<>();
        if (body.has("contacts") && body.get("contacts").isJsonObject()) contacts.addAll(body.getAsJsonObject("contacts").keySet());
        JsonObject made = invite(body, contacts);
        invites.add(inviteOut(made));
        boolean toApp = s(body, "album_id") == null && s(body, "trip_id") == null && s(body, "envelope_id") == null;
        return Res.json(201, o("invites", invites, "code", s(made, "code"), "invite_to_app", toApp));
    }

    private JsonObject invite(JsonObject body, List<String> contactIds) {
        JsonObject inv = o("code", newCode(8), "user_id", uid, "album_id", s(body, "album_id"), "trip_id", s(body, "trip_id"),
                "envelope_id", s(body, "envelope_id"), "network", s(body, "network"), "generic", b(body, "generic"),
                "created_at", now());
        inv.add("photo_ids", a(body, "photo_ids"));
        inv.add("video_ids", a(body, "video_ids"));
        inv.add("contact_ids", arr(contactIds));
        JsonArray phones = new JsonArray();
        for (String id : contactIds) {
            JsonObject contact = tables.get("contacts").get(id);
            if (contact != null) phones.addAll(a(contact, "phones"));
        }
        inv.add("phones", phones);
        inv.add("accepted_by", new JsonArray());
        return store("invites", inv);
    }

    private JsonObject inviteOut(JsonObject inv) {
        JsonObject out = inv.deepCopy();
        out.remove("phones");
        out.addProperty("url", base + "link/i/" + s(inv, "code"));
        return out;
    }

    private JsonObject inviteByCode(String code) {
        for (JsonObject inv : tables.get("invites").values()) if (s(inv, "code").equalsIgnoreCase(String.valueOf(code))) return inv;
        return null;
    }

    /** The accepting user becomes the inviter's friend (who hears of it) and is given what the invite shares. */
    private void accept(JsonObject inv) {
        String inviter = s(inv, "user_id");
        if (inviter.equals(uid)) return;
        if (!strs(inv.get("accepted_by")).contains(uid)) {
            inv.getAsJsonArray("accepted_by").add(uid);
            notify(inviter, "friend_joined_invite", uid, "User", uid, arr(uid), null);
        }
        befriend(uid, inviter, null);
        String me = uid;
        uid = inviter;
        for (JsonObject album : inviteAlbums(inv)) {
            JsonObject part = new JsonObject();
            part.add("photo_ids", a(inv, "photo_ids").size() > 0 ? a(inv, "photo_ids") : albumAssets("photos", album));
            part.add("video_ids", a(inv, "video_ids").size() > 0 ? a(inv, "video_ids") : albumAssets("videos", album));
            shareTo(me, album, s(inv, "trip_id"), part, false);
        }
        uid = me;
        if (s(inv, "envelope_id") != null) join(tables.get("envelopes").get(s(inv, "envelope_id")));
    }

    private List<JsonObject> inviteAlbums(JsonObject inv) {
        List<JsonObject> albums = new ArrayList<>();
        JsonObject trip = tables.get("trips").get(s(inv, "trip_id"));
        List<String> ids = trip != null ? strs(trip.get("album_ids")) : s(inv, "album_id") != null
                ? Collections.singletonList(s(inv, "album_id")) : new ArrayList<String>();
        for (String id : ids) if (tables.get("albums").containsKey(id)) albums.add(tables.get("albums").get(id));
        return albums;
    }

    private JsonArray albumAssets(String kind, JsonObject album) {
        JsonArray ids = new JsonArray();
        for (JsonObject asset : tables.get(kind).values()) {
            if (s(album, "id").equals(s(asset, "album_id")) && "active".equals(s(asset, "status"))) ids.add(s(asset, "id"));
        }
        return ids;
    }

    private Res inviteContent(String which, String code) {
        JsonObject inv = inviteByCode(code);
        if (inv == null) return Res.error(404, "no such invite");
        accept(inv);
        if (which.equals("process_envelope")) {
            JsonObject e = tables.get("envelopes").get(s(inv, "envelope_id"));
            return Res.ok(o("envelopes", e == null ? new JsonArray() : arr(envelopeOut(e))));
        }
        JsonObject out = new JsonObject();
        JsonArray albums = new JsonArray(), photos = new JsonArray(), videos = new JsonArray();
        for (JsonObject album : inviteAlbums(inv)) {
            albums.add(out("albums", album));
            for (String kind : new String[]{"photos", "videos"}) {
                List<String> chosen = strs(inv.get(kind.substring(0, 5) + "_ids"));
                for (String id : strs(albumAssets(kind, album))) {
                    if (chosen.isEmpty() || chosen.contains(id)) (kind.equals("photos") ? photos : videos).add(out(kind, tables.get(kind).get(id)));
                }
            }
        }
        JsonObject trip = tables.get("trips").get(s(inv, "trip_id"));
        out.add("albums", albums);
        out.add("photos", photos);
        out.add("videos", videos);
        out.add("trip", trip == null ? new JsonObject() : out("trips", trip));
        JsonObject friend = friendRow(uid, s(inv, "user_id"));
        if (which.equals("content")) out.add("friends", friend == null ? new JsonArray() : arr(out("friends", friend)));
        else out.add("friend", friend == null ? new JsonObject() : out("friends", friend));
        return Res.ok(out);
    }

    // ---------------------------------------------------------------- events (envelopes)

    private JsonObject envelopeByCode(String code) {
        for (JsonObject e : tables.get("envelopes").values()) {
            if (code != null && code.equalsIgnoreCase(s(e, "code")) && !"deleted".equals(s(e, "status"))) return e;
        }
        return null;
    }

    /** 404 for no match, 429 once this device has missed five times. */
    private Res findEvent(String code) {
        String key = s(device, "id");
        if (joinMisses.getOrDefault(key, 0) >= 5) return Res.error(429, "too many tries");
        if (envelopeByCode(code) == null) {
            joinMisses.merge(key, 1, Integer::sum);
            return Res.error(404, "no matching event");
        }
        return null;
    }

    private Res joinEnvelope(String code) {
        Res miss = findEvent(code);
        if (miss != null) return miss;
        JsonObject e = envelopeByCode(code);
        join(e);
        return Res.ok(envelopeOut(e));
    }

    private void join(JsonObject e) {
        if (e == null || strs(e.get("other_ids")).contains(uid)) return;
        for (String member : strs(e.get("other_ids"))) notify(member, "envelope_joined", uid, "envelope", s(e, "id"), new JsonArray(), null);
        e.getAsJsonArray("other_ids").add(uid);
        touch(e, new JsonObject());
    }

    private List<JsonObject> memberEnvelopes(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : tables.get("envelopes").values()) if (strs(e.get("other_ids")).contains(userId)) list.add(e);
        return list;
    }

    private JsonObject envelopeOut(JsonObject e) {
        JsonObject out = e.deepCopy();
        out.addProperty("total_photos", a(e, "photo_ids").size() + a(e, "video_ids").size());
        JsonArray names = new JsonArray();
        for (JsonElement loc : a(e, "locations")) if (loc.isJsonObject() && s(loc.getAsJsonObject(), "name") != null) names.add(s(loc.getAsJsonObject(), "name"));
        out.add("names", names);
        JsonArray users = new JsonArray(), albums = new JsonArray();
        for (String member : strs(e.get("other_ids"))) {
            JsonObject user = users(member), entry = o("id", member, "source", "shoto");
            if (s(user, "name") != null) entry.addProperty("username", s(user, "name")); // a member with no name comes without one
            users.add(entry);
            JsonArray photoIds = new JsonArray(), videoIds = new JsonArray();
            for (String kind : new String[]{"photos", "videos"}) {
                for (String id : strs(e.get(kind.substring(0, 5) + "_ids"))) {
                    JsonObject asset = tables.get(kind).get(id);
                    if (asset != null && member.equals(s(asset, "user_id"))) (kind.equals("photos") ? photoIds : videoIds).add(id);
                }
            }
            if (photoIds.size() + videoIds.size() > 0) {
                albums.add(o("id", sign(s(e, "id") + member).substring(0, 24), "users", o("data", arr(member)),
                        "photo_ids", photoIds, "video_ids", videoIds, "started_at", s(e, "started_at")));
            }
        }
        out.add("users", o("data", users));
        out.add("albums", o("data", albums));
        return out;
    }

    private JsonObject users(String id) {
        return users.get(id);
    }

    private Res envelopeInfo(JsonObject body) {
        JsonObject e = tables.get("envelopes").get(s(body, "envelope_id"));
        if (e == null || !strs(e.get("other_ids")).contains(uid)) return Res.error(404, "not in this event");
        JsonObject out = o("photos", new JsonArray(), "videos", new JsonArray(), "friends", new JsonArray());
        for (String kind : new String[]{"photos", "videos"}) {
            for (String id : strs(body.get(kind.substring(0, 5) + "_ids"))) {
                if (strs(e.get(kind.substring(0, 5) + "_ids")).contains(id) && tables.get(kind).containsKey(id))
                    out.getAsJsonArray(kind).add(out(kind, tables.get(kind).get(id)));
            }
        }
        for (String member : strs(e.get("other_ids"))) {
            if (member.equals(uid)) continue;
            JsonObject user = users.get(member);
            out.getAsJsonArray("friends").add(o("other_id", member, "name", user == null ? null : s(user, "name")));
        }
        return Res.ok(out);
    }

    private Res submit(JsonObject body, boolean add) {
        JsonObject e = tables.get("envelopes").get(s(body, "envelope_id"));
        if (e == null || !strs(e.get("other_ids")).contains(uid)) return Res.error(404, "not in this event");
        JsonObject changes = new JsonObject();
        for (String key : new String[]{"photo_ids", "video_ids"}) {
            Set<String> ids = new LinkedHashSet<>(strs(e.get(key)));
            String kind = key.startsWith("photo") ? "photos" : "videos";
            for (String id : strs(body.get(key))) {
                JsonObject asset = tables.get(kind).get(id);
                if (asset == null || !uid.equals(s(asset, "user_id"))) continue;
                if (add) ids.add(id);
                else ids.remove(id);
            }
            changes.add(key, arr(ids));
        }
        touch(e, changes);
        if (add && a(body, "photo_ids").size() + a(body, "video_ids").size() > 0) {
            for (String member : strs(e.get("other_ids"))) {
                if (!member.equals(uid)) notify(member, "envelope_photos_added", uid, "envelope", s(e, "id"), a(body, "photo_ids"), null);
            }
        }
        record(add ? "submission" : "submission_removed", body);
        return Res.json(add ? 201 : 200, o("envelope_id", s(e, "id"), "updated_at", s(e, "updated_at"), "data", changes));
    }

    private Res createEvent(JsonObject body) {
        String code = s(body, "invite_code");
        if (code != null && !code.isEmpty() && envelopeByCode(code) != null) return Res.error(401, "code already taken");
        JsonObject e = o("user_id", uid, "code", code == null || code.isEmpty() ? newCode(6) : code, "title", s(body, "title"),
                "name", s(body, "name"), "message", s(body, "message"), "event_type", s(body, "event_type"),
                "instagram_tag", s(body, "instagram_tag"), "twitter_tag", s(body, "twitter_tag"), "status", "active",
                "created_at", now(), "updated_at", now());
        e.add("event_info", body.has("event_info") ? body.get("event_info") : new JsonObject());
        e.add("locations", a(body, "locations"));
        String start = null, end = null;
        for (JsonElement loc : a(body, "locations")) {
            String from = s(loc.getAsJsonObject(), "started_at"), to = s(loc.getAsJsonObject(), "ended_at");
            if (from != null && (start == null || from.compareTo(start) < 0)) start = from;
            if (to != null && (end == null || to.compareTo(end) > 0)) end = to;
        }
        e.addProperty("started_at", start);
        e.addProperty("ended_at", end);
        e.add("other_ids", arr(uid));
        for (String key : new String[]{"photo_ids", "video_ids", "social_user_ids", "album_ids", "cover_photo_ids"}) e.add(key, new JsonArray());
        store("envelopes", e);
        return Res.json(201, envelopeOut(e));
    }

    // ---------------------------------------------------------------- paths outside users/…: events, links, social users

    private Res other(Req r, String p) {
        JsonObject body = r.body();
        String[] g;
        if ((g = m(p, "v2/e/event_details/(.+)\\.json")) != null) {
            Res miss = findEvent(g[0]);
            return miss != null ? miss : Res.ok(envelopeOut(envelopeByCode(g[0])));
        }
        if (p.equals("links/search.json")) {
            JsonArray links = new JsonArray();
            for (JsonObject inv : tables.get("invites").values()) {
                if (!strs(inv.get("phones")).contains(r.q("phone"))) continue;
                JsonObject album = tables.get("albums").get(s(inv, "album_id"));
                links.add(o("id", s(inv, "id"), "campaign_name", "invite_album", "campaign_code", s(inv, "code"),
                        "campaign", o("title", album == null ? null : s(album, "title"), "started_at",
                                album == null ? null : s(album, "started_at"), "ended_at", album == null ? null : s(album, "ended_at"))));
            }
            return Res.ok(links);
        }
        if (uid == null) return Res.error(403, "sign up first");
        if ((g = m(p, "v2/e/invite_friends/(.+)\\.json")) != null) {
            JsonObject e = envelopeByCode(g[0]);
            if (e == null || !strs(e.get("other_ids")).contains(uid)) return Res.error(404, "no such event");
            JsonArray notes = new JsonArray();
            for (String friendId : strs(body.get("friend_ids"))) {
                JsonObject friend = tables.get("friends").get(friendId);
                if (friend == null || !uid.equals(s(friend, "user_id"))) continue;
                notify(s(friend, "other_id"), "invite_to_envelope", uid, "envelope", s(e, "id"), new JsonArray(), o("code", s(e, "code")));
                notes.add(notificationOut(notify(uid, "friend_invited_envelope", s(friend, "other_id"), "envelope", s(e, "id"), new JsonArray(), null)));
            }
            return Res.ok(notes);
        }
        if (p.equals("v2/envelopes/event_info.json")) return envelopeInfo(body);
        if (p.equals("v2/social_users.json")) {
            JsonArray out = new JsonArray();
            for (String id : strs(body.get("ids"))) {
                JsonObject user = users.get(id);
                if (user != null) out.add(o("id", id, "name", s(user, "name"), "full_name", s(user, "name"), "network", "shoto",
                        "avatar_url", s(user, "avatar_id") == null ? null : api + "v2/users/" + id + "/avatar.jpg"));
            }
            return Res.ok(out);
        }
        if (p.equals("web/e/create_event.json") && r.method.equals("POST")) return createEvent(body);
        if ((g = m(p, "v2/(p|v)/([0-9a-zA-Z]+)\\.json")) != null) {
            String kind = g[0].equals("p") ? "photos" : "videos";
            JsonObject asset = tables.get(kind).get(fromBase62(g[1]));
            return asset != null && visible(kind, asset) ? Res.ok(out(kind, asset)) : Res.error(404, "not found");
        }
        if ((g = m(p, "(photo|video)_(likes|comments)/([0-9a-f]+)")) != null) {
            JsonObject obj = tables.get(g[1]).get(g[2]);
            return obj == null ? Res.error(404, "not found") : Res.ok(obj.deepCopy());
        }
        return Res.error(404, "not found");
    }

    private Res link(Req r, String p) {
        String[] g;
        if ((g = m(p, "i/(\\w+)\\.json")) != null) {
            JsonObject inv = inviteByCode(g[0]);
            if (inv == null) return Res.error(404, "no such invite");
            JsonObject inviter = users.get(s(inv, "user_id"));
            JsonObject album = tables.get("albums").get(s(inv, "album_id"));
            JsonObject trip = tables.get("trips").get(s(inv, "trip_id"));
            JsonObject e = tables.get("envelopes").get(s(inv, "envelope_id"));
            JsonObject out = o("id", s(inv, "id"), "user_id", s(inv, "user_id"), "username", s(inviter, "name"),
                    "name", album != null ? s(album, "title") : trip != null ? s(trip, "title") : null,
                    "avatar", s(inviter, "avatar_id") == null ? null : api + "v2/users/" + s(inv, "user_id") + "/avatar.jpg",
                    "network", s(inv, "network"), "source", "shoto");
            if (e != null) out.addProperty("envelope_code", s(e, "code"));
            return Res.ok(out);
        }
        if ((g = m(p, "e/(.+)\\.json")) != null) {
            JsonObject e = envelopeByCode(g[0]);
            if (e == null) return Res.error(404, "no such event");
            return Res.ok(o("id", s(e, "id"), "title", s(e, "title"), "started_at", s(e, "started_at"),
                    "ended_at", s(e, "ended_at"), "total_photos", a(e, "photo_ids").size() + a(e, "video_ids").size()));
        }
        if ((g = m(p, "users/([0-9a-f]+)/social/(gdrive|dropbox)/(authorize|authenticate|logout|revoke)")) != null) {
            JsonObject d = devices.get(r.q("token"));
            JsonObject user = users.get(g[0]);
            if (d == null || user == null || !g[0].equals(s(d, "user_id"))) return Res.error(401, "unknown device token");
            boolean on = g[2].startsWith("auth");
            if (!user.has("social")) user.add("social", new JsonObject());
            user.getAsJsonObject("social").addProperty(g[1], on);
            return Res.html("<p>" + g[1] + (on ? " connected" : " disconnected") + "</p>");
        }
        if (p.equals("rewards/terms")) return Res.html("<h1>Rewards terms</h1><p>A friend who joins through your invite counts once.</p>");
        if (p.equals("special_campaign/invitation")) {
            return Res.html("<h1>Invitation</h1><p>" + users.size() + " people share their photos here.</p>");
        }
        return Res.error(404, "not found");
    }

    /** web/m-album?code=&user_id=&token=: the event's photos as a page. */
    private Res web(Req r, String p) {
        if (!p.equals("m-album")) return Res.error(404, "not found");
        JsonObject d = devices.get(r.q("token"));
        JsonObject e = envelopeByCode(r.q("code"));
        if (d == null || !String.valueOf(r.q("user_id")).equals(s(d, "user_id"))) return Res.error(401, "unknown device token");
        if (e == null) return Res.error(404, "no such event");
        StringBuilder html = new StringBuilder("<h1>" + esc(s(e, "title")) + "</h1>");
        for (String id : strs(e.get("photo_ids"))) {
            html.append("<img src=\"").append(api).append("v2/users/").append(r.q("user_id")).append("/photos/").append(id).append("/medium.jpg\"/>");
        }
        return Res.html(html.toString());
    }

    // ---------------------------------------------------------------- feed: notifications, comments, likes

    private JsonObject notify(String to, String kind, String subject, String targetType, String targetId, JsonArray items, JsonObject message) {
        // One time for all three: the app reads last_updated after created_at as acted on.
        String time = now();
        JsonObject n = o("user_id", to, "code", newCode(10), "kind", kind, "subject_id", subject, "subject_type", "User",
                "target_id", targetId, "target_type", targetType, "items_type", targetType, "status", "active",
                "view_status", "unseen", "read", false, "message", (message == null ? new JsonObject() : message).toString(),
                "created_at", time, "updated_at", time, "last_updated", time);
        n.add("items_ids", items == null ? new JsonArray() : items.deepCopy());
        n.add("object_ids", items == null ? new JsonArray() : items.deepCopy());
        return store("notifications", n);
    }

    private JsonObject notificationOut(JsonObject n) {
        JsonObject out = n.deepCopy();
        out.remove("user_id");
        return out;
    }

    private Res notifications(Req r) {
        String field = "last_updated".equals(r.q("sort_by")) ? "last_updated" : "created_at";
        String time = r.q("sort_time");
        boolean greater = !"lt".equals(r.q("sort_than"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : tables.get("notifications").values()) {
            if (!uid.equals(s(n, "user_id"))) continue;
            if (time != null && (greater ? s(n, field).compareTo(time) <= 0 : s(n, field).compareTo(time) >= 0)) continue;
            list.add(n);
        }
        list.sort((x, y) -> s(x, field).compareTo(s(y, field)) * ("desc".equals(r.q("order_by")) ? -1 : 1));
        int start = r.q("start") == null ? 0 : Integer.parseInt(r.q("start"));
        int end = r.q("end") == null ? list.size() : Math.min(list.size(), Integer.parseInt(r.q("end")));
        JsonArray out = new JsonArray();
        for (int k = start; k < end; k++) out.add(notificationOut(list.get(k)));
        return Res.ok(out);
    }

    private Res remind(String id, String shareId) {
        JsonObject n = tables.get("notifications").get(id);
        if (n == null || !uid.equals(s(n, "user_id"))) return Res.error(404, "no such notification");
        // The card offers Remind once: the reminded notification says so.
        JsonObject message = s(n, "message") == null ? new JsonObject() : JsonParser.parseString(s(n, "message")).getAsJsonObject();
        message.addProperty("hasRemindedOnce", true);
        touch(n, o("reminded_at", now(), "message", message.toString()));
        JsonObject share = tables.get("shares").get(shareId);
        String other = share != null ? (uid.equals(s(share, "user_id")) ? s(share, "other_id") : s(share, "user_id")) : s(n, "subject_id");
        if (other != null && !other.equals(uid)) notify(other, "shared_photo_reminder", uid, s(n, "target_type"), s(n, "target_id"), a(n, "items_ids"), null);
        return Res.ok(notificationOut(n));
    }

    private Res commentOrLike(String kind, String assetId, String what, JsonObject body) {
        JsonObject asset = tables.get(kind).get(assetId);
        if (asset == null || !visible(kind, asset)) return Res.error(404, "no such " + kind);
        String key = kind.substring(0, 5) + "_id";
        JsonObject made = null;
        if (what.equals("likes")) {
            for (JsonObject like : tables.get("likes").values()) {
                if (uid.equals(s(like, "user_id")) && assetId.equals(s(like, key))) made = like;
            }
            if (made != null) touch(made, o("status", "active", "started_at", s(body, "started_at")));
        }
        if (made == null) {
            made = store(what, o("user_id", uid, key, assetId, "owner_id", s(asset, "user_id"), "started_at", s(body, "started_at"),
                    "envelope_id", s(body, "envelope_id"), "status", "active", "created_at", now(), "updated_at", now()));
            if (what.equals("comments")) made.addProperty("message", s(body, "message"));
        }
        if (!uid.equals(s(asset, "user_id"))) {
            // The card shows a comment's message as the comment, and fetches the like or comment by the first object id.
            JsonObject n = notify(s(asset, "user_id"), what.equals("likes") ? "photo_like" : "photo_comment", uid, cap(kind.substring(0, 5)), assetId,
                    arr(assetId), null);
            if (what.equals("comments")) n.addProperty("message", s(body, "message"));
            n.add("object_ids", arr(s(made, "id")));
        }
        return Res.json(201, made.deepCopy());
    }

    private Res removeCommentOrLike(String what, String id) {
        JsonObject obj = tables.get(what).get(id);
        if (obj == null) return Res.error(404, "not found");
        if (!uid.equals(s(obj, "user_id")) && !uid.equals(s(obj, "owner_id"))) return Res.error(403, "not yours");
        touch(obj, o("status", "deleted"));
        return Res.ok(obj.deepCopy());
    }

    /** {bulk_data:{comments, likes, item_ids}}: the active comments and likes by asset (with their user's name and avatar), and the view counts. */
    private Res commentsAndLikes(JsonObject body) {
        JsonObject bulk = body.has("bulk_data") && body.get("bulk_data").isJsonObject() ? body.getAsJsonObject("bulk_data") : body;
        JsonObject out = o("comments", new JsonArray(), "likes", new JsonArray(), "views", new JsonObject());
        for (String what : new String[]{"comments", "likes"}) {
            for (String id : strs(bulk.get(what))) {
                JsonArray list = new JsonArray();
                for (JsonObject obj : tables.get(what).values()) {
                    if (!"active".equals(s(obj, "status")) || !(id.equals(s(obj, "photo_id")) || id.equals(s(obj, "video_id")))) continue;
                    JsonObject by = users.get(s(obj, "user_id"));
                    JsonObject item = obj.deepCopy();
                    item.addProperty("username", by == null ? null : s(by, "name"));
                    item.addProperty("avatar", by == null || s(by, "avatar_id") == null ? null : api + "v2/users/" + s(by, "id") + "/avatar.jpg");
                    list.add(item);
                }
                out.getAsJsonArray(what).add(o(id, list));
            }
        }
        for (String id : strs(bulk.get("item_ids"))) out.getAsJsonObject("views").addProperty(id, views.getOrDefault(id, 0));
        return Res.ok(out);
    }

    // ---------------------------------------------------------------- friends, contacts, faces

    private List<JsonObject> friendsOf(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject f : tables.get("friends").values()) if (userId.equals(s(f, "user_id"))) list.add(f);
        return list;
    }

    private JsonObject friendRow(String userId, String other) {
        for (JsonObject f : tables.get("friends").values()) {
            if (userId.equals(s(f, "user_id")) && other.equals(s(f, "other_id"))) return f;
        }
        return null;
    }

    /** Makes the two users friends both ways (if not yet), returning the row of the first. */
    private JsonObject befriend(String userId, String other, String contactId) {
        if (userId.equals(other) || !users.containsKey(other)) return null;
        JsonObject mine = null;
        for (String[] pair : new String[][]{{userId, other}, {other, userId}}) {
            JsonObject f = friendRow(pair[0], pair[1]);
            if (f == null) {
                f = store("friends", o("user_id", pair[0], "other_id", pair[1], "status", "active", "avatar_index",
                        random.nextInt(8), "request", false, "created_at", now(), "updated_at", now()));
            }
            if (pair[0].equals(userId) && contactId != null) f.addProperty("contact_id", contactId);
            if (mine == null) mine = f;
        }
        return mine;
    }

    private JsonArray addContacts(JsonArray posted) {
        JsonArray out = new JsonArray();
        for (JsonElement e : posted) {
            JsonObject contact = o("user_id", uid, "created_at", now());
            contactFields(contact, e.getAsJsonObject());
            store("contacts", contact);
            for (String phone : strs(contact.get("phones"))) {
                JsonObject user = userByPhone(phone);
                if (user != null) befriend(uid, s(user, "id"), s(contact, "id"));
            }
            out.add(out("contacts", contact));
        }
        return out;
    }

    /** Short keys n, v, p, e (name, hashed values, phones, emails) or their long forms. */
    private void contactFields(JsonObject contact, JsonObject posted) {
        String[][] keys = {{"n", "name"}, {"v", "values"}, {"p", "phones"}, {"e", "emails"}};
        for (String[] key : keys) {
            JsonElement value = posted.has(key[0]) ? posted.get(key[0]) : posted.get(key[1]);
            if (value != null) contact.add(key[1], value);
            else if (!contact.has(key[1]) && !key[1].equals("name")) contact.add(key[1], new JsonArray());
        }
        contact.addProperty("updated_at", now());
    }

    private Res faceBatch(JsonArray batch) {
        JsonArray out = new JsonArray();
        Map<String, JsonArray> foundByAlbum = new LinkedHashMap<>();
        for (JsonElement e : batch) {
            JsonObject posted = e.getAsJsonObject();
            JsonObject photo = tables.get("photos").get(s(posted, "photo_id"));
            if (photo == null || !uid.equals(s(photo, "user_id"))) continue;
            JsonObject face = null;
            for (JsonObject known : tables.get("faces").values()) {
                if (s(photo, "id").equals(s(known, "photo_id")) && String.valueOf(s(posted, "local_id")).equals(s(known, "local_id"))) face = known;
            }
            if (face == null) {
                face = o("user_id", uid, "photo_id", s(photo, "id"), "local_id", s(posted, "local_id"), "group_id", newId(),
                        "status", "active", "external", false, "contact_id", "", "other_id", "", "source", "photo",
                        "created_at", now(), "updated_at", now());
                face.add("coordinates", posted.get("coordinates"));
                created("faces", face);
                face.addProperty("upload", base + "s3/faces/" + s(face, "id") + ".jpg");
                face.addProperty("download", api + "v2/users/" + uid + "/faces/" + s(face, "id") + ".jpg");
                if (s(photo, "album_id") != null) foundByAlbum.computeIfAbsent(s(photo, "album_id"), k -> new JsonArray()).add(s(face, "group_id"));
            }
            out.add(out("faces", face));
        }
        // New faces in an album become a "tag and share" suggestion: an activity naming their face groups.
        for (Map.Entry<String, JsonArray> found : foundByAlbum.entrySet())
            notify(uid, "faces_found", uid, "Album", found.getKey(), found.getValue(), null).addProperty("type", "activity");
        return Res.ok(out);
    }

    private JsonObject ownFace(String id) {
        JsonObject face = tables.get("faces").get(id);
        return face != null && uid.equals(s(face, "user_id")) ? face : null;
    }

    private List<String> facesOfGroup(String group) {
        List<String> ids = new ArrayList<>();
        for (JsonObject face : tables.get("faces").values()) {
            if (uid.equals(s(face, "user_id")) && group.equals(s(face, "group_id"))) ids.add(s(face, "id"));
        }
        return ids;
    }

    /**
     * Tags the faces with the posted contact_id or other_id. They join the group already tagged with that
     * person, else the given group, else the group of the first face. Returns the group id.
     */
    private String tag(List<String> faceIds, JsonObject body, String group) {
        String contact = s(body, "contact_id") == null ? "" : s(body, "contact_id");
        String other = s(body, "other_id") == null ? "" : s(body, "other_id");
        for (JsonObject face : tables.get("faces").values()) {
            boolean same = (!contact.isEmpty() && contact.equals(s(face, "contact_id"))) || (!other.isEmpty() && other.equals(s(face, "other_id")));
            if (uid.equals(s(face, "user_id")) && same && !faceIds.contains(s(face, "id"))) group = s(face, "group_id");
        }
        for (String id : faceIds) {
            JsonObject face = ownFace(id);
            if (face == null) continue;
            if (group == null) group = s(face, "group_id");
            change("faces", face, o("group_id", group, "contact_id", contact, "other_id", other));
        }
        return group;
    }

    // ---------------------------------------------------------------- albums merge and generic updates

    /** {id, album:{title}, batch:"[{id}…]", trip_batch_ids:[…]}: the batch's assets move into the album. */
    private Res mergeAlbums(String id, JsonObject body) {
        JsonObject album = tables.get("albums").get(id);
        if (album == null || !uid.equals(s(album, "user_id"))) return Res.error(404, "no such album");
        JsonElement batch = body.get("batch");
        if (batch != null && batch.isJsonPrimitive()) batch = JsonParser.parseString(batch.getAsString());
        List<String> merged = new ArrayList<>();
        for (JsonElement e : batch == null ? new JsonArray() : batch.getAsJsonArray()) merged.add(s(e.getAsJsonObject(), "id"));
        for (String other : merged) {
            JsonObject from = tables.get("albums").get(other);
            if (other.equals(id) || from == null || !uid.equals(s(from, "user_id"))) continue;
            moveAssets(strs(albumAssets("photos", from)), strs(albumAssets("videos", from)), album);
            change("albums", from, o("status", "deleted"));
        }
        for (String tripId : strs(body.get("trip_batch_ids"))) {
            JsonObject trip = tables.get("trips").get(tripId);
            if (trip != null && uid.equals(s(trip, "user_id"))) change("trips", trip, o("status", "deleted"));
        }
        if (body.has("album") && body.get("album").isJsonObject()) change("albums", album, body.getAsJsonObject("album"));
        return Res.ok(out("albums", album));
    }

    private Res updateOwn(String kind, String id, JsonObject body) {
        JsonObject obj = tables.get(kind).get(id);
        if (obj == null) return Res.error(404, "no such " + kind);
        if (!uid.equals(s(obj, "user_id"))) return Res.error(403, "not yours");
        JsonObject changes = body.deepCopy();
        for (String key : new String[]{"id", "user_id", "created_at", "ignore_errors", "token"}) changes.remove(key);
        change(kind, obj, changes);
        if (kind.equals("photos") && uid.equals(s(obj, "user_id")) && id.equals(s(users.get(uid), "avatar_id"))) {
            users.get(uid).addProperty("updated_at", now());
        }
        return Res.ok(kind.equals("notifications") ? notificationOut(obj) : out(kind, obj));
    }

    // ---------------------------------------------------------------- visibility and output forms

    private boolean visible(String kind, JsonObject obj) {
        if (uid.equals(s(obj, "user_id"))) return true;
        if (kind.equals("shares")) return uid.equals(s(obj, "other_id"));
        if (kind.equals("envelopes")) return true;
        for (JsonObject share : tables.get("shares").values()) {
            if (!uid.equals(s(share, "other_id")) || !"active".equals(s(share, "status"))) continue;
            if (kind.equals("albums") && s(obj, "id").equals(s(share, "album_id"))) return true;
            if (kind.equals("trips") && s(obj, "id").equals(s(share, "trip_id"))) return true;
            if ((kind.equals("photos") || kind.equals("videos")) && strs(share.get(kind.substring(0, 5) + "_ids")).contains(s(obj, "id"))) return true;
        }
        if (kind.equals("photos") || kind.equals("videos")) {
            for (JsonObject e : memberEnvelopes(uid)) if (strs(e.get(kind.substring(0, 5) + "_ids")).contains(s(obj, "id"))) return true;
        }
        return false;
    }

    /** The long form the app's models read (snake_case of their fields). */
    private JsonObject out(String kind, JsonObject obj) {
        JsonObject out = obj.deepCopy();
        if (kind.equals("photos") || kind.equals("videos")) {
            out.addProperty("views", views.getOrDefault(s(obj, "id"), 0));
            // Who may view, download and see the high-quality copy: the owner, and whom it was shared with so.
            String k = kind.substring(0, 5);
            JsonArray viewable = arr(s(obj, "user_id")), downloadable = arr(s(obj, "user_id")), quality = arr(s(obj, "user_id"));
            for (JsonObject share : tables.get("shares").values()) {
                if (!s(obj, "user_id").equals(s(share, "user_id")) || !"active".equals(s(share, "status"))) continue;
                if (strs(share.get(k + "_ids")).contains(s(obj, "id"))) viewable.add(s(share, "other_id"));
                if (strs(share.get("downloadable_" + k + "_ids")).contains(s(obj, "id"))) downloadable.add(s(share, "other_id"));
                if (strs(share.get("quality_photo_ids")).contains(s(obj, "id"))) quality.add(s(share, "other_id"));
            }
            out.add("permissions", o("viewable_ids", viewable, "downloadable_ids", downloadable, "quality_ids", quality));
            // Where each rendition uploaded so far is fetched (served by image()), and until when.
            JsonObject download = new JsonObject();
            for (String size : new String[]{"thumbnail", "medium", "large"}) {
                String path = s(obj, "user_id") + "/" + kind + "/" + s(obj, "id") + "/" + size;
                if (objects.containsKey("u/" + path)) download.addProperty(size, api + "v2/users/" + path + ".jpg");
            }
            if (download.size() > 0) download.addProperty("expires", iso(System.currentTimeMillis() + 86400000L));
            out.add("download", download);
            if (!uid.equals(s(obj, "user_id"))) out.remove("local_id");
        } else if (kind.equals("albums")) {
            Set<String> viewers = new LinkedHashSet<>();
            for (JsonObject share : tables.get("shares").values()) {
                if (s(obj, "id").equals(s(share, "album_id")) && "active".equals(s(share, "status"))) viewers.add(s(share, "other_id"));
            }
            out.add("user_ids", arr(viewers));
            out.addProperty("invited", !uid.equals(s(obj, "user_id")));
        } else if (kind.equals("friends")) {
            JsonObject other = users.get(s(obj, "other_id"));
            int shares = 0;
            for (JsonObject share : tables.get("shares").values()) {
                if (s(obj, "other_id").equals(s(share, "user_id")) && s(obj, "user_id").equals(s(share, "other_id"))) shares++;
            }
            out.addProperty("name", other == null ? null : s(other, "name"));
            out.addProperty("avatar_id", other == null ? null : s(other, "avatar_id"));
            out.addProperty("last_seen_at", other == null ? null : s(other, "last_active_at"));
            out.addProperty("shares_count", shares);
            if (other != null && other.has("home") && other.get("home").isJsonObject()) out.addProperty("home_name", s(other.getAsJsonObject("home"), "name"));
        } else if (kind.equals("contacts")) {
            out.remove("phones");
            out.remove("emails");
        } else if (kind.equals("shares")) {
            out.remove("upload");
            // What the receiver took on the shared album's days (in their own albums), which would answer a request for it.
            JsonObject album = tables.get("albums").get(s(obj, "album_id"));
            String from = s(album, "started_at");
            for (String assets : new String[]{"photos", "videos"}) {
                int count = 0;
                for (JsonObject asset : tables.get(assets).values()) {
                    if (s(obj, "other_id").equals(s(asset, "user_id")) && from != null && days(from, s(asset, "started_at")) >= 0
                            && days(s(asset, "started_at"), s(album, "ended_at")) >= 0 && "active".equals(s(asset, "status"))) count++;
                }
                out.addProperty("recommended_" + assets + "_count", count);
            }
        }
        return out;
    }

    /** The short keys of data/assets and onboarding answers. */
    private JsonObject shortOut(JsonObject asset) {
        JsonObject out = o("id", s(asset, "id"), "i", asset.get("local_id"), "sa", s(asset, "started_at"), "a_id", s(asset, "album_id"),
                "u_id", s(asset, "user_id"), "_ne", asset.get("network"), "mt", s(asset, "media_type"),
                "nw_st", s(asset, "network_subtype"), "b", asset.get("bytes"), "u_at", s(asset, "updated_at"),
                "_pr", index(PRIVACY_CODES, s(asset, "privacy")), "_st", index(STATUS_CODES, s(asset, "status")));
        if (asset.has("face_count")) out.add("fc", asset.get("face_count"));
        JsonArray loc = new JsonArray();
        if (asset.has("lng")) {
            loc.add(asset.get("lng"));
            loc.add(asset.get("lat"));
        }
        out.add("loc", loc);
        return out;
    }

    // ---------------------------------------------------------------- storing, changes and deltas

    private JsonObject store(String kind, JsonObject obj) {
        if (!obj.has("id")) obj.addProperty("id", newId());
        tables.get(kind).put(s(obj, "id"), obj);
        return obj;
    }

    private JsonObject record(String type, JsonObject data) {
        return store("records", o("type", type, "user_id", uid, "data", data, "created_at", now()));
    }

    private static final Map<String, String> TARGETS = new HashMap<>();

    static {
        String[][] pairs = {{"photos", "Photo"}, {"videos", "Video"}, {"albums", "Album"}, {"trips", "Trip"},
                {"shares", "Share"}, {"contacts", "Contact"}, {"faces", "Face"}};
        for (String[] pair : pairs) TARGETS.put(pair[0], pair[1]);
    }

    /** Stores a new object and gives its owner a create delta. */
    private JsonObject created(String kind, JsonObject obj) {
        store(kind, obj);
        delta(s(obj, "user_id"), "create", TARGETS.get(kind), s(obj, "id"), obj, null);
        return obj;
    }

    /** Applies changes to a stored object; its owner and those it is shared with get a delta. */
    private void change(String kind, JsonObject obj, JsonObject changes) {
        touch(obj, changes);
        if (!TARGETS.containsKey(kind)) return;
        String action = "deleted".equals(s(obj, "status")) || "removed".equals(s(obj, "status")) ? "destroy" : "update";
        if ("destroy".equals(action) && (kind.equals("photos") || kind.equals("videos"))) changes.addProperty("album_id", s(obj, "album_id"));
        Set<String> watchers = new LinkedHashSet<>();
        watchers.add(s(obj, "user_id"));
        for (JsonObject share : tables.get("shares").values()) {
            if (!s(obj, "user_id").equals(s(share, "user_id")) || !"active".equals(s(share, "status"))) continue;
            if (kind.equals("albums") && s(obj, "id").equals(s(share, "album_id"))) watchers.add(s(share, "other_id"));
            if (kind.equals("photos") && strs(share.get("photo_ids")).contains(s(obj, "id"))) watchers.add(s(share, "other_id"));
        }
        for (String watcher : watchers) delta(watcher, action, TARGETS.get(kind), s(obj, "id"), changes, null);
    }

    private void touch(JsonObject obj, JsonObject changes) {
        merge(obj, changes);
        obj.addProperty("updated_at", now());
        if (obj.has("last_updated")) obj.addProperty("last_updated", now());
    }

    private void delta(String userId, String action, String target, String targetId, JsonObject changes, String otherId) {
        if (userId == null || target == null) return;
        List<JsonObject> list = deltas.computeIfAbsent(userId, k -> new ArrayList<JsonObject>());
        JsonObject d = o("id", newId(), "user_id", userId, "delta_action", action, "target_type", target, "target_id", targetId,
                "other_id", otherId, "delta_index", list.size() + 1, "reload", false, "created_at", now(), "updated_at", now());
        d.add("changes", changes.deepCopy());
        d.add("target_ids", new JsonArray());
        list.add(d);
    }

    private int lastDeltaIndex(String userId) {
        return deltas.getOrDefault(userId, new ArrayList<JsonObject>()).size();
    }

    private List<JsonObject> found(String kind, List<String> ids) {
        List<JsonObject> list = new ArrayList<>();
        for (String id : ids) if (tables.get(kind).containsKey(id)) list.add(tables.get(kind).get(id));
        return list;
    }

    // ---------------------------------------------------------------- small helpers

    private static void merge(JsonObject into, JsonObject from, String... keep) {
        List<String> kept = java.util.Arrays.asList(keep);
        for (Map.Entry<String, JsonElement> e : from.entrySet()) if (!kept.contains(e.getKey())) into.add(e.getKey(), e.getValue());
    }

    static JsonObject o(Object... pairs) {
        JsonObject obj = new JsonObject();
        for (int k = 0; k < pairs.length; k += 2) {
            Object v = pairs[k + 1];
            String key = (String) pairs[k];
            if (v == null) obj.add(key, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) obj.add(key, (JsonElement) v);
            else if (v instanceof Boolean) obj.addProperty(key, (Boolean) v);
            else if (v instanceof Number) obj.addProperty(key, (Number) v);
            else obj.addProperty(key, v.toString());
        }
        return obj;
    }

    private static JsonArray arr(Object... items) {
        JsonArray array = new JsonArray();
        for (Object item : items) array.add(item instanceof JsonElement ? (JsonElement) item : new JsonPrimitive(item.toString()));
        return array;
    }

    private static JsonArray arr(Collection<String> items) {
        JsonArray array = new JsonArray();
        for (String item : items) array.add(item);
        return array;
    }

    static String s(JsonObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) return null;
        JsonElement e = obj.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int i(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsInt() : 0;
    }

    private static boolean b(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equals(e.getAsString()));
    }

    /** An array value, also when it came as JSON text; an empty array when missing. */
    private static JsonArray a(JsonObject obj, String key) {
        JsonElement e = obj == null ? null : obj.get(key);
        if (e != null && e.isJsonPrimitive()) {
            try {
                e = JsonParser.parseString(e.getAsString());
            } catch (RuntimeException ignored) {
                e = null;
            }
        }
        return e != null && e.isJsonArray() ? e.getAsJsonArray().deepCopy() : new JsonArray();
    }

    /** The strings of an array, of an array given as JSON text, or of a single value. */
    private static List<String> strs(JsonElement e) {
        List<String> list = new ArrayList<>();
        if (e != null && e.isJsonPrimitive()) {
            if (!e.getAsString().trim().startsWith("[")) return new ArrayList<>(Collections.singletonList(e.getAsString()));
            e = JsonParser.parseString(e.getAsString());
        }
        if (e == null || !e.isJsonArray()) return list;
        for (JsonElement item : e.getAsJsonArray()) if (!item.isJsonNull()) list.add(item.getAsString());
        return list;
    }

    private static int index(String[] codes, String value) {
        for (int k = 0; k < codes.length; k++) if (codes[k].equals(value)) return k;
        return 0;
    }

    private static long days(String from, String to) {
        try {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return (day.parse(to.substring(0, 10)).getTime() - day.parse(from.substring(0, 10)).getTime()) / 86400000L;
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    private static String cap(String text) {
        return text == null || text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JsonObject copy(JsonObject obj) {
        return obj == null ? null : obj.deepCopy();
    }

    private static List<JsonObject> copies(Collection<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject obj : list) out.add(obj.deepCopy());
        return out;
    }

    /** 24 hex digits, as the app's Base62Util expects of ids. */
    private String newId() {
        return String.format("5%07x%016x", (System.currentTimeMillis() / 1000) & 0xfffffff, counter.incrementAndGet());
    }

    private String newCode(int length) {
        StringBuilder code = new StringBuilder();
        for (int k = 0; k < length; k++) code.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        return code.toString();
    }

    private static String fromBase62(String text) {
        BigInteger value = BigInteger.ZERO;
        for (char c : text.toCharArray()) value = value.multiply(BigInteger.valueOf(62)).add(BigInteger.valueOf(ALPHABET.indexOf(c)));
        return String.format("%24s", value.toString(16)).replace(' ', '0');
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String now() {
        return iso(System.currentTimeMillis());
    }
}
