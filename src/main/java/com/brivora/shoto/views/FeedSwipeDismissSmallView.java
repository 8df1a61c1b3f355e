/*
 * A RelativeLayout that inflates the swipe-dismiss tutorial layout into itself, then styles an
 * undo button and a bordered avatar icon that shows the swipe-dismiss image. Every constructor
 * goes through init, which inflates getLayout(), looks up both children by id and then runs the
 * two setup methods in order. A subclass that overrides getLayout must still provide the
 * swipeDismissViewIcon and swipeDismissViewUndoButton ids. Undo behaviour is attached afterwards
 * through setUndoClickListener.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;

public class FeedSwipeDismissSmallView extends RelativeLayout {

    public FeedSwipeDismissSmallView(Context context) {
        super(context);
        init(context);
    }

    public FeedSwipeDismissSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FeedSwipeDismissSmallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    AvatarIconViewThinBordered swipeDismissViewIcon;
    SpinnerButton swipeDismissViewUndoButton;

    /**
     * Called from each constructor; the lookups must come after the inflate, because the children
     * exist only once the layout is attached to this view with attachToRoot set to true.
     */
    protected void init(Context context) {

        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(getLayout(), this, true);

        swipeDismissViewIcon = (AvatarIconViewThinBordered) findViewById(R.id.swipeDismissViewIcon);
        swipeDismissViewUndoButton = (SpinnerButton) findViewById(R.id.swipeDismissViewUndoButton);

        setupDoneButton();

        setupSwipeDismissTutorial();
    }

    public void setUndoClickListener(View.OnClickListener onClickListener) {
        swipeDismissViewUndoButton.setOnClickListener(onClickListener);
    }

    public void setupDoneButton() {
        swipeDismissViewUndoButton.setBackgroundResource(R.drawable.refresh_button_bg);
        swipeDismissViewUndoButton.setText(Util.getString(R.string.undo).toUpperCase());
        swipeDismissViewUndoButton.setTextColor(Util.getColor(R.color.app_blue));
        // Resets the spinner and activates the button so it starts out in its idle, usable state.
        swipeDismissViewUndoButton.stopLoading();
        swipeDismissViewUndoButton.activate();
        swipeDismissViewUndoButton.setTextSize(14);
    }

    public void setupSwipeDismissTutorial() {
        swipeDismissViewIcon.setSize(AvatarIconView.size.medium);
        // The icon size is set at once, while the image and border are posted to the UI thread and
        // so are applied after the current work finishes.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                swipeDismissViewIcon.setCustomAvatar(R.drawable.shoto_icon_swipe_dismiss_large);
                swipeDismissViewIcon.setBorderColor(Util.getColor(R.color.shadow_black05));
                swipeDismissViewIcon.setBorderSize(0.5f);
            }
        });
    }

    /**
     * Subclasses may override this, because init reads it before any field of this class is
     * assigned.
     */
    protected int getLayout() {
        return R.layout.feed_swipe_dismiss_tutorial;
    }
}
