/*
 * Photo view whose image path is looked up from Split by an id, which comes from the dynamicId XML
 * attribute or from setId. It repeats the lookup on each SplitFetchEvent and reloads only when the
 * returned path changes, so repeated events that return the same path do no work.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SplitFetchEvent;
import com.brivora.shoto.lib.split.Split;

public class DynamicImageView extends CustomPhotoView {

    String dynamicId = null;
    String path = "";

    /**
     * This constructor skips init, so no id is read, no placeholder is set and this class's own
     * registration does not happen.
     */
    public DynamicImageView(Context context) {
        super(context);
    }

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DynamicImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void setId(String id) {
        this.dynamicId = id;
    }

    private void init(AttributeSet attr) {
        EventBus.getDefault().register(this);
        if (attr != null) {
            dynamicId = attr.getAttributeValue("http://schemas.android.com/apk/res-auto", "dynamicId");
            setImage();
        }
        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setPlaceHolder(R.color.transparent);
    }

    /**
     * Sets the size used by later loads; the image already shown is not reloaded.
     */
    @Override
    public void setDimensions(int i, int i1) {
        ITEM_HEIGHT = i1;
        ITEM_WIDTH = i;
    }

    public void setImage() {
        if (dynamicId != null) {
            String newPath = Split.getInstance().getImage(dynamicId, "");
            // For example, if the first lookup returns a path, that path is loaded; a later event
            // that returns the same path is ignored. An empty path is recorded but loads nothing.
            if (!path.equals(newPath)) {
                path = newPath;
                if (!path.isEmpty())
                    setPhotoUri(newPath, ITEM_WIDTH, ITEM_HEIGHT, new ColorDrawable(Util.getColor(R.color.transparent)), 0);
            }
        }
    }

    public void onEvent(SplitFetchEvent splitFetchEvent) {
        setImage();
    }
}
