/*
 * A white, centred, 12sp badge that shows a count and hides itself when the count is zero.
 */
package com.brivora.shoto.views.textViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;

public class CountView extends BaseTextView {
    public CountView(Context context) {
        super(context);
        init(context);
    }

    public CountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context){
        setTextSize(12);
        setTextColor(Util.getColor(R.color.white));
        setIncludeFontPadding(false);
        setTypeFace(context, Typeface.NORMAL);
        setGravity(Gravity.CENTER);
    }

    public void setCount(int count){
        // Any non-zero count is shown, negatives included. Example: 7 gets 5dp side padding and 12
        // gets 3dp, so numbers above 9 sit tighter. 0 clears the text and sets GONE, which frees
        // the badge's layout space.
        if(count != 0){
            setText(Integer.toString(count));
            setVisibility(VISIBLE);
            if(count > 9){
                setPadding(Util.dpToPx(3),0, Util.dpToPx(3),0);
            }else{
                setPadding(Util.dpToPx(5),0, Util.dpToPx(5),0);
            }
        }else{
            setText("");
            setVisibility(GONE);
        }
    }
}
