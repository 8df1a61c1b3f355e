/*
 * Tooltip body for map markers that inflates a layout with a title and an OK button and adds it as
 * its only child. getLayout can be overridden to swap the layout, which must still contain title
 * and btnOk. setButtonClickListener builds an OnInfoWindowElemTouchListener from the stored
 * background drawable, so setBackgroundOkButton must run first or the resource id is still 0.
 */
package com.brivora.shoto.views.toolTips;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.brivora.shoto.R;
import com.brivora.shoto.fragments.activities.mapview.OnInfoWindowElemTouchListener;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ToolTipMarkerView extends RelativeLayout {
    public static final int WIDTH = 10;
    public static final int HEIGHT = 4;

    private BaseTextView title;
    private TextView btnOk;
    private int backgroundDrawable;

    public ToolTipMarkerView(Context context) {
        super(context);
        init(context);
    }

    public ToolTipMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToolTipMarkerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ToolTipMarkerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    protected void init(Context context){
        // Inflating with a null parent means the layout root's own layout parameters are not
        // applied before addView attaches it.
        View view = LayoutInflater.from(context).inflate(getLayout() , null );

        initViews(view);

        addView(view);
    }
    private void initViews(View view){
        title = (BaseTextView) view.findViewById(R.id.title);
        btnOk = (TextView) view.findViewById(R.id.btnOk);
        btnOk.setOnTouchListener( infoButtonListener );
    }

    public void setTitle(String title){
        this.title.setText(title);
    }

    public void setBackgroundOkButton(int drawable){
        // The id is kept so that setButtonClickListener can later build the touch helper's
        // drawables from it.
        backgroundDrawable = drawable;
        btnOk.setBackgroundResource(drawable);
    }

    private View.OnClickListener listener;
    private OnInfoWindowElemTouchListener infoButtonListener;
    public void setButtonClickListener(View.OnClickListener l){
        this.listener = l;

        // The same drawable is passed twice, so the button looks the same in both states the
        // helper switches between.
        infoButtonListener = new OnInfoWindowElemTouchListener(btnOk
                , getContext().getResources().getDrawable( backgroundDrawable )
                , getContext().getResources().getDrawable(  backgroundDrawable))
        {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                // Only once the touch helper confirms a click is the stored listener set as the
                // button's click listener.
                btnOk.setOnClickListener(listener);
            }
        };
    }

    protected int getLayout(){
        return R.layout.layout_tool_tip_marker;
    }
}
