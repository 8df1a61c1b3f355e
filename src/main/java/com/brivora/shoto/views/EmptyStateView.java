/*
 * A relative layout that shows an empty-state screen: an image, a title and a subtitle, filled
 * from one of several preset messages. The constructor runs init, which inflates the layout, looks
 * up the three children, blanks them with resetElement, then applies padding and a white
 * background. Each setupFor method sets the same image and title and differs only in the subtitle
 * string, so a caller picks one to match the list that came back empty.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

public class EmptyStateView extends RelativeLayout {

    BaseTextView emptyViewTitle;
    BaseTextView emptyViewSubtitle;
    ImageView emptyViewImage;

    public EmptyStateView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {

        // Attaches the inflated layout to this view with attachToRoot true, so the findViewById
        // calls below search its children; getLayout can be overridden, so a subclass layout must
        // still supply these three ids.
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        emptyViewTitle = findViewById(R.id.emptyViewTitle);
        emptyViewSubtitle = findViewById(R.id.emptyViewSubtitle);
        emptyViewImage = findViewById(R.id.emptyViewImage);

        // Must come after the lookups above, since it writes to all three children; the view
        // starts with empty texts and the default no-data image.
        resetElement();

        // 20 dp converted to pixels for the left and right sides; top and bottom padding stay at
        // 0.
        int leftRight = Util.dpToPx(20);
        int topBottom = 0;

        setPadding(leftRight, topBottom, leftRight, topBottom);

        setBackgroundColor(Util.getColor(R.color.white));

        // An empty listener still makes the view clickable, so taps are taken by this view rather
        // than passing to views behind it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { }
        });
    }

    /**
     * Always returns true, so the result carries no information about the reset.
     */
    public Boolean resetElement () {
        emptyViewTitle.setText("");
        emptyViewSubtitle.setText("");
        emptyViewImage.setImageResource(R.drawable.shoto_gallery_no_data);
        return true;
    }

    /**
     * Like every setupFor method below, sets the same image and title; only the subtitle resource
     * changes.
     */
    public void setupForTrips() {
        emptyViewImage.setImageResource(R.drawable.shoto_gallery_no_data);
        emptyViewTitle.setText(Util.getString(R.string.oops));
        emptyViewSubtitle.setText(Util.getString(R.string.empty_state_message_places));
    }

    public void setupForPhotos() {
        emptyViewImage.setImageResource(R.drawable.shoto_gallery_no_data);
        emptyViewTitle.setText(Util.getString(R.string.oops));
        emptyViewSubtitle.setText(Util.getString(R.string.empty_state_message_photos));
    }

    public void setupForAllPhotos() {
        emptyViewImage.setImageResource(R.drawable.shoto_gallery_no_data);
        emptyViewTitle.setText(Util.getString(R.string.oops));
        emptyViewSubtitle.setText(Util.getString(R.string.empty_state_message_all_photos));
    }

    public void setupForAllVideos() {
        emptyViewImage.setImageResource(R.drawable.shoto_gallery_no_data);
        emptyViewTitle.setText(Util.getString(R.string.oops));
        emptyViewSubtitle.setText(Util.getString(R.string.empty_state_message_all_videos));
    }

    public void setupForWhatsapp() {
        emptyViewImage.setImageResource(R.drawable.shoto_gallery_no_data);
        emptyViewTitle.setText(Util.getString(R.string.oops));
        emptyViewSubtitle.setText(Util.getString(R.string.empty_state_message_whatsapp));
    }

    public void setupForFav() {
        emptyViewImage.setImageResource(R.drawable.shoto_gallery_no_data);
        emptyViewTitle.setText(Util.getString(R.string.oops));
        emptyViewSubtitle.setText(Util.getString(R.string.empty_state_message_fav));
    }

    public void setupForOthers() {
        emptyViewImage.setImageResource(R.drawable.shoto_gallery_no_data);
        emptyViewTitle.setText(Util.getString(R.string.oops));
        emptyViewSubtitle.setText(Util.getString(R.string.empty_state_message_others));
    }

    /**
     * Layout inflated by init; a subclass that overrides this must keep the emptyViewTitle,
     * emptyViewSubtitle and emptyViewImage ids.
     */
    protected int getLayout() {
        return R.layout.view_empty_state;
    }
}
