/*
 * Shows the name and email received from a Facebook or Google sign-in so the user can confirm or
 * edit them, then validates them, saves them to preferences, and starts a SocialTokenTask to
 * finish the login. The Facebook constructor takes the token and its expiry from the AccessToken.
 * The Google constructor takes a raw token, always onboards, and leaves expiry at 0. Back presses
 * are ignored, so the dialog can only be left by submitting valid details.
 */
package com.brivora.shoto.views.dialogs;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.SocialTokenTask;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.textViews.BaseEditText;

public class SocialUserDetailsConfirmationDialog extends AbstractDialog {


    BaseEditText nameEditText;
    BaseEditText emailEditText;
    SocialProfile.Network network;
    SpinnerButton submitSpinnerButton;
    String token;
    long expiry;
    boolean shouldOnboard = false;
    String name;
    String email;
    RequestParams rparams;
    Uri photoUrl = null;
    GoogleSignInAccount acct;
    AccessToken accessToken;

    /**
     * accessToken must be non-null, since its token and expiry time are read here.
     */
    public SocialUserDetailsConfirmationDialog(Context context, AccessToken accessToken, SocialProfile.Network network, boolean shouldOnboard, String name, String email, RequestParams rparams, Uri url) {
        super(context);
        this.network = network;
        this.accessToken = accessToken;
        this.token = accessToken.getToken();
        this.expiry = accessToken.getExpires().getTime();
        this.shouldOnboard = shouldOnboard;
        this.name = name;
        this.email = email;
        this.rparams = rparams;
        this.photoUrl = url;
    }

    public SocialUserDetailsConfirmationDialog(Context context, String token, SocialProfile.Network network, GoogleSignInAccount acct, String name, String email, RequestParams rparams, Uri url) {
        super(context);
        this.network = network;
        this.token = token;
        this.acct = acct;
        this.shouldOnboard = true;
        this.name = name;
        this.email = email;
        this.rparams = rparams;
        this.photoUrl = url;
    }
     /**
      * Left empty so the back button cannot dismiss the dialog before the details are submitted.
      */
     @Override
      public void onBackPressed() {
      }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDefault(R.layout.socail_user_detail_confirmation_dialog);
        nameEditText = (BaseEditText) findViewById(R.id.name);
        emailEditText = (BaseEditText) findViewById(R.id.email);
        submitSpinnerButton = (SpinnerButton) findViewById(R.id.spinnerButton);
        submitSpinnerButton.setTextColor(Util.getColor(R.color.app_blue));
        submitSpinnerButton.setText(Util.getString(R.string.submit));
        // The button's handler is the onClickListener field below, which reads the fields filled
        // in by fetchSocialUserDetails.
        submitSpinnerButton.setOnClickListener(onClickListener);
        fetchSocialUserDetails();

    }

    /**
     * Nothing is fetched; the fields are filled from the values passed to the constructor, and the
     * button is put in its idle, non-loading state.
     */
    private void fetchSocialUserDetails(){
        submitSpinnerButton.stopLoading();
        nameEditText.setText(name);
        emailEditText.setText(email);
    }
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The edited values overwrite the constructor values, so everything below uses what
            // the user typed.
            name = nameEditText.getText().toString();
            email = emailEditText.getText().toString();

            // A name of only spaces counts as empty and is rejected with a toast, and the dialog
            // stays open.
            if(TextUtils.isEmpty(name.trim())) {
                Toast.makeText(getContext(), R.string.toast_valid_email_name, Toast.LENGTH_SHORT).show();
                return;
            } else if(TextUtils.isEmpty(email.trim()) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                // The email is empty or not a valid address
                Toast.makeText(getContext(), R.string.toast_valid_email_email, Toast.LENGTH_SHORT).show();
                return;
            } else {

                // Only Facebook also stores the name and email in its own preferences; the
                // contacts and Google branches only send an analytics event.
                if (network == SocialProfile.Network.facebook) {
                    PreferencesUtil.setFacebookEmail(email);
                    PreferencesUtil.setFacebookName(name);
                    AnalyticsLib.track("Signed Up - Facebook (Onboarding)");
                } else if (network == SocialProfile.Network.contacts) {
                    AnalyticsLib.track("Signed Up - Email (Onboarding)");
                } else if (network == SocialProfile.Network.google) {
                    AnalyticsLib.track("Signed Up - Google (Onboarding)");
                }

                // The profile name and email are only updated when onboarding, which the Google
                // constructor always enables.
                if (shouldOnboard) {
                    PreferencesUtil.updateEmail(email);
                    PreferencesUtil.updateName(name);
                }

                // The login flag is set before the token task runs, not after it finishes.
                PreferencesUtil.setLoginStatus(true);
                // rparams is the caller's object, so the confirmed email and name are added to the
                // same request parameters.
                rparams.put("email", email);
                rparams.put("name", name);
                // The context is cast to Activity, so the dialog must be created with an Activity
                // context or this cast throws ClassCastException.
                SocialTokenTask task = new SocialTokenTask((Activity) getContext(), rparams, network, token, expiry, shouldOnboard, name, email);
                // The profile picture is set before execution so the task already has it when it
                // runs.
                task.setProfilePic(photoUrl);
                task.executeOnExecutor(AsyncTaskExecutor.getExecutor());
                return;
            }
        }
    };
}
