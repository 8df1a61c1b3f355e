/*
 * A tap-to-add row for a number. One debounced tap creates the contact through the base class's
 * addToLocalDb. The waitForResultFromApi flag then blocks further taps while that request runs.
 * Unlike the contact row it shows no selection state, and it reports only failures, as a toast.
 */
package com.brivora.shoto.views.empty;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.views.textViews.BaseTextView;

public class AddToTagView extends BaseAddNewContactView {

    String TAG = getClass().getSimpleName();

    private RelativeLayout rootView;
    boolean waitForResultFromApi = false;

    Contact mContact;

    private BaseTextView tvNumber;

    public AddToTagView(Context context) {
        super(context);
        init();
    }

    public AddToTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddToTagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View mainView = LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
        setupViews(mainView);
        setClicks();
    }

    private void setupViews(View mainView) {
        rootView = (RelativeLayout) mainView.findViewById(R.id.root_view);
        tvNumber = (BaseTextView) mainView.findViewById(R.id.tv_number);
    }

    private void setClicks() {
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The flag is set when the delayed run actually starts, not on the tap, so taps
                // inside the 300 ms window still just reschedule the run.
                waitForResultFromApi = true;
                addToLocalDb(tvNumber.getText().toString());
            }
        };
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the base class field explicitly. That field becomes non-null after a
                // successful save, so later taps do nothing.
                if (AddToTagView.super.mContact == null && !waitForResultFromApi) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 300);
                }
            }
        });

        setCallback(new ViewUpdateCallback() {
            @Override
            public void sendApiResult(boolean success) {
                // Clearing the flag on every result lets the user retry after a failure, because
                // mContact stays null in that case.
                waitForResultFromApi = false;
                if (!success) {
                    Toast.makeText(getContext(), Util.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected int getLayout() {
        return R.layout.view_add_to_tag;
    }
}
