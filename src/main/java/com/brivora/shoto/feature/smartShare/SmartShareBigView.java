/*
 * Search-and-share screen that connects the back, share and clear controls and the search box to
 * the shared big view. Each edit of the search text runs performFilter, which passes the text, the
 * contacts adapter and bigViewPositionList to the presenter and hides the empty view. Sharing
 * needs a non-empty selection; it hides the keyboard, then starts the share and notifies the
 * listener.
 */
package com.brivora.shoto.feature.smartShare;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;

public class SmartShareBigView extends BaseSmartShareBigView {
    public SmartShareBigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SmartShareBigView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }


    public SmartShareBigView(Context context, boolean isInSearchMode, boolean showFrequentlyUsedSetting, boolean shouldAddShoto) {
        super(context, isInSearchMode, showFrequentlyUsedSetting, shouldAddShoto);
    }

    @Override
    protected void setListeners() {
        // Empty click handlers make these views consume taps, so the taps do not fall through to
        // views underneath.
        container.setOnClickListener(v -> {

        });

        // The keyboard is hidden only when a listener is set to handle back.
        imageBack.setOnClickListener(v -> {
            if (iListener != null) {
                iListener.onBackPressed();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            }
        });

        etSearch.setOnClickListener(v -> {

        });

        rlContainer.setOnClickListener(v -> {

        });


        btnShare.setOnClickListener(view -> {
            // An empty selection stops here with a toast, so neither the share nor the listener
            // callback runs.
            if (localSelectedList.isEmpty()) {
                ToastUtil.makeShortToast("Please select at least one");
                return;
            }
            etSearch.clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

            // The share receives the selection filtered by Model.class, while the listener below
            // gets the unfiltered list together with smartSettings.
            performShare(Util.filter(localSelectedList, Model.class));
            if (iListener != null)
                iListener.onShareStarted(localSelectedList, smartSettings);
            if (smartShareDialogType != PhotosShareDialog.TYPE_SMART_INVITE || smartShareDialogType == PhotosShareDialog.TYPE_SMART_INVITE_AND_FRIENDS) {
                AnalyticsLib.track("s_share");
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs on every edit with the full current text, including the empty string after
                // clearing.
                performFilter(s.toString());
            }
        });
        // Adapter callbacks are attached here, and SmartShareBigViewForController overrides this
        // method.
        handleAdapterClickListener();
        // Clearing with setText fires afterTextChanged, so the list is refiltered with an empty
        // query. A box that is already empty is left alone, which avoids an extra search.
        fmClose.setOnClickListener(v -> {
            if (!etSearch.getText().toString().isEmpty()) {
                etSearch.setText("");
            }
        });
    }

    @Override
    protected void performFilter(String s) {
        AnalyticsLib.track("sharesearch");
        presenter.performSearch(s, allContactsAdapter, bigViewPositionList);
        fmEmpty.setVisibility(View.GONE);
    }

    @Override
    protected int getLayout() {
        return R.layout.smart_share_big_view;
    }
}
