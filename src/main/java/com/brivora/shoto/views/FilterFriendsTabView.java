/*
 * Friends variant of the filter tab that inflates its own layout and adds a count badge, an
 * avatar-style view that can be shown with text or hidden. Clicks on the badge are forwarded to
 * the tab through performClick, so tapping the badge acts like tapping the tab.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.views.images.AvatarIconView;

public class FilterFriendsTabView extends FilterTabView {

    public FilterFriendsTabView(Context context) {
        super(context);
    }

    public FilterFriendsTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterFriendsTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    AvatarIconView filterItemsCount;

    /**
     * Makes the badge visible on every call, so it stays shown until hideItemCount is called.
     */
    public void setItemsCount(String text) {
        filterItemsCount.setVisibility(VISIBLE);
        filterItemsCount.setText(text);
    }

    public void hideItemCount() {
        filterItemsCount.setVisibility(GONE);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        // super.init inflates getLayout(), so the badge lookup below works only after it returns.
        super.init(context, attrs);

        filterItemsCount = findViewById(R.id.filterItemsCount);
        filterItemsCount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.filter_tab_view_friends;
    }
}
