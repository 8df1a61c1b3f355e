/*
 * The same toggle cell as its parent, inflated from a layout that also holds a caption, which
 * stays hidden until setText is called.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ToggleTextShareNormalAssetView extends ToggleShareNormalAssetView {
    /**
     * Assigned in init, which the parent constructor runs before this class's field initializers.
     * The field must stay without an initializer, or that initializer would overwrite it after
     * init.
     */
    BaseTextView textView;

    public ToggleTextShareNormalAssetView(Context context) {
        super(context);
    }

    public ToggleTextShareNormalAssetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        textView = (BaseTextView) findViewById(R.id.textView);
        textView.setVisibility(View.GONE);
    }

    @Override
    protected int getLayout() {
        return R.layout.view_toggle_text_share_normal_asset;
    }

    @Override
    public void clearView() {
        // Resets the badges and hides the caption without calling super.clearView, so the main
        // image drawable is left in place.
        showVideoIcon(false);
        textView.setVisibility(GONE);

        if (isVisible) {
            sharedIcon.setVisibility(GONE);
            isVisible = false;
        }
    }

    public void setText(String text) {
        textView.setVisibility(VISIBLE);
        textView.setText(text);
    }
}
