package com.brivora.shoto.views.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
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
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SocialLoginViewTest {

    @After
    public void close() {
        EditProfileActivityTest.closeAll();
    }

    /** A signed-up user's timeline as onboarding ends: the feed offers to find more friends (the latest dialog). */
    private static TimelineActivity timelineAfterOnboarding(String phone) throws Exception {
        EditProfileActivityTest.signUp(phone);
        Intent afterOnboarding = new Intent(RuntimeEnvironment.getApplication(), TimelineActivity.class)
                .putExtra(States.extras.onboarding.value(), true);
        TimelineActivity timeline = EditProfileActivityTest.start(TimelineActivity.class, afterOnboarding);
        PhoneMedia.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AddFriendsDialog);
        return timeline;
    }

    @Test
    public void googleSignInConnectsTheProfileAndDriveAndDropboxOpenWithTheDeviceToken() throws Exception {
        TimelineActivity timeline = timelineAfterOnboarding("+14155550931");
        StandInServer server = StandInServer.shared();
        server.clearCalls();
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
        SettingsActivity settings = EditProfileActivityTest.start(SettingsActivity.class, null);
        settings.findViewById(R.id.gdriveToggle).performClick();
        PhoneMedia.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent drive = shadowOf(settings).getNextStartedActivity();
        String url = drive.getStringExtra(States.extras.url.value());
        assertEquals(Constants.getDeepLinkUrl() + "users/" + Constants.user_id() + "/social/gdrive/authorize?token=" + Constants.device_token(), url);
        WebViewActivity web = EditProfileActivityTest.start(WebViewActivity.class, drive);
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

    @Test
    public void cancelledGoogleSignInLeavesTheDialogOpen() throws Exception {
        TimelineActivity timeline = timelineAfterOnboarding("+14155550933");
        Dialog addFriends = ShadowDialog.getLatestDialog();
        addFriends.findViewById(R.id.google).performClick();

        // The user backs out of Google's sign-in screen, which answers with no data.
        shadowOf(timeline).callOnActivityResult(SocialLoginView.RC_SIGN_IN, Activity.RESULT_CANCELED, null);

        assertTrue(addFriends.isShowing());
        assertEquals(null, SocialProfile.searchByNetwork(SocialProfile.Network.google));
    }

    /** Facebook's Graph API (the host's part): it answers the app's "me" request with the person's profile. */
    @Implements(className = "com.facebook.GraphRequest", isInAndroidSdk = false)
    public static class GraphHost {
        @RealObject GraphRequest request;

        @Implementation
        protected GraphResponse executeAndWait() throws Exception {
            JSONObject me = new JSONObject().put("id", "fb-602").put("name", "Bo Kim").put("email", "bo@example.com");
            GraphResponse response = new GraphResponse(request, null, me.toString(), me);
            request.getCallback().onCompleted(response);
            return response;
        }
    }

    @Test
    @Config(shadows = GraphHost.class)
    public void facebookLoginConnectsTheProfile() throws Exception {
        TimelineActivity timeline = timelineAfterOnboarding("+14155550932");
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        Dialog addFriends = ShadowDialog.getLatestDialog();
        addFriends.findViewById(R.id.facebook).performClick();

        // Facebook's login screen (the host's part) hands back a token for the request it was given.
        ShadowActivity.IntentForResult login = shadowOf(timeline).getNextStartedActivityForResult();
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-602", Collections.singleton("email"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3_600_000), null, null);
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        shadowOf(timeline).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));

        PhoneMedia.waitFor(() -> SocialProfile.searchByNetwork(SocialProfile.Network.facebook) != null && !addFriends.isShowing());
        JsonObject posted = server.callsTo("/social/profiles").get(0).json().getAsJsonObject();
        assertEquals("facebook", posted.get("network").getAsString());
        assertEquals("fb-token", posted.get("token").getAsString());
        assertEquals("fb-602", posted.get("identifier").getAsString());
        assertEquals("Bo Kim", PreferencesUtil.getName());
        assertEquals("bo@example.com", PreferencesUtil.getFacebookEmail());
    }
}
