/*
 * A clickable button with a rounded background that stacks a single-line text view and a loading
 * spinner, and swaps which one is shown. init builds both children from XML attributes, registers
 * the view on the event bus, and installs a touch listener that changes alpha and tells a
 * scrolling parent not to steal the gesture. setText shrinks the font in steps of 2 on layout
 * passes until ellipsis is no longer reported. setData pulls text and a background color for
 * dynamicId from Split, once at construction and again on each SplitFetchEvent.
 */
package com.brivora.shoto.views.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ScrollViewTouchEventCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SplitFetchEvent;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.images.LoadingSpinner;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.Map;

public class SpinnerButton extends LinearLayout {

    BaseTextView    button;
    LoadingSpinner  spinner;

    /**
     * Current size, lowered by the auto-shrink in setText; defaultTextSize is the size each
     * setText starts from again.
     */
    float   textSize = 18;
    float   defaultTextSize = 18;
    /**
     * Corner radius in dp, converted to pixels at each use.
     */
    int     cornerSize = 5;
    /**
     * Set only by dimOut; while true, the touch listener skips alpha feedback and
     * scroll-interception requests.
     */
    Boolean dimmed = false;


    /**
     * Alpha levels used by dimOut and the touch listener; setAlphas replaces all three.
     */
    float   ALPHA_DIMMED = 0.6f;
    float   ALPHA_TOUCH  = 0.7f;
    float   ALPHA_NORMAL = 1f;

    ScrollViewTouchEventCallback scrollViewTouchEventCallback;

    /**
     * Key that setData looks up in Split. It is read from the res-auto dynamicId attribute, so it
     * stays null for views built in code, and setData then does nothing.
     */
    String dynamicId;

    /**
     * Unlike the XML constructors, this one does not read the text attribute or call setData.
     */
    public SpinnerButton (Context context) {
        super(context);
        init(context, null);
    }

    public SpinnerButton (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        // Runs after init so the text view exists; setData comes last so dynamicId has already
        // been read from the attributes.
        getText(attrs);
        setData();
    }

    public SpinnerButton (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        getText(attrs);
        setData();
    }

    public void setScrollViewTouchEventCallback(ScrollViewTouchEventCallback scrollViewTouchEventCallback) {
        this.scrollViewTouchEventCallback = scrollViewTouchEventCallback;
    }

    public void setCustomSpinner(int id) {
        Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), id);
        spinner.setImageBitmap(icon);
    }

    /**
     * Only a string resource reference in android:text is used; any other value yields id 0 and is
     * ignored.
     */
    private void getText(AttributeSet attrs) {
        int id = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (id != 0) {
            String text = Util.getString(id);
            if (text != null) {
                setText(text);
            }
        }
    }

    private void resetTextSize() {
        textSize = defaultTextSize;
        button.setTextSize(textSize);
    }

    /**
     * Changes only the base size; the shrink counter textSize keeps its value until the next
     * setText resets it.
     */
    public void setTextSize(int textSize) {
        defaultTextSize = textSize;
        button.setTextSize(defaultTextSize);
    }

    public void setTypeFace(int typeFace) {
        button.setTypeFace(getContext(), typeFace);
    }

    public void setTextColor(int color) {
        button.setTextColor(color);
    }

    /**
     * Each call starts from defaultTextSize and adds a new layout listener. On every global layout
     * in which ellipsis is reported at line index 1, the listener drops the size by 2, so 18
     * becomes 16, then 14. It removes itself on the first pass with no ellipsis. A pass that has
     * no layout yet neither shrinks the text nor removes the listener.
     */
    public void setText(String text) {
        resetTextSize();

        button.setText(text);

        final ViewTreeObserver obs = button.getViewTreeObserver();
        if (obs.isAlive()) {
            obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Layout layout = button.getLayout();
                    if (layout != null) {
                        int ellipsisCount = layout.getEllipsisCount(1);
                        if (ellipsisCount > 0) {
                            textSize -= 2;
                            button.setTextSize(textSize);
                        } else {
                            button.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same shrink-to-fit sequence as the String overload, but for styled text.
     */
    public void setText(SpannableString text) {
        resetTextSize();

        button.setText(text);

        final ViewTreeObserver obs = button.getViewTreeObserver();
        if (obs.isAlive()) {
            obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Layout layout = button.getLayout();
                    if (layout != null) {
                        int ellipsisCount = layout.getEllipsisCount(1);
                        if (ellipsisCount > 0) {
                            textSize -= 2;
                            button.setTextSize(textSize);
                        } else {
                            button.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
        }
    }

    /**
     * The icon is set at the start edge only on API 17 and up, while the 5 dp padding is applied
     * on every version.
     */
    public void setTitleIcon(int icon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        }
        button.setCompoundDrawablePadding(Util.dpToPx(5));
    }


    /**
     * The flag is recorded after the alpha change, and the touch listener reads it on the next
     * event.
     */
    public void dimOut(Boolean dim) {
        if (dim) {
            setAlpha(ALPHA_DIMMED);
        } else {
            setAlpha(ALPHA_NORMAL);
        }

        dimmed = dim;
    }

    public void setAlphas(float normal, float dimmed, float touch) {
        ALPHA_NORMAL = normal;
        ALPHA_DIMMED = dimmed;
        ALPHA_TOUCH  = touch;
    }

    public Boolean isDimmed() {
        return dimmed;
    }

    /**
     * activate and deactivate pair dimming with the enabled state; dimOut alone leaves the view
     * enabled.
     */
    public void activate() {
        dimOut(false);
        enable();
    }

    public void deactivate() {
        dimOut(true);
        disable();
    }

    public void disable() {
        setEnabled(false);
    }

    public void enable() {
        setEnabled(true);
    }

    /**
     * The two children swap visibility, so the text and the spinner are never shown together.
     */
    public void startLoading() {
        spinner.startLoading();
        spinner.setVisibility(View.VISIBLE);

        button.setVisibility(View.GONE);
    }

    public void stopLoading() {
        spinner.stopLoading();
        spinner.setVisibility(View.GONE);

        button.setVisibility(View.VISIBLE);
    }

    /**
     * The Split map is read on the calling thread, while text and background are applied on the UI
     * thread. A background value is a hex color without its hash, so "1A8F8F" is parsed as
     * "#1A8F8F" and drawn with rounded corners.
     */
    public void setData() {
        if (dynamicId == null) {
            return;
        }

        final Map hash = Split.getInstance().getButton(dynamicId);
        if (hash != null && !hash.isEmpty()) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = (String) hash.get("text");
                    if (text != null) {
                        setText(text);
                    }

                    String bg = (String) hash.get("background");
                    if (bg != null) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setColor(Color.parseColor("#" + bg));
                        gd.setCornerRadius(Util.dpToPx(cornerSize));

                        SupportUtil.setBackground(SpinnerButton.this, gd);
                    }
                }
            });
        }
    }

    public void setWhiteSpinner() {
        spinner.setWhiteSpinner();
    }

    /**
     * Routes the standard setter through the GradientDrawable path, so corners stay rounded.
     */
    @Override
    public void setBackgroundColor(int resId) {
        setBackgroundColor(resId, true);
    }

    public void setBackgroundColor(int bgColor, Boolean roundCorners) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(bgColor);
        if (roundCorners) {
            gd.setCornerRadius(Util.dpToPx(cornerSize));
        }

        SupportUtil.setBackground(this, gd);
    }

    /**
     * Must run before any other method, since every setter uses button or spinner.
     */
    protected void init(Context context, AttributeSet attrs) {
        EventBus.getDefault().register(this);

        button = new BaseTextView(context);
        spinner = new LoadingSpinner(context);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        button.setClickable(false);

        GradientDrawable gd = new GradientDrawable();

        int bgColor = Util.getColor(R.color.teal);
        int textColor = Util.getColor(R.color.white);
        Boolean roundCorners = false;
        int textStyle = Typeface.BOLD;

        if (attrs != null) {
            // The default here is the nav_teal color value. A result that differs from it is
            // treated as a color resource id and resolved; otherwise the value is used directly as
            // the color.
            int bgResource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", Util.getColor(R.color.nav_teal));
            if (bgResource != Util.getColor(R.color.nav_teal)) {
                bgColor = Util.getColor(bgResource);
            } else {
                bgColor = bgResource;
            }

            // Same scheme: any value other than the white color value is taken as a color resource
            // id.
            textColor = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textColor", Util.getColor(R.color.white));
            if (textColor != Util.getColor(R.color.white)) {
                textColor = Util.getColor(textColor);
            }

            // A dimension resource reference sets both the current and the default size; otherwise
            // the result is -1 and the size stays at 18.
            int tsize = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textSize", -1);
            if (tsize != -1) {
                textSize = Util.getDimen(tsize);
                defaultTextSize = textSize;
            }

            // With attributes present, corners default to rounded; views built in code keep the
            // square default set above.
            roundCorners = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "roundCorners", true);
            textStyle = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "typeface", Typeface.BOLD);
        }

        gd.setColor(bgColor);
        if (roundCorners) {
            gd.setCornerRadius(Util.dpToPx(cornerSize));
        }

        button.setTypeFace(context, textStyle);
        button.setTextSize(textSize);

        SupportUtil.setBackground(this, gd);

        setClickable(true);

        setOrientation(VERTICAL);

        button.setLayoutParams(params);
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(Util.dpToPx(10), 0, Util.dpToPx(10), 0);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(0);
        button.setTextColor(textColor);

        addView(button);
        // The text view starts hidden while the spinner is added visible, so only the spinner
        // shows until stopLoading runs.
        button.setVisibility(GONE);

        spinner.setLayoutParams(params);
        addView(spinner);

        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Interception is disallowed on every event while not dimmed, but released only on
                // ACTION_UP or ACTION_CANCEL.
                if (!dimmed) {
                    if (scrollViewTouchEventCallback != null) {
                        scrollViewTouchEventCallback.requestDisallowInterceptTouchEvent(true);
                    }

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setAlpha(ALPHA_TOUCH);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setAlpha(ALPHA_NORMAL);

                        if (scrollViewTouchEventCallback != null) {
                            scrollViewTouchEventCallback.requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }

                return false; //always return false so we don't intercept any other event down the chain
            }
        });

        if (attrs != null) {
            dynamicId = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "dynamicId");
        }

        setGravity(Gravity.CENTER);
    }

    /**
     * Called by the event bus after a Split fetch, so the dynamic text and background are applied
     * again.
     */
    public void onEvent(SplitFetchEvent event) {
        setData();
    }

}
