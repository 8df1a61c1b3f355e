/*
 * A lazily created singleton that holds sign-in state between calls. A fetch method stores the
 * network, token and context, then starts a task that fills the identifier, name, email, photo and
 * request params from Facebook or the Google account. Once the task finishes, a present,
 * well-formed name and email lead to createUser, which writes preferences, tracks the sign-up and
 * launches SocialTokenTask. Otherwise a confirmation dialog slides up. All state lives on the one
 * instance, so a new fetch overwrites the fields of any earlier one.
 */
package com.brivora.shoto.lib.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.SocialTokenTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.dialogs.SocialUserDetailsConfirmationDialog;

public class SocialProfileDetailsUtil {

    /**
     * Created on the first getInstance call, with no locking.
     */
    private static SocialProfileDetailsUtil instance;
    Context context;
    SocialUserDetailsConfirmationDialog userDetailsConfirmationDialog;
    GoogleSignInAccount acct;
    SocialProfile.Network network;
    AccessToken accessToken;
    VoidTask voidTask;
    String identifier;
    String email;
    String token;
    String name;
    long expiry;
    RequestParams rparams;
    /**
     * The Facebook path takes this from the caller, while the Google path always sets it to true.
     * It decides whether createUser also updates the stored email and name.
     */
    boolean shouldOnboard = false;
    Uri photoUrl = null;

    public static SocialProfileDetailsUtil getInstance() {
        if (instance == null) {
            instance = new SocialProfileDetailsUtil();
        }
        return instance;
    }

    /**
     * accessToken must not be null, because its token and expiry are read at once. Expiry is
     * stored as epoch milliseconds.
     */
    public void fetchSocialProfileDetails(Context context, AccessToken accessToken, SocialProfile.Network network, boolean shouldOnboard) {
        this.network = network;
        this.accessToken = accessToken;
        this.token = accessToken.getToken();
        this.expiry = accessToken.getExpires().getTime();
        this.shouldOnboard = shouldOnboard;
        this.context = context;
        fetchSocialUserDetails();
    }

    public void fetchSocialProfileDetails(Context context, String token, SocialProfile.Network network, GoogleSignInAccount acct) {
        this.network = network;
        this.token = token;
        this.acct = acct;
        shouldOnboard = true;
        this.context = context;
        fetchSocialUserDetails();
    }

    /**
     * Each fetch creates and runs a new task with plain execute().
     */
    private void fetchSocialUserDetails() {
        voidTask = new FetchSocialUserDetailsTask();
        voidTask.execute();
    }

    /**
     * Returns an empty string when there is no Google account. getEmail itself may return null,
     * and the name and email check in onPostExecute handles that.
     */
    private    String    fetchGoogleData()    {

        String   email   =   "";
        if   (acct   !=   null)   {

            email   =   acct.getEmail();
        }
        return   email;
    }

    /**
     * rparams must already have been built by the fetch task. context is cast to Activity, so it
     * must be an Activity.
     */
    public void createUser() {
        if (network == SocialProfile.Network.facebook) {
            PreferencesUtil.setFacebookEmail(email);
            PreferencesUtil.setFacebookName(name);
            AnalyticsLib.track("Signed Up - Facebook (Onboarding)");
        } else if (network == SocialProfile.Network.contacts) {
            AnalyticsLib.track("Signed Up - Email (Onboarding)");
        } else if (network == SocialProfile.Network.google) {
            AnalyticsLib.track("Signed Up - Google (Onboarding)");
        }

        if (shouldOnboard) {
            PreferencesUtil.updateEmail(email);
            PreferencesUtil.updateName(name);
        }
        PreferencesUtil.setLoginStatus(true);

        // These puts overwrite the Facebook values added earlier, and they are the first email and
        // name params on the Google path.
        rparams.put("email", email);
        rparams.put("name", name);
        SocialTokenTask st = new SocialTokenTask((Activity) context, rparams, network, token, expiry, shouldOnboard, name, email);
        st.setProfilePic(photoUrl);
        st.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    private class FetchSocialUserDetailsTask extends VoidTask {

        @Override
        protected Void doInBackground(Void... voids) {
            // Params are rebuilt on each run so that values from an earlier fetch do not carry
            // over.
            rparams = new RequestParams();
            // Networks other than facebook and google set nothing here.
            switch(network) {
                case facebook:
                    // The FacebookUtil getters are read only after this fetch call returns.
                    FacebookUtil.fetchFacebookUser(accessToken);

                    identifier = FacebookUtil.getIdentifier();
                    name = FacebookUtil.getName();
                    email = FacebookUtil.getEmail();

                    rparams.put("identifier", FacebookUtil.getIdentifier());
                    rparams.put("name", FacebookUtil.getName());
                    rparams.put("email", FacebookUtil.getEmail());
                    // generic Facebook icon used as the profile picture
                    photoUrl = Uri.parse("http://icons.iconarchive.com/icons/danleech/simple/256/facebook-icon.png");
                    break;
                case google:
                    email = fetchGoogleData();
                    if (acct != null) {
                        rparams.put("identifier", acct.getId());
                        name = acct.getDisplayName();
                        // we have refresh token here
                        rparams.put("refresh", token);
                        photoUrl = acct.getPhotoUrl();
                    }
                    break;
                default:
                    break;

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Falls back to the current activity reference only when both the reference and the
            // activity it points to exist.
            if (context == null && Util.getActivityRef() != null && Util.getActivityRef().get() != null) {
                context = Util.getActivityRef().get();
            }
            // A whitespace-only name or an email such as "ann" fails this check and leads to the
            // dialog instead of account creation.
            if (name != null && email != null && !TextUtils.isEmpty(name.trim()) && !TextUtils.isEmpty(email.trim()) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                createUser();
            } else {
                // A new dialog is built only when none exists or the previous one is no longer
                // showing, so dialogs do not stack.
                if (userDetailsConfirmationDialog == null || !userDetailsConfirmationDialog.isShowing()) {
                    if (network.equals(SocialProfile.Network.facebook)) {
                        userDetailsConfirmationDialog = new SocialUserDetailsConfirmationDialog(context, accessToken, SocialProfile.Network.facebook, true, name, email, rparams, photoUrl);
                    } else if (network.equals(SocialProfile.Network.google)) {
                        // On the Google path with no account, the dialog is null and nothing is
                        // shown.
                        userDetailsConfirmationDialog = acct != null ? new SocialUserDetailsConfirmationDialog(context, acct.getIdToken(), SocialProfile.Network.google, acct, name, email, rparams, photoUrl) : null;
                    }
                    if (userDetailsConfirmationDialog != null) {
                        userDetailsConfirmationDialog.slideUp();
                    }
                }
            }
        }
    }
}
