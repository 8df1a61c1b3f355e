/*
 * Creates or refreshes the user's profile for a social network on the server from a background
 * task. The constructors store the network, token, expiry, name, email and whether onboarding
 * follows. doInBackground first makes sure a Device record exists. For Facebook it fills in
 * missing user details, then calls createSocialProfile. That method POSTs a new profile or PUTs an
 * existing one, saves the response with the expiry and posts SocialProfileConnectedEvent. The
 * event's second argument is false on success and true on any failure or skipped request.
 */
package com.brivora.shoto.threads.tasks;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SocialProfileConnectedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.FacebookUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.threads.workers.DeviceCreatorWorker;

public class SocialTokenTask extends VoidTask {

    String token;
    AccessToken accessToken;
    String email;
    String name;
    long expiry;
    Uri photoUrl = null;
    SocialProfile.Network network;
    boolean shouldOnboard = false;
    /**
     * Starts empty but is replaced by the caller's params in the full constructor; later steps add
     * to whichever instance is held.
     */
    RequestParams requestParams = new RequestParams();
    boolean shownNetworkMessage = false;

    /**
     * Stores nothing from the Activity; the other constructors only set plain fields.
     */
    public SocialTokenTask(Activity context) {
    }

    public SocialTokenTask(Activity context, RequestParams params, SocialProfile.Network network, String token, long expiry, boolean shouldOnboard, String name, String email) {
        this.requestParams = params;
        this.network = network;
        this.token = token;
        this.expiry = expiry;
        this.shouldOnboard = shouldOnboard;
        this.email = email;
        this.name = name;
    }

    public SocialTokenTask(Activity context, SocialProfile.Network network, String email, String name, boolean shouldOnboard) {
        this(context);
        this.network = network;
        this.email = email;
        this.name = name;
        this.shouldOnboard = shouldOnboard;
    }

    public void setProfilePic(Uri uri) {
        photoUrl = uri;
    }

    /**
     * Only the contacts network adds name and email from the fields. A request is sent only when a
     * token exists or the network is contacts; otherwise the method falls through to the failure
     * event.
     */
    private void createSocialProfile() {
        if (SocialProfile.Network.contacts.value().equals(network.value())) {
            if (!TextUtils.isEmpty(name)) {
                requestParams.put("name", name);
            }
            if (!TextUtils.isEmpty(email)) {
                requestParams.put("email", email);
            }
        }
        requestParams.put("created", TimeUtil.getISODate());
        if (token != null || SocialProfile.Network.contacts.value().equals(network.value())) {
            SyncAPI syncAPI = SyncAPI.getInstance();
            String url;
            // An existing local profile for this network is updated with PUT at its own path;
            // otherwise a new one is created with POST.
            SocialProfile socialProfile = SocialProfile.searchByNetwork(network);
            if (socialProfile != null) {
                url = SyncAPI.getDeviceUrlV2("/social/profiles/" + socialProfile.socialProfileId);
            } else {
                url = SyncAPI.getDeviceUrlV2("/social/profiles");
            }
            Request request = new Request(url, "social/profiles");

            if (token != null) {
                requestParams.put("token", token);
            }
            requestParams.put("network", network.value());
            String jsonString = null;
            if (socialProfile == null) {
                jsonString = syncAPI.post(request, requestParams);
            } else {
                jsonString = syncAPI.put(request, requestParams);
            }
            boolean success = syncAPI.getSuccess();
            // On success the profile is saved with the stored expiry. When onboarding, a non-empty
            // name and email are saved to preferences. The early return keeps the failure event
            // from also being posted.
            if (success) {
                SocialProfile.updateOrCreate(JsonUtil.convertJson(JsonUtil.safeJsonObject(jsonString)), expiry);
                SocialProfileConnectedEvent event = new SocialProfileConnectedEvent(shouldOnboard, false);
                event.setFrom(network.value());
                if (shouldOnboard) {
                    if (!TextUtils.isEmpty(email)) {
                        PreferencesUtil.updateEmail(email);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        PreferencesUtil.updateName(name);
                    }
                }
                EventBus.getDefault().post(event);
                return;
            } else {
                // No network.
                if (!shownNetworkMessage) {
                    shownNetworkMessage = true;
                    ThreadUtil.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.makeLongToast(Util.getString(R.string.no_network_message));
                        }
                    });
                }
            }

        }
        // Reached when no request was sent or the request failed; the source network is left null.
        SocialProfileConnectedEvent event = new SocialProfileConnectedEvent(shouldOnboard, true);
        event.setFrom(null);
        EventBus.getDefault().post(event);
    }

    /**
     * A missing Device is created synchronously before any request. For Facebook, missing name or
     * email in the params triggers a user fetch that overwrites the name and email fields, the
     * params and the photo URL.
     */
    @Override
    protected Void doInBackground(Void... params) {
        if (Device.getDevice() == null) {
            new DeviceCreatorWorker(true).run();
        }
        if (SocialProfile.Network.facebook.value().equals(network.value())) {
            if (!requestParams.has("name") || !requestParams.has("email")) {
                FacebookUtil.fetchFacebookUser(accessToken);
                name = FacebookUtil.getName();
                email = FacebookUtil.getEmail();
                requestParams.put("identifier", FacebookUtil.getIdentifier());
                requestParams.put("name", FacebookUtil.getName());
                requestParams.put("email", FacebookUtil.getEmail());
                photoUrl = FacebookUtil.getPhotoUrl();
            }
        }
        createSocialProfile();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
