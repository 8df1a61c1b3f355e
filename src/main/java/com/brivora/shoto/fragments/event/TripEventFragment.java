/*
 * Extends the default event form with a trip details page that holds two tappable location labels,
 * one for the start and one for the end of the trip. Tapping a label records it as the active one
 * and opens the location picker. The chosen place comes back through setLocation, which stores its
 * coordinates in the matching LatLng field and posts its name onto the active label. While the
 * details page is showing, validateDetails requires text on both labels before the base check
 * runs. In that state getEventInfoParams also adds one JSON object for each endpoint, built from
 * the shared start and end dates and the stored coordinates.
 */
package com.brivora.shoto.fragments.event;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.views.textViews.BaseTextView;

import org.json.JSONObject;

public class TripEventFragment
        extends DefaultEventFragment {

    BaseTextView fromLocation;
    BaseTextView toLocation;

    /**
     * Label that the next picked place belongs to. The click listeners set it before the picker
     * opens, and setLocation reads it to decide which coordinates and which text to update.
     */
    BaseTextView activeLocation;

    /**
     * Coordinates of the chosen endpoints, kept apart from the label text. Each stays null until a
     * place that has coordinates is picked for its label.
     */
    LatLng fromLocationLatLng;
    LatLng toLocationLatLng;

    @Override
    protected void setStatusBarColor() {
        colorScheme = Util.getColor(R.color.app_green);
    }

    @Override
    protected void setupViews(ViewGroup container) {
        // Base setup runs first, then the two trip labels are looked up in the same container.
        super.setupViews(container);

        fromLocation = container.findViewById(R.id.locationTripFrom);
        toLocation = container.findViewById(R.id.locationTripTo);

        fromLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The active label is set before the picker opens, so the returned place lands on
                // the label that was tapped.
                activeLocation = fromLocation;
                openLocationPicker();
            }
        });

        toLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeLocation = toLocation;
                openLocationPicker();
            }
        });
    }

    @Override
    protected void setTitle() {
        BaseTextView title = rootView.findViewById(R.id.title);
        title.setText(Util.getString(R.string.new_trip_event));
        title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shoto_icon_create_event_trip_small, 0, 0, 0);
    }

    @Override
    protected void showDetailsPage(boolean show) {
        super.showDetailsPage(show);
        // INVISIBLE hides the trip page but keeps its layout space, unlike GONE.
        rootView.findViewById(R.id.tripDetailPage).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setLocation(final Place place) {
        super.setLocation(place);

        // Base handling always runs; the trip fields change only while the details page is showing
        // and a place was returned.
        if (isDetailsPageShowing && place != null) {
            LatLng latLng = place.getLatLng();

            // A place without coordinates can't fill an endpoint, so only a toast is posted and
            // neither the coordinates nor the label text change.
            if (latLng == null) {
                ThreadUtil.postToUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ToastUtil.makeShortToast(Util.getString(R.string.create_event_location_fetching_error_message));
                    }
                });

                return;
            }

            // Any active label other than fromLocation routes the coordinates to toLocationLatLng.
            if (activeLocation == fromLocation) {
                fromLocationLatLng = latLng;
            } else {
                toLocationLatLng = latLng;
            }

            final CharSequence loc_name = place.getName();

            // The label text is changed on the UI thread, so it may appear after setLocation has
            // returned.
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    activeLocation.setText(loc_name);
                }
            });
        }
    }

    @Override
    protected JSONObject getEventInfoParams() {
        JSONObject res = super.getEventInfoParams();

        // Outside the details page, res carries only the base parameters.
        if(isDetailsPageShowing) {
            try {
                // Both endpoint objects share the event's dates and the fixed limit, radius, name
                // and external_id values, and differ only in lat and lng. For example, a start
                // picked at (1.5, 2.5) yields tripFromLocation with lat 1.5, lng 2.5 and radius
                // 300.
                JSONObject fromLoc = new JSONObject();
                fromLoc.put("started_at", startDateVal);
                fromLoc.put("ended_at", endDateVal);
                fromLoc.put("lat", fromLocationLatLng.latitude);
                fromLoc.put("lng", fromLocationLatLng.longitude);
                fromLoc.put("limit", "1000000000000");
                fromLoc.put("radius", 300);
                fromLoc.put("name", "");
                fromLoc.put("external_id", "");
                res.put("tripFromLocation", fromLoc);

                JSONObject toLoc = new JSONObject();
                toLoc.put("started_at", startDateVal);
                toLoc.put("ended_at", endDateVal);
                toLoc.put("lat", toLocationLatLng.latitude);
                toLoc.put("lng", toLocationLatLng.longitude);
                toLoc.put("limit", "1000000000000");
                toLoc.put("radius", 300);
                toLoc.put("name", "");
                toLoc.put("external_id", "");
                res.put("tripToLocation", toLoc);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }

        return res;
    }

    @Override
    protected boolean validateDetails() {
        if (isDetailsPageShowing) {
            // The start label is checked before the end label, and the first empty one stops with
            // its own toast. Base validation runs only when both are filled or the details page is
            // hidden.
            if (TextUtils.isEmpty(fromLocation.getText())) {
                ToastUtil.makeShortToast(Util.getString(R.string.create_event_trip_from_location));
                return false;
            }

            if (TextUtils.isEmpty(toLocation.getText())) {
                ToastUtil.makeShortToast(Util.getString(R.string.create_event_trip_to_location));
                return false;
            }
        }

        return super.validateDetails();
    }

    @Override
    protected String getEventType() {
        return "trip";
    }
}
