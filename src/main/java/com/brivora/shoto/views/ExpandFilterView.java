/*
 * A header row with a title, a subtitle and two buttons: a "get photos" swap button inside
 * swapWrapper, and a "view all" button that toggles between expanded and collapsed labels and
 * arrow icons. showSwapButton decides which of the two is visible, and resetElement shows the
 * view-all button. Both constructors run init, which the setters depend on, since they use the
 * children it looks up.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ExpandFilterView extends RelativeLayout {

    BaseTextView title;
    BaseTextView subtitle;
    SpinnerButton swapButton;
    SpinnerButton viewAllButton;
    View swapWrapper;

    boolean isExpanded = false;

    public ExpandFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExpandFilterView(Context context) {
        // Passes null attributes so both constructors share the same init.
        super(context, null);
        init(context);
    }


    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        swapWrapper = findViewById(R.id.swapWrapper);
        title = findViewById(R.id.title);
        subtitle = findViewById(R.id.subtitle);
        swapButton = findViewById(R.id.swapButton);

        // Both buttons get the same setup: not loading, activated and a text size of 12; the swap
        // button also gets a green rounded background.
        swapButton.stopLoading();
        swapButton.setBackgroundResource(R.drawable.green_button_filled_rounded_1dp);
        swapButton.setText(Util.getString(R.string.get_photos_caps));
        swapButton.activate();
        swapButton.setTextSize(12);

        viewAllButton = findViewById(R.id.viewAllButton);
        viewAllButton.stopLoading();
        viewAllButton.setText(Util.getString(R.string.view_all));
        viewAllButton.activate();
        viewAllButton.setTextSize(12);
        viewAllButton.setTitleIcon(R.drawable.shoto_icon_blue_arrow_down);

        // Starts with the swap area hidden and the view-all button showing.
        resetElement();
    }

    public Boolean resetElement () {
        showSwapButton(false);
        return true;
    }

    /**
     * Only on a real change of state does the icon flip to the up arrow and the label to view
     * less; collapseView reverses both.
     */
    public void expandView()  {
        if (!isExpanded) {
            viewAllButton.setTitleIcon(R.drawable.shoto_icon_blue_arrow_up);
            viewAllButton.setText(Util.getString(R.string.view_less));
            isExpanded = true;
        }
    }

    public void collapseView()  {
        if (isExpanded) {
            viewAllButton.setTitleIcon(R.drawable.shoto_icon_blue_arrow_down);
            viewAllButton.setText(Util.getString(R.string.view_all));
            isExpanded = false;
        }
    }

    public Boolean isExpanded()  {
        return isExpanded;
    }

    /**
     * The two controls replace each other: true shows swapWrapper and hides view-all, false does
     * the reverse.
     */
    public void showSwapButton (boolean showSwap) {
        if (showSwap) {
            swapWrapper.setVisibility(VISIBLE);
            viewAllButton.setVisibility(GONE);
        } else {
            swapWrapper.setVisibility(GONE);
            viewAllButton.setVisibility(VISIBLE);
        }
    }

    public void setTitle(String string) {
        title.setText(string);
    }

    public void setSubtitle(String string) {
        subtitle.setText(string);
    }

    public void setSwapButtonListener(OnClickListener listener) {
        swapButton.setOnClickListener(listener);
    }

    public void setViewButtonListener(OnClickListener listener) {
        viewAllButton.setOnClickListener(listener);
    }

    /**
     * Layout inflated by init; it must contain every id looked up there.
     */
    protected int getLayout() {
        return R.layout.expand_filter_view;
    }
}
