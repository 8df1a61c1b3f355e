/*
 * Base class for plain platform dialogs. It sets up a full-screen, top-anchored, transparent
 * window, registers the dialog on the event bus, offers side and bottom slide animations, and
 * cancels any pending VoidTask when the dialog is dismissed or cancelled. It has no dialog types,
 * so slideUp always uses the bottom animation.
 */
package com.brivora.shoto.views.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.threads.tasks.VoidTask;

public abstract class AbstractDialog extends Dialog {
    protected VoidTask dataTask;

    public AbstractDialog(Context context) {
        super(context);
    }

    public AbstractDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Sizes the window to the device; the status bar height is subtracted unless the window
     * already has FLAG_FULLSCREEN set. Gravity is always top.
     */
    protected void makeFullScreen() {
        Point dimensions = Util.deviceDimensions();
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(getWindow().getAttributes());
        wmlp.gravity = Gravity.TOP;

        wmlp.width = dimensions.x;
        boolean areFlagsSet = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

        wmlp.height = dimensions.y;

        if (!areFlagsSet) {
            wmlp.height -= CalculatedConstants.getInstance().getStatusBarHeight();
        }

        this.getWindow().setAttributes(wmlp);
    }

    public void slideIn() {
        Context context = getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        show();
    }

    public void slideUp() {
        Context context = getContext();
        // Showing over an activity that is finishing is skipped.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        getWindow().getAttributes().windowAnimations = R.style.dialog_animation_bottom;
        show();
    }

    /**
     * The title feature must be removed before setContentView. Callers use this from setup code,
     * and the layout id is the content to inflate.
     */
    protected void setupDefault(int id) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.transparent)));
        setContentView(id);
        setCancelable(true);
        makeFullScreen();
        EventBus.getDefault().register(this);
    }

    @Override
    public void dismiss() {
        // Cancelling first stops any loading task tied to this dialog; false means a running
        // thread is not interrupted.
        cancelDataTask();

        super.dismiss();
    }

    @Override
    public void cancel() {
        cancelDataTask();

        super.cancel();
    }

    protected void cancelDataTask() {
        if (dataTask != null) {
            dataTask.cancel(false);
        }
    }
}
