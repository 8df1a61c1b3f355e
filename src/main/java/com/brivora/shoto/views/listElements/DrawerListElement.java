/*
 * Drawer row that inflates an icon-and-title layout into itself and fills it through setData.
 */
package com.brivora.shoto.views.listElements;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.views.textViews.BaseTextView;

public class DrawerListElement extends RelativeLayout {
    ImageView icon;
    BaseTextView title;

    public DrawerListElement(Context context) {
        super(context);
        setupElements(context);
    }

    // ------------ Setup ----------

    protected void setupElements(Context context) {
        // This runs from the constructor, so a subclass override of getLayout runs before that
        // subclass's own fields are set. The layout must hold an ImageView with id icon and a
        // BaseTextView with id title.
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        icon = (ImageView) findViewById(R.id.icon);
        title = (BaseTextView) findViewById(R.id.title);
    }

    public void setData(int iconResource, String titleString) {
        icon.setImageResource(iconResource);
        title.setText(titleString);
    }

    protected int getLayout() {
        return R.layout.list_item_drawer;
    }

}
