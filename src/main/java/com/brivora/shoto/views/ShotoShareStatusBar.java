/*
 * A bottom status bar that shows share and upload notices one at a time from the SnackbarQueue
 * singleton, sliding in from below and back out. An EventBus event or the end of a dismissal calls
 * runPendingActions, which reads the next queued action and chooses a show method by its action
 * code. Success, error and network notices post their own delayed slide-out. A progress notice
 * stays until something else replaces it. When a non-quiet slide-out ends, onViewHidden calls
 * onDismiss, which dequeues the action and starts the next one. Three flags gate every start:
 * isCurrentlyShowing, isOffscreen and disabled.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ShotoSnackBarActionAddedEvent;
import com.brivora.shoto.lib.util.ShotoSnackBarUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.threads.queues.SnackbarQueue;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.concurrent.atomic.AtomicBoolean;

public class ShotoShareStatusBar extends RelativeLayout {

    private String TAG = getClass().getSimpleName();

    /**
     * Delay in milliseconds between showing a success, error or network notice and posting its
     * slide-out.
     */
    public static final int DEFAULT_SNACKBAR_TIME = 3250;
    ViewGroup container;

    /**
     * Shared by the slide-in and slide-out animations, so both directions move with the same
     * easing.
     */
    static final Interpolator FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();

    /**
     * Slide duration in milliseconds, used for both directions.
     */
    static final int ANIMATION_DURATION = 250;
    static final int ANIMATION_FADE_DURATION = 180;

    BaseTextView text;
    ImageView icon;

    ShareProgressView shareProgressView;
    LinearLayout textView;
    /**
     * Set true when the slide-in animation starts, and false only in onDismiss.
     * runPendingActions and onEvent do nothing while it is true.
     */
    AtomicBoolean isCurrentlyShowing = new AtomicBoolean(false);
    /**
     * While true, runPendingActions and onEvent do nothing, and onDismiss does not go on to the
     * next action. Only setIsOffscreen changes it.
     */
    AtomicBoolean isOffscreen = new AtomicBoolean(false);

    private String albumId;

    /**
     * Set by disable and cleared by enable. While true, no queued action is started.
     */
    boolean disabled = false;

    /**
     * Runs from init right after inflation, because these ids exist only once the layout is
     * attached. The bar starts GONE until runPendingActions makes it visible.
     */
    protected void setup() {

        container = (ViewGroup) findViewById(R.id.container);
        textView = (LinearLayout) findViewById(R.id.textView);
        text = (BaseTextView) findViewById(R.id.text);
        icon = (ImageView) findViewById(R.id.icon);
        shareProgressView = (ShareProgressView) findViewById(R.id.shareProgressView);

        setVisibility(GONE);
    }

    public void disable(){
        disabled = true;
        setVisibility(GONE);
    }

    public void enable(){
        disabled = false;
    }

    /**
     * The slide-out ends non-quietly, so onDismiss still dequeues an action from SnackbarQueue and
     * may start the next one.
     */
    public void showNetworkError() {
        setText(Util.getString(R.string.snackbar_message_no_internet));
        setIcon(R.drawable.shoto_icon_snackbar_no_wifi);
        setColor(Util.getColor(R.color.snackbar_dark_grey));
        showProgressView(false);
        animateViewIn();

        // Timing: the runnable fires 3250 ms after the call, then waits 100 ms of start delay and
        // slides for 250 ms, so the bar is fully hidden about 3600 ms after it appears.
        ThreadUtil.postToUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                animateViewOut(100);
            }
        }, DEFAULT_SNACKBAR_TIME);
    }

    public void showSharingError(String elementId) {
        String message = Util.getString(R.string.snackbar_message_sharing_failed);
        // elementId must not be null, because equals is called on it. PROFILE_UPLOAD swaps in the
        // upload-failed wording.
        if (elementId.equals(ShotoSnackBarUtil.PROFILE_UPLOAD) ) {
            message = Util.getString(R.string.snackbar_message_uploading_failed);
        }
        setText(message);
        setIcon(R.drawable.shoto_icon_snackbar_cross);
        setColor(Util.getColor(R.color.snackbar_red));
        showProgressView(false);
        animateViewIn();

        ThreadUtil.postToUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                animateViewOut(100);
            }
        }, DEFAULT_SNACKBAR_TIME);
    }

    public void showSharingSuccess(String elementId) {
        String message = Util.getString(R.string.snackbar_message_sharing_success);
        // As in showSharingError, the profile upload id selects upload wording instead of sharing
        // wording.
        if (elementId.equals(ShotoSnackBarUtil.PROFILE_UPLOAD)) {
            message = Util.getString(R.string.snackbar_message_upload_success);
        }
        setText(message);
        setIcon(R.drawable.shoto_icon_snackbar_tick);
        setColor(Util.getColor(R.color.snackbar_green));
        showProgressView(false);
        animateViewIn();

        ThreadUtil.postToUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                animateViewOut(100);
            }
        }, DEFAULT_SNACKBAR_TIME);
    }

    /**
     * No slide-out is scheduled, so the progress notice stays up until a later action dismisses
     * it. The background is set to transparent so only the progress view is seen.
     */
    public void showShareProgress(String elementId, int progress) {
        shareProgressView.setElementId(elementId, this, progress);
        setColor(Util.getColor(R.color.transparent));
        showProgressView(true);
        animateViewIn();
    }

    /**
     * Exactly one of the text row and the progress view is visible afterwards.
     */
    private void showProgressView(boolean show) {
        if (show) {
            textView.setVisibility(View.GONE);
            shareProgressView.setVisibility(VISIBLE);
        }
        else {
            textView.setVisibility(VISIBLE);
            shareProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Setting this back to false does not restart the queue by itself. The next event or dismissal
     * does that.
     */
    public void setIsOffscreen(boolean isOffscreen) {
        this.isOffscreen.set(isOffscreen);
    }

    public void setText(CharSequence text) {
        this.text.setText(text);
    }

    public void setIcon(int resource) {
        icon.setImageResource(resource);
    }

    public void setColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * Order matters: the current action is dequeued first so getNextAction yields the following
     * one, and the showing flag is cleared before runPendingActions, which would otherwise return
     * at once.
     */
    public void onDismiss() {
        SnackbarQueue.getInstance().dequeueAction();
        setShowing(false);
        if (!isOffscreen()) {
            runPendingActions();
        }
    }

    /**
     * Non-quiet, so when the slide-out ends the queue moves on through onDismiss.
     */
    public void dismissAnimated() {
        animateViewOut(1000);
    }

    /**
     * A quiet slide-out skips onDismiss. The queue is not advanced and isCurrentlyShowing keeps
     * its value. The bar is only set GONE if the queue is already empty.
     */
    public void dismissQuietly() {
        animateViewOut(1000, true);
    }

    public void dismissQuietly(int delay) {
        animateViewOut(delay, true);
    }

    public boolean isShowing() {
        return isCurrentlyShowing.get();
    }

    private void setShowing(boolean isShowing) {
        this.isCurrentlyShowing.set(isShowing);
    }

    public boolean isOffscreen() {
        return isOffscreen.get();
    }

    // Constructors
    public ShotoShareStatusBar(Context context) {
        super(context);
        init();
    }

    public ShotoShareStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // Methods
    private void init(){
        // attachToRoot is true, so the layout's children become children of this RelativeLayout.
        // setup must follow so its findViewById calls find them.
        LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
        setup();

        // Registration makes onEvent receive ShotoSnackBarActionAddedEvent. Both constructors
        // reach this through init.
        EventBus.getDefault().register(this);
    }

    /**
     * Subclasses may return another layout, but it must contain every id that setup looks up.
     */
    protected int getLayout(){
        return R.layout.view_shoto_snackbar_text;
    }

    /**
     * The next action is read before the gate check. Nothing happens while a notice is showing,
     * the bar is offscreen or it is disabled. When the queue has no next action, the bar is
     * hidden.
     */
    public void runPendingActions(){
        SnackbarQueue.Action nextAction = SnackbarQueue.getInstance().getNextAction();
        if (!(isShowing() || isOffscreen() || disabled )){
            if (nextAction != null){
                setVisibility(View.VISIBLE);
                updateTitleAndCrossIcon(nextAction.getElementId());
                // Code 2 leads to showSharingSuccess, 3 to showSharingError, 1 to a progress
                // notice and 5 to an immediate hide. Any other code only makes the bar visible and
                // updates its labels.
                if (nextAction.getAction() == 2){
                    showSharingSuccess(nextAction.getElementId());
                }
                else if ( nextAction.getAction() == 3){
                    showSharingError(nextAction.getElementId());
                }
                else if ( nextAction.getAction() == 1){
                    // A progress action for an element that has already completed is dropped, and
                    // the method recurses to the next one. Each consecutive completed action adds
                    // one level of recursion.
                    if (SnackbarQueue.getInstance().isActionCompleted(nextAction.getElementId())) {
                        SnackbarQueue.getInstance().dequeueAction(nextAction);
                        runPendingActions();
                    } else {
                        showShareProgress(nextAction.getElementId(), nextAction.getProgress());
                    }
                }
                else if ( nextAction.getAction() == 5){
                    // No animation runs. onViewHidden(false) goes through onDismiss, which
                    // dequeues this action and starts the next, then hides the bar if the queue is
                    // empty.
                    onViewHidden(false);
                }
            }
            else {
                setVisibility(View.GONE);
            }
        }
    }

    /**
     * The label change is posted to the UI thread, so it runs after the current call returns.
     * Profile uploads hide the close icon and read "uploading", and all other ids show the icon
     * and read "sharing". It runs for every action kind and overrides disableCancel and
     * enableCancel.
     */
    private void updateTitleAndCrossIcon(final String elementId) {
        if(elementId != null) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    if(elementId.equals(ShotoSnackBarUtil.PROFILE_UPLOAD)) {
                        shareProgressView.imageClose.setVisibility(View.GONE);
                        shareProgressView.text.setText(Util.getString(R.string.uploading));
                    } else {
                        shareProgressView.imageClose.setVisibility(View.VISIBLE);
                        shareProgressView.text.setText(Util.getString(R.string.sharing));
                    }
                }
            });
        }
    }

    void onViewShown() {
        setShowing(true);
    }

    /**
     * The queue size is checked after onDismiss, which may already have started the next notice.
     * In that case the size is non-zero and the bar stays visible.
     */
    void onViewHidden(boolean quiet) {
        if (!quiet) {
            onDismiss();
        }
        if (SnackbarQueue.getInstance().size() == 0) {
            setVisibility(GONE);
        }
    }

    /**
     * The flag is set before the animation starts so that an onEvent arriving mid-slide cannot
     * start another notice. The bar starts one full height below its resting place. If it has not
     * been laid out yet, getHeight is 0 and the slide covers no distance.
     */
    void animateViewIn() {
        setShowing(true);
        ViewCompat.setTranslationY(ShotoShareStatusBar.this, getHeight());
        ViewCompat.animate(ShotoShareStatusBar.this)
                .translationY(0)
                .setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR)
                .setDuration(ANIMATION_DURATION)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(View view) {

                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        onViewShown();
                    }
                }).start();
    }

    /**
     * Slides down by the bar's own height after the given delay. On animation end, onViewHidden
     * receives the quiet flag, which decides whether the queue advances.
     */
    private void animateViewOut(int delay, final boolean quiet) {
        ViewCompat.animate(ShotoShareStatusBar.this)
                .translationY(getHeight())
                .setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR)
                .setDuration(ANIMATION_DURATION)
                .setStartDelay(delay)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(View view) {

                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        onViewHidden(quiet);
                    }
                }).start();
    }

    private void animateViewOut(int delay) {
        animateViewOut(delay, false);
    }

    /**
     * The gates are checked on the posting thread, and runPendingActions checks them again on the
     * UI thread, because the state may change before the posted runnable runs.
     */
    public void onEvent(ShotoSnackBarActionAddedEvent snackBarActionAddedEvent){
                if (!(isShowing() || isOffscreen() || disabled)){
                    ThreadUtil.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runPendingActions();
                        }
                    });
                }
    }

    public void setAlbumId(String albumId){
        this.albumId = albumId;
    }

    /**
     * updateTitleAndCrossIcon sets this icon again for each action, so this setting lasts only
     * until the next action starts.
     */
    public void disableCancel(){
        shareProgressView.imageClose.setVisibility(View.GONE);
    }

    public void enableCancel() {
        shareProgressView.imageClose.setVisibility(View.VISIBLE);
    }

}
