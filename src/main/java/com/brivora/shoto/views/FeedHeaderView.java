/*
 * Inflates a header row with a single text view and lets callers set its text. Subclasses may swap
 * the layout through getLayout, but it must keep R.id.headerDate.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class FeedHeaderView extends RelativeLayout {

     BaseTextView headerDate;

    public FeedHeaderView(Context context) {
        super(context);
        init(context);
    }

    public FeedHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        headerDate = findViewById(R.id.headerDate);
        resetElement();
    }

    /**
     * Changes nothing and always returns true.
     */
    public Boolean resetElement() {
        return true;
    }

    /**
     * Relies on init having found headerDate in the inflated layout.
     */
    public void setHeaderText(String text) {
        headerDate.setText(text);
    }

    protected int getLayout() {
        return R.layout.view_feed_header;
    }
}
