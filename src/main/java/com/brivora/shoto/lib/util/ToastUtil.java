package com.brivora.shoto.lib.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.brivora.shoto.lib.CustomApplication;

public class ToastUtil {
    private static Toast toast;

    /**
     * Cancelling the previous toast makes rapid calls replace the visible message instead of
     * queueing behind it.
     */
    public static void makeToast(final String message, final int length) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(CustomApplication.getContext(), message, length);
        try {
            // The message view is looked up and centred. A failed cast is reported and the toast
            // is still shown.
            // Text toasts have no view from API 30 on; they show as they are.
            TextView toastMessage = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
            if (toastMessage != null) {
                toastMessage.setGravity(Gravity.CENTER);
            }

        } catch (ClassCastException e) {
            ExceptionHandler.sendException(e);
        }
        toast.show();
    }

    public static void makeShortToast(final String message) {
        makeToast(message, Toast.LENGTH_SHORT);
    }

    public static void makeLongToast(final String message) {
        makeToast(message, Toast.LENGTH_LONG);
    }

    public static void showToastDebug(Context context, String text) {
    }
}
