/*
 * Base dialog that slides in over a transparent window pinned to the bottom edge at full device
 * width. Subclasses supply the layout through getLayout and extra setup through setupDialog, which
 * runs after the window is configured.
 */
package com.brivora.shoto.views.dialogs.contextual;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.StyleRes;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.dialogs.AbstractDialog;

public class ShotoBottomSheetDialog extends AbstractDialog{

    public ShotoBottomSheetDialog(Context context) {
        super(context);
    }

    public ShotoBottomSheetDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView; the animation is set on the live
        // attributes before they are copied below, so the copy keeps it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.transparent)));
        getWindow().getAttributes().windowAnimations = R.style.dialog_animation_bottom;
        setContentView(getLayout());
        setCancelable(true);
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(getWindow().getAttributes());
        wmlp.gravity = Gravity.BOTTOM;
        wmlp.width = Util.deviceDimensions().x;
        getWindow().setAttributes(wmlp);

        setupDialog();
    }

    /**
     * Renders the dialog's window with a software layer.
     */
    protected void setupDialog(){
        getWindow().getDecorView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }


    protected int getLayout(){
        return R.layout.dialog_smart_share_all_settings;
    }
}
