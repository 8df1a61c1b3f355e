/*
 * Inflates the view_sunset_footer layout and adds it as a child of this FrameLayout. Every
 * constructor stores the context before calling init, because init inflates with that stored
 * context.
 */
package com.brivora.shoto.feature.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.brivora.shoto.R;

public class SunSetFooterView extends FrameLayout {
    Context mContext;
    public SunSetFooterView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public SunSetFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public SunSetFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    private void init(){
        // A null parent means the layout_* attributes on the inflated root are not applied, so
        // addView gives it default FrameLayout params.
        addView(LayoutInflater.from(mContext).inflate(getLayout(), null));
    }

    int getLayout() { return R.layout.view_sunset_footer; }

}
