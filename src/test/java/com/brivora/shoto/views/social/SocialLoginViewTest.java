package com.brivora.shoto.views.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.brivora.shoto.EditProfileActivityTest;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.SettingsActivity;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.WebViewActivity;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.views.tutorials.AddFriendsDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SocialLoginViewTest {

    @Test
    public void googleSignInConnectsTheProfileAndDriveAndDropboxOpenWithTheDeviceToken() throws Exception {
        EditProfileActivityTest.signUp("+14155550601");
        StandInServer server = StandInServer.shared();

        // After onboarding the feed offers to find more friends.
        Intent afterOnboarding = new Intent(RuntimeEnvironment.getApplication(), TimelineActivity.class)
                .putExtra(States.extras.onboarding.value(), true);
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class, afterOnboarding).setup().visible().get();
        PhoneMedia.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AddFriendsDialog);
        Dialog addFriends = ShadowDialog.getLatestDialog();
        addFriends.findViewById(R.id.google).performClick();

        // Google's sign-in (the host's part) answers with the account.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject()
                .put("id", "g-601").put("tokenId", "google-id-token").put("email", "ann@example.com")
                .put("displayName", "Ann Lee").put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", "g-601").put("grantedScopes", new JSONArray().put("email")).toString());
        shadowOf(timeline).callOnActivityResult(SocialLoginView.RC_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        PhoneMedia.waitFor(() -> SocialProfile.searchByNetwork(SocialProfile.Network.google) != null && !addFriends.isShowing());
        JsonObject posted = server.callsTo("/social/profiles").get(0).json().getAsJsonObject();
        assertEquals("google", posted.get("network").getAsString());
        assertEquals("google-id-token", posted.get("token").getAsString());
        assertEquals("Ann Lee", posted.get("name").getAsString());
        assertEquals("Ann Lee", PreferencesUtil.getName());
        assertEquals("ann@example.com", PreferencesUtil.getEmail());

        // Google Drive: its connect page opens in the web view with the device token.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        settings.findViewById(R.id.gdriveToggle).performClick();
        PhoneMedia.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent drive = shadowOf(settings).getNextStartedActivity();
        String url = drive.getStringExtra(States.extras.url.value());
        assertEquals(Constants.getDeepLinkUrl() + "users/" + Constants.user_id() + "/social/gdrive/authorize?token=" + Constants.device_token(), url);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, drive).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        // The page ends on the Drive picker: the sync is on, and Settings shows it on return.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                Constants.getDeepLinkUrl() + "users/" + Constants.user_id() + "/social/gdrive/picker"));
        assertTrue(PreferencesUtil.isDriveSyncActive());

        // Dropbox: its connect page opens in the browser with the device token.
        settings.findViewById(R.id.dropboxToggle).performClick();
        PhoneMedia.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Uri dropbox = shadowOf(settings).getNextStartedActivity().getData();
        assertEquals(Constants.getDeepLinkUrl() + "users/" + Constants.user_id() + "/social/dropbox/authenticate?token=" + Constants.device_token(), dropbox.toString());
        assertTrue(PreferencesUtil.isDropboxSyncActive());
    }
}
