/*
 * Runs onboarding phone verification as a RelativeLayout: the user enters a number, the view
 * requests an SMS code, shows a two-minute countdown and switches to a code field, and once the
 * countdown ends it offers a resend or a voice call. Results come back asynchronously through
 * EventBus `onEvent` handlers: the created code id, an auto-read code, the check result, the
 * created call, the registration check and the chosen country. The handlers and the click
 * listeners share the fields `countDownTimer`, `callingActive`, `codeChecking`, `code`, `codeId`
 * and `handler`. A verified code, or a registration check after the call, leads on to the
 * permissions screen, an invite or the timeline.
 */
package com.brivora.shoto.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.CheckedActivationCodeEvent;
import com.brivora.shoto.lib.eventbus.events.CodeReceivedEvent;
import com.brivora.shoto.lib.eventbus.events.CountrySelectedEvent;
import com.brivora.shoto.lib.eventbus.events.CreatedActivationCallEvent;
import com.brivora.shoto.lib.eventbus.events.CreatedActivationCodeEvent;
import com.brivora.shoto.lib.eventbus.events.RegistrationCheckedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.tooltip.Tooltip;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.InviteUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimelineUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.onboarding.CountrySelectorDialog;
import com.brivora.shoto.onboarding.OnboardingPermissionsActivity;
import com.brivora.shoto.threads.queues.LowPriorityQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.CheckActivationCodeTask;
import com.brivora.shoto.threads.tasks.CreateActivationCallTask;
import com.brivora.shoto.threads.tasks.CreateActivationCodeTask;
import com.brivora.shoto.threads.tasks.FetchLinksTask;
import com.brivora.shoto.threads.workers.DeviceRegistrationWorker;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerificationView extends RelativeLayout {

    ImageView verificationIndicator;
    ProgressBar progressBar;

    AlphaBaseText countryCode;
    BaseEditText phoneNumber;
    AlphaImageButton question;
    AlphaBaseText resend;
    AlphaBaseText callMe;
    AlphaBaseText wrongNumber;
    BaseEditText otp;
    BaseTextView timer;

    /**
     * Each wrapper is one display mode: the number-entry row, the code-entry row, and the row with
     * the timer, resend and call-me controls.
     */
    View phoneWrapper, otpWrapper, extrasWrapper;

    /**
     * `code` holds the last code typed or received, and `codeId` the id from
     * `CreatedActivationCodeEvent`; `checkCode` passes both to `CheckActivationCodeTask`.
     */
    String code, codeId;


    public  PhoneVerificationView(Context context) {
        super(context);
        init(context);
    }

    public PhoneVerificationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    /**
     * Hook called once from `init`; here it does no work and returns true.
     */
    public Boolean resetElement() {
        return true;
    }

    /**
     * Order matters: the layout from `getLayout` is inflated before any lookup, listeners and
     * prefill need the bound views, and the view registers on the bus last so the handlers find
     * every field set.
     */
    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        countryCode = (AlphaBaseText) findViewById(R.id.countryCode);
        phoneNumber = (BaseEditText) findViewById(R.id.phoneNumber);

        question = (AlphaImageButton) findViewById(R.id.question);
        resend = (AlphaBaseText) findViewById(R.id.resend);

        otp = (BaseEditText) findViewById(R.id.otp);
        // A number field is one line; the call text and the hint with the phone number wrap instead.
        otp.setSingleLine(false);
        wrongNumber = (AlphaBaseText) findViewById(R.id.wrongNumber);
        callMe = (AlphaBaseText) findViewById(R.id.callMe);
        timer = (BaseTextView) findViewById(R.id.timer);

        verificationIndicator = (ImageView) findViewById(R.id.verificationIndicator);
        verificationIndicator.setVisibility(GONE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(GONE);

        phoneWrapper = findViewById(R.id.phoneWrapper);
        otpWrapper = findViewById(R.id.otpWrapper);
        extrasWrapper = findViewById(R.id.extrasWrapper);

        setupPhoneNumberView();

        resetElement();
        setListeners();
        fetchPhoneNumberData();

        EventBus.getDefault().register(PhoneVerificationView.this);
    }

    /**
     * True while `countDownTimer` is non-null. `onFinish` does not clear the field, so this stays
     * true after the countdown runs out, until `beginTimer`, `checkCode` or `getActivationCall`
     * cancels and nulls it.
     */
    public Boolean isTimerActive() {
        return null != countDownTimer;
    }


    private void setListeners() {
        countryCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built and slid up on the first tap, and later taps reshow it.
                // `CountrySelectedEvent` dismisses it and nulls the field, so the next tap builds
                // a new one.
                if (null == countrySelectorDialog) {
                    countrySelectorDialog = new CountrySelectorDialog(getContext());
                    countrySelectorDialog.slideUp();
                } else {
                    countrySelectorDialog.show();
                }
            }
        });

        question.setOnClickListener(showHelpListener);
        resend.setOnClickListener(resendCodeListener);

        wrongNumber.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLib.track("Wrong Number");
                leaveCall();
                setupPhoneNumberView();
            }
        });

        callMe.setOnClickListener(callMeListener);

        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // A complete number turns the help button into a submit button
                if (null != s && s.length() > 9) {
                    question.setImageResource(R.drawable.shoto_icon_arrow_blue);
                    question.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           getOTP();
                        }
                    });
                } else {
                    question.setImageResource(R.drawable.shoto_icon_question_blue);
                    question.setOnClickListener(showHelpListener);
                }
            }
        });

        otp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Four or more characters start a check. Call mode is skipped because there the
                // field holds the call text from `CreatedActivationCallEvent`, which would
                // otherwise be sent as a code. `checkCode` clears the field, and that empty edit
                // fails the length test, so there is no loop.
                if (!callingActive && null != s && s.length() > 3) {
                    checkCode();
                }
            }
        });
    }

    public void addLayoutChangeListener(OnLayoutChangeListener onLayoutChangeListener) {
        addOnLayoutChangeListener(onLayoutChangeListener);
    }

    /**
     * Phone-entry mode: only the number row is visible, and the call-me button and result icon are
     * hidden.
     */
    public void setupPhoneNumberView() {
        phoneWrapper.setVisibility(VISIBLE);
        otpWrapper.setVisibility(GONE);
        extrasWrapper.setVisibility(GONE);

        callMe.setVisibility(View.GONE);
        verificationIndicator.setVisibility(View.GONE);

        otp.clearFocus();
        phoneNumber.clearFocus();
    }

    public void setupOTPView() {
        phoneWrapper.setVisibility(View.GONE);
        otpWrapper.setVisibility(View.VISIBLE);
        extrasWrapper.setVisibility(View.VISIBLE);

        verificationIndicator.setVisibility(View.GONE);
        otp.setText("");
        // Hint example: the localized prompt, then "+91", then "9876543210", joined by spaces, so
        // the user sees where the SMS went.
        String hintText = Util.getString(R.string.ob_signup_enter_otp) + " " + countryCode.getText() + " " + phoneNumber.getText();
        otp.setHint(hintText);
        otp.setEnabled(true);

        phoneNumber.clearFocus();
        otp.clearFocus();
    }

    /**
     * `callingActive` is set before anything else so that the text written into the code field
     * while calling is not auto-checked; the field is disabled because it only shows the call
     * message.
     */
    public void setupCallView() {
        callingActive = true;

        phoneWrapper.setVisibility(View.GONE);
        otpWrapper.setVisibility(View.VISIBLE);
        extrasWrapper.setVisibility(View.VISIBLE);

        verificationIndicator.setVisibility(View.GONE);

        phoneNumber.clearFocus();
        otp.clearFocus();

        otp.setText("");
        otp.setHint("");
        otp.setEnabled(false);
    }

    private void showHelpTip() {
        // The builder needs an id; a random value from 1 to 100 is used each time the tip is
        // shown.
        int id = Util.getRandomIntBetween(1, 100);
        Tooltip.TooltipView myToolTipView = Tooltip.make(
                getContext(),
                new Tooltip.Builder(id)
                        .anchor(question, Tooltip.Gravity.TOP)
                        .closePolicy(new Tooltip.ClosePolicy()
                                .insidePolicy(true, false)
                                .outsidePolicy(true, false), 6000)
                        .maxWidth(650)
                        .fitToScreen(true)
                        .withArrow(true)
                        .withOverlay(false)
                        .withStyleId(R.style.OBPhoneTooltipLayout)
                        .text(Util.getString(R.string.ob_signup_phone_tooltip_message))
                        .floatingAnimation(null)
                        .build()
        );
        myToolTipView.setTextColor(Util.getColor(R.color.white));
        myToolTipView.show();
    }

    /**
     * Reached from the arrow button, but the length is checked again. Phone and country go into
     * `GlobalCache` first because `getCode` and the call task read them from there; then the code
     * is requested, the countdown starts and the code field is shown.
     */
    private void getOTP() {
        AnalyticsLib.track("Phone Number Entered");

        String phone = phoneNumber.getText().toString();
        if (!TextUtils.isEmpty(phone) && phone.length() >= 10) {
            GlobalCache.getInstance().setOnboardingPhone(phone);
            GlobalCache.getInstance().setOnboardingCountry(countryCode.getText().toString());
            new FetchLinksTask(GlobalCache.getInstance().getOnboardingPhone()).executeOnExecutor(AsyncTaskExecutor.getExecutor());

            getCode();
            beginTimer();
            setupOTPView();
        } else {
            ToastUtil.makeShortToast(Util.getString(R.string.toast_invalid_sms));
        }
    }

    /**
     * 2 × 60 × 1000 = 120000 ms, the wait before resend and call-me appear.
     */
    final int RETRY_AFTER = 2 * 60 * 1000;
    CountDownTimer countDownTimer;
    /**
     * `callingActive` is true from `setupCallView` until `leaveCall`. `codeChecking` is true from
     * `checkCode` until `CheckedActivationCodeEvent` arrives and blocks a second check in between.
     */
    Boolean callingActive = false, codeChecking = false;

    CountrySelectorDialog countrySelectorDialog;

    private void beginTimer() {
        timer.setVisibility(VISIBLE);
        resend.setVisibility(GONE);

        // The old timer is cancelled so only one countdown ever writes to `timer`.
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        countDownTimer = new CountDownTimer(RETRY_AFTER, 1000) {
            @Override
            public void onTick(long millis) {
                // Example: millis 95000 gives 95 seconds and 1 minute, then 35 seconds remain, so
                // the label reads "01:35".
                long seconds = millis / 1000;
                long minutes = seconds / 60;
                String minutesStr = String.format(Locale.US, "%02d", minutes);
                seconds = seconds % 60;
                String secondsStr = String.format(Locale.US, "%02d", seconds);

                timer.setText(minutesStr + ":" + secondsStr);
            }

            @Override
            public void onFinish() {
                // When the wait is over, resend and the voice-call option are offered, and any
                // earlier result icon is hidden.
                timer.setVisibility(GONE);
                resend.setVisibility(VISIBLE);
                callMe.setVisibility(VISIBLE);

                verificationIndicator.setVisibility(GONE);
            }
        };
        countDownTimer.start();
    }

    private void checkCode() {
        // Both the text watcher and `CodeReceivedEvent` call this; the flag is cleared only by the
        // check-result handler.
        if (codeChecking) return;

        codeChecking = true;

        otp.setEnabled(false);
        // The code is captured before the field is cleared and disabled, since the field then
        // shows the "verifying" hint.
        code = otp.getText().toString();
        otp.setText("");
        otp.setHint(Util.getString(R.string.verifying));

        // Cancelling the countdown keeps `onFinish` from bringing back resend and call-me while a
        // check is running.
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        timer.setVisibility(GONE);
        resend.setVisibility(GONE);
        callMe.setVisibility(GONE);

        verificationIndicator.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);

        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        progressAnimator.setDuration(1200);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
        // The network check starts only when the 1200 ms progress animation ends, so the bar fills
        // before any result can arrive.
        progressAnimator.addListener(new AnimationCallbacks() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                new CheckActivationCodeTask(code, codeId).executeOnExecutor(AsyncTaskExecutor.getExecutor());
            }
        });
    }


    private void getCode() {
        // The stored phone is country plus number, e.g. "+91" + "9876543210" → "+919876543210";
        // the country is saved too so `fetchPhoneNumberData` can strip it on a later launch. The
        // task reports back through `CreatedActivationCodeEvent`.
        String phone = GlobalCache.getInstance().getOnboardingCountry() + GlobalCache.getInstance().getOnboardingPhone();
        PreferencesUtil.setPhone(phone);
        PreferencesUtil.setPhoneCountry(GlobalCache.getInstance().getOnboardingCountry());

        new CreateActivationCodeTask(phone).executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * Prefills the number: first from the device value, then from preferences, otherwise only the
     * country is set to "+91". An all-zero number is never filled in.
     */
    private void fetchPhoneNumberData() {
        Pair<String, String> tuple = Util.getPhoneNumber();
        if (!TextUtils.isEmpty(tuple.first)) {
            String number = tuple.first;
            if (TextUtils.isEmpty(number)) {
                number = "";
            }
            // `replaceFirst` treats the second value as a regular expression and removes its first
            // match, then the first plus sign is removed.
            number = number.replaceFirst(tuple.second, "");
            number = number.replaceFirst("\\+", "");
            if (!StringUtil.isAllZeroes(number)) phoneNumber.setText(number);
        } else if (!TextUtils.isEmpty(PreferencesUtil.getPhone())) {
            // `replace` is literal and removes every occurrence of the saved country, e.g.
            // "+919876543210" minus "+91" gives "9876543210".
            String number = PreferencesUtil.getPhone().replace(PreferencesUtil.getPhoneCountry(), "");
            if (TextUtils.isEmpty(number)) {
                number = "";
            }
            if (!StringUtil.isAllZeroes(number)) phoneNumber.setText(number);
        } else {
            countryCode.setText("+91");
        }
    }

    /**
     * Switches from SMS to a voice call: the countdown stops, the view enters call mode, and
     * resend becomes a grey "calling" label with no click action until
     * `CreatedActivationCallEvent` attaches the retry listener.
     */
    public void getActivationCall() {
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        timer.setVisibility(GONE);
        setupCallView();

        resend.setVisibility(VISIBLE);
        resend.setTextColor(Util.getColor(R.color.light_black_text_50));
        resend.setText(Util.getString(R.string.signup_progress_calling));
        resend.setOnClickListener(null);

        callMe.setEnabled(true);
        callMe.setTextColor(Util.getColor(R.color.splash_bg_color_dark));
        callMe.setText(Util.getString(R.string.otp_on_message));
        // Falls back to SMS: the call state is reset, the code field returns and a fresh countdown
        // starts. No new code is requested here; the earlier `codeId` stays in use.
        callMe.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLib.track("OTP on Message");

                leaveCall();
                setupOTPView();
                beginTimer();
            }
        });

        // Uses the same country-plus-number string as `getCode`; the result arrives as
        // `CreatedActivationCallEvent`.
        new CreateActivationCallTask(GlobalCache.getInstance().getOnboardingCountry() + GlobalCache.getInstance().getOnboardingPhone()).executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    /**
     * Ends the call verification: the resend and call buttons get back their texts and listeners.
     */
    private void leaveCall() {
        callingActive = false;
        // Drops the registration check and retry label that `CreatedActivationCallEvent` scheduled
        // on `handler`.
        handler.removeCallbacksAndMessages(null);

        resend.setText(Util.getString(R.string.app_invite_resend));
        resend.setOnClickListener(resendCodeListener);
        callMe.setEnabled(true);
        callMe.setTextColor(Util.getColor(R.color.splash_bg_color_dark));
        callMe.setText(Util.getString(R.string.otp_on_call));
        callMe.setOnClickListener(callMeListener);
    }

    public void showKeyboard() {
        phoneNumber.showKeyboard();
    }

    public void hideKeyboard() {
        phoneNumber.hideKeyboard(phoneNumber.getContext());
    }

    public void checkRegistration() {
        // Uses its own Handler, so `leaveCall` clearing `handler` does not cancel a check already
        // scheduled here. The worker's outcome returns as `RegistrationCheckedEvent`.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LowPriorityQueue.getInstance().enqueueTask(new DeviceRegistrationWorker(2));
            }
        }, 5000);
    }

    /**
     * Holds only the delayed steps of the call flow, so they can be removed together.
     */
    Handler handler = new Handler();

    /**
     * Requests a new SMS code under the same stored phone and restarts the countdown.
     */
    OnClickListener resendCodeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsLib.track("Resend OTP Message");
            getCode();
            beginTimer();
        }
    };

    OnClickListener showHelpListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsLib.track("Phone Number Infotip");
            showHelpTip();
        }
    };

    OnClickListener callMeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsLib.track("OTP on Call");
            callMe.setEnabled(false);
            getActivationCall();
        }
    };

    /**
     * Same as the call-me listener but tracked under another event name;
     * `CreatedActivationCallEvent` attaches it to resend.
     */
    OnClickListener retryCallListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsLib.track("Retry OTP Call");
            callMe.setEnabled(false);
            getActivationCall();
        }
    };

    protected void openTimeline() {
        Intent i = new Intent(getContext(), TimelineActivity.class);
        // Clears activities above an existing timeline, and the extra marks the launch as coming
        // from onboarding.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(States.extras.onboarding.value(), true);
        getContext().startActivity(i);
    }

    private void showPermissionsView() {
        // While any permission in the full set is missing, the permissions screen is opened
        // instead.
        if (!PermissionUtil.isPermissionsGranted(getContext(),  PermissionUtil.getPermissionsAll())) {
            Intent i = new Intent(getContext(), OnboardingPermissionsActivity.class);
            getContext().startActivity(i);
        } else {
            // The status is only raised, never lowered, so a user already past this step keeps the
            // higher value.
            if (PreferencesUtil.getUserStatus() < States.userStatus.permissionsGranted.value())
                PreferencesUtil.setUserStatus(States.userStatus.permissionsGranted.value());

            // A stored invite code plus invitee details with a non-empty `envelope_code` hands
            // control to the invite flow and returns early. A JSON error is reported and falls
            // through to the timeline.
            if (!TextUtils.isEmpty(PreferencesUtil.getBranchInviteCode()) && PreferencesUtil.getInviteeDetails() != null) {
                try {
                    JSONObject inviteeDetails = PreferencesUtil.getInviteeDetails();
                    if (inviteeDetails != null && inviteeDetails.has("envelope_code") && !TextUtils.isEmpty(inviteeDetails.getString("envelope_code"))) {
                        String envelopeID = inviteeDetails.getString("envelope_code");
                        InviteUtil.getInstance().processEventInvite(envelopeID, getContext());
                        return;
                    }
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }
            }

            TimelineUtil.setFinished();
            openTimeline();
        }
    }


    public void onEvent(CodeReceivedEvent event) {
        // The event may be posted off the main thread, so view updates are moved to the UI thread.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                code = event.getCode();
                // Only a 4-character code is used. Outside call mode, setting the text already
                // starts the check through the watcher, and the explicit call returns on
                // `codeChecking`; in call mode the watcher skips, so the explicit call starts it.
                if (null != code && code.length() == 4) {
                    otp.setText(code);
                    checkCode();
                }
            }
        });
    }

    public void onEvent(CreatedActivationCodeEvent event) {
        // Only stores the id for the next `checkCode`; it may be replaced by a later resend.
        codeId = event.getCodeId();
    }

    public void onEvent(CreatedActivationCallEvent event) {
        List<String> tags = new ArrayList<>();
        tags.add(event.getCode());
        // Builds the call message with the spoken code filled in and colored, and shows it in the
        // disabled code field.
        DynamicLabel label = new DynamicLabel("", Util.getString(R.string.ob_call_verification_text), new DynamicLabel.Context("code", event.getCode()));
        SpannableString text = label.getColorHighlights(R.color.splash_bg_color_dark, tags);

        otp.setText(text);

        resend.setOnClickListener(retryCallListener);

        // Earlier callbacks are removed so a retried call does not stack timers. The registration
        // check is scheduled at 17 s and waits another 5 s itself, so the worker runs at about 22
        // s, when resend also turns into "retry".
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkRegistration();
            }
        }, 17000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resend.setTextColor(Util.getColor(R.color.splash_bg_color_dark));
                resend.setText(Util.getString(R.string.signup_progress_retry));
            }
        }, 22000);
    }

    public void onEvent(RegistrationCheckedEvent event) {
        // Nothing happens below the signed-up status; the user can retry the call or switch to
        // SMS.
        if (PreferencesUtil.getUserStatus() >= States.userStatus.signedUp.value()) {
            AnalyticsLib.track("Phone Number Verified via Call");
            AnalyticsLib.track("Signed Up - Call (Onboarding)");
            showPermissionsView();
        }
    }

    public void onEvent(CheckedActivationCodeEvent event) {
        // Releases the check guard and re-enables the field, so a newly typed code can be checked
        // again.
        codeChecking = false;
        otp.setEnabled(true);

        resend.setVisibility(GONE);
        verificationIndicator.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);

        if (event.getSuccess()) {
            otp.setCursorVisible(false);
            otp.clearFocus();
            otp.setText("");
            otp.setHint(Util.getString(R.string.verified));
            verificationIndicator.setImageResource(R.drawable.shoto_icon_otp_verified);

            otp.setCursorVisible(false);
            otp.clearFocus();
            AnalyticsLib.track("Phone Number Verified via SMS");

            // After a verified code, the "verified" state stays on screen for 1500 ms before
            // moving on.
            ThreadUtil.postToUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    showPermissionsView();
                }
            }, 1500);
        } else {
            otp.setText("");
            otp.setHint(Util.getString(R.string.invalid_otp));
            verificationIndicator.setImageResource(R.drawable.shoto_icon_otp_invalid);

            otp.clearFocus();
            // The countdown was cancelled and resend hidden in `checkCode`, so after a wrong code
            // the voice call is the option shown.
            callMe.setVisibility(VISIBLE);
        }
    }

    public void onEvent(CountrySelectedEvent event) {
        // Example: country code 91 is shown as "+91". The dialog is dismissed and forgotten so the
        // next tap creates a new one.
        countryCode.setText("+" + event.getCountryCode());

        if (null != countrySelectorDialog) {
            countrySelectorDialog.dismiss();
            countrySelectorDialog = null;
        }
    }


    /**
     * `init` inflates this layout before any lookup; a subclass returning another layout must
     * contain every id that `init` looks up.
     */
    protected int getLayout() {
        return R.layout.view_phone_verification;
    }
}
