/*
 * Runs the welcome screen: an onboarding carousel, a phone verification view, and two alternate
 * entry fields for an event code and an invite code, which the buttons bar swaps in and out.
 * Layout-change listeners on those three views watch their vertical screen position to detect the
 * soft keyboard, then call onKeyboardAction, which toggles the buttons bar, terms link and bottom
 * wrapper through hide and show. Event codes and invite codes are each sent to the server on a
 * background VoidTask. onPostExecute then either opens the next activity, stores the invite, or
 * shows a toast. Users already signed up skip the screen and go to permissions or the timeline.
 */
package com.brivora.shoto.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.brivora.shoto.EventViewOBActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.adapters.OnboardingCarouselAdapter;
import com.brivora.shoto.interfaces.ActionEditTextCallback;
import com.brivora.shoto.interfaces.PageSelectedCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimelineUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.onboarding.OnboardingPermissionsActivity;
import com.brivora.shoto.threads.queues.LowPriorityQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.DeviceRegistrationWorker;
import com.brivora.shoto.views.ActionEditTextView;
import com.brivora.shoto.views.BaseViewPager;
import com.brivora.shoto.views.PhoneVerificationView;
import com.brivora.shoto.views.TermsLink;
import com.brivora.shoto.views.ViewPagerIndicator;
import com.brivora.shoto.views.textViews.AlphaBaseText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeFragment extends AbstractFragment {
    ViewGroup rootView;

    ActionEditTextView joinEventView;
    ActionEditTextView inviteView;
    View container;
    View bottomWrapper;
    View buttonsBar;
    BaseViewPager carousel;
    ViewPagerIndicator indicator;
    PhoneVerificationView phoneVerificationView;
    OnboardingCarouselAdapter adapter;
    AlphaBaseText joinEvent;
    AlphaBaseText inviteCode;
    TermsLink termsLink;

    /**
     * Starts true and is only ever set to false, by the invite or join buttons; loginClick and
     * onBackPressed read it to decide whether the phone view must be restored.
     */
    boolean phoneNumberViewActive = true;
    /**
     * Holds the running event lookup so onBackPressed can cancel it; cleared at the end of
     * onPostExecute and after cancelling.
     */
    VoidTask joinEventTask = null;
    /**
     * Set in onPause and never cleared here, so onResume runs its device registration only after
     * at least one pause, not on the first resume.
     */
    boolean appPaused = false;
    boolean keyboardShowing = false;
    /**
     * Records which layout was applied last: 1 means hide, 2 means show, and 0 (from
     * temporarilyHideViews) means neither, so the next call to either one always applies.
     */
    int lastAction = 0;
    /**
     * Last screen y of the phone view seen by its layout listener, used to tell whether the view
     * moved up, moved down or stayed put.
     */
    int oldPosition = 0;
    /**
     * Last screen y of the invite field seen by its layout listener.
     */
    int oldPositionIC = 0;
    /**
     * Last screen y of the join-event field seen by its layout listener.
     */
    int oldPositionJE = 0;
    /**
     * Screen y of the phone view from its first global layout, used as the baseline for deciding
     * that the keyboard has pushed it up.
     */
    int originalPosition = 0;

    /**
     * Says which button currently reads "login": 1 for the invite code button, 2 for the join
     * event button, 0 for neither; loginClick uses it to restore that button.
     */
    int clickedButtonType = 0;

    protected int getLayoutId() {
        return R.layout.fragment_welcome;
    }

    /**
     * Keyboard-up layout: hides the buttons bar and terms link, shows the bottom wrapper and
     * switches to the focused status bar color. The lastAction guard skips all of this if hide was
     * the last layout applied.
     */
    protected void hide() {
        if (lastAction != 1) {
            lastAction = 1;
            buttonsBar.setVisibility(View.GONE);
            termsLink.setVisibility(View.GONE);
            bottomWrapper.setVisibility(View.VISIBLE);
            SupportUtil.setStatusBarColor(getActivity(), Util.getColor(R.color.status_bar_color_focused));
        }
    }

    /**
     * Keyboard-down layout, the reverse of hide; also skipped when show was the last one applied.
     */
    protected void show() {
        if (lastAction != 2) {
            lastAction = 2;
            buttonsBar.setVisibility(View.VISIBLE);
            termsLink.setVisibility(View.VISIBLE);
            bottomWrapper.setVisibility(View.GONE);
            SupportUtil.setStatusBarColor(getActivity(), Util.getColor(R.color.splash_bg_color_light));
        }
    }

    /**
     * Shared by whichever button was relabelled "login"; returns to the phone view and gives that
     * button back its own label and listener. Nothing happens while the phone view is already
     * active.
     */
    private View.OnClickListener loginClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!phoneNumberViewActive){
                phoneVerificationView.setVisibility(View.VISIBLE);
                joinEventView.setVisibility(View.GONE);
                inviteView.setVisibility(View.GONE);
                phoneVerificationView.hideKeyboard();
                // Example: after tapping invite code, clickedButtonType is 1, so the invite button
                // goes back to "invite code" with inviteClick; the join button was never changed
                // in that case.
                if (clickedButtonType == 1){
                    // from invite code
                    inviteCode.setText(Util.getString(R.string.invite_code));
                    inviteCode.setOnClickListener(inviteClick);
                } else if (clickedButtonType == 2){
                    // from join event
                    joinEvent.setText(Util.getString(R.string.join_event));
                    joinEvent.setOnClickListener(joinClick);
                }
                // Reset so a later login tap does not restore a button that no longer reads
                // "login".
                clickedButtonType = 0;
            }
        }
    };

    /**
     * Shows the invite field in place of the others and turns the invite button into a "login"
     * button. The join button is reset too, in case it was the one reading "login" from an earlier
     * join tap.
     */
    private View.OnClickListener inviteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsLib.track("Invite Code CTA");
            phoneVerificationView.setVisibility(View.GONE);
            joinEventView.setVisibility(View.GONE);
            inviteView.setVisibility(View.VISIBLE);
            inviteView.showKeyboard();
            inviteView.clearText();
            phoneNumberViewActive = false;
            clickedButtonType = 1;
            inviteCode.setText(Util.getString(R.string.login));
            joinEvent.setText(Util.getString(R.string.join_event));
            joinEvent.setOnClickListener(joinClick);
            inviteCode.setOnClickListener(loginClick);
        }
    };

    /**
     * Mirror of inviteClick for the event code field: turns the join button into "login" and
     * resets the invite button to its normal label and listener.
     */
    private View.OnClickListener joinClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsLib.track("Event Code CTA");
            phoneVerificationView.setVisibility(View.GONE);
            joinEventView.setVisibility(View.VISIBLE);
            inviteView.setVisibility(View.GONE);
            joinEventView.showKeyboard();
            joinEventView.clearText();
            phoneNumberViewActive = false;
            clickedButtonType = 2;
            inviteCode.setText(Util.getString(R.string.invite_code));
            inviteCode.setOnClickListener(inviteClick);
            joinEvent.setText(Util.getString(R.string.login));
            joinEvent.setOnClickListener(loginClick);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        appPaused = true;
        super.onPause();
    }

    /**
     * Once the user has at least signed-up status, each resume that follows a pause queues a
     * DeviceRegistrationWorker on the low-priority queue.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (appPaused && PreferencesUtil.getUserStatus() >= States.userStatus.signedUp.value()) {
            LowPriorityQueue.getInstance().enqueueTask(new DeviceRegistrationWorker(2));
        }
    }

    @Override
    protected void setupViews(ViewGroup rootView) {
        this.container = rootView.findViewById(R.id.container);
        this.buttonsBar = rootView.findViewById(R.id.buttonsBar);
        this.bottomWrapper = rootView.findViewById(R.id.bottomWrapper);
        // Tapping the bottom wrapper, which is shown while the keyboard is up, dismisses the phone
        // view's keyboard.
        bottomWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneVerificationView.hideKeyboard();
            }
        });

        this.carousel = (BaseViewPager) rootView.findViewById(R.id.carousel);
        this.indicator = (ViewPagerIndicator) rootView.findViewById(R.id.indicator);

        this.inviteCode = (AlphaBaseText) rootView.findViewById(R.id.inviteCode);
        this.joinEvent = (AlphaBaseText) rootView.findViewById(R.id.joinEvent);
        this.termsLink = (TermsLink) rootView.findViewById(R.id.termsLink);
        // Builds the terms text as a SpannableString through DynamicLabel, passing the
        // terms-and-conditions phrase as the words to highlight.
        List<String> boldWordsTerms = new ArrayList();
        boldWordsTerms.add(Util.getString(R.string.terms_conditions));
        DynamicLabel termsLabel = new DynamicLabel("", Util.getString(R.string.terms_text));
        SpannableString termsText = termsLabel.getHighlights(1, boldWordsTerms);

        termsLink.setCustomText(termsText);
        termsLink.setCustomTextColor(Util.getColor(R.color.shadow_white50));

        inviteCode.setOnClickListener(inviteClick);

        joinEvent.setOnClickListener(joinClick);

        adapter = new OnboardingCarouselAdapter(getActivity());
        carousel.setAdapter(adapter);
        indicator.setup(carousel);
        // Selecting a page on the indicator moves the carousel to the same position.
        indicator.setPageSelectedCallback(new PageSelectedCallback() {
            @Override
            public void onPageSelected(int position) {
                carousel.setCurrentItem(position);
            }
        });
        carousel.setCurrentItem(0);

        this.phoneVerificationView = (PhoneVerificationView) rootView.findViewById(R.id.phoneVerificationView);
        // One-shot listener: it removes itself on the first global layout, so originalPosition
        // keeps the phone view's y from before any keyboard could move it.
        final ViewTreeObserver observer = phoneVerificationView.getViewTreeObserver();
        if(observer != null)
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout(){
                    ViewTreeObserver obs = phoneVerificationView.getViewTreeObserver();
                    if (obs != null)
                        obs.removeGlobalOnLayoutListener(this);

                    int[] location = new int[2];
                    phoneVerificationView.getLocationOnScreen(location);
                    originalPosition = location[1];
                }
            });

        // Keyboard detection for the phone view via its screen y. Example: originalPosition 1500,
        // keyboard pushes it to 700. With oldPosition 1500 the view is hidden along with the
        // bottom views, 700 is recorded, and the runnable re-lays out and shows it. On close at
        // 1500 the hide branch is skipped, 1500 is recorded, and the runnable calls show.
        phoneVerificationView.addLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);

                if (oldPosition > location[1]) {
                    if (originalPosition > location[1]) {
                        phoneVerificationView.setVisibility(View.INVISIBLE);
                        temporarilyHideViews();
                    }
                } else if (oldPosition == location[1]) {
                    return;
                }
                oldPosition = location[1];
                // The view is made visible again only inside this runnable, after onKeyboardAction
                // has chosen between hide and show.
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onKeyboardAction();
                        phoneVerificationView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        this.joinEventView = (ActionEditTextView) rootView.findViewById(R.id.joinEventView);
        joinEventView.setVisibility(View.GONE);
        joinEventView.setHint(Util.getString(R.string.join_event_hint));
        joinEventView.setGravity(Gravity.LEFT);
        joinEventView.setInputType(InputType.TYPE_CLASS_TEXT);
        joinEventView.setCallback(new ActionEditTextCallback() {
            @Override
            public void onNextAction() {
                AnalyticsLib.track("Event Code Entered");
                submitJoinEvent();
            }
        });

        this.inviteView = (ActionEditTextView) rootView.findViewById(R.id.inviteView);
        inviteView.setVisibility(View.GONE);
        inviteView.setHint(Util.getString(R.string.invite_hint));
        inviteView.setGravity(Gravity.LEFT);
        inviteView.setInputType(InputType.TYPE_CLASS_TEXT);
        inviteView.setCallback(new ActionEditTextCallback() {
            @Override
            public void onNextAction() {
                AnalyticsLib.track("Invite Code Entered");
                checkInviteCode(inviteView.getText());
            }
        });


        // Same keyboard detection as the phone view, tracked in oldPositionJE. Any upward move
        // hides the field and the bottom views, with no originalPosition check here.
        joinEventView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);

                if (oldPositionJE > location[1]) {
                    joinEventView.setVisibility(View.INVISIBLE);
                    temporarilyHideViews();
                } else if (oldPositionJE == location[1]) {
                    return;
                }

                oldPositionJE = location[1];

                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onKeyboardAction();
                        joinEventView.setVisibility(View.VISIBLE);
                    }
                });

            }
        });

        // Same keyboard detection for the invite field, tracked in oldPositionIC.
        inviteView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);

                if (oldPositionIC > location[1]) {
                    inviteView.setVisibility(View.INVISIBLE);
                    temporarilyHideViews();
                } else if (oldPositionIC == location[1]) {
                    return;
                }

                oldPositionIC = location[1];

                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onKeyboardAction();
                        inviteView.setVisibility(View.VISIBLE);
                    }
                });

            }
        });

        // Auto-skip for users already signed up. Without all permissions they are sent to the
        // permissions screen, and this activity stays behind it. Otherwise they go to the
        // timeline, after first being marked a full user and the timeline finished if onboarding
        // never got past its initial stage.
        if (PreferencesUtil.getUserStatus() >= States.userStatus.signedUp.value()) {
            if(!PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsAll())){
                Intent intent = new Intent(getContext(), OnboardingPermissionsActivity.class);
                getContext().startActivity(intent);
            }else {
                if (PreferencesUtil.getOnboardingState() <= States.onboardingStage.initial.value()) {
                    TimelineUtil.setFinished();
                    PreferencesUtil.setUserStatus(States.userStatus.fullUser.value());
                }
                openTimeline();
            }
        }
    }

    /**
     * CLEAR_TOP plus finishing the host activity means back from the timeline does not return
     * here; the onboarding extra tells the timeline it came from this flow.
     */
    protected void openTimeline() {
        Intent intent = new Intent(getActivity(), TimelineActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(States.extras.onboarding.value(), true);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.hold, R.anim.slide_down);
        getActivity().finish();
    }

    /**
     * Hides the bottom views while a field is moving. Resetting lastAction to 0 makes sure the
     * later hide or show actually reapplies visibility.
     */
    private void temporarilyHideViews() {
        lastAction = 0;
        buttonsBar.setVisibility(View.INVISIBLE);
        termsLink.setVisibility(View.INVISIBLE);
        bottomWrapper.setVisibility(View.INVISIBLE);
    }

    /**
     * Decides whether the keyboard is open by measuring screen height the visible frame does not
     * explain. Example: root height 1920, status bar 72, nav bar 126, visible frame 1722 gives 0,
     * so show; with an 800 px keyboard the frame is 922, giving 800, so hide. A system dimen that
     * is missing counts as 0.
     */
    private void onKeyboardAction() {
        int resNavBar = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int navBarHeight = 0;
        if (resNavBar > 0) {
            navBarHeight = getResources().getDimensionPixelSize(resNavBar);
        }

        int resStatusBar = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resStatusBar > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resStatusBar);
        }

        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        int heightDiff = rootView.getRootView().getHeight() - (statusBarHeight + navBarHeight + r.height());

        if (heightDiff > 0) {
            keyboardShowing = true;
            hide();
        } else {
            keyboardShowing = false;
            show();
        }
    }

    /**
     * Blank text does nothing. Otherwise it shows the spinner, hides the keyboard and fetches
     * event details for the code on the AsyncTaskExecutor.
     */
    private void submitJoinEvent() {
        final String eventCodeText = joinEventView.getText();
        if (!TextUtils.isEmpty(eventCodeText)) {
            joinEventView.startLoading();
            joinEventView.hideKeyboard();
            // Fields carry results from doInBackground to onPostExecute: toast for the message,
            // success for analytics, and envelope to decide whether to navigate.
            joinEventTask = new VoidTask() {
                String toast;
                Boolean success = false;
                Envelope envelope = null;

                @Override
                protected Void doInBackground(Void... nothing) {
                    SyncAPI syncAPI = SyncAPI.getInstance();
                    // Example: code "ABC" requests the absolute URL for
                    // v2/e/event_details/ABC.json.
                    String url = SyncAPI.getAbsoluteUrl("v2/e/event_details/") + eventCodeText + ".json";
                    // Checked between each step so a cancel from onBackPressed stops the work
                    // early.
                    if (isCancelled())
                        return null;
                    String eventJSON = syncAPI.get(new Request(url));
                    if (isCancelled())
                        return null;
                    int responseCode = syncAPI.getResponseCode();
                    // A 200 marks success even if the envelope fails to parse; that case leaves no
                    // toast and no envelope. Any status other than 200, 404 or 429 also ends with
                    // no toast and no navigation.
                    switch (responseCode) {
                        case 200:
                            success = true;
                            try {
                                if (isCancelled())
                                    return null;
                                if ((envelope = Envelope.createEnvelope(eventJSON)) != null)
                                    toast = null;
                            } catch (Exception e) {
                                ExceptionHandler.sendException(e);
                                LogUtil.controlledLog(getClass().getName(), "Unable to parse event response");
                            }
                            break;
                        case 404: // no matching event
                            toast = Util.getString(R.string.toast_envelope_no_match);
                            break;
                        case 429: // too many tries, try again later
                            toast = Util.getString(R.string.toast_envelope_try_count);
                            break;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void nothing) {
                    super.onPostExecute(nothing);
                    AnalyticsLib.track("Event Code Status", new EventProperties("status", success));
                    joinEventView.stopLoading();
                    if(toast != null)
                        ToastUtil.makeShortToast(toast);
                    // With a parsed envelope, the event onboarding flag and envelope id are saved
                    // to preferences before EventViewOBActivity opens with the same id and this
                    // activity finishes.
                    if (envelope != null) {
                        if (isCancelled())
                            return;
                        PreferencesUtil.setEventOBActive(true);
                        PreferencesUtil.setEventOBEventID(envelope.envelopeId);
                        if (isCancelled())
                            return;
                        Intent intent = new Intent(getActivity(), EventViewOBActivity.class);
                        intent.putExtra(States.extras.envelopeId.value(), envelope.envelopeId);
                        startActivity(intent);
                        getActivity().finish();
                    }
                    joinEventTask = null;
                }
            };
            joinEventTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
    }

    /**
     * Expects a non-null code, since isEmpty is called on it directly; empty codes do nothing. On
     * success it stores the invite details and media from the deep link service and returns the
     * screen to the phone view.
     */
    private void checkInviteCode(final String inviteCode){
        if(!inviteCode.isEmpty()){
            inviteView.startLoading();
            inviteView.hideKeyboard();

            new VoidTask() {
                // Every detail defaults to an empty string, so a key missing from the response is
                // stored as "" in the invitee details.
                boolean success;
                String albumName = "";
                String userName = "";
                String userId = "";
                String userAvatarUrl = "";
                String id = "";
                String network = "";
                String source = "";
                String envelopeCode = "";

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        success = false;
                        SyncAPI syncAPI = SyncAPI.getInstance();
                        // Example: code "x1" requests the deep link base URL followed by
                        // i/x1.json.
                        String url = Constants.getDeepLinkUrl() + "i/" + inviteCode + ".json";
                        String response = syncAPI.get(new Request(url, ""));
                        if (syncAPI.getSuccess()) {
                            success = true;
                            JSONObject jsonObject = JsonUtil.safeJsonObject(response);
                            // An explicit JSON null name is replaced by the localized "somewhere"
                            // string; an absent name stays "".
                            if (jsonObject.has("name")) {
                                albumName = jsonObject.isNull("name") ? null : jsonObject.getString("name");
                                if(albumName == null)
                                    albumName = Util.getString(R.string.somewhere);
                            }
                            if (jsonObject.has("username"))
                                userName = jsonObject.getString("username");
                            if (jsonObject.has("user_id"))
                                userId = jsonObject.getString("user_id");
                            if (jsonObject.has("id"))
                                id = jsonObject.getString("id");
                            if (jsonObject.has("avatar"))
                                userAvatarUrl = jsonObject.getString("avatar");
                            if (jsonObject.has("network"))
                                network = jsonObject.getString("network");
                            if (jsonObject.has("source"))
                                source = jsonObject.getString("source");
                            if (jsonObject.has("envelope_code"))
                                envelopeCode = jsonObject.getString("envelope_code");

                            // Each photo and video in the response is upserted locally before the
                            // invite details are saved.
                            if(jsonObject.has("photos")) {
                                JSONArray photos = jsonObject.getJSONArray("photos");
                                for(int i = 0; i < photos.length(); i++){
                                    JSONObject photoItem = photos.getJSONObject(i);
                                    Photo.updateOrCreate(JsonUtil.convertJson(photoItem));
                                }
                            }
                            if(jsonObject.has("videos")) {
                                JSONArray videos = jsonObject.getJSONArray("videos");
                                for(int i = 0; i < videos.length(); i++){
                                    JSONObject videoItem = videos.getJSONObject(i);
                                    Video.updateOrCreate(JsonUtil.convertJson(videoItem));
                                }
                            }

                            // The invitee details are saved only after all fields and media were
                            // read; any exception above, including a photo or video that fails,
                            // skips this and turns success back to false.
                            JSONObject inviteDetails = new JSONObject();
                            inviteDetails.put("album_name", albumName);
                            inviteDetails.put("user_name", userName);
                            inviteDetails.put("user_id", userId);
                            inviteDetails.put("user_avatar", userAvatarUrl);
                            inviteDetails.put("network", network);
                            inviteDetails.put("source", source);
                            inviteDetails.put("envelope_code", envelopeCode);
                            PreferencesUtil.setInviteeDetails(inviteDetails);
                        }
                    }catch (Exception e){
                        success = false;
                        ExceptionHandler.sendException(e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void v){
                    super.onPostExecute(v);
                    AnalyticsLib.track("Invite Code Status", new EventProperties("status", success));
                    inviteView.stopLoading();
                    // On success the code is stored as the invite code and onBackPressed is called
                    // to leave the invite field and restore the default layout before the
                    // confirmation toast.
                    if(success){
                        PreferencesUtil.setBranchInviteCode(inviteCode);
                        onBackPressed();
                        ToastUtil.makeLongToast(Util.getString(R.string.invite_code_correct));
                    }
                    else
                        ToastUtil.makeLongToast(Util.getString(R.string.invite_code_incorrect));
                }
            }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
    }

    /**
     * Always returns true, so the back press is consumed here and never closes the screen. It
     * restores the default layout, cancels any running event lookup and stops its spinner, then
     * brings back the phone view if an alternate field had been opened.
     */
    @Override
    public boolean onBackPressed(){
        show();

        if(joinEventTask != null) {
            joinEventTask.cancel(true);
            joinEventView.stopLoading();
            joinEventTask = null;
        }
        if(!phoneNumberViewActive){
            phoneVerificationView.setVisibility(View.VISIBLE);
            joinEventView.setVisibility(View.GONE);
            inviteView.setVisibility(View.GONE);
            phoneVerificationView.hideKeyboard();
        }
        return true;
    }
}
