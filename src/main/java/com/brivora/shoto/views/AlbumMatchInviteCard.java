/*
 * An invite card that offers two actions: opening a smart invite share dialog and connecting a
 * Facebook account. The header image steps through five drawables on a repeating ValueAnimator,
 * while a hidden Facebook LoginButton is triggered by the visible fbButton. A successful login
 * runs a background task that reads the Facebook user, stores their name and email, falls back to
 * stored values when these are empty, and starts a SocialTokenTask. A SocialProfileConnectedEvent
 * then dismisses the progress dialog and hides the Facebook option. facebookButton is only
 * assigned in setCallbackManager, so that call must come before the Facebook button is tapped.
 */
package com.brivora.shoto.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumInviteCardEvent;
import com.brivora.shoto.lib.eventbus.events.SocialProfileConnectedEvent;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FacebookUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.SocialTokenTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.textViews.AlphaBaseText;

import java.util.Arrays;

public class AlbumMatchInviteCard extends RelativeLayout {
    public ValueAnimator valueAnimator;
    CallbackManager callbackManager;
    String name, identifier, email;
    ProgressDialog progressDialog = null;
    RequestParams rparams;
    boolean showAsCard = false;
    LoginButton facebookButton;
    int extraPadding = 0;
    AlbumMatchInviteCardCallback albumMatchInviteCardCallback;
    AlphaBaseText actionButton;
    BaseAppCompatImageView headerBg;
    View divider;
    AlphaBaseText fbButton;


    public long ANIM_DURATION = 600;
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

    /**
     * Frames shown in order by the header animation, one per animator cycle.
     */
    int[] imageResources = {
            R.drawable.shoto_icon_am_invite_1,
            R.drawable.shoto_icon_am_invite_2,
            R.drawable.shoto_icon_am_invite_3,
            R.drawable.shoto_icon_am_invite_4,
            R.drawable.shoto_icon_am_invite_5
    };

    int mCurrentIndex = 0;
    int mStartIndex = 0;

    public AlbumMatchInviteCard(Context context, boolean showAsCard, int extraPadding) {
        super(context);
        this.showAsCard = showAsCard;
        this.extraPadding = extraPadding;
        init(context);
    }


    public AlbumMatchInviteCard(Context context, boolean showAsCard, AttributeSet attrs, int extraPadding) {
        super(context, attrs);
        this.showAsCard = showAsCard;
        this.extraPadding = extraPadding;
        init(context);
    }

    protected int getLayout() {
        // showAsCard picks between the card and the plain layout, and it must be set before init
        // inflates.
        return showAsCard ? R.layout.view_album_match_invite_card :
                R.layout.view_album_match_invite;
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        headerBg = (BaseAppCompatImageView) findViewById(R.id.headerBg);
        actionButton = (AlphaBaseText) findViewById(R.id.actionButton);
        fbButton = (AlphaBaseText) findViewById(R.id.fbButton);
        divider = findViewById(R.id.divider);

        fbButton.setText(Util.getString(R.string.album_match_connect_facebook));
        // The optional callback runs before the hidden login button's click, so analytics are
        // tracked even if the login flow fails.
        fbButton.setOnClickListener(view -> {
            if (albumMatchInviteCardCallback != null) {
                albumMatchInviteCardCallback.onFbClick();
            }
            facebookButton.performClick();
        });

        actionButton.setText(Util.getString(R.string.invite_friends));
        actionButton.setOnClickListener(view -> {
            if (albumMatchInviteCardCallback != null) {
                albumMatchInviteCardCallback.onInviteClick();
            }
            SoundHelper.getInstance().playTap();
            // Opens the share dialog without an album, in its smart invite mode.
            new PhotosShareDialog(getContext(), (AlbumInterface) null, PhotosShareDialog.TYPE_SMART_INVITE).slideUp();
        });

        // The header is made as tall as one photo thumbnail, with extraPadding taken into account
        // in that width.
        int height = Util.getPhotoThumbWidth(extraPadding);

        RelativeLayout.LayoutParams params = (LayoutParams) headerBg.getLayoutParams();
        // When the layout gives no params, new ones are created, centred horizontally with a 7 dp
        // top margin; the height is set in both cases.
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
            params.addRule(CENTER_HORIZONTAL);
            params.topMargin = Util.dpToPx(7);
        }
        params.height = height;
        headerBg.setLayoutParams(params);

        // Lets children draw beyond this view's bounds.
        setClipChildren(false);

        // This call comes before setupForAnimation, but it only posts a runnable delayed by 300
        // ms, and init finishes creating valueAnimator before that runnable runs.
        startAnimation(300);

        resetElement();
        setupForAnimation();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    protected void setupForAnimation() {
        // Only one animator is ever created, so a second call keeps the existing listener and
        // repeat settings.
        if (valueAnimator != null) {
            return;
        }
        valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(ANIM_DURATION);
        // A repeat count of 5 gives six cycles of 600 ms after an 800 ms delay, about 4.4 s in
        // total. Trace: start shows frame 0, repeats 1 to 4 show frames 1 to 4, repeat 5 wraps the
        // index to 0 without changing the image, and the end shows frame 4.
        valueAnimator.setRepeatCount(imageResources.length);
        valueAnimator.setStartDelay(800);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mCurrentIndex = mStartIndex;
                headerBg.setImageResource(imageResources[mCurrentIndex]);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentIndex = mStartIndex;
                headerBg.setImageResource(imageResources[imageResources.length - 1]);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentIndex = mStartIndex;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                mCurrentIndex++;
                // On wrap-around no image is set, so the last frame stays until onAnimationEnd
                // sets it again.
                if (mCurrentIndex == imageResources.length) {
                    mCurrentIndex = 0;
                } else {
                    headerBg.setImageResource(imageResources[mCurrentIndex]);
                }
            }
        });
    }

    public void setupForInvite() {
        // Leaves only the invite action once a social profile is connected.
        fbButton.setVisibility(GONE);
        divider.setVisibility(GONE);
    }

    public void setupForBoth() {

    }

    public Boolean resetElement() {
        return true;
    }

    public void setCallbackManager(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
        setupFacebookLogin();
    }

    private void setupFacebookLogin() {
        facebookButton = (LoginButton) findViewById(R.id.facebookButton);
        facebookButton.setReadPermissions(
                Arrays.asList(" public_profile, email, user_friends, user_location, user_photos, user_birthday"));
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Tracking and token handling run only when a result is present.
                if (loginResult != null) {
                    AnalyticsLib.track("Signed Up - Facebook (Album Match)");
                    onSessionStateChange(loginResult.getAccessToken());
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                AnalyticsLib.track("Facebook Signin Error", new EventProperties("message", e.getMessage()));
                // Authorization failures are shown to the user; other errors are only reported,
                // and only while the crash-reporting flag is on.
                if (e instanceof FacebookAuthorizationException) {
                    ToastUtil.makeLongToast(Util.getString(R.string.fb_login_error_message));
                } else {
                    if (Constants.ACTIVATE_CRASHLYTICS) {
                        ExceptionHandler.sendException(e);
                    }
                }
            }
        });
    }

    protected void onSessionStateChange(final AccessToken accessToken) {

        // A missing or expired token clears the stored Facebook name and email instead of fetching
        // anything.
        if (accessToken == null || accessToken.isExpired()) {
            PreferencesUtil.setFacebookName("");
            PreferencesUtil.setFacebookEmail("");
        } else {
            fetchSocialUserDetails(accessToken);
        }


    }

    private void fetchSocialUserDetails(final AccessToken accessToken) {

        new VoidTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // This dialog stays up until the SocialProfileConnectedEvent handler dismisses it.
                progressDialog = SupportUtil.createProgressDialog(getContext(), Util.getString(R.string.loading));
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // These fields are written on the background thread and read again in
                // onPostExecute on the UI thread.
                rparams = new RequestParams();
                FacebookUtil.fetchFacebookUser(accessToken);

                identifier = FacebookUtil.getIdentifier();
                name = FacebookUtil.getName();
                email = FacebookUtil.getEmail();
                rparams.put("identifier", identifier);
                rparams.put("name", name);
                rparams.put("email", email);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The raw Facebook values are saved first, even when empty, and only then is the
                // stored app email and name used as a fallback for the request.
                PreferencesUtil.setFacebookEmail(email);
                PreferencesUtil.setFacebookName(name);

                if (TextUtils.isEmpty(email)) {
                    email = PreferencesUtil.getEmail();
                }

                if (TextUtils.isEmpty(name)) {
                    name = PreferencesUtil.getName();
                }

                rparams.put("email", email);
                rparams.put("name", name);

                // Sends the Facebook token and its expiry time in milliseconds, along with the
                // resolved name and email.
                new SocialTokenTask(null, rparams,
                        SocialProfile.Network.facebook, accessToken.getToken(), accessToken.getExpires().getTime(),
                        false, name, email).executeOnExecutor(AsyncTaskExecutor.getExecutor(), new Void[0]);

            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor(), new Void[0]);
    }


    public void startAnimation(long delay) {
        headerBg.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips starting while a run is in progress, so repeated calls do not restart the
                // frames.
                if (!valueAnimator.isRunning()) {
                    valueAnimator.start();
                }
            }
        }, delay);
    }

    public void onEvent(AlbumInviteCardEvent event) {
        headerBg.post(new Runnable() {
            @Override
            public void run() {
                // isStarted is true during the start delay as well. cancel resets the index
                // through onAnimationCancel and then triggers onAnimationEnd, which shows the last
                // frame, so frame 0 is set again before the restart.
                if (AlbumMatchInviteCard.this.valueAnimator.isStarted()) {
                    AlbumMatchInviteCard.this.valueAnimator.cancel();
                    headerBg.setImageResource(imageResources[0]);
                    AlbumMatchInviteCard.this.valueAnimator.start();
                    return;
                }
                AlbumMatchInviteCard.this.valueAnimator.start();
            }
        });
    }

    public void onEvent(SocialProfileConnectedEvent event) {
        // Closes the progress dialog opened while the Facebook user was fetched.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Only events with a non-empty source hide the Facebook option, and the change is posted
        // to the UI thread because it alters view visibility.
        if (!TextUtils.isEmpty(event.getFrom())) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setupForInvite();
                }
            });

        }
    }

    public void setClickAnalytics(final String eventName) {
        // Replaces any earlier callback, and both clicks are tracked with the given name as their
        // trigger.
        albumMatchInviteCardCallback = new AlbumMatchInviteCardCallback() {
            @Override
            public void onInviteClick() {
                AnalyticsLib.track("invitef", new EventProperties("Trigger", eventName));
            }

            @Override
            public void onFbClick() {
                AnalyticsLib.track("ConnectFacebookCard_Tapped", new EventProperties("Trigger", eventName));
            }
        };
    }

    /**
     * Hooks run before each button's own action: the share dialog for invite, and the login button
     * click for Facebook.
     */
    public interface AlbumMatchInviteCardCallback {

        void onInviteClick();

        void onFbClick();
    }

}
