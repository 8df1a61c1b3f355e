/*
 * Builds the trip milestone feed card, where each of the three cover images opens one trip from
 * the notification's trip list. A card tap and a button tap both post an event to open places, and
 * a card tap also logs a viewed event.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.OpenPlacesEvent;
import com.brivora.shoto.models.Trip;

import java.util.ArrayList;
import java.util.List;

public class FeedTripMileStone extends FeedElementAlbumInvite {

    /**
     * Replaced on each setCoverDetails call. The listeners read it at tap time, so they always use
     * the latest bound trips.
     */
    List<Trip> trips = new ArrayList<>();

    protected FeedTripMileStone(View rootView) {
        super(rootView);
    }

    public static FeedTripMileStone init(Context context) {
        return new FeedTripMileStone(LayoutInflater.from(context).inflate(R.layout.list_item_feed_trip_milestone, null));
    }

    @Override
    protected void setCoverDetails() {
        super.setCoverDetails();
        trips = notification.getTrips();
        // Image n opens trips.get(n-1), so all three images work only when the notification
        // carries at least three trips.
        getCoverView().getCoverViewImage1().setOnClickListener(view -> {
            openTrip(trips.get(0).tripId);
        });
        getCoverView().getCoverViewImage2().setOnClickListener(view -> {
            openTrip(trips.get(1).tripId);
        });
        getCoverView().getCoverViewImage3().setOnClickListener(view -> {
            openTrip(trips.get(2).tripId);
        });
    }

    private void openTrip(String tripId) {
        Intent intent = new Intent(itemView.getContext(), TripViewActivityNew.class);
        Bundle bundle = new Bundle();
        // The notification's subject id is sent as the user id, alongside the tapped trip's id.
        bundle.putString(States.extras.userId.value(), notification.subjectId);
        bundle.putString(States.extras.tripId.value(), tripId);
        intent.putExtras(bundle);
        itemView.getContext().startActivity(intent);
    }

    @Override
    public void handleClick() {
        // The card tap reuses the button's places navigation and then logs the viewed event.
        handleButtonClick();
        sendCardClickAnalytics();
    }

    private void sendCardClickAnalytics() {
        AnalyticsLib.track("MilestoneFirstShare_viewed");
    }

    @Override
    protected void handleButtonClick() {
        EventBus.getDefault().post(new OpenPlacesEvent());
    }
}
