/*
 * Header row for an invite list that inflates a layout holding a title text and a count text and
 * lets callers change them through setters. Setting a new title clears the count, so setCount must
 * come after setText for a number to show.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

public class InviteExpandableHeaderView extends RelativeLayout{

    BaseTextView title;
    BaseTextView count;

    public InviteExpandableHeaderView(Context context) {
        super(context);
        init(context);
    }

    public InviteExpandableHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors call this; the layout is attached to this view, so title and count are
     * found among its children, and the background and 35 dp minimum height are set in code.
     */
    protected void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.list_item_invite_heading, this, true);
        title = (BaseTextView)findViewById(R.id.title);
        count = (BaseTextView)findViewById(R.id.count);

        // set styles
        setBackgroundColor(Util.getColor(R.color.shadow_black5));
        setMinimumHeight(Util.dpToPx(35));
    }

    /**
     * Clearing the count first keeps a number from an earlier title from showing beside the new
     * one.
     */
    public void setText(String titleText) {
        count.setText("");
        title.setText(titleText);
    }

    public void setCount(int countNum) {
        count.setText(Integer.toString(countNum));
    }

    public void setTextColor(int textColor) {
        title.setTextColor(textColor);
    }
}
