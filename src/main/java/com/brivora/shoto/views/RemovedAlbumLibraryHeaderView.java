/*
 * Shows the header of a removed album in the library. It reuses AlbumHeaderView's date, title and
 * background fields but inflates its own layout and drives a single share button. init fills those
 * inherited fields from this layout, and the enable, disable and listener methods all act on that
 * one button.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.views.buttons.AlphaBaseButton;
import com.brivora.shoto.views.textViews.BaseTextView;

public class RemovedAlbumLibraryHeaderView extends AlbumHeaderView {

    AlphaBaseButton addButton;
    View.OnClickListener shareListener;

    public RemovedAlbumLibraryHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Boolean resetElement() {
        // Nothing is cleared; the method only reports true.
        return true;
    }

    @Override
    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        headerDate = (BaseTextView) findViewById(R.id.headerDate);
        headerTitle = (BaseTextView) findViewById(R.id.headerTitle);
        headerBackground = (ImageView) findViewById(R.id.headerBackground);
        addButton = (AlphaBaseButton) findViewById(R.id.shareButton);
    }

    @Override
    public void disableShareButton() {
        // The disabled state is also shown through half opacity, which enableShareButton restores
        // to full.
        addButton.setEnabled(false);
        addButton.setAlpha(0.5f);
    }

    @Override
    public void enableShareButton() {
        addButton.setEnabled(true);
        addButton.setAlpha(1f);
    }

    @Override
    public void setShareButtonListener(OnClickListener listener) {
        // The listener is kept in a field as well as being set on the button.
        shareListener = listener;
        addButton.setOnClickListener(shareListener);
    }

    @Override
    protected int getLayout() {
        return R.layout.removed_album_view_library_header;
    }
}
