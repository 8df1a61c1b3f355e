/*
 * Hosts one BaseTextView inside a FrameLayout and styles it from the XML text, hint, textColor,
 * textColorHint and textSize attributes plus a res-auto typeface attribute. Missing attributes
 * fall back to white text and hint, size 40 and typeface 1. The public setters and getTitle pass
 * straight through to that inner view, which is created once in init.
 */
package com.brivora.shoto.views.textViews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;

public class MaskedTextView extends FrameLayout {
    BaseTextView textView;

    public MaskedTextView(Context context, AttributeSet attrs) {
        super(context , attrs);
        init(context , attrs);
    }

    protected void init(Context context, AttributeSet attrs){
        String title = null;
        String hint = null;
        int color = Util.getColor(R.color.white);
        int titleColor = color;
        int hintColor = color;
        float textSize = 40;
        int typeFace = 1;
        if(null != attrs) {
            // Only resource references are read, so a text or hint resource id of 0 leaves the
            // value null and the inner view shows nothing.
            int titleRes = attrs.getAttributeResourceValue( "http://schemas.android.com/apk/res/android" , "text" , 0 );
            if(titleRes != 0) title = Util.getString(titleRes);
            int hintRes = attrs.getAttributeResourceValue( "http://schemas.android.com/apk/res/android" , "hint" , 0 );
            if( hintRes != 0 ) hint = Util.getString( hintRes );

            // The white color value doubles as the default, so a result equal to it means no
            // resource was given and the value stays as is; any other result is a color resource
            // id resolved through Util.getColor.
            titleColor = attrs.getAttributeResourceValue( "http://schemas.android.com/apk/res/android" , "textColor" , color );
            hintColor = attrs.getAttributeResourceValue( "http://schemas.android.com/apk/res/android" , "textColorHint" , color );
            if( titleColor != color ) titleColor = Util.getColor( titleColor );
            if( hintColor != color ) hintColor = Util.getColor( hintColor );

            // The color variable is reused to hold the raw textSize value, where -1 means the
            // attribute is absent and the 40 default stays.
            color = attrs.getAttributeIntValue( "http://schemas.android.com/apk/res/android" , "textSize" , -1 );
            if(color != -1) textSize = Util.getDimen( color );

            typeFace = attrs.getAttributeIntValue( "http://schemas.android.com/apk/res-auto" , "typeface" , 1 );
        }

        textView = new BaseTextView( context );
        textView.setText( title );
        textView.setHint( hint );
        textView.setTextColor( titleColor );
        textView.setHintTextColor( hintColor );
        textView.setTextSize( textSize );
        textView.setTypeFace( context , typeFace );
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setIncludeFontPadding( false );
        textView.setGravity( Gravity.CENTER );
        // The shadow has radius 2, no horizontal offset and a downward offset of 1.5dp converted
        // to pixels.
        textView.setShadowLayer(2,0,Util.dpToPx(1.5f), Util.getColor(R.color.drop_shadow6));
        this.addView( textView );
    }

    public void setText(String value){
        textView.setText( value );
    }

    public void setTextSize( float value ){
        // A unit-less size is taken as scaled pixels.
        setTextSize( TypedValue.COMPLEX_UNIT_SP , value );
    }

    public void setTextSize( int unit , float value ){
        textView.setTextSize( unit , value );
    }

    public String getTitle(){
        return textView.getText().toString();
    }
}
