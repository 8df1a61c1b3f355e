/*
 * Album cover row that inflates the edit-album layout. Its resetElement clears the cover image
 * with no null check, so that layout must contain coverViewImage.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brivora.shoto.R;

public class ListCoverViewEditAlbumView extends ListCoverViewAlbumView {
    public ListCoverViewEditAlbumView(Context context) {
        super(context);
    }

    public ListCoverViewEditAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Boolean resetElement() {
        coverViewImage.clearView();
        return true;
    }

    @Override
    protected int getLayout() {
        return R.layout.list_cover_view_edit_album_view;
    }
}
