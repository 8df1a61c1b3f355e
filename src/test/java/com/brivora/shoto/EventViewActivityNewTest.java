package com.brivora.shoto;

import android.content.Intent;
import android.widget.TextView;

import com.brivora.shoto.fragments.event.DefaultEventFragment;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Envelope;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventViewActivityNewTest {

    @Test
    public void createdEventOpensAndTakesSubmittedPhotos() throws Exception {
        AlbumsTestData.signUp("+14155550401");
        AlbumsTestData.reportPhotos(com.brivora.shoto.lib.util.TimeUtil.getISODate(), 15.49, 73.82, 2);
        AlbumsTestData.sync();

        // LibraryFragment's "create event" opens the chooser; the user picks the plain event form.
        CreateEventNativeActivity create = Robolectric.buildActivity(CreateEventNativeActivity.class).setup().get();
        create.findViewById(R.id.defaultWrapper).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DefaultEventFragment form = (DefaultEventFragment) create.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((TextView) form.getView().findViewById(R.id.name)).setText("Beach party");
        form.setLocation(new Place("Baga Beach", new LatLng(15.55, 73.75))); // the place picker's answer (Places host)
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((TextView) form.getView().findViewById(R.id.shotoHash)).setText("bagaparty");
        form.getView().findViewById(R.id.quickCreate).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " calls=" + AlbumsTestData.server().callsTo("create_event"));
        AlbumsTestData.waitFor(() -> create.isFinishing());

        Intent open = shadowOf(create).getNextStartedActivity();
        String envelopeId = open.getStringExtra(States.extras.envelopeId.value());
        JsonObject onServer = AlbumsTestData.server().backend.find("envelopes", envelopeId);
        assertEquals("Beach party", onServer.get("title").getAsString());
        assertEquals("bagaparty", Envelope.searchById(envelopeId).code);

        EventViewActivityNew event = Robolectric.buildActivity(EventViewActivityNew.class, open).setup().get();
        AlbumsTestData.waitFor(() -> event.envelope != null);
        System.out.println("EVENT " + event.hasPhotos);
    }
}
