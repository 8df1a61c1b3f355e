/*
 * Events variant of the album all-photos screen, using its own layout that adds an empty-state
 * text view. When an EnvelopeEmptyStateEvent arrives, it picks a message from the event's
 * started/ended flags. For a live event it shows that message and leaves the list visible; for an
 * ended or not-yet-started event it shows the message and hides the list. The not-started branch
 * reads the envelope's start time, so setEnvelope must have been called before such an event
 * arrives.
 */
package com.brivora.shoto.fragments;

import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.events.allphotos.EnvelopeEmptyStateEvent;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.pojo.EnvelopeModelState;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlbumAllPhotosEventsFragment extends AlbumAllPhotosFragment {
    BaseTextView tvEmpty;
    Envelope envelope;

    @Override
    protected void inflateViews() {
        // The parent's inflation runs first, then tv_empty is looked up in rootView.
        super.inflateViews();
        tvEmpty = rootView.findViewById(R.id.tv_empty);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_all_photos_events;
    }

    /**
     * Shows either the empty text or the list, never both; the null checks let this run before the
     * views are inflated.
     */
    public void toggleEmptyView(boolean show) {
        if (tvEmpty != null) {
            tvEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public void onEvent(EnvelopeEmptyStateEvent event) {
        // Events that arrive before inflation are dropped without changing any view.
        if (tvEmpty == null) {
            return;
        }
        EnvelopeModelState model = event.getEnvelopeModelState();
        // Live event: the text depends on whether the user has clicked a photo since it started,
        // and the list's visibility is left as it is.
        if (model.isEventStarted() && !model.isEventEnded()) {
            if (model.isHaveClickedAnyPhotoAfterEventHasStarted()) {
                tvEmpty.setText(Util.getString(R.string.click_new_photos_to_submit_in_this_event));
            } else {
                tvEmpty.setText(Util.getString(R.string.be_the_first_one_to_add_photos_to_the_event));
            }
            tvEmpty.setVisibility(View.VISIBLE);

        } else if (model.isEventEnded()) {
            // Reached only when the event has ended, whether or not it is flagged as started.
            tvEmpty.setText(Util.getString(R.string.event_has_ended));
            tvEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

        } else {
            // Neither started nor ended, so the scheduled start is shown. This reads
            // envelope.startedAt and needs setEnvelope to have been called.
            int day = TimeUtil.stringToDate(envelope.startedAt).getDate();
            String suffix = Util.getSuffixForDate(day);
            String month = Util.getMonthFromInt(TimeUtil.stringToDate(envelope.startedAt).getMonth());
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(TimeUtil.stringToDate(envelope.startedAt));
            String yearString = String.valueOf(cal.get(Calendar.YEAR));

            // Builds day, suffix, a space, the month name, an apostrophe and the year without its
            // first two characters, so a four-digit year keeps its last two digits.
            String eventDate = day + suffix + " " + month + "'" + yearString.substring(2);
            // Uses the default locale's AM/PM markers; only when they come out as "AM" or "PM" are
            // they rewritten, e.g. "09:30 PM" becomes "09:30 P.M.".
            String eventTime = new SimpleDateFormat("hh:mm a").format(TimeUtil.stringToDate(envelope.startedAt))
                    .replace("AM", "A.M.").replace("PM", "P.M.");

            // The string resource takes the date first and the time second.
            tvEmpty.setText(String.format(Util.getString(R.string.event_not_started_state_text), eventDate, eventTime));
            tvEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }
}
