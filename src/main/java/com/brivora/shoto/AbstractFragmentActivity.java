package com.brivora.shoto;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.SupportUtil;

/**
 * Base of the app's plain fragment screens: each paints the status bar in its getStatusBarColor.
 */
public abstract class AbstractFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SupportUtil.setStatusBarColor(this, getStatusBarColor());
    }

    public int getStatusBarColor() {
        return Util.getColor(R.color.colorPrimaryDark);
    }
}
