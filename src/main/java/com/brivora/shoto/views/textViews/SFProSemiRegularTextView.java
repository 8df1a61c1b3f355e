/*
 * TextView whose three constructors all store the context and then apply the SF Pro Display
 * Regular font loaded from the app assets.
 */
package com.brivora.shoto.views.textViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class SFProSemiRegularTextView extends TextView
{
    private Context context;

    public SFProSemiRegularTextView(Context context)
    {
        super(context);
        // The context is kept in a field because init reads the assets through it.
        this.context = context;
        init();
    }

    public SFProSemiRegularTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SFProSemiRegularTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init()
    {
        // Font loading is skipped in the layout editor preview, where the text keeps the default
        // typeface.
        if(!isInEditMode())
        {
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets() , "fonts/SFProDisplayRegular.otf");
            setTypeface(myTypeface);
        }
    }
}
