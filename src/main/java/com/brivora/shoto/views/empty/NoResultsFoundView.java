/*
 * A FrameLayout that only inflates a fixed layout resource into itself when constructed. It holds
 * no data, listeners or state beyond the stored context.
 */
package com.brivora.shoto.views.empty;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.brivora.shoto.R;

public class NoResultsFoundView extends FrameLayout {

    protected Context context;

    public NoResultsFoundView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public NoResultsFoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public NoResultsFoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public void init() {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
    }

    /**
     * Subclasses can override getLayout to reuse this inflation with another layout. Because init
     * runs from the constructor, the override is called before any subclass fields are
     * initialised.
     */
    protected int getLayout() {
        return R.layout.view_no_search_results;
    }

}
