/*
 * Big share view that works on the caller's selection list and reports selection changes back
 * through SmartShareSmallViewCallback. Both the main contacts list and the bottom strip of
 * selected items refresh the selection, then forward the updated list to that callback when one is
 * set. The layout depends on isAdvShareDisabled.
 */
package com.brivora.shoto.feature.smartShare;

import android.content.Context;
import android.util.AttributeSet;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.SmartShareSmallViewCallback;
import com.brivora.shoto.views.empty.AddToContactView;

import java.util.List;

public class SmartShareBigViewForController extends SmartShareBigView {
    public SmartShareBigViewForController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartShareBigViewForController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SmartShareBigViewForController(Context context, boolean isInSearchMode, List<Object> localSelectedList, boolean showFrequentlyUsedSetting, boolean shouldAddShoto) {
        super(context, isInSearchMode, showFrequentlyUsedSetting, shouldAddShoto);
        // The caller's list is stored by reference, so the caller and this view share one
        // selection.
        this.localSelectedList = localSelectedList;
    }

    @Override
    protected int getLayout() {
        return isAdvShareDisabled() ? R.layout.smart_share_big_view_event : R.layout.smart_share_big_view;
    }

    protected SmartShareSmallViewCallback smartShareSmallViewCallback;

    @Override
    protected void handleAdapterClickListener() {
        // Row and section taps refresh the selection using the adapter's isHeaderSelection flag
        // before the callback sees the list.
        allContactsAdapter.setISmallContactsAdapter((list, isHeaderSelection) -> {
            refreshSelectedList(isHeaderSelection);
            if (smartShareSmallViewCallback != null)
                smartShareSmallViewCallback.onAllItemUpdatedInSelectedList(list);
        });
        // A removal from the bottom strip always refreshes as a header-style change. If the
        // empty-state view holds an AddToContactView, the removed item is unchecked there too.
        selectedContactsAdapter.setISmallContactsBottomAdapter((selectedList, selectedItem) -> {
            refreshSelectedList(true);
            if (smartShareSmallViewCallback != null)
                smartShareSmallViewCallback.onAllItemUpdatedInSelectedList(selectedList);
            if (fmEmpty != null && fmEmpty.getChildCount() > 0 && fmEmpty.getChildAt(0) instanceof AddToContactView) {
                ((AddToContactView) fmEmpty.getChildAt(0)).unCheckView(selectedItem);
            }
        });
    }

    public void setSmartShareSmallViewCallback(SmartShareSmallViewCallback smartShareSmallViewCallback) {
        this.smartShareSmallViewCallback = smartShareSmallViewCallback;
    }
}
