/*
 * Compact tooltip with a title and a close icon, inflated from an overridable layout directly into
 * this RelativeLayout. It implements TooltipInterface, hands itself back as the view to show, and
 * routes the button listener to the close icon.
 */
package com.brivora.shoto.views.toolTips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.TooltipInterface;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ToolTipSmallView extends RelativeLayout implements TooltipInterface {
    public static final int WIDTH = 10;
    public static final int HEIGHT = 4;

    BaseTextView title;
    AppCompatImageView imageViewClose;

    public ToolTipSmallView(Context context) {
        super(context);
        init(context);
    }

    public ToolTipSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    protected void init(Context context){
        // Attaching to this makes the inflated views children of the tooltip, so the lookups below
        // search its own tree.
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        title = findViewById(R.id.title);
        imageViewClose = findViewById(R.id.image_view_close);
    }

    public void setTitle(String title){
        this.title.setText(title);
    }

    @Override
    public void setDescription(String description) {

    }

    public void setButtonClickListener(View.OnClickListener l){
        // The close icon stands in for the interface's button, so clicking it calls the given
        // listener.
        this.imageViewClose.setOnClickListener(l);
    }

    protected int getLayout(){
        // The layout must provide a BaseTextView with id title and an image with id
        // image_view_close.
        return R.layout.layout_tool_tip_small;
    }

    @Override
    public View getView() {
        return this;
    }
}
