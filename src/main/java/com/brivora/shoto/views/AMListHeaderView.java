/*
 * A header row that inflates its layout into itself and offers setters for a title, a subtitle and
 * an icon. Both constructors run init, which inflates the layout from getLayout, looks up the
 * three child views and then calls resetElement. A subclass can override getLayout, but its layout
 * must contain the same three ids.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class AMListHeaderView extends RelativeLayout {

    BaseTextView headerTitle;
    BaseTextView headerSubtitle;
    ImageView headerIcon;

    public AMListHeaderView(Context context) {
        super(context);
        init(context);
    }

    public AMListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        // With attachToRoot true, the layout's views become children of this view, so findViewById
        // below searches them.
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        headerTitle = (BaseTextView) findViewById(R.id.headerTitle);
        headerSubtitle = (BaseTextView) findViewById(R.id.headerSubtitle);
        headerIcon = (ImageView) findViewById(R.id.headerIcon);

        resetElement();
    }

    public Boolean resetElement() {
        return true;
    }

    /**
     * The setters depend on init having found the views. A layout missing an id leaves that field
     * null.
     */
    public void setTitle(String title) {
        this.headerTitle.setText(title);
    }

    public void setSubtitle(String subtitle) {
        this.headerSubtitle.setText(subtitle);
    }

    public void setIcon(int resourceId) {
        this.headerIcon.setImageResource(resourceId);
    }

    protected int getLayout() {
        return R.layout.view_am_list_header;
    }

}
