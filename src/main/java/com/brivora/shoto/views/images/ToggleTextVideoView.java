/*
 * A shared-video cell with a one-line centred caption, a check toggle and a selection border, all
 * added in code after the parent's setup. A tap always flips the toggle, even when the toggle is
 * hidden. Each flip passes the listener's argument to the optional callback and then shows or
 * hides the border. clearView hides the caption and then notifies the inherited callback. setText
 * shows the caption again. The inherited play icon gets a rounded background.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;

import me.grantland.widget.AutofitTextView;

public class ToggleTextVideoView extends SharedVideoView {
    ToggleImageView toggler;
    ImageView border;
    TextView mainText;

    public ToggleTextVideoView(Context context) {
        super(context);
    }

    public ToggleTextVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleTextVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // AutofitTextView shrinks its text to fit its bounds. The size of 12 given without a unit
        // is read as scaled pixels.
        mainText = new AutofitTextView(getContext());
        mainText.setTextSize(12);
        mainText.setTextColor(Util.getColor(R.color.white));
        mainText.setBackgroundResource(R.drawable.text_bg_view_round_corners);

        // The caption text is centred in its box, whereas the photo variant aligns it to the
        // bottom.
        mainText.setGravity(Gravity.CENTER);
        mainText.setVisibility(VISIBLE);
        mainText.setSingleLine();
        mainText.setMaxLines(1);

        // The caption is added before border and toggler, so both of them draw over it.
        addView(mainText);

        border = new ImageView(context);
        border.setImageResource(R.drawable.selected_asset);
        addView(border);
        border.setVisibility(View.GONE);

        toggler = new ToggleImageView(context);
        toggler.setImageResources(R.drawable.shoto_icon_checked_blue_circle, 0);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These centred params are replaced right after addView by moveToggleToRightTopCorner, so
        // the toggle ends up in the top-right corner.
        params.gravity = Gravity.CENTER;
        toggler.setLayoutParams(params);

        addView(toggler);
        moveToggleToRightTopCorner();

        toggler.setOnToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean check) {
                if (null != toggleCallback) {
                    // Forwards the listener's check argument as is, rather than re-reading
                    // toggler.isChecked().
                    toggleCallback.onToggle(check);
                }

                setBorder(check);
            }
        });

        // There is no visibility check here, so a tap changes the selection even after hideToggle.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggler.toggle();
            }
        });

        // videoPlayIcon comes from the parent and is only used after super.init has run.
        videoPlayIcon.setBackgroundResource(R.drawable.video_bg_view_round_corners);
    }

    @Override
    public void clearView() {
        super.clearView();
        // INVISIBLE hides the caption but keeps its layout space. The inherited callback, when
        // set, is told only after super.clearView has finished.
        mainText.setVisibility(View.INVISIBLE);

        if (null != callback) {
            callback.onCleared();
        }
    }

    protected void setBorder(boolean show) {
        if (show) {
            border.setVisibility(View.VISIBLE);
        } else {
            border.setVisibility(View.GONE);
        }
    }

    /**
     * The size is in scaled pixels, the unit TextView.setTextSize uses when none is given.
     */
    public void setTextSize(int size) {
        mainText.setTextSize(size);
    }

    /**
     * Makes the caption visible again after clearView has hidden it.
     */
    public void setText(String text) {
        mainText.setVisibility(View.VISIBLE);
        mainText.setText(text);
    }

    public void setToggleImageResources(int checkedResId, int uncheckedResId) {
        toggler.setImageResources(checkedResId, uncheckedResId);
    }

    ToggleImageCallback toggleCallback;
    public void setOnToggleClickListener(ToggleImageCallback callback) {
        this.toggleCallback = callback;
    }

    /**
     * Sets the toggle and the border together, so a reused cell shows the right selection before
     * any tap.
     */
    public void setInitialState(boolean check) {
        toggler.setInitialState(check);
        setBorder(check);
    }

    /**
     * Anchors the toggler at TOP|RIGHT, with both margins taken from Util.dpToPx(10), replacing
     * the centred params set in init.
     */
    public void moveToggleToRightTopCorner() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.rightMargin = Util.dpToPx(10);
        params.topMargin = Util.dpToPx(10);

        toggler.setLayoutParams(params);
    }

    public void setToggleFalse(boolean check){
        toggler.setToggle(check);
    }

    public void hideToggle() {
        toggler.setVisibility(GONE);
    }

    public void showToggle() {
        toggler.setVisibility(VISIBLE);
    }

    public void toggle() {
        toggler.toggle();
    }

    public void enableToggle() {
        toggler.setToggle(true);
    }

    public void disableToggle() {
        toggler.setToggle(false);
    }

    public boolean getToggleState() {
        return toggler.isChecked();
    }
}
