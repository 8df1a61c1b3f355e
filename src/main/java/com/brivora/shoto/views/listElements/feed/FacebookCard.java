/*
 * A feed card that lets the user connect or disconnect Facebook with a switch, and can also send a
 * Facebook app invite. setupElements wires a Facebook LoginButton to a CallbackManager. Switch
 * changes go to handleClick, which for types 19 and 20 either logs out or starts the login through
 * the button. The login result comes back through onEvent(FacebookConnectedEvent) and onResult
 * into the CallbackManager, and from there to onSessionStateChange, which starts
 * fetchSocialUserDetails. That fetch runs two chained background tasks that share the identifier,
 * name, email and rparams fields.
 */
package com.brivora.shoto.views.listElements.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.events.FacebookConnectedEvent;
import com.brivora.shoto.lib.eventbus.events.SocialProfileConnectedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FacebookUtil;
import com.brivora.shoto.lib.util.InviteUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.SocialTokenTask;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCard extends DidYouKnowCard {
    /**
     * Created in setupFacebookLogin, and onResult dereferences it, so an activity result delivered
     * before setupElements would throw a NullPointerException.
     */
    CallbackManager callbackManager;
    LoginButton facebookButton;
    /**
     * Written by doInBackground on a worker thread and read by onPostExecute on the UI thread,
     * where AsyncTask makes the background writes visible.
     */
    String identifier, name, email;
    /**
     * Filled in the background, then updated with fallback email and name before it is handed to
     * SocialTokenTask.
     */
    RequestParams rparams;

    protected FacebookCard(View view) {
        super(view);
    }

    /**
     * The type chosen here selects the branch in handleClick. Only 19 and 20 get the Facebook
     * connect behaviour, and any other value falls through to the parent handler.
     */
    public static FacebookCard init(Context c, int type) {
        FacebookCard feed = new FacebookCard(LayoutInflater.from(c).inflate(
                com.brivora.shoto.R.layout.list_item_feed_facebook_demo, null));
        feed.type = type;
        return feed;
    }

    @Override
    protected void setupElements(View convertView) {
        super.setupElements(convertView);
        setupFacebookLogin();
        // Records the current ISO date each time the card's elements are set up, not only the
        // first time.
        PreferencesUtil.setFBCardLastShownTime(TimeUtil.getISODate());
    }

    @Override
    protected void handleSwitchChange() {
        // The listener reads the switch after it has changed. For example, turning it on reports
        // "On", and handleClick then starts the Facebook login.
        manualSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AnalyticsLib.track("DYKConnectFB_CTATapped", new EventProperties(
                    "Switch", manualSwitch.isChecked() ? "On" : "Off"));
            handleClick();
        });
    }

    public void onClickAction() {
        super.onClickAction();
        manualSwitch.setChecked(
                !manualSwitch.isChecked(), true);
    }

    @Override
    protected void setAvatar(Friend friend) {
        // The friend argument is ignored, so the card always shows the Facebook icon and the
        // notification's cover title.
        avatar.setCustomAvatar(R.drawable.shoto_icon_feed_fb);
        title.setText(notification.getnCoverTitle());
    }

    @Override
    protected void setDescription(SpannableString spannableString) {
        if (spannableString != null)
            message.setText(spannableString);
        manualSwitch.setOnCheckedChangeListener(null);
        // The switch mirrors the notification's connected flag rather than the SDK's current
        // token.
        if (notification.isFbConnected()) {
            manualSwitch.setChecked(true);
        } else {
            manualSwitch.setChecked(false);
        }
        // The listener is attached after the state is restored, so restoring it does not run
        // handleClick. On later calls, such as from onEvent, the earlier listener is removed first.
        handleSwitchChange();
    }

    @Override
    public void handleClick() {
        // Types 19 and 20 act the same on the switch and differ only in the analytics event name
        // and whether it is tracked before or after the action.
        if (type == 19) {
            if (!manualSwitch.isChecked()) {
                logOutFromFb();
            } else
                facebookButton.performClick();
            AnalyticsLib.track("InviteFacebookCard_Tapped");
        } else if (type == 20) {
            AnalyticsLib.track("ConnectFacebookCard_Tapped");
            if (!manualSwitch.isChecked()) {
                logOutFromFb();
            } else {
                facebookButton.performClick();
            }
        } else {
            super.handleClick();
        }

        // Runs for every type, including the fallback to the parent handler.
        sendAnalytics();
    }

    private void sendAnalytics() {
        AnalyticsLib.track("DYKConnectFB_viewed", new EventProperties(
                "Switch", manualSwitch.isChecked() ? "On" : "Off"));
    }

    private void logOutFromFb() {
        // The token is cleared before logout. The switch and the notification flag are reset only
        // when LoginManager.getInstance() returns non-null.
        AccessToken.setCurrentAccessToken(null);
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
            manualSwitch.setChecked(false);
            notification.setFbConnected(false);
        }
    }

    private void setupFacebookLogin() {
        // set up callbacks for fb auth
        facebookButton = (LoginButton) rootView.findViewById(R.id.facebookButton);
        // These read permissions apply when performClick on the button starts the login.
        facebookButton.setReadPermissions(Arrays.asList(new String[] { "public_profile", "email", "user_friends", "user_location", "user_photos", "user_birthday" }));
        callbackManager = CallbackManager.Factory.create();
        facebookButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    public void onSuccess(LoginResult loginResult) {
                        if (loginResult != null) {
                            AnalyticsLib.track("Signed Up - Facebook (Album Match)");
                            // Only a non-null result moves on to the session handling that fetches
                            // profile details.
                            onSessionStateChange(loginResult.getAccessToken());
                        }
                    }

                    public void onError(FacebookException exception) {
                        AnalyticsLib.track("Facebook Signin Error", new EventProperties("message", exception.getMessage()));
                        if (exception instanceof FacebookAuthorizationException) {
                            ToastUtil.makeLongToast(Util.getString(R.string.fb_login_error_message));
                        }else if (Constants.ACTIVATE_CRASHLYTICS) {
                            ExceptionHandler.sendException(exception);
                        }
                        // Error and cancel both put the switch back to off, because the user
                        // turned it on to start this login.
                        manualSwitch.setChecked(false, false);

                    };

                    public void onCancel() {
                        manualSwitch.setChecked(false, false);
                    };

                });

    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        // Hands the activity result to the Facebook SDK, which then calls the onSuccess, onError
        // or onCancel registered in setupFacebookLogin.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    protected void onSessionStateChange(AccessToken token) {
        // A null or expired token clears the stored Facebook name and email and turns the switch
        // off. That branch leaves the notification's connected flag unchanged.
        if (token != null && !token.isExpired()) {
            fetchSocialUserDetails(token);
            // The switch and the flag are set right away, while the profile details are still
            // loading in the background.
            manualSwitch.setChecked(true);
            notification.setFbConnected(true);
        } else {
            PreferencesUtil.setFacebookName("");
            PreferencesUtil.setFacebookEmail("");
            manualSwitch.setChecked(false);
        }
    }

    private void fetchSocialUserDetails(final AccessToken accessToken) {

        new VoidTask() {

            @Override
            protected Void doInBackground(Void... arg0) {
                rparams = new RequestParams();
                // The getters below read what this call fetched, so it must run first.
                FacebookUtil.fetchFacebookUser(accessToken);
                identifier = FacebookUtil.getIdentifier();
                name = FacebookUtil.getName();
                email = FacebookUtil.getEmail();
                rparams.put("identifier", identifier);
                rparams.put("name", name);
                rparams.put("email", email);
                return null;
            }

            protected void onPostExecute(Void result) {
                // Facebook's values are stored as returned, before the fallbacks below. An empty
                // email from Facebook is saved as is, while the request gets the app's stored
                // email instead.
                PreferencesUtil.setFacebookEmail(email);
                PreferencesUtil.setFacebookName(name);
                if (TextUtils.isEmpty(email)) {
                    email = PreferencesUtil.getEmail();
                }

                if (TextUtils.isEmpty(name)) {
                    name = PreferencesUtil.getName();
                }


                // These replace the values put in the background with the fallback values. The
                // identifier stays as Facebook returned it.
                rparams.put("email", email);
                rparams.put("name", name);
                // SocialTokenTask receives the token string and its expiry as epoch milliseconds
                // from Date.getTime.
                new SocialTokenTask(
                        null,
                        rparams,
                        SocialProfile.Network.facebook,
                        accessToken.getToken(),
                        accessToken.getExpires().getTime(),
                        false,
                        name, email).executeOnExecutor(
                        AsyncTaskExecutor.getExecutor(), new Void[0]);
            }
        }.executeOnExecutor(
                AsyncTaskExecutor.getExecutor(), new Void[0]);

    }

    protected void sendAppInviteViaFB() {
        new VoidTask() {

            // These fields carry the outcome from doInBackground to onPostExecute.
            boolean success = false;
            String code = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                success = false;
                InviteUtil.ShareExternalTypes network = InviteUtil.ShareExternalTypes.facebook;

                RequestParams rparams = new RequestParams();
                // Asks for a generic invite tagged with the Facebook network value.
                rparams.put("generic", true);
                rparams.put("network", network.value());
                SyncAPI api = SyncAPI.getInstance();

                String response = api.post(new Request(SyncAPI.getUserUrlV2("/invites")), rparams);

                // success is set before parsing, so a JSON error leaves code as "", yet
                // shareToFacebook still runs.
                if (api.getSuccess()) {
                    success = true;
                    JSONObject res = JsonUtil.safeJsonObject(response);
                    try {
                        // Only the first entry of the invites array is used.
                        JSONObject codeJSon = res.getJSONArray("invites")
                                .getJSONObject(0);
                        code = JsonUtil.safeJsonString(codeJSon,
                                "code");
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                super.onPostExecute(result);
                if (success) {
                    shareToFacebook(code);
                }

            }

            ;
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor(), new Void[0]);
    }


    /***
     * Main facebook share code
     * Get link and then share
     */
    private void shareToFacebook(String code) {
        // The dialog needs a live activity, so the method returns without a message when the
        // reference is missing or cleared.
        if (Util.getActivityRef() == null || Util.getActivityRef().get() == null) return;
        try {
            // When the dialog cannot be shown, nothing happens and no toast appears.
            if (AppInviteDialog.canShow()) {
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(Util.generateInviteUrl(code) + ".html")
                        .setPreviewImageUrl(Util.generateInvitePreviewUrl(code))
                        .build();
                AppInviteDialog.show(Util.getActivityRef().get(), content);
            }
        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
            ToastUtil.makeLongToast(Util.getString(R.string.invite_app_not_installed,
                    new String[] { Util.getString(R.string.invite_app_button_facebook) }));
        }
    }

    public void onEvent(SocialProfileConnectedEvent event) {
        // Only events with a non-empty source switch the card to its connected message, and that
        // happens on the UI thread.
        if (!TextUtils.isEmpty(event.getFrom())) {
            ThreadUtil.postToUiThread(new Runnable() {

                @Override
                public void run() {
                    String message = Util.getString(R.string.shoto_feed_message_fb_connected);
                    // Later taps are then handled as type 19, so they are tracked as
                    // InviteFacebookCard_Tapped.
                    type = 19;
                    setDescription(new SpannableString(message));
                }
            });
        }
    }

    public void onEvent(final FacebookConnectedEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {

            @Override
            public void run() {
                // Posted to the UI thread because the login callbacks this triggers change the
                // switch and other views.
                onResult(event.getRequestCode(), event.getResultCode(), event.getData());
            }
        });
    }

}
