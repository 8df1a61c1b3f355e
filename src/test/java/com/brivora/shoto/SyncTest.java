package com.brivora.shoto;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.PeriodicQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A start from the launcher brings the rows in line with the server (deltas; data/all after an upgrade). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SyncTest {

    private ActivityController<MainActivity> main;

    /** Starts the app from the launcher and returns the Intent of the screen the splash hands over to. */
    private Intent launch() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PhoneMedia.framesWithClock();
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class)).setup();
        Intent[] next = new Intent[1];
        PhoneMedia.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    @After
    public void close() throws InterruptedException {
        main.pause().stop().destroy();   // the app goes to the background: the periodic sync idles
        PhoneMedia.drain(PeriodicQueue.getInstance());
        PhoneMedia.drain(HighPriorityQueue.getInstance());
    }

    static boolean exists(Class<? extends com.activeandroid.Model> type, String where, Object... args) {
        return new Select().from(type).where(where, args).exists();
    }

    @Test
    public void startPullsDeltasOfChangesMadeElsewhere() throws Exception {
        PreferencesUtil.Migrations.performMigrations();   // as the phone's first start did, before sign-up
        PhoneMedia.signUp("+14155550271");
        PreferencesUtil.setOnboardingState(States.onboardingStage.complete.value());
        // On the web: two photos reported, their album named, one photo deleted.
        SyncAPI api = SyncAPI.getInstance();
        RequestParams assets = new RequestParams();
        assets.put("photos", new JSONArray()
                .put(new JSONObject().put("i", 1).put("sa", "2024-01-02T10:00:00Z").put("b", 70000))
                .put(new JSONObject().put("i", 2).put("sa", "2024-01-02T11:00:00Z").put("b", 80000)));
        JSONObject made = new JSONObject(api.post(new Request(SyncAPI.getUserUrlV2("/data/assets")), assets));
        String albumId = made.getJSONArray("albums").getJSONObject(0).getString("id");
        String kept = made.getJSONArray("photos").getJSONObject(0).getString("id");
        String gone = made.getJSONArray("photos").getJSONObject(1).getString("id");
        RequestParams name = new RequestParams();
        name.put("name", "Goa");
        api.put(new Request(SyncAPI.getUserUrlV2("/albums/" + albumId)), name);
        RequestParams deleted = new RequestParams();
        deleted.put("status", "deleted");
        api.put(new Request(SyncAPI.getUserUrlV2("/photos/" + gone)), deleted);

        assertEquals(TimelineActivity.class.getName(), launch().getComponent().getClassName());
        PhoneMedia.waitFor(() -> exists(Album.class, "AlbumId = ? AND Name = ?", albumId, "Goa")
                && exists(Photo.class, "PhotoId = ? AND Status = ? AND AlbumId = ?", kept, "active", albumId)
                && !exists(Photo.class, "PhotoId = ? AND Status = ?", gone, "active"));
        assertTrue(StandInServer.shared().callsTo("/deltas.json").size() >= 1);
    }

    @Test
    public void albumMadeOnTheUsersOtherPhoneSurvivesThisPhonesPhotoScan() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550274");
        PreferencesUtil.setOnboardingState(States.onboardingStage.complete.value());
        // The same person's other phone: two photos of a day out, their album, their large copies uploaded.
        OtherPhone otherPhone = OtherPhone.signUp("+14155550274", "Ravi");
        JSONObject reported = otherPhone.reportPhotos("2024-05-06T08:00:00Z", 2);
        String albumId = reported.getJSONArray("albums").getJSONObject(0).getString("id");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        for (int k = 0; k < 2; k++) otherPhone.upload(reported.getJSONArray("photos").getJSONObject(k).getString("id"), jpeg.toByteArray());

        launch();
        PhoneMedia.waitFor(() -> new Select().from(Photo.class).where("AlbumId = ?", albumId).count() == 2);
        PhoneMedia.drain(HighPriorityQueue.getInstance());
        new PhotoCreatorWorker().run();   // this phone's scan, as at its next start: the photos aren't in its media store
        AsyncTaskExecutor.getExecutor().submit(() -> { }).get();   // the scan's status updates have reached the server
        assertEquals(2, new Select().from(Photo.class).where("AlbumId = ? AND Status = ?", albumId, "active").count());
        for (int k = 0; k < 2; k++) {
            String photoId = reported.getJSONArray("photos").getJSONObject(k).getString("id");
            assertEquals("active", server.backend.find("photos", photoId).get("status").getAsString());
        }
    }

    @Test
    public void startAfterUpgradeRestoresSharesFromDataAllThenOpensTimeline() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550272");
        String me = com.brivora.shoto.lib.Constants.user_id();
        PreferencesUtil.setOnboardingState(States.onboardingStage.complete.value());
        PreferencesUtil.Migrations.setMigrationLevel(12);   // data of a version before the shares migration
        OtherPhone friend = OtherPhone.signUp("+14155550273", "Asha");
        JSONObject reported = friend.reportPhotos("2024-03-04T09:00:00Z", 2);
        String albumId = reported.getJSONArray("albums").getJSONObject(0).getString("id");
        friend.share(reported, me);
        server.clearCalls();

        assertEquals(TimelineActivity.class.getName(), launch().getComponent().getClassName());
        assertTrue(exists(com.brivora.shoto.models.Share.class, "AlbumId = ? AND UserId = ? AND OtherId = ? AND Status = ?",
                albumId, friend.userId, me, "active"));
        assertEquals("filter%5B%5D=shares&v3=true", server.callsTo(me + "/data/all.json").get(0).query);
        assertFalse(PreferencesUtil.Migrations.requiresAPIMigration());
    }
}
