/*
 * Header row for search results that inflates its own layout in either constructor and lets
 * callers change the heading through setText.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class SearchHeaderView extends RelativeLayout {
    BaseTextView title;

    public SearchHeaderView(Context context){
        super(context);
        init(context);
    }

    public SearchHeaderView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        // Attaching to this view makes findViewById below find the title, so setText works only
        // after init has run.
        LayoutInflater.from(context).inflate(R.layout.list_item_heading_search, this, true);
        title = (BaseTextView) findViewById(R.id.title);
    }

    public void setText (String text) {
        title.setText(text);
    }
}
