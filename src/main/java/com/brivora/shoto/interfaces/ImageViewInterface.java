/*
 * Gives a view a Context-based init and a clearView reset.
 */
package com.brivora.shoto.interfaces;

import android.content.Context;

public interface ImageViewInterface {
    void init(Context context);

    void clearView();
}
