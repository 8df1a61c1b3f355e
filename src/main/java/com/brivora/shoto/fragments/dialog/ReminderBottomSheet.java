/*
 * Shows a bottom sheet that sums up a sharing event for one user. newInstance packs the user name,
 * avatar, status and time into the fragment arguments. onCreateView inflates the layout, then
 * onViewCreated binds the views and calls setData, which reads the arguments back to fill the
 * title, time and summary. The arguments must be set through newInstance before the view is
 * created, because setData reads them without checking.
 */
package com.brivora.shoto.fragments.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ReminderBottomSheet extends BottomSheetDialogFragment {
    /**
     * Argument keys, read back in setData under the same strings, so a key must match on both
     * sides.
     */
    private static final String USER_NAME = "com.brivora.shoto.fragments.dialog.user_data";
    private static final String USER_AVATAR = "com.brivora.shoto.fragments.dialog.user_avatart";
    private static final String TIME_DATA = "com.brivora.shoto.fragments.dialog.time_data";
    private static final String STATUS_DATA = "com.brivora.shoto.fragments.dialog.status _data";

    private AvatarIconView avatarIconView;
    private BaseTextView tvTitle;
    private BaseTextView tvTime;
    private BaseTextView tvSummary;
    private BaseAppCompatImageView ivClose;

    /**
     * Stored in the arguments by ordinal, so reordering the constants changes how saved arguments
     * decode.
     */
    public enum Status {
        JUST_SHARED, JUST_FINISHED
    }

    /**
     * Arguments survive fragment recreation, unlike constructor fields, and status must be
     * non-null because ordinal() is called on it.
     */
    public static ReminderBottomSheet newInstance(String user, String avatar, Status status, long time) {
        Bundle bundle = new Bundle();
        bundle.putString(USER_NAME, user);
        bundle.putString(USER_AVATAR, avatar);
        bundle.putLong(TIME_DATA, time);
        bundle.putInt(STATUS_DATA, status.ordinal());

        ReminderBottomSheet sheet = new ReminderBottomSheet();
        sheet.setArguments(bundle);
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_reminder_sheet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be found before setData writes into them.
        initViews(view);
        setData();
    }

    private void initViews(View view) {
        avatarIconView = view.findViewById(R.id.ivAvatar);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvTime = view.findViewById(R.id.tvTime);
        ivClose = view.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        tvSummary = view.findViewById(R.id.tvSummary);
    }

    private void setData() {
        final String userName = getArguments().getString(USER_NAME);
        final String avatarUrl = getArguments().getString(USER_AVATAR);
        final long endTime = getArguments().getLong(TIME_DATA);
        // A missing status key falls back to index 0, which is JUST_SHARED.
        final int statusIndex = getArguments().getInt(STATUS_DATA, 0);
        // An index outside the enum's range would throw ArrayIndexOutOfBoundsException.
        final Status status = Status.values()[statusIndex];

        setAvatar(avatarUrl);
        setTitle(status);
        setTime(endTime);
        setSummary(status, endTime, userName);
    }

    /**
     * JUST_FINISHED uses two fixed strings, while JUST_SHARED puts the user and the time text into
     * the format string and marks that time text for bold.
     */
    private void setSummary(Status status, long time, String user) {
        switch (status) {
            case JUST_FINISHED:
                setSummaryText(getString(R.string.sharing_finished_f), getString(R.string.time_is_up));
                break;

            case JUST_SHARED:
                // The same text goes into the summary and is passed as the fragment to bold, so
                // the two must match exactly.
                final String timeLeft = TimeUtil.humanTime(getContext(), time);
                setSummaryText(getString(R.string.sharing_started_f, user, timeLeft), timeLeft);
                break;
        }
    }

    /**
     * The timeLeft text is passed with a bold StyleSpan to Util.decorateText, and the decorated
     * spannable becomes the summary.
     */
    private void setSummaryText(String summary, String timeLeft) {
        final SpannableString spannableString = new SpannableString(summary);
        tvSummary.setText(Util.decorateText(spannableString, timeLeft, new StyleSpan(Typeface.BOLD)));
    }

    /**
     * Both branches format shared_as_f with the story string.
     */
    private void setTitle(Status status) {
        switch (status) {
            case JUST_FINISHED:
                tvTitle.setText(getString(R.string.shared_as_f, getString(R.string.story)));
                break;

            case JUST_SHARED:
                tvTitle.setText(getString(R.string.shared_as_f, getString(R.string.story)));
                break;
        }
    }

    /**
     * The raw stored time is formatted by TimeUtil.formatTime with no conversion here.
     */
    private void setTime(long time) {
        tvTime.setText(TimeUtil.formatTime(time));
    }

    private void setAvatar(String avatarUrl) {
    }
}
