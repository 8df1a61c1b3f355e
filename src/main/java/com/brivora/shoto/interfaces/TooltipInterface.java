/*
 * Abstraction over a tooltip view: exposes its View and sets its title, description and button
 * click listener.
 */
package com.brivora.shoto.interfaces;

import android.view.View;

public interface TooltipInterface {
    View getView();

    void setButtonClickListener(View.OnClickListener listener);

    void setTitle(String title);

    void setDescription(String description);
}
