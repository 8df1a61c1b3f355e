package com.brivora.shoto;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.notifications.ShotoNotificationOpenedHandler;
import com.brivora.shoto.lib.util.Base62Util;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.views.dialogs.sharing.FriendShareDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links and push taps reach RoutingActivity, which opens each link's screen with the extras that screen reads. */
@RunWith(RobolectricTestRunner.class)
public class RoutingActivityTest {
    private Intent started;

    @Test
    public void eachLinkHostAndPushTapOpensItsScreen() throws Exception {
        PhoneMedia.pauseFrames();
        AlbumsTestData.signUp("+14155550371");
        PreferencesUtil.setOnboardingState(States.onboardingStage.complete.value());
        String albumId = AlbumsTestData.reportPhotos("2024-05-01T10:00:00Z", 15.5, 73.8, 3).getJSONArray("albums").getJSONObject(0).getString("id");
        AlbumsTestData.sync();
        Trip trip = new Trip();
        trip.tripId = "5f0c";
        trip.save();
        OtherPhone ravi = OtherPhone.befriend("+14155550372", "Ravi");
        Friend friend = ravi.friend();
        OtherPhone host = OtherPhone.signUp("+14155550373", "Mira");
        host.call("POST", "api/web/e/create_event.json", new JSONObject().put("title", "Beach day").put("invite_code", "BEACH1"));

        assertEquals(AlbumViewActivityNew.class, link("shoto://a/" + Base62Util.fromString(albumId)));
        assertEquals(albumId, started.getStringExtra(States.extras.albumId.value()));
        assertEquals(AlbumViewActivityNew.class, link("shoto://a/" + Base62Util.fromString(albumId) + "/request"));
        assertTrue(started.getBooleanExtra(States.extras.deeplinkRequest.value(), false));
        // A request link to an album this phone doesn't hold yet goes on through its invite (unknown here: the timeline).
        assertEquals(TimelineActivity.class, link("shoto://a/" + Base62Util.fromString("5f0d") + "/request"));
        assertEquals(TripViewActivityNew.class, link("shoto://a/" + Base62Util.fromString(trip.tripId) + "/share"));
        assertTrue(started.getBooleanExtra(States.extras.deeplinkShare.value(), false));
        assertEquals(TripViewActivityNew.class, link("shoto://t/" + Base62Util.fromString(trip.tripId)));
        assertEquals(trip.tripId, started.getStringExtra(States.extras.tripId.value()));
        assertEquals(UserProfileViewActivity.class, link("shoto://f/" + Base62Util.fromString(friend.otherId)));
        assertEquals(friend.friendId, started.getStringExtra(States.extras.friendId.value()));
        // An event this phone doesn't know joins through the server.
        assertEquals(EventViewActivityNew.class, link("shoto://e/BEACH1"));
        assertTrue(StandInServer.shared().callsTo("/envelopes/join").size() > 0);
        assertNotNull(started.getStringExtra(States.extras.envelopeId.value()));
        assertEquals(SettingsActivity.class, link("shoto://enable_backup"));
        assertTrue(started.getBooleanExtra(States.extras.enable_backup.value(), false));
        assertEquals(TimelineActivity.class, link("shoto://import_photos"));
        assertTrue(started.getBooleanExtra(States.extras.import_photos.value(), false));
        assertTrue(started.getBooleanExtra(States.extras.push.value(), false));
        assertEquals(SettingsActivity.class, link("shoto://open/settings"));
        assertEquals(CreateEventNativeActivity.class, link("shoto://open/create_event"));
        for (String view : new String[]{"album_match", "timeline", "friends", "profile", "events", "attend_event", "invite"}) {
            assertEquals(TimelineActivity.class, link("shoto://open/" + view));
            assertEquals(view, started.getStringExtra("view"));
        }
        // A notification code this phone and the server don't know falls back to the timeline.
        assertEquals(TimelineActivity.class, link("shoto://n/zz99"));
        // Ravi asks the user for photos: the tap on that push offers the share with Ravi.
        StandInServer server = StandInServer.shared();
        String me = Constants.user_id();
        ravi.call("POST", "api/v2/users/" + ravi.userId + "/requests/friend.json", new JSONObject().put("friend_id", server.backend.list("friends").stream()
                .filter(f -> ravi.userId.equals(f.get("user_id").getAsString()) && me.equals(f.get("other_id").getAsString())).findFirst().get().get("id").getAsString()));
        String asked = server.backend.list("notifications").stream().filter(n -> me.equals(n.get("user_id").getAsString())
                && "photos_request".equals(n.get("kind").getAsString())).findFirst().get().get("code").getAsString();
        Robolectric.buildActivity(RoutingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("shoto://n/" + asked))
                .setClass(RuntimeEnvironment.getApplication(), RoutingActivity.class)).setup();
        PhoneMedia.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FriendShareDialog);
        assertEquals(friend.friendId, ReflectionHelpers.<Friend>getField(ShadowDialog.getLatestDialog(), "friend").friendId);

        // A push tap carries its route in extras.
        Intent tap = ShotoNotificationOpenedHandler.getIntent("See the photos",
                new JSONObject().put("dlink", "web").put("url", "http://127.0.0.1/x"));
        assertEquals(WebViewActivity.class, route(tap));
        assertEquals("http://127.0.0.1/x", started.getStringExtra("url"));
        // A feed card's link (forcedParse) opens its screen, and not the splash as well.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertEquals(SettingsActivity.class, route(new Intent(Intent.ACTION_VIEW, Uri.parse("shoto://open/settings")).putExtra("forcedParse", true)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Back from the opened screen doesn't come back to "Please wait…": the system finishes a noHistory screen once
        // the screen it opened covers it. Robolectric keeps no task, so this reads the flag the system acts on.
        assertTrue((RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(new ComponentName(
                RuntimeEnvironment.getApplication(), RoutingActivity.class), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }

    @Test
    public void beforeOnboardingALinkGoesToTheSplash() throws Exception {
        PhoneMedia.pauseFrames();
        assertEquals(MainActivity.class, link("shoto://e/BEACH1"));
        assertEquals(Uri.parse("shoto://e/BEACH1"), started.getData());
    }

    private Class<?> link(String uri) throws Exception {
        return route(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** Starts RoutingActivity with the intent as the system does and returns the screen it opens. */
    private Class<?> route(Intent intent) throws Exception {
        intent.setClass(RuntimeEnvironment.getApplication(), RoutingActivity.class);
        Robolectric.buildActivity(RoutingActivity.class, intent).setup();
        started = null;
        PhoneMedia.waitFor(() -> {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started != null;
        });
        return Class.forName(started.getComponent().getClassName());
    }
}
