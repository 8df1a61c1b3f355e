package com.brivora.shoto.feature.smartShare;

import android.graphics.drawable.Drawable;

/**
 * An installed app that takes a share: its label, icon and package.
 */
public class Apps {

    private String name;
    private Drawable drawable;
    private String packageName;

    public Apps(String name, Drawable drawable) {
        this.name = name;
        this.drawable = drawable;
    }

    public String getName() {
        return name;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
