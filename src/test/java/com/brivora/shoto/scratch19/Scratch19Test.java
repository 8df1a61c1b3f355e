package com.brivora.shoto.scratch19;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.brivora.shoto.*;
import com.brivora.shoto.fragments.activities.mapview.ChangeLocationActivity;
import com.brivora.shoto.fragments.activities.mapview.SuggestionCardsMapActivity;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.*;
import com.brivora.shoto.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Scratch19Test {
    static void snap(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File f = new File("/tmp/jobs19-screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    static void idle(int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(android.os.Looper.getMainLooper()).idle(); }
    }

    static void dump() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StringBuilder b = new StringBuilder("THREAD " + e.getKey().getName() + " " + e.getKey().getState() + "\n");
            for (StackTraceElement el : e.getValue()) b.append("    ").append(el).append("\n");
            if (b.indexOf("brivora") >= 0) System.out.println(b);
        }
    }

    String setup() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) {}
            @Override public void checkExit(int status) { new Throwable("EXIT " + status).printStackTrace(System.out); }
        });
        AlbumsTestData.signUp("+14155550901");
        JSONObject answer = AlbumsTestData.reportPhotos("2024-03-02T10:00:00.000Z", 15.49, 73.82, 3);
        AlbumsTestData.reportPhotos("2024-03-03T10:00:00.000Z", 15.50, 73.83, 2);
        AlbumsTestData.sync();
        return answer.getJSONArray("albums").getJSONObject(0).getString("id");
    }

    @Test
    public void album() throws Exception {
        String albumId = setup();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class).putExtra(States.extras.albumId.value(), albumId);
        System.out.println("STEP build");
        Activity a = Robolectric.buildActivity(AlbumViewActivityNew.class, intent).setup().visible().get();
        System.out.println("STEP built");
        idle(3000);
        System.out.println("STEP idled");
        snap(a, "album");
        java.lang.reflect.Field f = AlbumViewActivityNew.class.getDeclaredField("assetsData"); f.setAccessible(true);
        System.out.println("ASSETS " + ((java.util.List) f.get(a)).size());
        System.out.println("ALBUM " + Album.searchByAlbumId(albumId) + " finishing=" + a.isFinishing() + " photos=" + new com.activeandroid.query.Select().from(Photo.class).count()+ " albums=" + new com.activeandroid.query.Select().from(Album.class).count());
        for (Album al : new com.activeandroid.query.Select().from(Album.class).<Album>execute()) System.out.println("  AL " + al.albumId + " photos=" + al.photos().size());
        System.out.println("TRIPS " + new com.activeandroid.query.Select().from(Trip.class).count());
    }

    @Test
    public void trip() throws Exception {
        setup();
        Trip trip = new com.activeandroid.query.Select().from(Trip.class).executeSingle();
        System.out.println("TRIP " + trip);
        if (trip == null) return;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripViewActivityNew.class).putExtra(States.extras.tripId.value(), trip.tripId);
        Activity a = Robolectric.buildActivity(TripViewActivityNew.class, intent).setup().visible().get();
        idle(3000);
        snap(a, "trip");
    }

    @Test
    public void albumMatch() throws Exception {
        setup();
        Activity a = Robolectric.buildActivity(AlbumMatchActivity.class).setup().visible().get();
        idle(3000);
        snap(a, "albummatch");
    }

    @Test
    public void map() throws Exception {
        String albumId = setup();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra(States.extras.albumId.value(), albumId);
        Activity a = Robolectric.buildActivity(MapActivity.class, intent).setup().visible().get();
        idle(2000);
        snap(a, "map");
    }

    @Test
    public void suggestionMap() throws Exception {
        AlbumsTestData.signUp("+14155550902");
        JSONObject answer = AlbumsTestData.reportPhotos("2024-04-05T10:00:00.000Z", 12.97, 77.59, 2);
        AlbumsTestData.reportPhotos("2024-04-09T10:00:00.000Z", 13.97, 77.59, 1);
        com.brivora.shoto.lib.network.RequestParams params = new com.brivora.shoto.lib.network.RequestParams();
        params.put("batch", new org.json.JSONArray().put(new JSONObject().put("photo_id", answer.getJSONArray("photos").getJSONObject(0).getString("id")).put("local_id", "f1")
                .put("coordinates", new org.json.JSONArray("[10,10,50,50]"))));
        com.brivora.shoto.lib.network.SyncAPI.getInstance().post(new com.brivora.shoto.lib.network.Request(com.brivora.shoto.lib.network.SyncAPI.getUserUrlV2("/faces/batch")), params);
        AlbumsTestData.sync();
        new com.brivora.shoto.threads.workers.NotificationWorker(true).run();
        for (Notification n : new com.activeandroid.query.Select().from(Notification.class).<Notification>execute()) System.out.println("  N " + n.kind + " upd=" + n.updatedRecently + " type=" + n.type + " vis=" + n.visibility + " valid=" + new com.brivora.shoto.lib.util.NotificationPresenter(n, 1).isValid());
        SuggestionCardsMapActivity a = Robolectric.buildActivity(SuggestionCardsMapActivity.class).setup().visible().get();
        com.brivora.shoto.FakeGoogleMap host = new com.brivora.shoto.FakeGoogleMap();
        a.onMapReady(host.map);
        idle(8000);
        System.out.println("MARKERS " + host.markers);
        host.cameraIdle();
        idle(3000);
        System.out.println("MARKERS2 " + host.markers);
        snap(a, "suggestionmap");
    }

    @Test
    public void changeLocation() throws Exception {
        setup();
        Activity a = Robolectric.buildActivity(ChangeLocationActivity.class).setup().visible().get();
        idle(1000);
        snap(a, "changelocation");
    }

    @Test
    public void createEvent() throws Exception {
        setup();
        CreateEventNativeActivity a = Robolectric.buildActivity(CreateEventNativeActivity.class).setup().visible().get();
        a.findViewById(R.id.defaultWrapper).performClick();
        idle(500);
        snap(a, "createevent");
    }
}
