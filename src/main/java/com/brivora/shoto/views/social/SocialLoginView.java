/*
 * Offers Facebook, Google and email sign-up options in one compound view. The constructor only
 * inflates the layout and finds the child views. Listeners and sign-in clients are built in setup,
 * which runs when setActivity is called. Facebook logins come back through the callback manager to
 * onSessionStateChange and then setFacebookToken. Google logins go out through signInUsingGoogle
 * and return through onActivityResult, handleSignInResult and setGoogleToken. Email input arrives
 * through onNextAction and saveEmail, which starts a SocialTokenTask.
 */
package com.brivora.shoto.views.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.brivora.shoto.AbstractAppCompatActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ActionEditTextCallback;
import com.brivora.shoto.interfaces.SignedUpCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.events.SocialProfileConnectedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SocialProfileDetailsUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.SocialTokenTask;
import com.brivora.shoto.views.ActionEditTextView;
import com.brivora.shoto.views.CustomColorIcon;

import java.util.Arrays;

public class SocialLoginView extends LinearLayout
        implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, ActionEditTextCallback {

    /**
     * Request code for the Google sign-in intent; onActivityResult only handles Google results
     * that carry this code.
     */
    public static final int RC_SIGN_IN = 0;
    public static final int AUTH_CODE_REQUEST_CODE = 1;
    Activity activity;
    CallbackManager callbackManager;
    GoogleSignInOptions googleSignInOptions;
    /**
     * Set when the user taps the Google icon. While it is true, onConnectionFailed relaunches the
     * sign-in intent; onConnected and onActivityResult clear it.
     */
    protected boolean signInClicked;
    /**
     * While true, onConnectionFailed ignores failures entirely; onActivityResult sets it back to
     * false after a Google sign-in result.
     */
    protected boolean intentInProgress;
    protected boolean fromAddFriendsDialog =false;
    protected GoogleApiClient googleApiClient;
    LoginButton facebookButton;
    ActionEditTextView emailView;
    CustomColorIcon facebook;
    CustomColorIcon google;
    CustomColorIcon email;
    View iconWrap;
    SignedUpCallback callback;
    /**
     * Passed to enableAutoManage as the client id. It defaults to 0 and must be set before
     * setActivity, because setup reads it then.
     */
    int apiId = 0;

    public SocialLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Attaching to this view makes the inflated children its own, so the findViewById calls
        // below search them directly.
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        facebookButton = (LoginButton) findViewById(R.id.facebookButton);
        emailView = (ActionEditTextView) findViewById(R.id.emailView);
        facebook = (CustomColorIcon) findViewById(R.id.facebook);
        google = (CustomColorIcon) findViewById(R.id.google);
        email = (CustomColorIcon) findViewById(R.id.email);
        iconWrap = findViewById(R.id.iconWrap);
    }

    /**
     * When true, each icon click and the email submission also send a "Find More Friends"
     * analytics event.
     */
    public void isFromAddFriendsDialog(boolean fromAddFriendsDialog) {
        this.fromAddFriendsDialog = fromAddFriendsDialog;
    }


    public void setApiId(int apiId){
        this.apiId = apiId;
    }

    private void setup() {
        // onActivityResult calls this manager unconditionally, so a result forwarded before
        // setActivity would throw a NullPointerException.
        callbackManager = CallbackManager.Factory.create();
        googleSignInOptions  = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(Constants.GOOGLE_SIGN_IN_CLIENT_ID)
                .build();
        // The cast requires the host to be an AbstractAppCompatActivity. Auto-manage ties the
        // client's connection to the activity lifecycle and sends unresolved failures to this
        // view's onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(activity).enableAutoManage((AbstractAppCompatActivity) activity, apiId, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();

        facebookButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_friends", "user_location", "user_photos", "user_birthday"));
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only a non-null result carries a token to check; a null result is dropped
                // silently.
                if (loginResult != null) {
                    onSessionStateChange(loginResult.getAccessToken());
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                AnalyticsLib.track("Facebook Signin Error", new EventProperties("message", e.getMessage()));
                // Authorization errors are shown to the user as a toast; any other error is only
                // reported when crash reporting is enabled.
                if (e instanceof FacebookAuthorizationException) {
                    ToastUtil.makeLongToast(Util.getString(R.string.fb_login_error_message));
                } else {
                    if (Constants.ACTIVATE_CRASHLYTICS) {
                        ExceptionHandler.sendException(e);
                    }
                }
            }
        });
        emailView.setCallback(this);

        facebook.setIconColor(Util.getColor(R.color.white));
        facebook.setIcon(R.drawable.shoto_icon_add_friends_fb);
        facebook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              if(fromAddFriendsDialog) {

                    AnalyticsLib.track("Find More Friends - FB");
                }

                // Clicking the hidden LoginButton starts the Facebook SDK flow, whose outcome
                // reaches the callback registered above.
                openFacebookAuth();
            }
        });

        google.setIconColor(Util.getColor(R.color.white));
        google.setIcon(R.drawable.shoto_icon_add_friends_google);
        google.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(fromAddFriendsDialog) {
                    AnalyticsLib.track("Find More Friends - Google+");
                }

                openGoogleAuth(v);
            }
        });

        email.setIconColor(Util.getColor(R.color.white));
        email.setIcon(R.drawable.shoto_icon_add_friends_email);
        email.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fromAddFriendsDialog) {
                    AnalyticsLib.track("Find More Friends - Email");
                }

                // Swaps the icon row for the email field, prefilled with the saved email when
                // there is one; reset swaps them back.
                iconWrap.setVisibility(GONE);
                emailView.setVisibility(VISIBLE);
                String email = PreferencesUtil.getEmail();
                if(!TextUtils.isEmpty(email)){
                    emailView.setText(email);
                }
                emailView.showKeyboard();
            }
        });

    }


    public void reset() {
        iconWrap.setVisibility(VISIBLE);
        emailView.setVisibility(GONE);
    }

    public void destroy() {
        if (googleApiClient != null) {
            // stopAutoManage runs before disconnect so the activity no longer manages the client.
            // Nulling the field makes repeated destroy calls no-ops.
            googleApiClient.stopAutoManage((FragmentActivity) activity);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // Each call rebuilds the callback manager and Google client, so the activity should be set
        // once per view.
        setup();
    }

    View.OnClickListener emailListener;

    View.OnClickListener googleListener;


    private void saveEmail() {

        String email = emailView.getText();

        if (!TextUtils.isEmpty(email.trim()) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

            // The address is saved before the task starts, so the next tap on the email icon
            // prefills it.
            PreferencesUtil.updateEmail(email);
            // The loading indicator started in onNextAction stays on until onEvent receives a
            // SocialProfileConnectedEvent.
            new SocialTokenTask(null, SocialProfile.Network.contacts, email, null, true).executeOnExecutor(AsyncTaskExecutor.getExecutor(), new Void[]{});

        } else {
            ToastUtil.makeShortToast(Util.getString(R.string.toast_valid_email_email));
            // Only the invalid path stops loading here, so the field does not stay stuck in its
            // loading state.
            emailView.stopLoading();
        }

    }

    private void openFacebookAuth() {
        facebookButton.performClick();
    }

    private void openGoogleAuth(View v) {
        // Sign-in only starts when Play Services is usable; otherwise the tap does nothing beyond
        // any resolution dialog.
        if (checkGooglePlayServices()) {
            signInClicked = true;
            signInUsingGoogle();
        }
    }



    protected void onSessionStateChange(final AccessToken token) {
        // Only make the request if the session is active
        if (token != null && !token.isExpired()) {
            setFacebookToken(token);
        } else {
            PreferencesUtil.setFacebookName("");
            PreferencesUtil.setFacebookEmail("");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        if (!intentInProgress) {
            AnalyticsLib.track("Google Signin Error",new EventProperties("message",result.getErrorMessage(),"email",""));
            // A failure is logged in every case, but it only relaunches the sign-in intent if the
            // user had tapped the Google icon.
            if (signInClicked) {
                signInUsingGoogle();
            }
        }
    }

    private void signInUsingGoogle() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The result is delivered to the host activity, which must forward it to onActivityResult
        // for sign-in to finish.
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private boolean checkGooglePlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            // A user-resolvable error shows the library's fix-up dialog with request code 9000.
            // The method returns false either way, so sign-in waits for another tap.
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, 9000).show();
            }

            return false;
        }

        return true;
    }


    @Override
    public void onNextAction() {

        if(fromAddFriendsDialog){
            AnalyticsLib.track("Find More Friends - Email Entered");
        }

        emailView.startLoading();
        saveEmail();


    }



    @Override
    public void onConnected(Bundle bundle) {
        signInClicked = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects straight away after a suspension; the client must not have been nulled by
        // destroy.
        googleApiClient.connect();
    }


    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Every result goes to the Facebook callback manager first, regardless of request code, so
        // Facebook logins reach the callback registered in setup.
        callbackManager.onActivityResult(requestCode, responseCode, intent);

        if (requestCode == RC_SIGN_IN) {
            signInClicked = false;
            // A null result is skipped, but the progress flag is still cleared below.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            if (result != null) {
                handleSignInResult(result);
            }
            intentInProgress = false;

        }
    }
    private void handleSignInResult(GoogleSignInResult result) {
        LogUtil.controlledLog("HADES","handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            final GoogleSignInAccount acct = result.getSignInAccount();


            // Needs the ID token requested in setup through requestIdToken; an account without one
            // is ignored.
            if(!TextUtils.isEmpty(acct.getIdToken())) {

                // Posting keeps the profile fetch on the UI thread, wherever this result is
                // handled.
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setGoogleToken(acct);
                    }
                });
            }
        }
    }


    protected void setFacebookToken(AccessToken token) {
        SocialProfileDetailsUtil.getInstance().fetchSocialProfileDetails(activity,token, SocialProfile.Network.facebook, true);
    }

    protected void setGoogleToken(GoogleSignInAccount account) {
       // Fetches the Google profile only when the app is not already logged in; otherwise the
       // account is ignored.
       if(!PreferencesUtil.getLoginStatus()){
           SocialProfileDetailsUtil.getInstance().fetchSocialProfileDetails(activity, account.getIdToken(), SocialProfile.Network.google, account);
       }

    }

    /**
     * Ends the loading state that onNextAction started once a social profile connects.
     */
    public void onEvent(SocialProfileConnectedEvent event) {
        emailView.stopLoading();
    }


    /**
     * Called from the constructor through init, so an override runs before the subclass's own
     * fields are initialized.
     */
    protected int getLayout() {
        return R.layout.social_login_view_onboarding;
    }


}
