/*
 * Loads the signed-in Facebook user's profile through the Graph API and passes it to
 * SocialTokenTask for linking. fetchSocialUserDetails runs fetchFacebookUser in doInBackground.
 * That call blocks until its callback has stored the id, name, email and a picture Uri in static
 * fields. In onPostExecute, name and email are saved to preferences and empty values fall back to
 * the app's stored ones. The params, the token and its expiry are then handed to SocialTokenTask.
 * rparams and the profile fields are shared static state, also open through the getters and
 * setters.
 */
package com.brivora.shoto.lib.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.SocialTokenTask;
import com.brivora.shoto.threads.tasks.VoidTask;

import org.json.JSONObject;

public class FacebookUtil {

    public static RequestParams getRparams() {
        return rparams;
    }

    public static void setRparams(RequestParams rparams) {
        FacebookUtil.rparams = rparams;
    }

    private static RequestParams rparams;
    private static String name;

    public static String getName() {
        return name;
    }

    public static void setName(String name) {
        FacebookUtil.name = name;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String email) {
        FacebookUtil.email = email;
    }

    public static String getIdentifier() {
        return identifier;
    }

    public static void setIdentifier(String identifier) {
        FacebookUtil.identifier = identifier;
    }

    public static Uri getPhotoUrl() {
        return photoUrl;
    }

    public static void setPhotoUrl(Uri photoUrl) {
        FacebookUtil.photoUrl = photoUrl;
    }

    private static String email;
    private static String identifier;
    private static Uri photoUrl;

    public static void fetchSocialUserDetails(final Activity activity, final AccessToken accessToken) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Each call replaces the shared params, dropping values from an earlier fetch.
                rparams = new RequestParams();
                fetchFacebookUser(accessToken);
                // Read after the blocking fetch; if the response had no id, the identifier from an
                // earlier fetch remains.
                rparams.put("identifier", identifier);
                rparams.put("name", name);
                rparams.put("email", email);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Stores the raw Graph values, possibly empty, before the fallback below.
                PreferencesUtil.setFacebookEmail(email);
                PreferencesUtil.setFacebookName(name);
                if (TextUtils.isEmpty(email)) {
                    email = PreferencesUtil.getEmail();
                }
                if (TextUtils.isEmpty(name)) {
                    name = PreferencesUtil.getName();
                }
                // Overwrites the entries put in doInBackground with the values after fallback.
                rparams.put("email", email);
                rparams.put("name", name);
                // The expiry goes in as epoch milliseconds from Date.getTime().
                new SocialTokenTask(activity, rparams, SocialProfile.Network.facebook,
                        accessToken.getToken(), accessToken.getExpires().getTime(), false, name, email).executeOnExecutor(AsyncTaskExecutor.getExecutor());
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    public static void fetchFacebookUser(final AccessToken token) {
        GraphRequest request = GraphRequest.newMeRequest(
                token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        try {
                            // Absent fields become "" rather than null, which the
                            // TextUtils.isEmpty fallback in onPostExecute then replaces.
                            FacebookUtil.name = object.has("name") ? object.getString("name") : "";
                            FacebookUtil.email = object.has("email") ? object.getString("email") : "";
                            // The picture Uri is built only when an id came back, requesting a 200
                            // by 150 image.
                            if (object.has("id")) {
                                FacebookUtil.identifier = object.getString("id");
                                FacebookUtil.photoUrl = Uri.parse("https://graph.facebook.com/" + FacebookUtil.identifier + "/picture?width=200&height=150");
                            }
                            AppEventsLogger logger = AppEventsLogger.newLogger(CustomApplication.getContext());
                            logger.logEvent("Linked with facebook");

                        } catch (Exception e) {
                            ExceptionHandler.sendException(e);
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, name, first_name, last_name, email, gender, birthday, location");
        request.setParameters(parameters);
        // Blocks the calling thread until the response and callback are done, so the static fields
        // are filled when this returns.
        request.executeAndWait();
    }


}
