/*
 * Library variant of the album header that adds a blue circular share button. The button is dimmed
 * to half alpha when disabled and restored to full alpha when enabled.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brivora.shoto.R;
import com.brivora.shoto.views.buttons.AlphaImageButton;

public class AlbumLibraryHeaderView extends AlbumHeaderView {

    /**
     * Assigned in init, which the superclass constructor calls; the field has no initializer, and
     * adding one would overwrite it after init has run.
     */
    AlphaImageButton shareButton;

    OnClickListener shareListener;

    public AlbumLibraryHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        shareButton = findViewById(R.id.shareButton);
        shareButton.setImageResource(R.drawable.shoto_icon_share_white_18dp);
        shareButton.setBackgroundResource(R.drawable.blue_circle);
    }

    public void disableShareButton(){
        shareButton.setAlpha(0.5f);
        // Both touch alpha values are 0.5, matching the dimmed alpha above; enableShareButton
        // calls reset rather than setting them back.
        shareButton.setTouchAlpha(0.5f,0.5f);
    }

    public void enableShareButton(){
        shareButton.setAlpha(1f);
        shareButton.reset();
    }

    @Override
    public void setShareButtonListener(OnClickListener shareListener) {
        this.shareListener = shareListener;
        shareButton.setOnClickListener(this.shareListener);
    }

    @Override
    protected int getLayout() {
        return R.layout.album_view_library_header;
    }
}
