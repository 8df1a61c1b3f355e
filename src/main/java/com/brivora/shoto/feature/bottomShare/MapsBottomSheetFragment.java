package com.brivora.shoto.feature.bottomShare;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.brivora.shoto.R;
import com.brivora.shoto.fragments.activities.mapview.interfaces.TimerValueChangeCallable;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

/**
 * Time filter of the suggestions map. Each row is a cut-off: the map keeps the cards dated up to
 * it. Row 0 (value 0) shows every card; row 1, today, is the default.
 */
public class MapsBottomSheetFragment extends BottomSheetDialogFragment {

    private static final int[] LABELS = {R.string.map_filter_all, R.string.today, R.string.map_filter_week,
            R.string.map_filter_month, R.string.map_filter_year};
    private static final long[] AGES = {0, 0, DateUtils.WEEK_IN_MILLIS, 30 * DateUtils.DAY_IN_MILLIS, 365 * DateUtils.DAY_IN_MILLIS};

    private int selectedPos = 1;
    private TimerValueChangeCallable timerValueChangeCallable;

    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
    }

    public void setTimerValueChangeCallable(TimerValueChangeCallable timerValueChangeCallable) {
        this.timerValueChangeCallable = timerValueChangeCallable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Util.getColor(R.color.white));
        int padding = Util.dpToPx(15);
        for (int i = 0; i < LABELS.length; i++) {
            final int position = i;
            BaseTextView row = new BaseTextView(inflater.getContext());
            row.setText(Util.getString(LABELS[i]));
            row.setTextSize(15);
            row.setTextColor(Util.getColor(position == selectedPos ? R.color.app_blue : R.color.black));
            row.setTypeFace(inflater.getContext(), position == selectedPos ? Typeface.BOLD : Typeface.NORMAL);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(v -> onRowSelected(position));
            list.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return list;
    }

    private void onRowSelected(int position) {
        selectedPos = position;
        long millis = position == 0 ? 0 : System.currentTimeMillis() - AGES[position];
        if (timerValueChangeCallable != null) {
            timerValueChangeCallable.onValueChange(millis, position);
        }
        dismiss();
    }
}
