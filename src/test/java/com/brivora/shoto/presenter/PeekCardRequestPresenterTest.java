package com.brivora.shoto.presenter;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.activeandroid.query.Select;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.AlbumsTestData;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Job;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.brivora.shoto.ShareTestData.settle;
import static com.brivora.shoto.ShareTestData.shot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class PeekCardRequestPresenterTest {
    private static final long DAY = 24 * 3600_000L, T0 = 1_700_000_000_000L;

    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void askingAFriendForTripPhotosSendsTheRequestAndSharesMine() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550621");
        OtherPhone jo = OtherPhone.befriend("+14155550622", "Jo");
        PhoneMedia.add("DCIM/Camera/trek1.jpg", 20_000, T0, 32.24, 77.19);
        PhoneMedia.add("DCIM/Camera/trek2.jpg", 20_000, T0 + DAY, 32.25, 77.18);
        new PhotoCreatorWorker().run();
        // The first scan's end: the server groups the located days into a trip.
        SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/onboarding/complete")), new RequestParams());
        AlbumsTestData.sync();
        Trip trip = new Select().from(Trip.class).executeSingle();
        ActivityController<TripViewActivityNew> screen = Robolectric.buildActivity(TripViewActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), TripViewActivityNew.class).putExtra(States.extras.tripId.value(), trip.tripId)).setup();

        // What a peek card's "get photos" does: the trip's photos, Jo chosen; the user taps done.
        List<AssetInterface> photos = new ArrayList<>(new TripGroupDecorator(trip).photos());
        new PeekCardRequestPresenter(trip, jo.friend(), photos, States.notificationType.friendTravellingRequested.value())
                .openComposeWindow(screen.get(), trip, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        settle(() -> dialog.findViewById(R.id.doneButton).getVisibility() == View.VISIBLE && dialog.findViewById(R.id.doneButton).getWidth() > 0);
        shot(dialog.getWindow().getDecorView(), "ask-for-trip-photos");
        dialog.findViewById(R.id.doneButton).performClick();
        settle(() -> new Select().from(Notification.class).where("Kind = ? AND TargetId = ?", "requested_photos", trip.tripId).exists()
                && !server.callsTo("/share_trip").isEmpty() && !server.callsTo("/shares/send_share_notifications").isEmpty()
                && !new Select().from(Job.class).exists());

        JsonObject asked = server.callsTo("/requests/bulk").get(0).json().getAsJsonObject();
        assertEquals("[\"" + jo.userId + "\"]", asked.getAsJsonObject("trips").getAsJsonObject(trip.tripId).get("other_ids").toString());
        assertNotNull(Trip.searchById(trip.tripId).requestedAt);
        screen.pause().stop().destroy();
    }
}
