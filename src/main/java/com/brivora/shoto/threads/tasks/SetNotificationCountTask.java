package com.brivora.shoto.threads.tasks;

import android.text.TextUtils;
import android.view.View;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.brivora.shoto.views.textViews.CountView;

import me.grantland.widget.AutofitHelper;

/**
 * Counts unread, recently updated notifications in the background, leaving out the envelope-submit
 * kind, and shows the total in a badge. setCount hides the badge at zero. Otherwise it shows the
 * number on a single fixed-size line, capped at "99+", with padding that depends on the number of
 * digits.
 */
public class SetNotificationCountTask extends VoidTask{
    CountView notificationCount;

    int nCount = 0;

    public SetNotificationCountTask(CountView notificationCount) {
        this.notificationCount = notificationCount;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String validQuery = "" + States.notificationState.valid.value();
        String query = "UpdatedRecently = ? AND " +
                "(Read IS NULL OR Read = ?)" + " AND " +
                "Kind NOT IN (" +
                ModelUtil.makeQuery(new String[]{States.notificationType.envelopeSubmit.value()}) + ")";
        // The two placeholders bind to the valid-state value and "0"; rows whose Read is NULL also
        // count as unread.
        nCount = ModelUtil.getCount(Notification.class, query, new String[]{validQuery,"0"});

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        setCount(notificationCount, nCount);
    }

    private void setCount(CountView textView, int count) {
        if (textView == null)
            return;

        try {
            // Zero clears and hides the badge rather than showing "0".
            if (count == 0) {
                textView.setText("");
                textView.setVisibility(View.GONE);
            } else {

                setupAutoFitter(textView, 8);

                // The plus sign is decided before clamping, so 150 shows as "99+" while 42 shows
                // as "42".
                String plus = count > 99 ? "+" : "";
                count = Math.min(count, 99);
                textView.setText(count + plus);
                textView.setVisibility(View.VISIBLE);

                // After clamping, 10 to 99 take the narrower 3dp side padding and 1 to 9 take 5dp.
                if (count > 9)
                    textView.setPadding(Util.dpToPx(3), 0, Util.dpToPx(3), 0);
                else
                    textView.setPadding(Util.dpToPx(5), 0, Util.dpToPx(5), 0);
            }
        } catch (Exception e) {
            // Any error while setting up the view is reported rather than thrown to the UI thread.
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Min and max text size are set to the same value, so autofit keeps one fixed size (8 from
     * setCount) on one line and ends overflow with an ellipsis.
     */
    protected void setupAutoFitter(BaseTextView view, int minTextSizeSP) {
        AutofitHelper helper = AutofitHelper.create(view);
        helper.setMaxLines(1);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        helper.setEnabled(true);
        helper.setTextSize((float) minTextSizeSP);
        helper.setMaxTextSize((float) minTextSizeSP);
    }
}
