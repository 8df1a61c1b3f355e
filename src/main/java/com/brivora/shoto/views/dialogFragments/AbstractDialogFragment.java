/*
 * Base class for full-screen dialog fragments. In onCreate it applies a translucent, title-less
 * theme, and in onCreateDialog it gives the window a bottom slide animation. Once the activity
 * exists, it widens the window to the full screen and colors the status bar. Subclasses call
 * setupViews to pick up the shared loading view, and call setTitle to drive the host activity's
 * action bar.
 */
package com.brivora.shoto.views.dialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.brivora.shoto.AbstractAppCompatActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.views.CenteredLoadingScreen;

public abstract class AbstractDialogFragment extends DialogFragment {
    CenteredLoadingScreen centeredLoadingScreen;

    /**
     * Returns the hosting activity, so it is null while the fragment is not attached.
     */
    public Context getContext() {
        return getActivity();
    }

    protected void setupViews(ViewGroup view) {
        centeredLoadingScreen = view.findViewById(R.id.loadingScreen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        // The window settings below need an existing dialog window, so each level is null-checked;
        // on API levels below 21 nothing is changed.
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                if (Build.VERSION.SDK_INT >= 21) {
                    getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    // setStatusBarColor only takes effect when system bar backgrounds are drawn
                    // and translucent status is off, so both flags are set before the color.
                    getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    getDialog().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The animation is written into the window attributes before the dialog is shown, which is
        // when the platform reads it.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation_bottom;
        return dialog;
    }

    protected void setTitle(String title) {
        // Requires the host activity to be an AbstractAppCompatActivity that has a support action
        // bar; otherwise the cast or the setTitle call throws.
        ActionBar actionBar = ((AbstractAppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
    }
}
