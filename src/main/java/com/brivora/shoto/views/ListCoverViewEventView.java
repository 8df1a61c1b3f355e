/*
 * Album cover row on the event layout, which adds a hashCode text view that init looks up after
 * the base setup and setHashCode fills.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ListCoverViewEventView extends ListCoverViewAlbumView {

    /**
     * Has no initializer because super.init assigns it from the base constructor, before this
     * class's field initializers would run.
     */
    BaseTextView hashCode;

    public ListCoverViewEventView(Context context) {
        super(context);
    }

    public ListCoverViewEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        hashCode = (BaseTextView) findViewById(R.id.hashCode);
    }

    public void setHashCode(String hashCode) {
        this.hashCode.setText(hashCode);
    }


    @Override
    protected int getLayout() {
        return R.layout.list_cover_view_event_view;
    }
}
