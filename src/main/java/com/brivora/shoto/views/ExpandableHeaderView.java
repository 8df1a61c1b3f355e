/*
 * A relative layout that inflates the list heading layout into itself and exposes only its title
 * text. Both constructors run init, so setText works as soon as the view exists.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ExpandableHeaderView extends RelativeLayout {

    BaseTextView title;

    public ExpandableHeaderView (Context context) {
        super(context);
        init(context);
    }

    public ExpandableHeaderView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.list_item_heading, this, true);

        title = findViewById(R.id.title);
    }

    public void setText(String string) {
        title.setText(string);
    }
}
