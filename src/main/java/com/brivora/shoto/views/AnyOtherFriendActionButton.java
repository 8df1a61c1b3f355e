/*
 * Implements a small action button that shows one of three states: the labelled SpinnerButton, a
 * done image, or a loading spinner, all inflated from a layout into this RelativeLayout. A tap on
 * the inner button goes through innerClickListener. It first asks the optional
 * RequestAnyOtherFriendOptionClicked gate through shouldProceed, then may switch to the done
 * state, and finally passes the tap to the outer listener stored by setOnClickListener. The setup
 * methods choose a label and a color, reading a color string from Split with a resource hex string
 * as the second argument. isSelected remembers the last done state so stopLoading can restore the
 * right view, and any SplitFetchEvent from the EventBus triggers that restore on the UI thread.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.RequestAnyOtherFriendOptionClicked;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SplitFetchEvent;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.images.LoadingSpinner;

public class AnyOtherFriendActionButton extends RelativeLayout {

    /**
     * Visible labelled button; it is hidden while the done image or the spinner is shown.
     */
    SpinnerButton alphaBaseButton;
    ImageView doneImage;
    LoadingSpinner loadingSpinner;

    /**
     * Outer listener kept by the overridden setOnClickListener; it receives this layout, not the
     * inner button, as the clicked view.
     */
    View.OnClickListener clickListener;

    /**
     * Held in a field so setClickable(true) can reattach the same handler after
     * setClickable(false) removed it.
     */
    View.OnClickListener innerClickListener;

    /**
     * When false, a tap that proceeds leaves the button showing instead of swapping in the done
     * image.
     */
    boolean enableDone = true;

    /**
     * Last value passed to setDone; stopLoading reads it to choose between the button and the done
     * image.
     */
    boolean isSelected = false;

    public AnyOtherFriendActionButton(Context context) {
        super(context);
        init(context);
    }

    public AnyOtherFriendActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Optional gate asked before every tap is acted on; while it is null, every tap proceeds.
     */
    RequestAnyOtherFriendOptionClicked listener;

    /**
     * The button and the done image are shown exclusively; the spinner is not touched, so a call
     * made while loading leaves the spinner visible as well.
     */
    public void setDone(boolean done) {
        isSelected = done;
        if(done) {
            alphaBaseButton.setVisibility(GONE);
            doneImage.setVisibility(VISIBLE);
        }
        else {
            alphaBaseButton.setVisibility(VISIBLE);
            doneImage.setVisibility(GONE);
        }
    }

    protected void init(Context context) {
        // Registers for SplitFetchEvent before any views exist, so onEvent can reach stopLoading
        // once inflation has finished.
        EventBus.getDefault().register(this);

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this layout itself, so the lookups below search
        // its new children.
        View view = inflater.inflate(R.layout.any_other_friend_action_button, this, true);

        alphaBaseButton = (SpinnerButton) view.findViewById(R.id.alphaButton);
        doneImage = (ImageView) view.findViewById(R.id.done_image);
        doneImage.setVisibility(GONE);

        loadingSpinner = (LoadingSpinner) view.findViewById(R.id.loadingSpinner);
        loadingSpinner.setVisibility(GONE);
        loadingSpinner.stopLoading();

        alphaBaseButton.stopLoading();
        alphaBaseButton.setTextSize(12);

        innerClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to true so that, with no gate set, the tap goes ahead.
                boolean success = true;

                if(listener != null) {
                    success = listener.shouldProceed();
                }

                // A false from shouldProceed drops the tap completely: there is no done state and
                // no outer callback.
                if(success) {
                    // The done state is applied before the outer listener runs, so that listener
                    // already sees isSelected as true.
                    if (enableDone) {
                        setDone(true);
                    }

                    if (clickListener != null) {
                        clickListener.onClick(AnyOtherFriendActionButton.this);
                    }
                }
            }
        };
        alphaBaseButton.setOnClickListener(innerClickListener);
        // Returning false handles nothing here, so touches still reach the button's own click
        // handling.
        alphaBaseButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    public void enableDone(boolean enabled) {
        enableDone = enabled;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);

        // Taps land on the inner button, so the flag must reach it as well as this layout.
        alphaBaseButton.setClickable(clickable);

        // Passing false also removes the inner click handler. A later setClickable(true) puts it
        // back.
        if(!clickable) {
            alphaBaseButton.setOnClickListener(null);
        }
        else {
            alphaBaseButton.setOnClickListener(innerClickListener);
        }
    }

    public void startLoading() {
        // isSelected is left unchanged here so that stopLoading can bring back the same state
        // afterwards.
        alphaBaseButton.setVisibility(GONE);
        doneImage.setVisibility(GONE);
        loadingSpinner.setVisibility(VISIBLE);
        loadingSpinner.startLoading();
    }

    public void stopLoading() {
        // Restores the button or the done image from isSelected first, then hides the spinner.
        setDone(isSelected);
        loadingSpinner.setVisibility(GONE);
        loadingSpinner.stopLoading();
    }

    public void setupRequest() {
        // Color.parseColor accepts strings such as #RRGGBB and throws IllegalArgumentException on
        // anything it cannot parse; the color is then used only as the text color.
        int color = Color.parseColor(Split.getInstance().getVariable("string:contributor:color:hash", Util.getString(R.string.app_green_color_hex)));
        setViewBackgroundColor(color);
        setTitleIcon(0);
        alphaBaseButton.setText(Util.getString(R.string.request_caps));
    }

    public void setupRequestOrange() {
        int color = Color.parseColor(Split.getInstance().getVariable("string:contributor:color:hash", Util.getString(R.string.app_light_green_color_hex)));
        setViewBackgroundColor(color);
        setTitleIcon(0);
        alphaBaseButton.setText(Util.getString(R.string.request_caps));
    }

    /**
     * The given color goes to the text; the background is always replaced by the
     * border_gray_white_filled drawable.
     */
    protected void setViewBackgroundColor(int color) {
        alphaBaseButton.setBackgroundResource(R.drawable.border_gray_white_filled);
        alphaBaseButton.setTextColor(color);
    }

    public void setupShare() {
        int color = Color.parseColor(Split.getInstance().getVariable("string:viewer:color:hash", Util.getString(R.string.app_blue_color_hex)));

        setViewBackgroundColor(color);
        setTitleIcon(0);
        alphaBaseButton.setText(Util.getString(R.string.share_flow_share_button_text));
    }

    public void setupInvite() {
        int color = Color.parseColor(Split.getInstance().getVariable("string:viewer:color:hash", Util.getString(R.string.app_blue_color_hex)));
        setViewBackgroundColor(color);
        setTitleIcon(0);
        alphaBaseButton.setText(Util.getString(R.string.invite).toUpperCase());
    }

    /**
     * Requires the view's current background to be a GradientDrawable, since the cast would fail
     * otherwise; the drawable is filled in place.
     */
    private void setViewColor(View view, int color) {
        ((GradientDrawable) view.getBackground()).setColor(color);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Stores the listener instead of attaching it, so it fires only through innerClickListener
        // after a tap that proceeds.
        clickListener = l;
    }

    public void setRequestedButtonListener(RequestAnyOtherFriendOptionClicked listener) {
        this.listener = listener;
    }


    public void setupView() {
        int color = Color.parseColor(Split.getInstance().getVariable("string:viewer:color:hash", Util.getString(R.string.app_blue_color_hex)));
        setViewBackgroundColor(color);
        setTitleIcon(0);
        alphaBaseButton.setText(Util.getString(R.string.view).toUpperCase());
    }

    public void setupSubmit() {
        int color = Color.parseColor(Split.getInstance().getVariable("string:viewer:color:hash", Util.getString(R.string.app_blue_color_hex)));
        setViewBackgroundColor(color);
        setTitleIcon(0);
        alphaBaseButton.setText(Util.getString(R.string.submit).toUpperCase());
    }

    /**
     * Any SplitFetchEvent ends loading, even if startLoading was never called; the work is posted
     * to the UI thread because stopLoading changes view visibility.
     */
    public void onEvent(SplitFetchEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                stopLoading();
            }
        });
    }

    /**
     * Unlike the other setups, this one fills the button background with the color, uses white
     * text and leaves the title icon as it was.
     */
    public void setupSwap() {
        int color = Color.parseColor(Split.getInstance().getVariable("string:swap:color:hash", Util.getString(R.string.app_green_color_hex)));
        setViewColor(alphaBaseButton, color);
        alphaBaseButton.setTextColor(Util.getColor(R.color.white));
        alphaBaseButton.setText(Util.getString(R.string.get_photos_caps));

    }

    public void setupAdd() {
        int color = Color.parseColor(Split.getInstance().getVariable("string:add:color:hash", Util.getString(R.string.app_blue_color_hex)));
        setViewBackgroundColor(color);
        setTitleIcon(0);
        alphaBaseButton.setText(Util.getString(R.string.add).toUpperCase());
    }

    public void setupRemind() {
        int color = Color.parseColor(Split.getInstance().getVariable("string:remind:color:hash", Util.getString(R.string.app_blue_color_hex)));
        setViewBackgroundColor(color);
        setTitleIcon(0);
        alphaBaseButton.setText(Util.getString(R.string.remind).toUpperCase());
    }

    public void setupRemind2() {
        int color = Color.parseColor(Split.getInstance().getVariable("string:remind:color:hash", Util.getString(R.string.app_blue_color_hex)));
        setViewBackgroundColor(color);
        setTitleIcon(0);
        // Must come after setViewBackgroundColor, which would otherwise put the gray drawable
        // back.
        alphaBaseButton.setBackgroundResource(R.drawable.blue_border_rounded);
        alphaBaseButton.setText(Util.getString(R.string.remind).toUpperCase());
    }

    public void setupShareAndGet() {
        int color = Color.parseColor(Split.getInstance().getVariable("string:share_and_get:color:hash", Util.getString(R.string.app_blue_color_hex)));
        setViewBackgroundColor(color);
        setTitleIcon(0);
        // Same order rule as setupRemind2: the rounded border overrides the background that
        // setViewBackgroundColor applied.
        alphaBaseButton.setBackgroundResource(R.drawable.blue_border_rounded);
        alphaBaseButton.setText(Util.getString(R.string.share_and_get).toUpperCase());
    }

    public void setTitleIcon(int iconRes) {
        alphaBaseButton.setTitleIcon(iconRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pairs with unregister in onDetachedFromWindow, so a detached button stops reacting to
        // SplitFetchEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }
}
