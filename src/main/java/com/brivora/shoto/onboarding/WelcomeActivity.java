/*
 * Hosts the onboarding welcome screen and records any referral link that opened it. onCreate adds
 * one WelcomeFragment tagged with its simple class name, and onBackPressed and onActivityResult
 * look it up by that same tag to hand events to it. Each onStart opens a Branch session whose
 * callback copies the campaign, sid, invite code, event codes and deep-link event code into
 * PreferencesUtil. It then starts background tasks that fetch invite details for the invite code
 * and, when a campaign is stored, report it to the device campaign endpoint. Both tasks run on the
 * shared AsyncTaskExecutor and send failures to ExceptionHandler.
 */
package com.brivora.shoto.onboarding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.brivora.shoto.AbstractFragmentActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.fragments.WelcomeFragment;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WelcomeActivity extends AbstractFragmentActivity {

    /**
     * Reset to empty on each onStart and set from the referral's invite_type in the Branch
     * callback; no other method here reads it.
     */
    String inviteType = "";
    /**
     * True when the launching intent carried the FromEventOB extra; it lets back presses leave the
     * activity instead of going to the fragment.
     */
    boolean fromEventOB = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_welcome);
        setupFragments();
    }

    @Override
    public int getStatusBarColor() {
        return Util.getColor(R.color.splash_bg_color_light);
    }

    /**
     * Reads FromEventOB, which stays false when there is no intent or no extras, and when it is
     * set clears the stored event photo submission before the fragment is added.
     */
    protected void setupFragments() {
        fromEventOB = false;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (getIntent() != null && getIntent().getExtras() != null) {
            fromEventOB = getIntent().getExtras().getBoolean("FromEventOB", false);
        }
        WelcomeFragment welcomeFragment = new WelcomeFragment();
        if (fromEventOB) {
            PreferencesUtil.setEventOBPhotosSubmitted(null);
        }
        // The tag must stay WelcomeFragment's simple class name, because onBackPressed and
        // onActivityResult find the fragment with WelcomeFragment.class.getSimpleName().
        transaction.add(R.id.container, welcomeFragment, welcomeFragment.getClass().getSimpleName());
        transaction.commit();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Cleared before the session starts so that an invite type from an earlier start is not
        // kept when the callback reports an error.
        inviteType = "";
        // The intent's data URI is passed so Branch can read the link that launched the activity;
        // when error is non-null the callback writes nothing at all.
        AnalyticsLib.getBranch().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                String campaign;
                String sid;
                if (error == null) {
                    campaign = JsonUtil.safeJsonString(referringParams, "~campaign");
                    // The campaign is stored and set as an analytics super property only when it
                    // is non-empty.
                    if (!campaign.isEmpty()) {
                        PreferencesUtil.setBranchCampaign(campaign);
                        AnalyticsLib.setSuperProperty("campaign", campaign);
                    }

                    sid = JsonUtil.safeJsonString(referringParams, "sid");
                    // The sid is saved only together with a non-empty campaign, so a referral with
                    // an sid but no campaign stores no sid.
                    if (!campaign.isEmpty() && !sid.isEmpty()) {
                        PreferencesUtil.setBranchCampaignSID(sid);
                    }

                    inviteType = "";
                    inviteType = JsonUtil.safeJsonString(referringParams, "invite_type");
                    String inviteCode = JsonUtil.safeJsonString(referringParams, "invite_code");
                    if (!inviteCode.isEmpty()) {
                        PreferencesUtil.setBranchInviteCode(inviteCode);
                    }

                    // The event invite code is looked at only when an event_code is present.
                    String eventCode = JsonUtil.safeJsonString(referringParams, "event_code");
                    if (!eventCode.isEmpty()) {
                        PreferencesUtil.setBranchEventCode(eventCode);

                        String eventInviteCode = JsonUtil.safeJsonString(referringParams, "event_invite_code");
                        if (!eventInviteCode.isEmpty()) {
                            PreferencesUtil.setBranchEventInviteCode(eventInviteCode);
                        }
                    }
                    // Called even when the invite code is empty; checkInviteCode then returns
                    // without starting a task.
                    checkInviteCode(inviteCode);

                    // A deeplink whose host is "e" and whose first path segment is "abc" stores
                    // "abc" as the event code, replacing any event_code saved just above.
                    String branchDeepLink = JsonUtil.safeJsonString(referringParams, "deeplink");
                    if (!branchDeepLink.isEmpty()) {
                        Uri uri = Uri.parse(branchDeepLink);
                        if (uri != null) {
                            String domainPath = uri.getHost();
                            List<String> pathSegments = uri.getPathSegments();
                            // An empty list stands in for a null result so that the isEmpty check
                            // below does not throw.
                            if (pathSegments == null) {
                                pathSegments = new ArrayList<>();
                            }
                            if ("e".equals(domainPath) && !pathSegments.isEmpty()) {
                                String linkEventCode = pathSegments.get(0);
                                if (linkEventCode != null && !linkEventCode.isEmpty()) {
                                    PreferencesUtil.setBranchEventCode(linkEventCode);
                                }
                            }
                        }
                    }

                    // This reads the stored campaign rather than this callback's, so a campaign
                    // saved on an earlier launch still triggers the report.
                    if (!TextUtils.isEmpty(PreferencesUtil.getBranchCampaign())) {
                        sendBranchStatsUp();
                    }
                }
            }
        }, this.getIntent().getData(), this);


    }

    /**
     * For a non-empty code, fetches "i/<code>.json" under the deep-link base URL in the
     * background. When SyncAPI reports success, it saves the album name, user fields, avatar,
     * network and source as invitee details.
     */
    private void checkInviteCode(final String code) {
        if (!code.isEmpty()) {
            new VoidTask() {
                boolean success;
                // Each field starts as an empty string, so a key missing from the response is
                // saved as an empty value.
                String albumName = "", userName = "", userId = "", userAvatarUrl = "", id = "", network = "", source = "";

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        success = false;

                        SyncAPI syncAPI = SyncAPI.getInstance();
                        String url = Constants.getDeepLinkUrl() + "i/" + code + ".json";
                        String response = syncAPI.get(new Request(url, ""));

                        if (syncAPI.getSuccess()) {
                            success = true;

                            final JSONObject jsonObject = JsonUtil.safeJsonObject(response);

                            if (jsonObject.has("name")) {
                                // A JSON null name falls back to the localized "somewhere" string,
                                // while a missing name key leaves it empty.
                                albumName = jsonObject.isNull("name") ? null : jsonObject.getString("name");
                                if (albumName == null) {
                                    albumName = Util.getString(R.string.somewhere);
                                }
                            }

                            if (jsonObject.has("username"))
                                userName = jsonObject.getString("username");

                            if (jsonObject.has("user_id"))
                                userId = jsonObject.getString("user_id");

                            if (jsonObject.has("id"))
                                id = jsonObject.getString("id");

                            if (jsonObject.has("avatar")) {
                                userAvatarUrl = jsonObject.getString("avatar");
                            }

                            if (jsonObject.has("network")) {
                                network = jsonObject.getString("network");
                            }

                            if (jsonObject.has("source")) {
                                source = jsonObject.getString("source");
                            }

                            // The saved object uses its own key names, such as album_name and
                            // user_avatar, not the response's keys.
                            JSONObject inviteDetails = new JSONObject();
                            inviteDetails.put("album_name", albumName);
                            inviteDetails.put("user_name", userName);
                            inviteDetails.put("user_id", userId);
                            inviteDetails.put("user_avatar", userAvatarUrl);
                            inviteDetails.put("network", network);
                            inviteDetails.put("source", source);

                            PreferencesUtil.setInviteeDetails(inviteDetails);
                        }
                    } catch (Exception e) {
                        // An exception thrown before setInviteeDetails means nothing is saved for
                        // this code.
                        ExceptionHandler.sendException(e);
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity when it came from event onboarding or onboarding is complete.
        // Otherwise the fragment handles it, and if the fragment is not found the press does
        // nothing.
        if (fromEventOB || PreferencesUtil.getOnboardingState() == States.onboardingStage.complete.value()) {
            super.onBackPressed();
        } else {
            WelcomeFragment welcomeFragment = (WelcomeFragment) getSupportFragmentManager()
                    .findFragmentByTag(WelcomeFragment.class.getSimpleName());
            if (welcomeFragment != null) {
                welcomeFragment.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes 0 and 1 go to WelcomeFragment instead of the superclass, and the result is
        // dropped if the fragment is not found.
        if (requestCode == 0 || requestCode == 1) {
            AbstractFragment welcomeFragment = (WelcomeFragment) getSupportFragmentManager()
                    .findFragmentByTag(WelcomeFragment.class.getSimpleName());

            if (welcomeFragment != null) {
                welcomeFragment.onActivityResult(requestCode, resultCode, intent);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears Fresco's image pipeline caches each time the activity is destroyed.
        Fresco.getImagePipeline().clearCaches();
    }

    /**
     * Sends the stored campaign, plus the sid when one is stored, as a PUT to the v2 device
     * track_device_campaign endpoint; the result is not read.
     */
    private void sendBranchStatsUp() {
        new VoidTask() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    SyncAPI syncAPI = SyncAPI.getInstance();
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("campaign", PreferencesUtil.getBranchCampaign());
                    String sid = PreferencesUtil.getBranchCampaignSID();
                    if (sid != null) {
                        requestParams.put("sid", sid);
                    }
                    String url = SyncAPI.getDeviceUrlV2("/marketing/track_device_campaign");
                    Request request = new Request(url);
                    syncAPI.put(request, requestParams);
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }
}
