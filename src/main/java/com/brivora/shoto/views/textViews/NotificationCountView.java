/*
 * Badge view that shows a number in 12-size white centered text and makes itself visible whenever
 * a count is set, widening its horizontal padding for single digits.
 */
package com.brivora.shoto.views.textViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;

public class NotificationCountView extends CountView {

    public NotificationCountView(Context context) {
        super(context);
        init(context);
    }

    public NotificationCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void init(Context context) {
        this.setTextSize( 12 );
        this.setTextColor(Util.getColor( R.color.white ));
        this.setIncludeFontPadding( false );
        this.setTypeFace(context , 0);
        this.setGravity(Gravity.CENTER);
    }

    @Override
    public void setCount( int count ){
        setText(Integer.toString( count ));
        setVisibility(VISIBLE);

        // Counts above 9 get 3dp on each side and anything else gets 5dp, so 7 gets 5dp while 12
        // gets 3dp; 0 and negatives also get 5dp and still become visible.
        if(count > 9)
            setPadding( Util.dpToPx( 3 ) , 0 , Util.dpToPx( 3 ) , 0 );
        else
            setPadding( Util.dpToPx( 5 ) , 0 , Util.dpToPx( 5 ) , 0 );
    }
}
