/*
 * A tab view built on RelativeLayout that inflates its own layout and shows a title and a colored
 * indicator. The constructor runs init, which inflates getLayout() and looks up the title and
 * indicator, before fetchAttr reads the XML attributes. Because of that order, subclasses
 * overriding either hook find their views already looked up when attributes are applied. Selection
 * is shown by toggling the indicator's visibility.
 */
package com.brivora.shoto.views.tabItems;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class TabItem extends RelativeLayout {
    BaseAppCompatImageView indicator;
    BaseTextView title;

    public TabItem(Context context, AttributeSet attributes) {
        super(context, attributes);
        // init runs inside the constructor, before any subclass constructor body, so fields that
        // subclass overrides assign there must not have initializers, which would overwrite them
        // afterwards.
        init(context);
        fetchAttr(context, attributes, 0, 0);
    }

    protected int getLayout() {
        return R.layout.tab_item;
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        title = findViewById(R.id.title);
        indicator = findViewById(R.id.indicator);
    }

    protected void fetchAttr(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        if (attrs != null) {
            TypedArray tabItem = context.obtainStyledAttributes(attrs, R.styleable.customTabItem, defStyle, defStyleRes);
            // Index 4 of customTabItem is the title text and index 5 the all-caps flag; when that
            // flag is set, the text is upper-cased here before it reaches the view.
            String s = tabItem.getText(4).toString();
            boolean allCaps = tabItem.getBoolean(5, false);
            s = allCaps ? s.toUpperCase() : s;
            setTitle(s);
            // Index 0 gives the indicator color, falling back to the dark splash color. The
            // indicator is then shown until setSelected changes it.
            setIndicatorColor(tabItem.getColor(0, Util.getColor(R.color.splash_bg_color_dark)));
            showIndicator(true);
            tabItem.recycle();
        }
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void showIndicator(Boolean show) {
        // INVISIBLE rather than GONE keeps the indicator's space, so the tab does not shift when
        // selection changes.
        indicator.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public void setIndicatorColor(int indicatorColor) {
        // The indicator is filled with a plain ColorDrawable, so its size comes from the layout
        // rather than the drawable.
        indicator.setImageDrawable(new ColorDrawable(indicatorColor));
    }

    public void setTabTextSize(int textSize) {
        title.setTextSize(textSize);
    }

    public void setTitleColor(int color) {
        title.setTextColor(color);
    }

    @Override
    public void setSelected(boolean isSelected) {
        showIndicator(isSelected);
        super.setSelected(isSelected);
    }

    public BaseTextView getTitleView() {
        return title;
    }
}
