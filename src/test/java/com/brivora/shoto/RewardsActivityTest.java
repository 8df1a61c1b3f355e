package com.brivora.shoto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SplitFetchEvent;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.onboarding.OnboardingPermissionsActivity;
import com.brivora.shoto.stubs.server.StandInServer;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RewardsActivityTest {

    @After
    public void close() {
        EditProfileActivityTest.closeAll();
    }

    /** The A/B service's answer (the host's part): the rewards variable, as its fetch hands it to the app. */
    static void splitSays(int showRewards) throws Exception {
        JSONObject variables = new JSONObject().put("number:show_rewards", new JSONObject().put("value", showRewards));
        Split.getInstance().userUpdated(new JSONObject().put("campaigns", new JSONArray().put(new JSONObject()
                .put("name", "rewards").put("title", "Rewards").put("images", new JSONObject())
                .put("buttons", new JSONObject()).put("labels", new JSONObject()).put("variables", variables))));
        EventBus.getDefault().post(new SplitFetchEvent());
    }

    @Test
    public void rewardsOpenOnlyForTheSplitValueAndAnIndianNumberAndJoinAnEventByCode() throws Exception {
        OtherPhone host = OtherPhone.signUp("+14155550701", "Ann Lee");
        host.call("POST", "api/web/e/create_event.json", new JSONObject().put("title", "Beach day").put("invite_code", "BEACH7"));
        EditProfileActivityTest.signUp("+919876500702");
        StandInServer server = StandInServer.shared();

        // Hidden until the A/B value says so.
        TimelineActivity timeline = EditProfileActivityTest.meTab();
        View rewards = timeline.findViewById(R.id.ll_rewards);
        PhoneMedia.waitFor(() -> rewards.getVisibility() == View.GONE);
        splitSays(1);
        PhoneMedia.waitFor(rewards::isShown);

        // The same row does nothing for a number outside India.
        PreferencesUtil.setPhone("+14155550702");
        rewards.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(timeline).getNextStartedActivity());

        PreferencesUtil.setPhone("+919876500702");
        rewards.performClick();
        PhoneMedia.waitFor(() -> shadowOf(timeline).peekNextStartedActivity() != null);
        Intent open = shadowOf(timeline).getNextStartedActivity();
        String url = open.getStringExtra(States.extras.url.value());
        assertEquals(Constants.getAPIUrl() + "users/" + Constants.user_id() + "/rewards?token=" + Constants.device_token(), url);
        RewardsActivity activity = EditProfileActivityTest.start(RewardsActivity.class, open);
        WebView page = activity.findViewById(R.id.webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            in.transferTo(text);
            assertTrue(text.toString("UTF-8").contains("Rewards"));
        }

        // A link in the page with a wrong event code is refused by the server; the right one joins.
        WebViewClient web = shadowOf(page).getWebViewClient();
        web.onPageStarted(page, "shoto://e/BEACH0", null);
        PhoneMedia.waitFor(() -> activity.getString(R.string.toast_envelope_no_match).equals(ShadowToast.getTextOfLatestToast()));
        web.onPageStarted(page, "shoto://e/BEACH7?from=rewards", null);
        PhoneMedia.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventViewActivityNew.class.getName(), event.getComponent().getClassName());
        JsonObject joined = server.backend.find("envelopes", event.getStringExtra(States.extras.envelopeId.value()));
        assertEquals("BEACH7", joined.get("code").getAsString());
        assertTrue(joined.get("other_ids").toString().contains(Constants.user_id()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void campaignAndInviteOfTheInstallLinkAreTrackedWhenOnboardingEnds() throws Exception {
        OtherPhone inviter = OtherPhone.signUp("+14155550703", "Ann Lee");
        String code = inviter.call("POST", "api/v2/users/" + inviter.userId + "/invites.json",
                new JSONObject().put("network", "sms").put("generic", true)).getString("code");
        EditProfileActivityTest.signUp("+14155550704");
        StandInServer server = StandInServer.shared();
        // What the install link carried, as the welcome screen keeps it from Branch (the host's part).
        PreferencesUtil.setBranchCampaign("spring");
        PreferencesUtil.setBranchCampaignSID("s-12");
        PreferencesUtil.setBranchInviteCode(code);

        OnboardingPermissionsActivity permissions = EditProfileActivityTest.start(OnboardingPermissionsActivity.class, null);
        permissions.onRequestPermissionsResult(64, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});

        PhoneMedia.waitFor(() -> Friend.searchByOtherId(inviter.userId) != null);
        List<StandInServer.Call> tracked = server.callsTo("/marketing/track_campaign");
        assertEquals(1, tracked.size());
        assertEquals(201, tracked.get(0).status);
        assertEquals("spring", tracked.get(0).json().getAsJsonObject().get("campaign").getAsString());
        assertEquals("s-12", tracked.get(0).json().getAsJsonObject().get("sid").getAsString());
        assertTrue(server.backend.list("invites").stream().anyMatch(i -> code.equals(i.get("code").getAsString())
                && i.get("accepted_by").toString().contains(Constants.user_id())));
    }
}
