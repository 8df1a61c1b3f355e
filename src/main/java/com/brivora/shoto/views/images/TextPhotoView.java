/*
 * Shared photo view that adds a single-line, auto-fitting white text label over the image, used to
 * show how many more photos an album holds. The label is added after SharedPhotoView's children,
 * so it draws on top. clearView hides it and notifies the optional load callback, and
 * setRemainingPhotosView shows it with the formatted count.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.lib.Util;

import me.grantland.widget.AutofitTextView;

public class TextPhotoView extends SharedPhotoView {

    TextView mainText;

    public TextPhotoView(Context context) {
        super(context);
    }

    public TextPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadCallback(ImageLoadedCallback callback) {
        // Stores into the parent's callback field, which clearView here reads to report onCleared.
        this.callback = callback;
    }

    protected void init(Context context){
        super.init(context);

        mainText = new AutofitTextView(getContext());
        mainText.setTextSize(24);
        mainText.setTextColor(Util.getColor(R.color.white));
        mainText.setBackgroundResource(R.drawable.text_bg_view_round_corners);
        mainText.setGravity(Gravity.CENTER);
        mainText.setVisibility(View.VISIBLE);
        mainText.setSingleLine(true);
        mainText.setMaxLines(1);
        // Added after the shared icon, so the label can cover it.
        addView(mainText);
    }

    public void clearView(){
        super.clearView();
        mainText.setVisibility(View.INVISIBLE);

        // The callback is notified after the parent has cleared and the label is hidden.
        if(callback != null)
            callback.onCleared();
    }

    public void setTextSize(int size) {
        mainText.setTextSize(size);
    }

    public void setRemainingPhotosView(int size) {
        mainText.setVisibility(View.VISIBLE);
        // The count is turned into a string and placed in the album_more_photos_text resource. For
        // example, a size of 5 passes "5" as the format argument.
        mainText.setText(Util.getString(R.string.album_more_photos_text, new String[]{Integer.toString(size)}));
    }
}
