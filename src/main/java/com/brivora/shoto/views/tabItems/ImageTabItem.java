/*
 * A tab that shows an icon with a title and switches both between an active and an inactive look.
 * It replaces the base attribute parsing: the icon, a separate selected icon, the title text, a
 * show-title flag and an all-caps flag come from customTabItem. The indicator methods are left
 * empty. setSelected routes to selectTab or unselectTab, which subclasses extend to restyle their
 * own views. When no selected icon is given, state is shown by tinting the single icon with the
 * active or inactive-icon color instead.
 */
package com.brivora.shoto.views.tabItems;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.images.BaseAppCompatImageView;

public class ImageTabItem extends TabItem {
    /**
     * Length in milliseconds of the icon scale and fade animations.
     */
    protected static final long ANIMATION_DURATION = 150;
    BaseAppCompatImageView tabImage;
    Drawable drawable, selectedDrawable;
    boolean allCaps;
    /**
     * These colors are loaded once in init: active for selected icons and text, inActive for
     * inactive text, and inActiveIcon for tinting an unselected icon.
     */
    protected int activeColor, inActiveColor, inActiveIconColor;
    /**
     * Holds the title as passed to setTitle, kept even when the title view is hidden, because
     * getTitle returns it instead of the view's text.
     */
    protected String titleText;

    public ImageTabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void fetchAttr(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // tabImage is already set here because the TabItem constructor runs init before fetchAttr.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.customTabItem, defStyle, defStyleRes);
            drawable = a.getDrawable(3);
            selectedDrawable = a.getDrawable(1);
            allCaps = a.getBoolean(5, false);
            // Without an unselected icon (index 3), the image view is hidden altogether.
            if (tabImage != null) {
                if (drawable != null)
                    tabImage.setImageDrawable(drawable);
                else
                    tabImage.setVisibility(GONE);
            }
            // The title is shown by default, and index 2 turns it off.
            boolean showTitle = a.getBoolean(2, true);
            setTitle(a.getText(4), showTitle);
            a.recycle();
        }
    }

    @Override
    protected void init(Context context) {
        // The base init inflates getLayout() first, so tabImage can only be looked up afterwards.
        super.init(context);
        tabImage = findViewById(R.id.tabImage);
        activeColor = Util.getColor(R.color.splash_bg_color_dark);
        inActiveColor = Util.getColor(R.color.invite_unselected_color);
        inActiveIconColor = Util.getColor(R.color.tabs_color_gray);
    }

    @Override
    protected int getLayout() {
        return R.layout.tab_item2;
    }


    @Override
    public String getTitle() {
        return titleText;
    }

    public void setTitle(CharSequence txt, boolean show) {
        // The text is stored before any visibility checks, so getTitle still works for a hidden
        // title.
        titleText = txt.toString();
        if (show) {
            // Upper-casing is done by the view's all-caps transform, not applied to the stored
            // titleText.
            title.setAllCaps(allCaps);
            if (!TextUtils.isEmpty(txt)) {
                title.setText(txt);
            } else
                title.setVisibility(GONE);
        } else {
            title.setVisibility(GONE);
        }

    }

    @Override
    public void setSelected(boolean isSelected) {
        // Switches without animation and does not call TabItem.setSelected, so the indicator and
        // the view's own selected flag are left unchanged.
        if (isSelected) {
            selectTab(false);
        } else {
            unselectTab(false);
        }
    }

    protected void selectTab(final boolean animate) {
         if(tabImage!=null) {
            // A distinct selected icon is swapped in when one exists; otherwise the single icon is
            // tinted with activeColor.
            if (selectedDrawable != null) {
                tabImage.setImageDrawable(selectedDrawable);
            } else
                tabImage.setColorFilter(activeColor);
        }
        if (title != null) {
            // The selected tab shows only its icon, with the title hidden.
            title.setVisibility(GONE);
        }
        if (animate) {
            if(tabImage!=null) {
                // Starts growing the icon to 1.25 times its size over 150 ms, then sets the view's
                // scale and alpha directly to 1.
                ViewCompat.animate(tabImage).setDuration(ANIMATION_DURATION).scaleX(1.25f).scaleY(1.25f).start();
                ViewCompat.setScaleX(tabImage, 1.0f);
                ViewCompat.setScaleY(tabImage, 1.0f);
                ViewCompat.setAlpha(tabImage, 1.0f);
            }
        }

    }

    protected void unselectTab(boolean animate) {
        if(tabImage!=null) {
            // Restores the plain icon when a selected icon exists; otherwise the tint is switched
            // to inActiveIconColor.
            if (selectedDrawable != null) {
                tabImage.setImageDrawable(drawable);
            } else
                tabImage.setColorFilter(inActiveIconColor);
        }
        if (title != null) {
            title.setVisibility(VISIBLE);
            // Unselected titles reappear in white.
            title.setTextColor(Util.getColor(R.color.white));
            // The shrink to 0.86 scale and 0.8 alpha runs only when a title view exists.
            if (animate) {
                if(tabImage!=null) {
                    ViewPropertyAnimatorCompat animatorCompat =
                        ViewCompat.animate(tabImage).setDuration(ANIMATION_DURATION)
                                .scaleX(0.86f).scaleY(0.86f);
                    animatorCompat.alpha(0.8f);
                    animatorCompat.start();
                    ViewCompat.setScaleX(tabImage, 0.86f);
                    ViewCompat.setScaleY(tabImage, 0.86f);
                    ViewCompat.setAlpha(tabImage, 0.8f);
                }
            }
        }
    }

    /**
     * Applies the same restyling to a caller-supplied image, but the title keeps its visibility
     * and only takes inActiveColor. The animation here also needs a title view.
     */
    protected void unselectTab(boolean animate, ImageView img) {
        if (selectedDrawable != null) {
            img.setImageDrawable(drawable);
        } else
            img.setColorFilter(inActiveIconColor);
        if (title != null) {
            title.setTextColor(inActiveColor);

            if (animate) {
                ViewPropertyAnimatorCompat animatorCompat =
                        ViewCompat.animate(img).setDuration(ANIMATION_DURATION)
                                .scaleX(0.86f).scaleY(0.86f);
                animatorCompat.alpha(0.8f);
                animatorCompat.start();
                ViewCompat.setScaleX(img, 0.86f);
                ViewCompat.setScaleY(img, 0.86f);
                ViewCompat.setAlpha(img, 0.8f);
            }
        }
    }

    @Override
    public void setIndicatorColor(int indicatorColor) {
    }

    @Override
    public void showIndicator(Boolean show) {
    }
}
