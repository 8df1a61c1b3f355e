package com.brivora.shoto;

import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.brivora.shoto.fragments.event.DefaultEventFragment;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Envelope;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventViewActivityNewTest {

    @Test
    public void createdEventOpensAndTakesSubmittedPhotos() throws Exception {
        AlbumsTestData.signUp("+14155550401");

        // LibraryFragment's "create event" opens the chooser; the user picks the plain event form.
        CreateEventNativeActivity create = Robolectric.buildActivity(CreateEventNativeActivity.class).setup().get();
        create.findViewById(R.id.defaultWrapper).performClick();
        idle();
        DefaultEventFragment form = (DefaultEventFragment) create.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((TextView) form.getView().findViewById(R.id.name)).setText("Beach party");
        form.setLocation(new Place("Baga Beach", new LatLng(15.55, 73.75))); // the place picker's answer (Places host)
        idle();
        ((TextView) form.getView().findViewById(R.id.shotoHash)).setText("bagaparty");
        form.getView().findViewById(R.id.quickCreate).performClick();
        AlbumsTestData.waitFor(create::isFinishing);
        Intent open = shadowOf(create).getNextStartedActivity();
        String envelopeId = open.getStringExtra(States.extras.envelopeId.value());
        assertEquals("Beach party", AlbumsTestData.server().backend.find("envelopes", envelopeId).get("title").getAsString());

        // Photos taken at the party, while it is on.
        JSONObject taken = AlbumsTestData.reportPhotos(TimeUtil.getISODate(), 15.55, 73.75, 2);
        AlbumsTestData.sync();
        EventViewActivityNew event = Robolectric.buildActivity(EventViewActivityNew.class, open).setup().get();
        AlbumsTestData.waitFor(() -> event.envelope != null && event.hasPhotos);

        shadowOf(event).clickMenuItem(R.id.submit_photos);
        Dialog submit = ShadowDialog.getLatestDialog();
        AlbumsTestData.waitFor(() -> "SUBMIT 2".equals(AlbumsTestData.texts(submit.findViewById(R.id.spinnerButton))));
        submit.findViewById(R.id.spinnerButton).performClick();
        AlbumsTestData.waitFor(() -> AlbumsTestData.server().backend.find("envelopes", envelopeId).getAsJsonArray("photo_ids").size() == 2);
        AlbumsTestData.waitFor(() -> !submit.isShowing());

        // Edit takes them out again.
        event.findViewById(R.id.editAlbum).performClick();
        Dialog remove = ShadowDialog.getLatestDialog();
        AlbumsTestData.waitFor(() -> "REMOVE 2 PHOTOS".equals(AlbumsTestData.texts(remove.findViewById(R.id.spinnerButton))));
        remove.findViewById(R.id.spinnerButton).performClick();
        AlbumsTestData.waitFor(() -> AlbumsTestData.server().backend.find("envelopes", envelopeId).getAsJsonArray("photo_ids").size() == 0);
        assertEquals(0, Envelope.searchById(envelopeId).getPhotoIdList().size());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
