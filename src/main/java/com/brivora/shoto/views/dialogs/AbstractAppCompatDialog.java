/*
 * Base class for app-compat dialogs that are sized to the device screen and shown with slide
 * animations. setupDefault builds the window and registers the dialog on the event bus.
 * dialogType, set through setDialogType before the dialog starts, picks the background and layout
 * that onStart applies, and also decides whether slideUp animates. Any VoidTask kept in dataTask
 * is cancelled when the dialog is dismissed or cancelled.
 */
package com.brivora.shoto.views.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.threads.tasks.VoidTask;

public abstract class AbstractAppCompatDialog extends AppCompatDialog {
    /**
     * Values for dialogType. The normal type leaves the window untouched in onStart; the smart
     * type fills the screen; the profile picker is full width but wraps its height. Both of the
     * last two add a shaded background.
     */
    public static final int DIALOG_TYPE_NORMAL = 0;
    public static final int DIALOG_TYPE_SMART = 1;
    public static final int DIALOG_TYPE_PROFILE_PICKER = 2;
    String TAG = getClass().getSimpleName();
    protected VoidTask dataTask;

    protected int dialogType = DIALOG_TYPE_NORMAL;

    public AbstractAppCompatDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Copies the current window attributes, then sets the size to the full device width and
     * height. The status bar height is taken off the height unless FLAG_FULLSCREEN is already set;
     * for example, a 1920 px screen with a 63 px status bar gives 1857.
     */
    protected void makeFullScreen() {
        Point dimensions = Util.deviceDimensions();
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(getWindow().getAttributes());
        // Gravity comes from getGravity, so subclasses can anchor the window somewhere other than
        // the top.
        wmlp.gravity = getGravity();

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
        // Showing a dialog over an activity that is finishing is skipped.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This runs on every start, so a type change takes effect the next time the dialog is
        // shown.
        switch (dialogType) {
            case DIALOG_TYPE_NORMAL:
                break;
            case DIALOG_TYPE_SMART:
                getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.drop_shadow5)));
                getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                break;
            case DIALOG_TYPE_PROFILE_PICKER:
                getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.drop_shadow5)));
                getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                break;
        }
    }

    public void slideUp() {
        // Smart dialogs are shown at once, with no bottom animation and no check for a finishing
        // activity.
        if (dialogType != DIALOG_TYPE_NORMAL && dialogType != DIALOG_TYPE_PROFILE_PICKER) {
            show();
            return;
        }

        Context context = getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        getWindow().getAttributes().windowAnimations = R.style.dialog_animation_bottom;
        show();
    }

    protected void setupDefault(int id) {
        // requestWindowFeature must come before setContentView, or the platform throws.
        // makeFullScreen runs after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.transparent)));
        setContentView(id);
        setCancelable(true);
        makeFullScreen();
        EventBus.getDefault().register(this);
    }

    @Override
    public void dismiss() {
        // The data task is cancelled with false, so a running background step is not interrupted.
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

    public void setFullScreen() {
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    /**
     * The default is top gravity; subclasses override this to change where makeFullScreen places
     * the window.
     */
    protected int getGravity() {
        return Gravity.TOP;
    }
}
