/*
 * Animates a message bar that opens by growing its height, closes itself after a delay, and swaps
 * in a new message when asked while open. initView measures the bar's laid-out height once and
 * hides it. refreshView then chooses between opening, starting a close that reopens, or updating
 * the message queued for that reopen. openSnackBarByHeight grows the height from zero and posts a
 * MyRunnable through the Handler to shrink it again, while closeSnackBarByHeight shrinks it and,
 * when asked, reopens with the pending message. The visibility, reopen flag, finalHeight and
 * pending fields are shared between these steps and the animator callbacks.
 */
package com.brivora.shoto.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.util.ExceptionHandler;

public class CustomSnackBar extends LinearLayout {
    private LinearLayout linSnackBar, linSnackBarTextView;
    private TextView txtSnackBarMessage;
    private static final String TAG = "CustomSnackBar";
    /**
     * Height of the bar from its first layout; the base that extra message lines add to.
     */
    private int linSnackBarHeight = 0;
    /**
     * Set true when an open animation starts and false when a close ends, so it covers the
     * opening, shown and closing span.
     */
    private boolean isSnackBarVisible = false;
    private Handler handler = new Handler();
    private MyRunnable myRunnable;
    /**
     * True from the start of a replacing close until it ends and reopens; new messages in that
     * window only overwrite the pending fields.
     */
    private boolean isReopenPending = false;
    private String pendingSnackBarMessage;
    private int pendingSnackBarMessageTextBgColor;
    /**
     * Target height of the latest open, reused as the start height of the next close.
     */
    private int finalHeight = 0;
    /**
     * Delay in milliseconds from the start of the open animation to the auto close, so it includes
     * the 250ms opening.
     */
    private static final long SNACK_BAR_ANIMATION_DURATION = 2500;
    private static final long SNACK_BAR_CLOSE_OPEN_DURATION = 250;



    public static final int OPEN_SNACKBAR = 1;

    public CustomSnackBar(Context context) {
        super(context);
        init();
    }

    public CustomSnackBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSnackBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public void init() {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.snack_bar, null);
        initView(view);
        addView(view);
    }

    private void initView(View view) {
        linSnackBar = (LinearLayout) view.findViewById(R.id.linSnackBar);
        linSnackBarTextView = (LinearLayout) view.findViewById(R.id.linSnackBarTextView);
        txtSnackBarMessage = (TextView) view.findViewById(R.id.txtSnackBarMessage);

        // Made visible so it gets laid out and measured; the listener records that height, removes
        // itself so it runs only once, and then hides the bar.
        linSnackBar.setVisibility(VISIBLE);
        try {
            linSnackBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    linSnackBarHeight = linSnackBar.getHeight();
                    linSnackBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    linSnackBar.setVisibility(GONE);

                }
            });
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

    }

    public void refreshView(int snackBarShowOrHide, String snackBarMessage, int snackBarMessageTextBgColor) {
        if (snackBarShowOrHide == OPEN_SNACKBAR) {
            if (!isSnackBarVisible) {
                openSnackBarByHeight(snackBarMessage, snackBarMessageTextBgColor);
            } else if (isReopenPending) {
                // A close that reopens is already running; it reopens with the latest message.
                pendingSnackBarMessage = snackBarMessage;
                pendingSnackBarMessageTextBgColor = snackBarMessageTextBgColor;
            } else {
                // The pending auto close is both flagged dead and unposted, so only the replacing
                // close started below shrinks the bar.
                myRunnable.killRunnable();
                handler.removeCallbacks(myRunnable);
                isReopenPending = true;
                pendingSnackBarMessage = snackBarMessage;
                pendingSnackBarMessageTextBgColor = snackBarMessageTextBgColor;
                // When this close ends it reopens with whatever the pending fields hold at that
                // moment, so the newest message wins.
                closeSnackBarByHeight(snackBarMessage, snackBarMessageTextBgColor, true);
            }
        }
    }

    private void openSnackBarByHeight(String snackBarMessage, int messageTextBgColor) {

        linSnackBar.setVisibility(VISIBLE);
        txtSnackBarMessage.setText(snackBarMessage);
        linSnackBarTextView.setBackgroundColor(messageTextBgColor);
        finalHeight = 0;
        // Each extra line adds one line height: a 48px base with 3 lines of 20px gives 48 + 2 * 20
        // = 88px.
        if (txtSnackBarMessage.getLineCount() >= 2) {
            finalHeight = linSnackBarHeight + (txtSnackBarMessage.getLineCount() - 1) * txtSnackBarMessage.getLineHeight();
        } else {
            finalHeight = linSnackBarHeight;
        }

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, finalHeight);
        valueAnimator.setDuration(SNACK_BAR_CLOSE_OPEN_DURATION);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = linSnackBar.getLayoutParams();
                // Each frame writes the animated height into the layout params, and
                // setLayoutParams makes the bar relayout at that height.
                layoutParams.height = (Integer) animation.getAnimatedValue();
                linSnackBar.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Marking visible at the start rather than the end means a request during the
                // 250ms opening already takes the replacing path.
                isSnackBarVisible = true;
                myRunnable = new MyRunnable();
                myRunnable.setSnackBarMessage(snackBarMessage);
                myRunnable.setSnackBarMessageTextBgColor(messageTextBgColor);
                // Timed from the open's start, so the bar stays fully open for about 2500 - 250 =
                // 2250ms.
                handler.postDelayed(myRunnable, SNACK_BAR_ANIMATION_DURATION);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        valueAnimator.start();
    }

    private void closeSnackBarByHeight(final String snackBarMessage, final int snackBarMessageTextBgColor, final boolean shouldOpenSnackBarAgain) {
        // Starts from the last open's target height, not from the bar's current height.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(finalHeight, 0);
        valueAnimator.setDuration(SNACK_BAR_CLOSE_OPEN_DURATION);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = linSnackBar.getLayoutParams();
                layoutParams.height = (Integer) animation.getAnimatedValue();
                linSnackBar.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only after the shrink finishes is the bar hidden and marked not visible; any
                // reopen then grows again from height 0.
                isSnackBarVisible = false;
                linSnackBar.setVisibility(GONE);
                if (shouldOpenSnackBarAgain) {
                    // Cleared before reopening so a request during the new opening starts another
                    // replacing close instead of only updating the message.
                    isReopenPending = false;
                    openSnackBarByHeight(pendingSnackBarMessage, pendingSnackBarMessageTextBgColor);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        valueAnimator.start();
    }

    /**
     * A new instance is made per open and posted as its auto close; killRunnable makes an old
     * instance do nothing if it still runs.
     */
    public class MyRunnable implements Runnable {
        private String snackBarMessage;
        private int snackBarMessageTextBgColor;
        private boolean killMe = false;

        @Override
        public void run() {
            if (killMe) {
                return;
            }
            closeSnackBarByHeight(snackBarMessage, snackBarMessageTextBgColor, false);
        }

        public void setSnackBarMessage(String snackBarMessage) {
            this.snackBarMessage = snackBarMessage;
        }

        public void setSnackBarMessageTextBgColor(int snackBarMessageTextBgColor) {
            this.snackBarMessageTextBgColor = snackBarMessageTextBgColor;
        }

        private void killRunnable() {
            killMe = true;
        }
    }
}
