/*
 * A custom snackbar built on BaseTransientBottomBar that reuses the status bar's text layout and
 * anchors itself to the bottom of its parent. make inflates the content, wraps it with a no-op
 * content callback and sets the duration. The constructor then runs setup, which finds the child
 * views and adjusts padding and layout params. The setters return this so calls can be chained
 * before show().
 */
package com.brivora.shoto.views;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ShotoSnackBar extends BaseTransientBottomBar<ShotoSnackBar> {

    ViewGroup container;

    BaseTextView text;
    ImageView icon;

    ShareProgressView shareProgressView;


    /**
     * Private, so instances come only from make, which supplies the content view and callback.
     */
    private ShotoSnackBar(ViewGroup parent, View view, ContentViewCallback callback) {
        super(parent, view, callback);
        setup(view);
    }

    /**
     * Both animation callbacks are empty, so the content adds no animation of its own.
     */
    private static class ContentViewCallback implements BaseTransientBottomBar.ContentViewCallback {
        private View content;

        public ContentViewCallback(View content) {
            this.content = content;
        }

        @Override
        public void animateContentIn(int i, int i1) {

        }

        @Override
        public void animateContentOut(int i, int i1) {

        }
    }

    /**
     * attachToRoot is false, which leaves adding the view to the parent to the base class.
     * duration is passed straight to setDuration.
     */
    public static ShotoSnackBar make(ViewGroup parent, int duration) {
        View content = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_shoto_snackbar_text, parent, false);

        final ContentViewCallback contentViewCallback = new ContentViewCallback(content);
        final ShotoSnackBar snackBar = new ShotoSnackBar(parent, content, contentViewCallback);
        snackBar.setDuration(duration);
        return snackBar;
    }

    /**
     * The progress view is hidden so that only the text row shows.
     */
    public void showNetworkError() {
        setText(Util.getString(R.string.snackbar_message_no_internet));
        setIcon(R.drawable.shoto_icon_snackbar_no_wifi);
        setColor(Util.getColor(R.color.snackbar_dark_grey));
        shareProgressView.setVisibility(View.GONE);
        show();
    }

    /**
     * The padding is 10 raw pixels on each side. Bottom anchoring applies only to RelativeLayout
     * and DrawerLayout params. Any other params type, including null, is left unchanged before
     * being set back.
     */
    protected void setup(View view) {

        container = (ViewGroup) view.findViewById(R.id.container);
        text = (BaseTextView) view.findViewById(R.id.text);
        icon = (ImageView) view.findViewById(R.id.icon);
        shareProgressView = (ShareProgressView) view.findViewById(R.id.shareProgressView);

        getView().setPadding(10, 0, 10, 0);
        ViewGroup.LayoutParams params = getView().getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        } else if (params instanceof DrawerLayout.LayoutParams) {
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) params;
            layoutParams.gravity = Gravity.BOTTOM;
        }

        getView().setLayoutParams(params);
    }

    public ShotoSnackBar setText(CharSequence text) {
        this.text.setText(text);
        return this;
    }

    public ShotoSnackBar setIcon(int drawableResource) {
        icon.setImageResource(drawableResource);
        return this;
    }

    /**
     * The value goes straight to setBackgroundColor, so it must be a resolved color int, as
     * showNetworkError passes from Util.getColor, not a resource id.
     */
    public ShotoSnackBar setColor(int colorResource) {
        if(getView() != null)
        getView().setBackgroundColor(colorResource);
        return this;
    }

    /**
     * The view must contain a Button with id snackbar_action. A click runs the listener if it is
     * non-null and then always dismisses the bar.
     */
    public ShotoSnackBar setAction(CharSequence title, final View.OnClickListener listener) {
        Button button = getView().findViewById(R.id.snackbar_action);
        button.setText(title);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        return this;
    }
}
