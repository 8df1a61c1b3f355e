/*
 * An EditText that swaps its typeface for a semibold font loaded from the app's assets. Each
 * constructor calls init after the superclass has processed any XML attributes.
 */
package com.brivora.shoto.views.edittext;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class SFProSemiBoldEditText extends EditText {

    private Context context;

    public SFProSemiBoldEditText(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SFProSemiBoldEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SFProSemiBoldEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Skipped when isInEditMode is true, as in the layout editor preview, so previews render with
     * the default font instead of loading the asset.
     */
    private void init() {
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/SFProDisplaySemibold.otf");
            setTypeface(tf);
        }
    }
}
