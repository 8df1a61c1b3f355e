/*
 * Runs the onboarding step that asks for the app's permissions and then moves the user on. The
 * screen greets the user with the stored name and avatar. A background task loads saved invitee
 * details, which can replace the greeting and record which kind of invite link was used. Continue
 * requests all permissions when any are missing. Skip, a permission result, a negative alert
 * action, or a return to the screen after a positive one all call continueOnboarding, where the
 * proceed flag lets only the first call take effect. The next screen is chosen from stored
 * preferences: a pending event to join, then an invite code to process, otherwise the timeline.
 */
package com.brivora.shoto.onboarding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.activeandroid.query.Select;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.brivora.shoto.AbstractAppCompatActivity;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.interfaces.PermissionsAlertActionCallback;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EnvelopeCreatedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FetchUserDetailsFromDeviceUtil;
import com.brivora.shoto.lib.util.InviteUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimelineUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Onboarding Permissions Activity
 */

public class OnboardingPermissionsActivity extends AbstractAppCompatActivity implements PermissionsAlertActionCallback {
    SimpleDraweeView imageAvatar;
    AlphaBaseText skipButton;
    AlphaBaseText continueButton;

    BaseTextView tvSmallText;
    /**
     * Set by the first continueOnboarding call so the screen moves on only once, even when a
     * button tap, a permission result and onResume each try.
     */
    boolean proceed = false;
    /**
     * Set by the alert's positive action. The next onResume then continues onboarding with granted
     * false, so the permissions-granted status is not recorded on that path.
     */
    boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_permissions);

        EventBus.getDefault().register(this);

        setupViews();
        // The greeting set here can be overwritten later by setupForInvitee, which runs when the
        // invitee task finishes.
        setupAvatar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (paused) {
            continueOnboarding(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops Fresco's image caches when the screen is destroyed, freeing the memory the avatar
        // image used.
        Fresco.getImagePipeline().clearCaches();
    }

    @Override
    public void onPositiveAction() {
        paused = true;
    }

    @Override
    public void onNegativeAction() {
        // Moves on without recording the permissions-granted status.
        continueOnboarding(false);
    }

    /**
     * setup the UI elements
     */
    public void setupViews() {
        imageAvatar = (SimpleDraweeView) findViewById(R.id.image_avatar);
        skipButton = (AlphaBaseText) findViewById(R.id.skipButton);
        tvSmallText = (BaseTextView) findViewById(R.id.smallText);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLib.track("skipwelcome");

                skipButton.setText(Util.getString(R.string.loading));
                // Skipping still records the permissions-granted status if every permission was
                // already granted.
                continueOnboarding(PermissionUtil.isPermissionsGranted(OnboardingPermissionsActivity.this,
                        PermissionUtil.getPermissionsAll()));
            }
        });

        continueButton = (AlphaBaseText) findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLib.track("Welcome Screen Continue CTA");

                if (!PermissionUtil.isPermissionsGranted(OnboardingPermissionsActivity.this,
                        PermissionUtil.getPermissionsAll())) {

                    // Registers this activity so the permission alert's positive and negative
                    // actions call back here.
                    PermissionUtil.setCallback(OnboardingPermissionsActivity.this);
                    PermissionUtil.requestAllPermissions(OnboardingPermissionsActivity.this, PermissionUtil.REQUEST_ALL);


                } else {
                    continueButton.setText(Util.getString(R.string.loading));
                    continueOnboarding(true);
                }
            }
        });

        // Started after the views are found, so setupForInvitee can write to tvSmallText and
        // imageAvatar.
        identifyDevice();
    }

    /**
     * identify device and fetch invitee details if it exists
     */
    private void identifyDevice() {
        new VoidTask() {
            JSONObject invitee;

            @Override
            protected Void doInBackground(Void... params) {
                // The phone is identified for analytics only when a Device record exists.
                if (Device.getDevice() != null) {
                    AnalyticsLib.identifyPhone();
                }

                 invitee = PreferencesUtil.getInviteeDetails();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                setupForInvitee(invitee);
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the permissions that were asked for by their current state, rather than reading
        // grantResults.
        boolean granted = PermissionUtil.isPermissionsGranted(this, permissions);

        // 64 is the request code used for the onboarding permissions request
        if (requestCode == PermissionUtil.REQUEST_ALL) {
            // Storage and contacts are checked separately for analytics. Granting contacts also
            // starts fetching the owner's details from the device.
            if (PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsStorage())) {
                AnalyticsLib.track("Photos Permission Approved");
            } else {
                AnalyticsLib.track("Photos Permission Denied");
            }

            if (PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsContact())) {
                AnalyticsLib.track("Contacts Permission Approved");

                FetchUserDetailsFromDeviceUtil.fetchOwnerInfo(this);
            } else {
                AnalyticsLib.track("Contacts Permission Denied");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Runs for every request code, including ones handed to the superclass, so any permission
        // result moves the screen on.
        continueButton.setText(Util.getString(R.string.loading));
        continueOnboarding(granted);
    }

    /**
     * proceed to the next screen
     */
    private void continueOnboarding(boolean granted) {
        // Later calls are ignored. For example, if skip is tapped and then a permission result
        // arrives, only the skip takes effect.
        if (!proceed) {
            proceed = true;
            if (granted) {
                PreferencesUtil.setUserStatus(States.userStatus.permissionsGranted.value());
            }

            // Marks the timeline as finished whether or not permissions were granted.
            TimelineUtil.setFinished();
            openNextScreen();
        }
    }

    /**
     * open the timeline activity
     */
    protected void openTimeline(){
        Intent intent = new Intent(OnboardingPermissionsActivity.this, TimelineActivity.class);
        // Clears activities above the timeline and flags that it was reached from onboarding.
        // finish() removes this screen, so Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(States.extras.onboarding.value(), true);
        startActivity(intent);
        overridePendingTransition(R.anim.hold, R.anim.slide_down);
        finish();
    }

    /**
     * open the next screen in the onboarding flow
     */
    protected void openNextScreen() {
        // Checks in order of priority: a stored onboarding event id, then an invite code,
        // otherwise the timeline.
        if (!TextUtils.isEmpty(PreferencesUtil.getEventOBEventID())) {
            // Passes an empty code because joinEvent reads the real code from the locally stored
            // envelope with that id.
            joinEvent("", true);
        } else if (!TextUtils.isEmpty(PreferencesUtil.getBranchInviteCode())) {
            //Initialize invitee details and continue with invite flow
            if (PreferencesUtil.getInviteeDetails() != null) {
                try {
                    JSONObject inviteeDetails = PreferencesUtil.getInviteeDetails();

                    // A non-empty envelope_code sends the user into that event's invite and stops
                    // here. A missing or empty code, or a JSONException, falls through to fetching
                    // the invite details by code.
                    if (inviteeDetails != null && inviteeDetails.has("envelope_code") &&
                            !TextUtils.isEmpty(inviteeDetails.getString("envelope_code"))) {
                        String eventCode = inviteeDetails.getString("envelope_code");
                        InviteUtil.getInstance().processEventInvite(eventCode, this);
                        return;
                    }
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }
            }
            InviteUtil.getInstance().getInviteDetails(PreferencesUtil.getBranchInviteCode(), this);
        } else {
            openTimeline();
        }
    }

    /**
     * join new event
     */
    private void joinEvent(final String eventCode, final boolean isEventOb) {
        new VoidTask() {
            Envelope envelope;
            Boolean success = false;

            @Override
            protected Void doInBackground(Void... params) {

                String code = eventCode;

                if (isEventOb) {
                    // Takes the code from the stored envelope before cleanDelete removes it, so
                    // the lookup by code and the join below work from that code.
                    envelope = new Select()
                            .from(Envelope.class)
                            .where("EnvelopeId = ?", PreferencesUtil.getEventOBEventID())
                            .executeSingle();

                    if (envelope != null) {
                        code = envelope.code;
                        envelope.cleanDelete();
                        envelope = null;
                    }

                    // Cleared whether or not a match was found, so this path runs only once per
                    // stored id. If nothing was found, code stays empty and the request is sent
                    // with it.
                    PreferencesUtil.setEventOBEventID("");
                }

                SyncAPI api = SyncAPI.getInstance();

                JSONObject body = new JSONObject();
                try {
                    envelope = new Select()
                            .from(Envelope.class)
                            .where("Code = ?", code)
                            .executeSingle();

                    // An envelope that already exists locally counts as joined without any network
                    // call.
                    if (envelope != null) {
                        success = true;
                        return null;
                    }

                    body.put("code", code);

                    if (!TextUtils.isEmpty(PreferencesUtil.getBranchEventInviteCode())) {
                        body.put("event_invite_code", PreferencesUtil.getBranchEventInviteCode());
                    }


                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }

                // The request is still sent if building the body threw, in which case the body may
                // be incomplete.
                String response = api.post(new Request(SyncAPI.getUserUrlV2("/envelopes/join"), "envelopes/join"), body);

                // Only a 200 status counts as joined. The response is turned into a map and saved
                // through updateOrCreate.
                if (api.getResponseCode() == 200) {
                    AnalyticsLib.joinedEvent(code);
                    success = true;

                    Map<String, Object> result = JsonUtil.convertJson(JsonUtil.safeJsonObject(response));
                    envelope = Envelope.updateOrCreate(result);

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                try {
                    // If success is true but envelope is null, reading its id below throws, and
                    // the catch falls back to the timeline.
                    if (success) {
                        //Clear event code branch data
                        if (!isEventOb) {
                            // The event code from the link is cleared only when the join did not
                            // come from a stored onboarding event.
                            PreferencesUtil.setBranchEventCode("");
                        }

                        if (envelope != null) {
                            EventBus.getDefault().post(new EnvelopeCreatedEvent(envelope.envelopeId, false));
                        }

                        Intent intent = new Intent(OnboardingPermissionsActivity.this, EventViewActivityNew.class);
                        intent.putExtra(States.extras.envelopeId.value(), envelope.envelopeId);
                        intent.putExtra(States.extras.onboarding.value(), true);
                        startActivity(intent);

                        finish();
                    } else {
                        openTimeline();
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                    openTimeline();
                }

            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * setup the user avatar and text
     */
    private void setupAvatar() {

        String userName = PreferencesUtil.getName();
        // The welcome-back text replaces the layout's default only when a name is stored.
        if (!userName.isEmpty()){
            // Built with an empty key, the welcome-back string, and a "user" context that carries
            // the stored name.
            String s = new DynamicLabel(
                    "",
                    Util.getString(R.string.welcome_back_user_title),
                    new DynamicLabel.Context ("user", userName ))
                    .getBody();

            tvSmallText.setText(s);
        }

        String url = PreferencesUtil.getAvatarUrl();
        if (!url.isEmpty()) {
            Uri uri = Uri.parse(url);
            imageAvatar.setImageURI(uri);
        }
    }

    /**
     * fetch info from the invitee details and setup the UI text if needed
     */
    private void setupForInvitee(JSONObject inviteeDetails) {
        String inviteeUserName = JsonUtil.safeJsonString(inviteeDetails, "user_name");
        // A non-empty invitee name replaces the welcome-back text that setupAvatar set earlier.
        if (!inviteeUserName.isEmpty()){
            String s = new DynamicLabel(
                    "",
                    Util.getString(R.string.invitee_name_title),
                    new DynamicLabel.Context ("user", inviteeUserName ))
                    .getBody();

            tvSmallText.setText(s);
        }

        // Sets the avatar again from the same preference setupAvatar used.
        String url = PreferencesUtil.getAvatarUrl();
        if (!url.isEmpty()) {
            Uri uri = Uri.parse(url);
            imageAvatar.setImageURI(uri);
        }

        String network = JsonUtil.safeJsonString(inviteeDetails,"network");
        String srctype = JsonUtil.safeJsonString(inviteeDetails,"source");

        if (TextUtils.isEmpty(srctype)){
            srctype = "";
        }

        String medium = network;
        // A network of "contact" is reported as medium "sms". Any other network value is passed
        // through unchanged.
        if (network.equals("contact")) {
            medium = "sms";
        }

        EventProperties props = new EventProperties(
            "medium", medium,
            "invite_joined", (PreferencesUtil.getIsExistingUser()) ? "Returning" : "New");
        // Adds the source to the medium and returning-or-new fields. It is used only for feed card
        // sources.
        EventProperties srcprops = new EventProperties(
            "medium", medium,
            "invite_joined", (!PreferencesUtil.getIsExistingUser()) ? "New" : "Returning",
            "source", srctype
        );

        // The source picks the event name. For example, "fc_" followed by anything tracks
        // feedcardlinksignup with the source included, and a source that matches none of these
        // tracks nothing.
        if (States.inviteSourceType.invite.value().equals(srctype)) {
            AnalyticsLib.track("invitelinksignup", props);
        } else if (States.inviteSourceType.photo.value().equals(srctype)) {
            AnalyticsLib.track("photolinksignup", props);
        } else if (States.inviteSourceType.album.value().equals(srctype)) {
            AnalyticsLib.track("albumlinksignup", props);
        } else if (States.inviteSourceType.trip.value().equals(srctype)) {
            AnalyticsLib.track("triplinksignup", props);
        } else if (States.inviteSourceType.envelope.value().equals(srctype)) {
            AnalyticsLib.track("eventlinksignup", props);
        } else if (srctype.startsWith("fc_")) {
            AnalyticsLib.track("feedcardlinksignup", srcprops);
        }
    }
}
