/*
 * Gives bottom-sheet dialogs a shared setup order in onCreate: make the window background
 * transparent, inflate the layout chosen by getLayout, let the subclass bind its views in
 * initViews, then size the window. initViews must come after setContentView because findViewById
 * only works once the layout is set. The final resize stretches the window to the device
 * dimensions and anchors it at the edge returned by getGravity.
 */
package com.brivora.shoto.views.dialogs.bottomsheet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.Util;

public abstract class BaseBottomSheetDialog extends BottomSheetDialog {

    public BaseBottomSheetDialog(Context context) {
        // The one-argument constructor always applies the SheetDialog style; use the two-argument
        // form for another theme.
        super(context,R.style.SheetDialog);
    }

    public BaseBottomSheetDialog(Context context, int theme) {
        super(context,theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        setContentView(getLayout());
        initViews();
        // Resizing runs last so it overrides any size the inflated layout or theme set on the
        // window.
        makeFullScreen();
    }

    protected void initWindow(){
        getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.transparent)));
    }

    protected void makeFullScreen(){

        Point size = Util.deviceDimensions();
        WindowManager.LayoutParams  lp = new WindowManager.LayoutParams ();
        // Starting from a copy of the current attributes keeps flags and animations, so only
        // gravity, width and height change.
        lp.copyFrom(getWindow().getAttributes());
        lp.gravity = getGravity();
        lp.width = size.x;
        // Height is the full device height only when the window already has FLAG_FULLSCREEN;
        // otherwise the status bar is subtracted, e.g. 1920 tall with a 72 px status bar gives
        // 1848.
        int flags = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        boolean isFullScreen = flags != 0;
        lp.height = size.y;
        if(!isFullScreen){
            lp.height -= CalculatedConstants.getInstance().getStatusBarHeight();
        }
        getWindow().setAttributes(lp);
    }

    protected void emptyMethod(){

    }

    public void setPrimaryDataViews(boolean setStrong) {

    }

    /**
     * Subclasses override this to anchor the sheet at another edge; the width and height logic
     * stays the same.
     */
    protected int getGravity(){
        return Gravity.BOTTOM;
    };

    protected int getLayout(){
        return R.layout.dialog_share_smart_settings;
    };

    protected abstract void initViews();

}
