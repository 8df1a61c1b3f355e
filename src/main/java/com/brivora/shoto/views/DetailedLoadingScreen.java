/*
 * Builds a white loading screen with a spinner, a larger dark title and a smaller light gray
 * subtitle, stacked in one column centered in the screen. It overrides init from BaseLoadingScreen
 * as the centered variant does, but adds two text lines instead of one, both filled from string
 * resources.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.images.LoadingSpinner;
import com.brivora.shoto.views.textViews.BaseTextView;

public class DetailedLoadingScreen extends BaseLoadingScreen {
    public DetailedLoadingScreen(Context context) {
        super(context);
    }

    public DetailedLoadingScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailedLoadingScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context) {
        if(isInEditMode())return;

        changeBackground(R.color.white);

        // The column wraps its content and is centered both horizontally and vertically.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(params);



        spinner = new LoadingSpinner(context);
        linearLayout.addView(spinner);

        message = new BaseTextView(context);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Util.getColor(R.color.light_black_text));
        message.setTextSize(18);
        // 15dp of top padding sets the title apart from the spinner; the subtitle below uses only
        // 5dp so it sits close to the title.
        message.setPadding(Util.dpToPx(10), Util.dpToPx(15),Util.dpToPx(10),0);
        message.setTypeFace(context,7);
        message.setText(Util.getString(R.string.album_match_loader_title));
        linearLayout.addView(message);

        // message is reassigned here, so after init it holds the subtitle; the title stays in the
        // column but is no longer reachable through that field.
        message = new BaseTextView(context);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Util.getColor(R.color.text_light_gray));
        message.setTextSize(14);
        message.setPadding(Util.dpToPx(10), Util.dpToPx(5),Util.dpToPx(10),0);
        message.setTypeFace(context,0);
        message.setText(Util.getString(R.string.album_match_loader_subtitle));
        linearLayout.addView(message);

        addView(linearLayout);

    }
}
