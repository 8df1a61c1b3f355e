/*
 * Adds to the base RecyclerView a hook that passes each intercepted touch event to an optional
 * listener.
 */
package com.brivora.shoto.feature.smartShare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brivora.shoto.views.BaseRecyclerView;

public class ShareRecyclerView extends BaseRecyclerView {
    public ShareRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    ShareRecyclerViewListener listener;

    /**
     * The listener sees each event first; the interception decision still comes only from the
     * superclass.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if(listener != null){
            listener.onTouchEvent(e);
        }
        return super.onInterceptTouchEvent(e);
    }

    public void setListener(ShareRecyclerViewListener listener) {
        this.listener = listener;
    }

    public interface ShareRecyclerViewListener {
        public void onTouchEvent(MotionEvent e);
    }
}
