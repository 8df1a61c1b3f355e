/*
 * A single-line location search field styled entirely in code: a hint, white background, left
 * search icon with a 10dp gap, 15dp left padding, and 14sp gray text.
 */
package com.brivora.shoto.views.textViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;

public class CustomSearchView extends BaseEditText {
    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void parseAttributes(Context context, AttributeSet attrs) {
        // The styling sits in this override because the base constructor calls it during
        // construction. It replaces whatever the XML set for these properties.
        super.parseAttributes(context, attrs);
        this.setHint(Util.getString(R.string.search_locations));
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setSingleLine(true);
        this.setIncludeFontPadding(false);
        this.setPadding(Util.dpToPx(15),0,0,0);
        setBackgroundColor(Util.getColor(R.color.white));
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.shoto_icon_search_location, 0,0,0);
        setCompoundDrawablePadding(Util.dpToPx(10));

        setTextSize(14);
        setTextColor(Util.getColor(R.color.llt_gray_text));
    }

    /**
     * Swaps the white background colour for a rounded drawable. It must run after construction, or
     * parseAttributes would overwrite it.
     */
    public void setRoundCorners(){
        this.setBackgroundResource(R.drawable.rounded_white_background);
    }
}
