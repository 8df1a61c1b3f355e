/*
 * Header for an album screen showing a title and a date over a background image. The share-button
 * methods do nothing here and are overridden by subclasses whose layout has a share button, such
 * as AlbumLibraryHeaderView.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class AlbumHeaderView extends RelativeLayout {

    BaseTextView headerDate,headerTitle;
    ImageView headerBackground;

    public AlbumHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Runs from the constructor, so a subclass override executes before that subclass's own field
     * initializers.
     */
    protected void init(Context context){

        LayoutInflater.from(context).inflate(getLayout(), this, true);

        headerDate = findViewById(R.id.headerDate);
        headerTitle = findViewById(R.id.headerTitle);
        headerBackground = findViewById(R.id.headerBackground);

        resetElement();
    }

    /**
     * Holds no state to reset; always returns true.
     */
    public Boolean resetElement() {
        return true;
    }

    public void setTitle(String title){
        headerTitle.setText(title);
    }

    public void setDate(String date){
        headerDate.setText(date);
    }

    public void disableShareButton(){

    }

    public void enableShareButton(){

    }

    protected int getLayout() {
        return R.layout.album_view_header;
    }

    public void setShareButtonListener(OnClickListener shareListener) {
    }
}
