/*
 * Builds one onboarding carousel slide. After setPosition chooses the slide index, createView
 * inflates the item layout, finds its title and image, fills them for that index and adds the
 * inflated view to itself. Positions 0 through 4 each have their own heading key, title string and
 * drawable. Any other position leaves the inflated title and image as the layout defines them. The
 * view also registers itself with the app event bus when it is constructed.
 */
package com.brivora.shoto.onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.views.textViews.DynamicTextView;

/**
 * View for carousel screens in onboarding
 */

public class OnboardingCarouselView extends RelativeLayout {
    LayoutInflater inflater;
    /**
     * Defaults to the first slide. It must be set before createView, because setContent reads it
     * only once, during setup.
     */
    int position = 0;
    Context context;

    ImageView banner;
    DynamicTextView title;

    public OnboardingCarouselView(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);

        EventBus.getDefault().register(this);
    }

    /**
     * set position
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * get dynamic id text for title
     */
    private String getTitleDynamicId() {
        // Positions outside 0 to 4 get a generic key, but setContent ignores that key because it
        // sets neither text nor image for those positions.
        switch (position) {
            case 0:
                return "string:carousel:slide1:heading";
            case 1:
                return "string:carousel:slide2:heading";
            case 2:
                return "string:carousel:slide3:heading";
            case 3:
                return "string:carousel:slide4:heading";
            case 4:
                return "string:carousel:slide5:heading";
            default:
                return "string:carousel:slide:heading";
        }
    }

    /**
     * set the UI text and images based on position
     */
    private void setContent() {
        String titleStr = null;
        Integer imageId = null;

        String titleDynamicId = getTitleDynamicId();

        if (position == 0) {
            // Passes the slide's key together with the bundled title string as the fallback, and
            // the result is what the title shows.
            titleStr = DynamicLabel.makeLabel(titleDynamicId, Util.getString(R.string.shoto_ob_carousel_slide1_title));
            imageId = R.drawable.shoto_ob_carousel_slide1;
        } else if (position == 1) {
            titleStr = DynamicLabel.makeLabel(titleDynamicId, Util.getString(R.string.shoto_ob_carousel_slide2_title));
            imageId = R.drawable.shoto_ob_carousel_slide2;
        } else if (position == 2) {
            titleStr = DynamicLabel.makeLabel(titleDynamicId, Util.getString(R.string.shoto_ob_carousel_slide3_title));
            imageId = R.drawable.shoto_ob_carousel_slide3;
        } else if (position == 3) {
            titleStr = DynamicLabel.makeLabel(titleDynamicId, Util.getString(R.string.shoto_ob_carousel_slide4_title));
            imageId = R.drawable.shoto_ob_carousel_slide4;
        } else if (position == 4) {
            titleStr = DynamicLabel.makeLabel(titleDynamicId, Util.getString(R.string.shoto_ob_carousel_slide5_title));
            imageId = R.drawable.shoto_ob_carousel_slide5;
        }

        // These null checks cover positions outside 0 to 4. For example, position 7 gets the
        // generic key but leaves both the title and the image untouched.
        if (titleStr != null) {
            title.setText(titleStr);
        }
        if (imageId != null) {
            banner.setImageResource(imageId);
        }
    }

    /**
     * setup views that we need
     */
    protected void setupViews(ViewGroup v) {
        title = (DynamicTextView) v.findViewById(R.id.title);
        banner = (ImageView) v.findViewById(R.id.icon);

        // Needs title and banner to be found first, or setContent would dereference null fields.
        setContent();
    }

    /**
     * create the view
     */
    public void createView(ViewGroup container) {
        // The container is passed so its layout params apply, but attachToRoot is false because
        // the view is added to this layout instead.
        ViewGroup v = (ViewGroup) inflater.inflate(getLayout(), container, false);

        setupViews(v);

        addView(v);
    }

    /**
     * get layout
     */
    protected int getLayout() {
        return R.layout.view_onboarding_carousel_item;
    }
}
