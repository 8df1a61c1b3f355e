/*
 * Provides a FriendSearchDialog variant that starts from a caller-supplied set of selected friends
 * and shows active friends only, under sticky headers. doYourJob applies the window setup and
 * content from getLayout. prepareSmartShareBigView overrides the parent's hook and creates the
 * adapter, layout manager and SmartShareBigView only when they are missing, so repeated calls
 * reuse them.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;

import com.activeandroid.Model;
import com.brivora.shoto.feature.smartShare.SmartShareAllContactsAdapter;
import com.brivora.shoto.feature.smartShare.SmartShareBigView;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.stickyheaders.StickyLayoutManager;
import com.brivora.shoto.lib.stickyheaders.TopSnappedStickyLayoutManager;
import com.brivora.shoto.views.dialogs.search.FriendSearchDialog;

public class FriendChooserDialogNew extends FriendSearchDialog {

    StickyLayoutManager layoutManager;
    public FriendChooserDialogNew(Context context, int themeResId, SetNotifier<Model> preselectedFriends) {
        super(context, themeResId);

        // The preselected set is installed in the constructor, before any setup, so the first list
        // render already reflects it.
        setSelectedFriends(preselectedFriends);
    }

    public void doYourJob() {
        setupDefault(getLayout());
    }

    @Override
    protected void prepareSmartShareBigView() {
        if (adapter == null) {
            adapter = new SmartShareAllContactsAdapter();
        }

        if (layoutManager == null) {
            layoutManager = new TopSnappedStickyLayoutManager(getContext(), adapter);
        }
        layoutManager.elevateHeaders(2);

        shouldFetchActiveFriendsOnly = true;
        arrayHeaders = new int[] { 2, 0, 1 };

        if (smartShareBigView == null) {
            smartShareBigView = new SmartShareBigView(getContext(), false, false, false);
        }

        smartShareBigView.hideTagView();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
