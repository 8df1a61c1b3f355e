package com.brivora.shoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    @Test
    public void screens() throws Exception {
        AlbumsTestData.signUp("+14155550903");
        JSONObject answer = AlbumsTestData.reportPhotos("2024-04-05T10:00:00.000Z", 12.97, 77.59, 2);
        AlbumMatchActivityTest.reportFace(answer.getJSONArray("photos").getJSONObject(0).getString("id"));
        JSONObject noPlace = AlbumsTestData.reportPhotos("2024-04-08T10:00:00.000Z", null, null, 1);
        AlbumMatchActivityTest.reportFace(noPlace.getJSONArray("photos").getJSONObject(0).getString("id"));
        AlbumsTestData.sync();
        new com.brivora.shoto.threads.workers.NotificationWorker(true).run();
        Activity a = Robolectric.buildActivity(AlbumMatchActivity.class).setup().visible().get();
        idle(4000);
        snap(a, "albummatch");
        androidx.recyclerview.widget.RecyclerView rv = a.findViewById(R.id.recyclerView);
        System.out.println("RV " + rv.getWidth() + "x" + rv.getHeight() + " children=" + rv.getChildCount() + " items=" + rv.getAdapter().getItemCount());
        for (int i = 0; i < rv.getChildCount(); i++) { View c = rv.getChildAt(i); System.out.println("  C " + c.getClass().getSimpleName() + " " + c.getWidth() + "x" + c.getHeight() + " y=" + c.getY() + " vis=" + c.getVisibility() + " alpha=" + c.getAlpha()); }
        Envelope e = null;
        AlbumsTestData.OtherPhone ravi = new AlbumsTestData.OtherPhone("+14155550999");
        long now = System.currentTimeMillis();
        JSONObject location = new JSONObject().put("started_at", com.brivora.shoto.lib.util.TimeUtil.getISODate(now - 3600_000L)).put("ended_at", com.brivora.shoto.lib.util.TimeUtil.getISODate(now + 3600_000L))
                .put("lat", 12.9).put("lng", 77.6).put("radius", 300).put("limit", "1000000000000");
        String envelopeId = new JSONObject(ravi.call("POST", "web/e/create_event.json", new JSONObject().put("title", "Ravi weds")
                .put("invite_code", "raviweds9").put("locations", new org.json.JSONArray().put(location)))).getString("id");
        com.brivora.shoto.lib.util.EnvelopeUtil.sendCode("raviweds9", null, false);
        idle(2000);
        Activity ev = Robolectric.buildActivity(EventViewActivityNew.class, new Intent(a, EventViewActivityNew.class).putExtra(States.extras.envelopeId.value(), envelopeId)).setup().visible().get();
        idle(4000);
        snap(ev, "event");
    }
}
