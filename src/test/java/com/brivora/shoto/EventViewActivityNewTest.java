package com.brivora.shoto;

import android.content.Intent;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import com.brivora.shoto.fragments.event.DefaultEventFragment;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.EnvelopeUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.workers.EnvelopeFetchByIdsWorker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventViewActivityNewTest {

    @Test
    public void createdEventOpensAndTakesSubmittedPhotos() throws Exception {
        AlbumsTestData.signUp("+14155550901");

        // LibraryFragment's "create event" opens the chooser; the user picks the plain event form.
        ActivityController<CreateEventNativeActivity> host = Robolectric.buildActivity(CreateEventNativeActivity.class).setup();
        CreateEventNativeActivity create = host.get();
        create.findViewById(R.id.defaultWrapper).performClick();
        idle();
        DefaultEventFragment form = (DefaultEventFragment) create.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((TextView) form.getView().findViewById(R.id.name)).setText("Beach party");
        ((TextView) form.getView().findViewById(R.id.shotoHash)).setText("bagaparty");
        form.getView().findViewById(R.id.quickCreate).performClick();
        assertEquals("Please enter a location", ShadowToast.getTextOfLatestToast()); // nothing is sent without a place
        form.setLocation(new Place("Baga Beach", new LatLng(15.55, 73.75))); // the place picker's answer (Places host)
        idle();
        form.getView().findViewById(R.id.quickCreate).performClick();
        AlbumsTestData.waitFor(create::isFinishing);
        Intent open = shadowOf(create).getNextStartedActivity();
        String envelopeId = open.getStringExtra(States.extras.envelopeId.value());
        assertEquals("Beach party", AlbumsTestData.server().backend.find("envelopes", envelopeId).get("title").getAsString());

        // Photos taken at the party, while it is on.
        JSONObject taken = AlbumsTestData.reportPhotos(TimeUtil.getISODate(), 15.55, 73.75, 2);
        AlbumsTestData.sync();
        ActivityController<EventViewActivityNew> screen = Robolectric.buildActivity(EventViewActivityNew.class, open).setup();
        EventViewActivityNew event = screen.get();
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
        AlbumsTestData.waitFor(() -> Envelope.searchById(envelopeId).getPhotoIdList().isEmpty()); // saved after the server answers

        // Invite a friend: the cover's members line opens the members dialog, whose "add" opens the chooser.
        OtherPhone mira = OtherPhone.befriend("+14155550403", "Mira");
        event.findViewById(R.id.membersText).performClick();
        Dialog members = ShadowDialog.getLatestDialog();
        AlbumsTestData.waitFor(() -> members.findViewById(R.id.addMember).getVisibility() == View.VISIBLE);
        members.findViewById(R.id.addMember).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        RecyclerView people = chooser.findViewById(R.id.rv_all);
        AlbumsTestData.waitFor(() -> AlbumsTestData.texts(people).contains("Mira"));
        for (int k = 0; k < people.getChildCount(); k++) if (AlbumsTestData.texts(people.getChildAt(k)).contains("Mira")) people.getChildAt(k).performClick();
        chooser.findViewById(R.id.btn_share).performClick();
        AlbumsTestData.waitFor(() -> ShadowToast.showedToast("Invite sent"));
        assertTrue(AlbumsTestData.server().backend.list("notifications").stream().anyMatch(n -> mira.userId.equals(n.get("user_id").getAsString())
                && "invite_to_envelope".equals(n.get("kind").getAsString()) && envelopeId.equals(n.get("target_id").getAsString())));
        screen.pause().stop().destroy();
        host.pause().stop().destroy();
    }

    @Test
    public void friendsEventIsJoinedByItsCodeAndItsPhotosDownloaded() throws Exception {
        // A friend's phone made the event and put a photo in it.
        AlbumsTestData.OtherPhone ravi = new AlbumsTestData.OtherPhone("+14155550499");
        long now = System.currentTimeMillis();
        JSONObject location = new JSONObject().put("started_at", TimeUtil.getISODate(now - 3600_000L)).put("ended_at", TimeUtil.getISODate(now + 3600_000L))
                .put("lat", 12.9).put("lng", 77.6).put("radius", 300).put("limit", "1000000000000");
        String envelopeId = new JSONObject(ravi.call("POST", "web/e/create_event.json", new JSONObject().put("title", "Ravi weds")
                .put("invite_code", "raviweds").put("locations", new JSONArray().put(location)))).getString("id");
        JSONObject taken = new JSONObject(ravi.call("POST", "{user}/data/assets.json", new JSONObject().put("photos", new JSONArray()
                .put(new JSONObject().put("sa", TimeUtil.getISODate()).put("i", 1).put("b", 900).put("loc", new JSONArray("[77.6,12.9]"))))));
        String photoId = taken.getJSONArray("photos").getJSONObject(0).getString("id");
        ravi.call("POST", "{user}/envelope_submissions.json", new JSONObject().put("envelope_id", envelopeId).put("photo_ids", new JSONArray().put(photoId)));

        AlbumsTestData.signUp("+14155550902");
        ActivityController<CreateEventNativeActivity> library = Robolectric.buildActivity(CreateEventNativeActivity.class).setup();
        CreateEventNativeActivity host = library.get();
        // The library's "join event" dialog (SharedAlbumsAdapter); a mistyped code first.
        EnvelopeUtil.showEnvelopeJoinDialog(host, null, null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.eventCode)).setText("raviwed");
        ShadowDialog.getLatestDialog().findViewById(R.id.joinButton).performClick();
        AlbumsTestData.waitFor(() -> "No event matches this code".equals(ShadowToast.getTextOfLatestToast()));
        EnvelopeUtil.showEnvelopeJoinDialog(host, null, null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.eventCode)).setText("raviweds");
        ShadowDialog.getLatestDialog().findViewById(R.id.joinButton).performClick();
        AlbumsTestData.waitFor(() -> Envelope.searchById(envelopeId) != null);
        AlbumsTestData.waitFor(() -> "You joined Ravi weds".equals(ShadowToast.getTextOfLatestToast())); // the toast follows the stored row
        assertEquals("Anonymous", PreferencesUtil.getTemporaryEventFriend(ravi.userId).name); // Ravi has no name: the members line (EventCoverView) must not read "You & null"

        ActivityController<EventViewActivityNew> screen = Robolectric.buildActivity(EventViewActivityNew.class, new Intent(host, EventViewActivityNew.class)
                .putExtra(States.extras.envelopeId.value(), envelopeId)).setup();
        EventViewActivityNew event = screen.get();
        AlbumsTestData.waitFor(() -> event.assetsData.size() == 1);
        event.findViewById(R.id.download).performClick();
        AlbumsTestData.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Download all photos");
        AlbumsTestData.waitFor(() -> AlbumsTestData.server().callsTo("/downloads").stream().anyMatch(call -> call.body.contains(photoId)));

        // The live event counts down to its end on the cover, once a minute.
        TextView countdown = event.coverView.getTimerView().findViewById(R.id.tvTimer);
        assertEquals("00:00:59", countdown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals("00:00:29", countdown.getText().toString());

        // Ravi adds a photo while the screen is open: the screen's poll shows the live banner, whose tap loads it.
        JSONObject more = new JSONObject(ravi.call("POST", "{user}/data/assets.json", new JSONObject().put("photos", new JSONArray()
                .put(new JSONObject().put("sa", TimeUtil.getISODate()).put("i", 2).put("b", 900).put("loc", new JSONArray("[77.6,12.9]"))))));
        ravi.call("POST", "{user}/envelope_submissions.json", new JSONObject().put("envelope_id", envelopeId)
                .put("photo_ids", new JSONArray().put(more.getJSONArray("photos").getJSONObject(0).getString("id"))));
        HighPriorityQueue.getInstance().enqueueTask(new EnvelopeFetchByIdsWorker(Collections.singleton(envelopeId))); // the 20 s poll
        TextView banner = event.findViewById(R.id.newAssetsText);
        AlbumsTestData.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("1 new photos", banner.getText().toString());
        banner.performClick();
        AlbumsTestData.waitFor(() -> event.assetsData.size() == 2);
        screen.pause().stop().destroy();
        library.pause().stop().destroy();
    }

    @Test
    public void videoAddedToAJoinedEventIsLoadedFromTheBanner() throws Exception {
        // A friend's event with his photo, joined here; the photo is loaded when the event opens.
        AlbumsTestData.OtherPhone ravi = new AlbumsTestData.OtherPhone("+14155550497");
        JSONObject location = new JSONObject().put("started_at", TimeUtil.getISODate(System.currentTimeMillis() - 3600_000L))
                .put("ended_at", TimeUtil.getISODate(System.currentTimeMillis() + 3600_000L)).put("lat", 12.9).put("lng", 77.6).put("radius", 300);
        String envelopeId = new JSONObject(ravi.call("POST", "web/e/create_event.json", new JSONObject().put("title", "Ravi turns 30")
                .put("invite_code", "ravi30").put("locations", new JSONArray().put(location)))).getString("id");
        JSONObject photo = new JSONObject(ravi.call("POST", "{user}/data/assets.json", new JSONObject().put("photos", new JSONArray()
                .put(new JSONObject().put("sa", TimeUtil.getISODate()).put("i", 1).put("b", 900).put("loc", new JSONArray("[77.6,12.9]"))))));
        ravi.call("POST", "{user}/envelope_submissions.json", new JSONObject().put("envelope_id", envelopeId)
                .put("photo_ids", new JSONArray().put(photo.getJSONArray("photos").getJSONObject(0).getString("id"))));
        AlbumsTestData.signUp("+14155550404");
        ActivityController<CreateEventNativeActivity> library = Robolectric.buildActivity(CreateEventNativeActivity.class).setup();
        EnvelopeUtil.showEnvelopeJoinDialog(library.get(), null, null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.eventCode)).setText("ravi30");
        ShadowDialog.getLatestDialog().findViewById(R.id.joinButton).performClick();
        AlbumsTestData.waitFor(() -> Envelope.searchById(envelopeId) != null);
        ActivityController<EventViewActivityNew> screen = Robolectric.buildActivity(EventViewActivityNew.class, new Intent(library.get(), EventViewActivityNew.class)
                .putExtra(States.extras.envelopeId.value(), envelopeId)).setup();
        EventViewActivityNew event = screen.get();
        AlbumsTestData.waitFor(() -> event.assetsData.size() == 1);

        // Ravi adds a video: the poll shows the live banner, whose tap loads the video too.
        JSONObject video = new JSONObject(ravi.call("POST", "{user}/data/assets.json", new JSONObject().put("videos", new JSONArray()
                .put(new JSONObject().put("sa", TimeUtil.getISODate()).put("i", 2).put("b", 900).put("loc", new JSONArray("[77.6,12.9]"))))));
        ravi.call("POST", "{user}/envelope_submissions.json", new JSONObject().put("envelope_id", envelopeId)
                .put("video_ids", new JSONArray().put(video.getJSONArray("videos").getJSONObject(0).getString("id"))));
        HighPriorityQueue.getInstance().enqueueTask(new EnvelopeFetchByIdsWorker(Collections.singleton(envelopeId)));
        TextView banner = event.findViewById(R.id.newAssetsText);
        AlbumsTestData.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        AlbumsTestData.waitFor(() -> event.assetsData.size() == 2);
        screen.pause().stop().destroy();
        library.pause().stop().destroy();
    }

    @Test
    public void friendWhoMadeTheEventAndPostedInItIsNamedOnceAmongItsMembers() throws Exception {
        AlbumsTestData.signUp("+14155550903");
        OtherPhone ravi = OtherPhone.befriend("+14155550904", "Ravi");
        long now = System.currentTimeMillis();
        JSONObject location = new JSONObject().put("started_at", TimeUtil.getISODate(now - 3600_000L)).put("ended_at", TimeUtil.getISODate(now + 3600_000L))
                .put("lat", 12.9).put("lng", 77.6).put("radius", 300).put("limit", "1000000000000");
        String envelopeId = ravi.call("POST", "api/web/e/create_event.json", new JSONObject().put("title", "Ravi's party")
                .put("invite_code", "ravisparty").put("locations", new JSONArray().put(location))).getString("id");
        JSONObject taken = ravi.call("POST", "api/v2/users/" + ravi.userId + "/data/assets.json", new JSONObject().put("photos", new JSONArray()
                .put(new JSONObject().put("sa", TimeUtil.getISODate()).put("i", 1).put("b", 900).put("loc", new JSONArray("[77.6,12.9]")))));
        ravi.call("POST", "api/v2/users/" + ravi.userId + "/envelope_submissions.json", new JSONObject().put("envelope_id", envelopeId)
                .put("photo_ids", new JSONArray().put(taken.getJSONArray("photos").getJSONObject(0).getString("id"))));

        ActivityController<CreateEventNativeActivity> library = Robolectric.buildActivity(CreateEventNativeActivity.class).setup();
        EnvelopeUtil.showEnvelopeJoinDialog(library.get(), null, null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.eventCode)).setText("ravisparty");
        ShadowDialog.getLatestDialog().findViewById(R.id.joinButton).performClick();
        AlbumsTestData.waitFor(() -> Envelope.searchById(envelopeId) != null);

        // Ravi is both an invited friend and the photographer: the cover's members line names him once.
        ActivityController<EventViewActivityNew> screen = Robolectric.buildActivity(EventViewActivityNew.class, new Intent(library.get(), EventViewActivityNew.class)
                .putExtra(States.extras.envelopeId.value(), envelopeId)).setup();
        EventViewActivityNew event = screen.get();
        TextView members = event.findViewById(R.id.membersText);
        AlbumsTestData.waitFor(() -> event.assetsData.size() == 1 && members.getText().toString().contains("Ravi"));
        assertEquals("You & Ravi", members.getText().toString());
        screen.pause().stop().destroy();
        library.pause().stop().destroy();
    }

    @Test
    public void eventNotYetStoredOnThePhoneIsFetchedAndShown() throws Exception {
        AlbumsTestData.OtherPhone ravi = new AlbumsTestData.OtherPhone("+14155550498");
        JSONObject location = new JSONObject().put("started_at", TimeUtil.getISODate(System.currentTimeMillis() - 3600_000L))
                .put("ended_at", TimeUtil.getISODate(System.currentTimeMillis() + 3600_000L)).put("lat", 12.9).put("lng", 77.6).put("radius", 300);
        String envelopeId = new JSONObject(ravi.call("POST", "web/e/create_event.json", new JSONObject().put("title", "Ravi weds")
                .put("locations", new JSONArray().put(location)))).getString("id");
        AlbumsTestData.signUp("+14155550403");
        // Opened (a push, a link) before any sync stored the event here.
        ActivityController<EventViewActivityNew> screen = Robolectric.buildActivity(EventViewActivityNew.class, new Intent(RuntimeEnvironment.getApplication(),
                EventViewActivityNew.class).putExtra(States.extras.envelopeId.value(), envelopeId)).setup();
        EventViewActivityNew event = screen.get();
        AlbumsTestData.waitFor(() -> event.envelope != null && event.findViewById(R.id.loadingScreen).getVisibility() == View.GONE);
        screen.pause().stop().destroy();
    }

    @Test
    public void startPickedAtNoonShowsNoon() {
        ActivityController<CreateEventNativeActivity> host = Robolectric.buildActivity(CreateEventNativeActivity.class).setup();
        host.get().findViewById(R.id.defaultWrapper).performClick();
        idle();
        View form = host.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        form.findViewById(R.id.startDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 5, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(12, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Sat, 20/06/26, 12:30 PM", ((TextView) form.findViewById(R.id.startDate)).getText().toString());
        host.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
