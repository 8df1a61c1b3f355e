/*
 * Holds one tag chip: a payload of type T, a title string resource, a clickable flag, and two
 * pairs of background and text-colour resources, one pair for clickable chips and one for chips
 * that are not. The class has no setters. The three-argument constructor keeps the default
 * selector resources from the field initialisers. equals and hashCode cover every field, so two
 * tags with equal payloads but different styling are not equal.
 */
package com.brivora.shoto.views.tag;

import androidx.annotation.StringRes;

import com.brivora.shoto.R;

public class TagModel<T> {
    private T model;
    /**
     * These defaults apply only with the three-argument constructor. The full constructor
     * overwrites all four.
     */
    private int backgroundSelector = R.drawable.selector_tag_clickable;
    private int textSelector = R.color.selector_tag_clickable;
    private int backgroundSelectorNonClickable = R.drawable.selector_tag_unclickable;
    private int textSelectorNonClickable = R.color.selector_tag_unclickable;
    private boolean clickable;
    @StringRes
    private int titleRes;

    public TagModel(T model, int backgroundSelector, int textSelector, int backgroundSelectorNonClickable, int textSelectorNonClickable, boolean clickable, int titleRes) {
        this.model = model;
        this.backgroundSelector = backgroundSelector;
        this.textSelector = textSelector;
        this.backgroundSelectorNonClickable = backgroundSelectorNonClickable;
        this.textSelectorNonClickable = textSelectorNonClickable;
        this.clickable = clickable;
        this.titleRes = titleRes;
    }

    public TagModel(T model, boolean clickable, int titleRes) {
        this.model = model;
        this.clickable = clickable;
        this.titleRes = titleRes;
    }

    public T getModel() {
        return model;
    }

    public int getBackgroundSelector() {
        return backgroundSelector;
    }

    public int getTextSelector() {
        return textSelector;
    }

    public int getBackgroundSelectorNonClickable() {
        return backgroundSelectorNonClickable;
    }

    public int getTextSelectorNonClickable() {
        return textSelectorNonClickable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public int getTitleRes() {
        return titleRes;
    }

    @Override
    public boolean equals(Object o) {
        // TagView finds a clicked tag's position with indexOf, which uses this method. If a list
        // holds two equal tags, both report the first one's index.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TagModel<?> tagModel = (TagModel<?>) o;

        if (backgroundSelector != tagModel.backgroundSelector) return false;
        if (textSelector != tagModel.textSelector) return false;
        if (backgroundSelectorNonClickable != tagModel.backgroundSelectorNonClickable)
            return false;
        if (textSelectorNonClickable != tagModel.textSelectorNonClickable) return false;
        if (clickable != tagModel.clickable) return false;
        if (titleRes != tagModel.titleRes) return false;
        // The payload is compared last and null-safely, so two null payloads count as equal.
        return model != null ? model.equals(tagModel.model) : tagModel.model == null;

    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares with a multiplier of 31, so equal tags hash
        // alike. A null payload contributes 0.
        int result = model != null ? model.hashCode() : 0;
        result = 31 * result + backgroundSelector;
        result = 31 * result + textSelector;
        result = 31 * result + backgroundSelectorNonClickable;
        result = 31 * result + textSelectorNonClickable;
        result = 31 * result + (clickable ? 1 : 0);
        result = 31 * result + titleRes;
        return result;
    }
}
