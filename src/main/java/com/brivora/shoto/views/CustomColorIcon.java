/*
 * Displays an icon image over a colored oval background, both set at run time. The only
 * constructor inflates the layout and then resetElement clears the image and background, so the
 * view starts blank until setIcon and setIconColor are called. setIconMargin shifts the image
 * inside its wrapper.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.util.SupportUtil;

public class CustomColorIcon extends RelativeLayout {

    ImageView icon;
    RelativeLayout iconWrapper;


    public CustomColorIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        resetElement();
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        icon = findViewById(R.id.icon);
        iconWrapper = findViewById(R.id.iconWrapper);
    }

    public Boolean resetElement() {
        icon.setImageDrawable(null);
        SupportUtil.setBackground(iconWrapper, null);
        return true;
    }

    public void setIconColor(int color){
        // mutate gives this view its own drawable state, so setColor does not recolor the same
        // oval shown by other views that load this resource.
        GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.oval_drop_shadow).mutate();
        gradientDrawable.setColor(color);
        SupportUtil.setBackground(iconWrapper,gradientDrawable);
    }

    public void setIcon(int icon){
        this.icon.setImageResource(icon);
    }

    public void setIconMargin(int left,int top,int right,int bottom){
        LayoutParams layoutParams = (LayoutParams) icon.getLayoutParams();
        // Falls back to wrap-content params, with zero margins, when the image has none yet.
        if (layoutParams == null) {
            layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        }

        // Margins add to the existing ones rather than replace them: with a left margin of 4px,
        // setIconMargin(6,0,0,0) leaves 10px and a second identical call makes it 16px.
        layoutParams.leftMargin += left;
        layoutParams.topMargin += top;
        layoutParams.rightMargin += right;
        layoutParams.bottomMargin += bottom;

        icon.setLayoutParams(layoutParams);
    }

    protected int getLayout() {
        return R.layout.custom_color_icon;
    }
}
