package com.brivora.shoto.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.AlbumsTestData;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.views.tabItems.HomeTabItem;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.stubs.server.StandInServer;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class FeedPeekRequestTest {
    private ActivityController<TimelineActivity> screen;

    @Before
    public void frames() throws Exception {
        PhoneMedia.framesWithClock();
        StandInServer.shared().clearCalls();
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void friendsTripShowsInTheOutboxAndRequestAsksForItsPhotos() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550641");
        OtherPhone jo = OtherPhone.befriend("+14155550642", "Jo Park");
        // Jo travels: located photos on two days, which Jo's server makes a trip; friends hear of it.
        jo.reportPhotos("2024-06-10T10:00:00.000Z", 2);
        jo.reportPhotos("2024-06-11T10:00:00.000Z", 1);
        jo.call("POST", "api/v2/users/" + jo.userId + "/onboarding/complete.json", new JSONObject());
        String tripId = null;
        for (JsonObject trip : server.backend.list("trips")) if (jo.userId.equals(trip.get("user_id").getAsString())) tripId = trip.get("id").getAsString();
        String trip = tripId;

        // The user opens the Feed tab's notification list: Jo's trip shows with a Request button.
        screen = Robolectric.buildActivity(TimelineActivity.class).setup();
        PhoneMedia.waitFor(() -> ShotoFeedFragmentTest.byType(screen.get(), TimelineFragment.class) != null);
        TimelineFragment timeline = (TimelineFragment) ShotoFeedFragmentTest.byType(screen.get(), TimelineFragment.class);
        HomeTabItem feedTab = (HomeTabItem) timeline.getTabView().getTabItemAtPosition(1);
        feedTab.tabHome.performClick();
        feedTab.tabNotification.performClick();
        PhoneMedia.waitFor(() -> card(screen.get()) != null);
        TextView button = card(screen.get()).findViewById(R.id.actionButton);
        assertEquals("Request", button.getText().toString());
        ShotoFeedFragmentTest.snap(screen.get(), "outbox-peek-card");

        button.performClick();
        PhoneMedia.waitFor(() -> "Requested".equals(button.getText().toString()));
        JsonObject asked = server.callsTo("/requests/peek_request").get(0).json().getAsJsonObject();
        assertEquals(trip, asked.get("trip_id").getAsString());
        assertEquals(jo.userId, asked.get("user_id").getAsString());
        assertTrue(new Select().from(Notification.class).where("Kind = ? AND TargetId = ?", "friend_travelling_requested", trip).exists());
        boolean joAsked = false;
        for (JsonObject note : server.backend.list("notifications")) {
            joAsked |= jo.userId.equals(note.get("user_id").getAsString()) && "photos_request".equals(note.get("kind").getAsString()) && trip.equals(note.get("target_id").getAsString());
        }
        assertTrue(joAsked);
    }

    /** Gus added to an album many times: past the scrolled-by cards, a change of the user's share back to Gus keeps the list. */
    @Test
    public void aShareChangeAfterScrollingPastItsCardsKeepsTheList() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550643");
        String me = Constants.user_id();
        OtherPhone gus = OtherPhone.befriend("+14155550644", "Gus Hale");
        JSONObject reported = gus.reportPhotos("2024-05-01T09:00:00.000Z", 1);
        gus.share(reported, me);
        String albumId = reported.getJSONArray("albums").getJSONObject(0).getString("id");
        String photoId = reported.getJSONArray("photos").getJSONObject(0).getString("id");
        String shareId = null;
        for (JsonObject share : server.backend.list("shares")) if (gus.userId.equals(share.get("user_id").getAsString())) shareId = share.get("id").getAsString();
        // Gus's app tells the user of the album's photos, once each time Gus adds to it.
        for (int i = 0; i < 15; i++) {
            gus.call("POST", "api/v2/users/" + gus.userId + "/shares/send_share_notifications.json", new JSONObject()
                    .put("album_id", albumId).put("share_ids", new JSONArray().put(shareId)).put("photo_ids", new JSONArray().put(photoId)));
        }
        AlbumsTestData.sync();
        // The user's share of the album back to Gus, which the app recommended and Gus asked for.
        Share back = new Share();
        back.shareId = "back" + albumId;
        back.albumId = albumId;
        back.userId = me;
        back.otherId = gus.userId;
        back.createdStatus = States.status.recommended.value();
        back.status = States.status.active.value();
        back.requestedAt = "2024-05-02T10:00:00.000Z";
        back.updatedAt = "2024-05-02T10:00:00.000Z";
        back.recommendedPhotosCount = 1;
        back.recommendedVideosCount = 0;
        back.save();

        // The user opens the notification list and scrolls to its end.
        screen = Robolectric.buildActivity(TimelineActivity.class).setup();
        PhoneMedia.waitFor(() -> ShotoFeedFragmentTest.byType(screen.get(), TimelineFragment.class) != null);
        TimelineFragment timeline = (TimelineFragment) ShotoFeedFragmentTest.byType(screen.get(), TimelineFragment.class);
        HomeTabItem feedTab = (HomeTabItem) timeline.getTabView().getTabItemAtPosition(1);
        feedTab.tabHome.performClick();
        feedTab.tabNotification.performClick();
        PhoneMedia.waitFor(() -> list(screen.get()) != null && list(screen.get()).getChildCount() > 0);
        RecyclerView list = list(screen.get());
        assertEquals(15, list.getAdapter().getItemCount());
        list.scrollToPosition(14);
        PhoneMedia.waitFor(() -> ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() == 14);

        // The share back changes (as a sync of it does); the cards that show it reload.
        Map<String, Object> change = new HashMap<>();
        change.put("recommended_photos_count", 2);
        back.update(change);
        PhoneMedia.waitFor(() -> true);
        Future<?> reloaded = ListElementExecutor.getExecutor().submit(() -> {});
        PhoneMedia.waitFor(reloaded::isDone);
        PhoneMedia.waitFor(() -> true);
        assertEquals(15, list.getAdapter().getItemCount());
    }

    private static RecyclerView list(TimelineActivity activity) {
        OutboxFragment outbox = (OutboxFragment) ShotoFeedFragmentTest.byType(activity, OutboxFragment.class);
        if (outbox == null || outbox.getView() == null) return null;
        return outbox.getView().findViewById(R.id.recyclerView);
    }

    /** The shown outbox card of Jo's travelling. */
    private static View card(TimelineActivity activity) {
        OutboxFragment outbox = (OutboxFragment) ShotoFeedFragmentTest.byType(activity, OutboxFragment.class);
        if (outbox == null || outbox.getView() == null) return null;
        RecyclerView list = outbox.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ShotoFeedFragmentTest.text(list.getChildAt(i)).contains("Jo")) return list.getChildAt(i);
        }
        return null;
    }
}
