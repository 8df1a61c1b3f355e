/*
 * Declares int font-style constants 0 through 7, alongside setTypeFace and parseAttributes hooks.
 */
package com.brivora.shoto.interfaces;

import android.content.Context;
import android.util.AttributeSet;

public interface FontInterface {
    /**
     * Interface fields are implicitly static final, so this is always 0 and never per-view state.
     */
    int flag = 0;

    int REGULAR = 0x0;
    int MEDIUM = 0x1;
    int LIGHT = 0x2;
    int THIN = 0x3;
    int THIN_ITALIC = 0x4;
    int ROMAN = 0x5;
    int LTCOM = 0x6;
    int BOLD = 0x7;

    void parseAttributes(Context context, AttributeSet attributeSet);

    void setTypeFace(Context context, int fontCode);
}
