/*
 * Overlay image view that can show a static road map centered on a location. loadImage turns a
 * location and a pixel size into a static map request URL and hands it to loadImageFromUri. A null
 * location gives an empty URL, and then nothing is loaded. Each instance registers itself with the
 * default event bus during init.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.interfaces.ImageViewInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.eventbus.EventBus;

public class VerticalGridImageView extends OverlayImageView implements ImageViewInterface {

    public VerticalGridImageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Applies the loader scaling choice after init has run.
     */
    public VerticalGridImageView(Context context, Boolean scaleLoader) {
        super(context);
        init(context);
        super.scaleLoader(scaleLoader);
    }

    public VerticalGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void setLoadCallback(ImageLoadedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void clearView() {
        super.clearView();
        // Runs after the parent's clearing, so the listener hears about it last.
        if(callback!= null) callback.onCleared();
    }

    public void loadImage(Location location, int width, int height, Drawable placeholder) {
        String url = generateUrl(location, width, height);
        if(!TextUtils.isEmpty(url))
            loadImageFromUri(url, placeholder);
    }

    /**
     * Example: latitude 40.5, longitude -3.7 and a 300 by 200 size give center=40.5,-3.7 and
     * size=300x200, at zoom 13 with the roadmap type.
     */
    private String generateUrl(Location location, int width, int height) {
        if(location!=null) {
            String locationString = location.getLatitude() + "," + location.getLongitude();
            String sizeString = width + "x" + height;
            return "https://maps.googleapis.com/maps/api/staticmap?center=" + locationString + "&zoom=13&size=" + sizeString + "&maptype=roadmap&key=" + Constants.GOOGLE_STATIC_MAP_KEY;
        } else {
            return "";
        }
    }
}
