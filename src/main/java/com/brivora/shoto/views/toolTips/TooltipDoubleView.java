/*
 * Two-line tooltip showing a title and a description, inflated into this RelativeLayout. The int
 * overloads take string resource ids, while the String overloads meet TooltipInterface. getView
 * returns the tooltip itself.
 */
package com.brivora.shoto.views.toolTips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.TooltipInterface;
import com.brivora.shoto.views.textViews.BaseTextView;

public class TooltipDoubleView extends RelativeLayout implements TooltipInterface {
    private BaseTextView title;
    private BaseTextView description;

    public TooltipDoubleView(Context context) {
        // The shorter constructors chain down with null attributes and style 0, so init runs
        // exactly once on every path.
        this(context, null);
    }

    public TooltipDoubleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TooltipDoubleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr){
        // View.inflate with this as parent attaches the layout's children directly to the tooltip.
        inflate(context, R.layout.tooltip_textview_double, this);

        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
    }
    public void setTitle(int resId){
        // The id must name a string resource, since TextView resolves it as text.
        title.setText(resId);
    }
    public void setDescription(int resId){
        description.setText(resId);
    }

    @Override
    public void setTitle(String title) {
        this.title.setText(title);
    }

    @Override
    public void setDescription(String description) {
        this.description.setText(description);
    }

    @Override
    public void setButtonClickListener(View.OnClickListener l) {
    }

    @Override
    public View getView() {
        return this;
    }
}
