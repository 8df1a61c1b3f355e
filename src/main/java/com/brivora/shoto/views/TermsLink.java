/*
 * A text view that shows the terms-link string in small light grey text and opens WebViewActivity
 * when tapped. The setCustom methods forward to the standard TextView setters.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.WebViewActivity;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

public class TermsLink extends BaseTextView {

    public TermsLink(Context context) {
        super(context);
        init(context);
    }

    public TermsLink(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TermsLink(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        setText(Util.getString(R.string.terms_link));
        // TextView.setTextSize(float) treats 12 as scaled pixels.
        setTextSize(12);
        setTextColor(Util.getColor(R.color.text_light_gray));
        setTypeFace(context, 0);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent carries no extras and is started from the context the view was built
                // with.
                Intent intent = new Intent(context, WebViewActivity.class);
                context.startActivity(intent);
            }
        });
    }

    public void setCustomText(String text) {
        this.setText(text);
    }

    public void setCustomText(SpannableString html) {
        this.setText(html);
    }

    /**
     * Takes a color value, not a resource id.
     */
    public void setCustomTextColor(int color) {
        this.setTextColor(color);
    }

    /**
     * The size is in scaled pixels, as with setTextSize.
     */
    public void setCustomTextSize(int size) {
        this.setTextSize(size);
    }
}
