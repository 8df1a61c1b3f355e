/*
 * Add-member variant of the shared big view that uses its own layout and also takes search and
 * back events from an AddMemberToolbar. The last value the toolbar reports through onBack is kept
 * in toolbarType and returned by getToolbarType. Only value 1 closes the view.
 */
package com.brivora.shoto.feature.smartShare;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivora.shoto.R;
import com.brivora.shoto.views.AddMemberToolbar;

public class SmartShareBigViewAddMember extends BaseSmartShareBigView {
    public SmartShareBigViewAddMember(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartShareBigViewAddMember(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passes false to the base constructor, then assigns context and runs init itself.
     */
    public SmartShareBigViewAddMember(Context context) {
        super(context, false);
        this.context = context;
        init();
    }

    int toolbarType = 1;

    public SmartShareBigViewAddMember(Context context, SmartShareAllContactsAdapter allContactsAdapter, boolean shouldFetchActiveFriendsOnly, LinearLayoutManager layoutManager, boolean isFrequentlyUsedSettingOn) {
        super(context, allContactsAdapter, shouldFetchActiveFriendsOnly, layoutManager, isFrequentlyUsedSettingOn);
        this.context = context;
        this.allContactsAdapter = allContactsAdapter;
        this.shouldFetchActiveFriendsOnly = shouldFetchActiveFriendsOnly;
        this.layoutManager = layoutManager;
    }

    protected AddMemberToolbar addMemberToolbar;

    @Override
    protected void setListeners() {
        // The base listeners are set first; the toolbar is then looked up in rootView, which must
        // already be inflated.
        super.setListeners();
        addMemberToolbar = rootView.findViewById(R.id.add_member_toolbar);
        addMemberToolbar.setCallback(new AddMemberToolbar.AddMemberCallback() {
            @Override
            public void onBack(int toolbar) {
                toolbarType = toolbar;
                if (toolbarType == 1) onBackPress();
            }

            @Override
            public void onSearchText(String text) {
                // Toolbar search text goes straight to performFilter.
                performFilter(text);
            }
        });
    }

    @Override
    public int getToolbarType() {
        return toolbarType;
    }

    @Override
    protected int getLayout() {
        return R.layout.smart_share_big_view_add_member;
    }
}
