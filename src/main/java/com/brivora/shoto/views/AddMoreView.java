/*
 * A centered vertical tile with a title and an icon. It is inflated from the card layout when
 * showInCard is true and from the plain layout otherwise. Constructors without that flag,
 * including the one used from XML, pick the plain layout. init then finds the title and icon
 * views, sets gravity and orientation, and calls resetElement.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class AddMoreView extends LinearLayout {

    BaseTextView title;
    ImageView icon;

    public AddMoreView(Context context, boolean showInCard) {
        super(context);
        init(context, showInCard);
    }

    public AddMoreView(Context context) {
        super(context);
        init(context, false);
    }

    public AddMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, false);
    }

    protected void init(Context context, boolean showInCard) {
        LayoutInflater.from(context).inflate(getLayout(showInCard), this, true);

        title = (BaseTextView) findViewById(R.id.title);
        icon = (ImageView) findViewById(R.id.icon);

        // These are set in code after the super constructor runs, so they override any gravity or
        // orientation given in XML attributes.
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);

        resetElement();
    }

    public Boolean resetElement() {
        return true;
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    /**
     * Passes the int straight through to setTextSize.
     */
    public void setTitleTextSize(int size) {
        this.title.setTextSize(size);
    }

    public void setTitleTextColor(int color) {
        title.setTextColor(color);
    }

    public void setIcon(int resourceId) {
        this.icon.setImageResource(resourceId);
    }

    protected int getLayout(boolean showInCard) {
        return showInCard ? R.layout.view_add_more_card : R.layout.view_add_more;
    }

}
