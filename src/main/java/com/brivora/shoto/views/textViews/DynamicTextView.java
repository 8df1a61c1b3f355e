/*
 * A text view whose text is the label that the Split singleton returns for dynamicId. It refreshes
 * whenever a SplitFetchEvent arrives on the event bus. The text is set on the UI thread and only
 * when a label exists, so otherwise the existing text stays.
 */
package com.brivora.shoto.views.textViews;

import android.content.Context;
import android.util.AttributeSet;

import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SplitFetchEvent;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.ThreadUtil;

public class DynamicTextView extends BaseTextView {
    String dynamicId;

    /**
     * This constructor neither registers on the event bus nor loads a label, so the text changes
     * only when setText() is called.
     */
    public DynamicTextView(Context context, String dynamicId) {
        super(context);
        this.dynamicId = dynamicId;
    }

    public DynamicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DynamicTextView(Context context, AttributeSet attrs, int defaultStyle){
        super(context, attrs, defaultStyle);
        init(attrs);
    }

    protected void init(AttributeSet attrs){
        // Registration happens for every inflated instance, even when attrs is null.
        EventBus.getDefault().register(this);
        if (attrs != null) {
            final String namespace = "http://schemas.android.com/apk/res-auto";
            // Read from the app namespace. A missing attribute leaves dynamicId null, and setText
            // then does nothing.
            dynamicId = attrs.getAttributeValue(namespace, "dynamicId");
            setText();
        }
    }

    public void setText() {
        if (dynamicId != null) {
            final String text = Split.getInstance().getLabel(dynamicId, null);
            if (text != null) {
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setText(text);
                    }
                });
            }
        }
    }

    public void onEvent(SplitFetchEvent event) {
        setText();
    }
}
