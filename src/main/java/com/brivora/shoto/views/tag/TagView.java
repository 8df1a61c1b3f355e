/*
 * Builds a horizontal strip of single-choice tag chips from a list of TagModel. setData rebuilds
 * one checked-text child per model inside scrollContainer and stores the model as that view's tag.
 * The query and update methods later read the selection back through those tags. Tapping a
 * clickable chip clears every chip, toggles the tapped one, and reports either its payload and
 * list position or that nothing is selected. Tapping a chip that is not clickable only calls
 * onNonClicked.
 */
package com.brivora.shoto.views.tag;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;
import com.brivora.shoto.feature.smartShare.model.SmartShareType;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.ShotoCheckedTextView;

import java.util.ArrayList;
import java.util.List;

public class TagView<T> extends FrameLayout {

    /**
     * Parent of every chip. All the methods below find chips by walking its children.
     */
    private LinearLayout scrollContainer;
    private TagListener<T> listener;

    /**
     * onTagClicked fires when a tap leaves a chip checked. onDeselected fires when a tap unchecks
     * the only checked chip. onNonClicked fires for chips whose model is not clickable.
     */
    public interface TagListener<T> {

        void onTagClicked(T model, int position);

        void onDeselected();

        void onNonClicked(T model);
    }

    public TagView(@NonNull Context context) {
        this(context, null);
    }

    public TagView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.view_tag_settings, this);
        scrollContainer = findViewById(R.id.scrollContainer);
    }

    public void setListener(TagListener<T> listener) {
        this.listener = listener;
    }

    public void setData(final List<TagModel<T>> data) {
        // Old chips are removed first, so any earlier selection is lost. An empty list leaves the
        // strip empty.
        scrollContainer.removeAllViews();

        for (int i = 0; i < data.size(); i++) {
            final TagModel<T> model = data.get(i);

            final ShotoCheckedTextView view = new ShotoCheckedTextView(getContext());
            view.setId(Util.generateViewId());
            view.setText(model.getTitleRes());
            // The clickable flag chooses which pair of drawable and colour resources styles the
            // chip.
            view.setBackgroundResource(model.isClickable() ? model.getBackgroundSelector() : model.getBackgroundSelectorNonClickable());
            view.setTextColor(ContextCompat.getColorStateList(getContext(), model.isClickable() ? model.getTextSelector() : model.getTextSelectorNonClickable()));
            view.setIncludeFontPadding(false);
            view.setSingleLine(true);
            view.setMaxLines(1);
            view.setChecked(false);
            // The size is given in pixels converted from 13dp, so the text does not follow the
            // user's font scale.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.convertDpToPixel(13, getContext()));
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> {
                final CheckedTextView checkedTextView = (CheckedTextView) v;

                final boolean checked = checkedTextView.isChecked();
                final TagModel<T> tagModel = (TagModel<T>) checkedTextView.getTag();

                if (!tagModel.isClickable()) {
                    if (listener != null) {
                        listener.onNonClicked(tagModel.getModel());
                    }
                    return;
                }

                // checked was read before deselectAll, so the toggle uses the state before the
                // tap. Tapping an unchecked chip leaves only that chip checked. Tapping the
                // checked chip leaves none checked and fires onDeselected.
                deselectAll();
                view.setChecked(!checked);
                final List<T> selected = getCheckedList();

                if (listener != null) {
                    if (selected.size() == 0) {
                        listener.onDeselected();
                    } else {
                        // indexOf goes by TagModel.equals, so equal models in the list all report
                        // the first one's position.
                        listener.onTagClicked(tagModel.getModel(), data.indexOf(tagModel));
                    }
                }

            });
            view.setTag(model);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            // Example with three chips: left and right margins are (16,0), (10,0) and (10,16) dp,
            // giving a 16dp inset at both ends and 10dp gaps. A single chip gets 16dp on both
            // sides.
            params.leftMargin = i == 0 ? Util.dpToPx(16) : Util.dpToPx(10);
            params.rightMargin = i == data.size() - 1 ? Util.dpToPx(16) : 0;
            view.setLayoutParams(params);

            scrollContainer.addView(view);
        }
    }

    public void deselectAll() {
        for (int i = 0; i < scrollContainer.getChildCount(); i++) {
            final View item = scrollContainer.getChildAt(i);
            if (item instanceof Checkable) {
                final Checkable checkable = (Checkable) item;
                if (checkable.isChecked()) {
                    checkable.setChecked(false);
                }
            }
        }
    }

    /**
     * Returns the payloads of checked chips in child order and skips chips without a tag. After a
     * tap, at most one chip is checked.
     */
    public List<T> getCheckedList() {
        final List<T> selected = new ArrayList<>();
        for (int i = 0; i < scrollContainer.getChildCount(); i++) {
            final View item = scrollContainer.getChildAt(i);
            if (item instanceof Checkable) {
                final Checkable checkable = (Checkable) item;
                if (checkable.isChecked()) {
                    if (item.getTag() != null) {
                        selected.add(((TagModel<T>) item.getTag()).getModel());
                    }
                }
            }
        }

        return selected;
    }

    /**
     * Returns the first checked payload, or null when no chip is checked or the strip is empty.
     */
    @Nullable
    public T getChecked() {
        final List<T> selected = new ArrayList<>();
        for (int i = 0; i < scrollContainer.getChildCount(); i++) {
            final View item = scrollContainer.getChildAt(i);
            if (item instanceof Checkable) {
                final Checkable checkable = (Checkable) item;
                if (checkable.isChecked()) {
                    if (item.getTag() != null) {
                        selected.add(((TagModel<T>) item.getTag()).getModel());
                    }
                }
            }
        }

        return selected.size() > 0 ? selected.get(0) : null;
    }

    /**
     * Matches with == rather than equals, so only the same payload instance is checked, and every
     * other tagged chip is unchecked. The listener is not called.
     */
    public void setChecked(@Nullable T data) {
        if (data == null) {
            deselectAll();
        } else {
            for (int i = 0; i < scrollContainer.getChildCount(); i++) {
                final View item = scrollContainer.getChildAt(i);
                if (item instanceof Checkable) {
                    if (item.getTag() != null) {
                        if (data == ((TagModel<T>) item.getTag()).getModel()) {
                            ((Checkable) item).setChecked(true);
                        } else {
                            ((Checkable) item).setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the container itself when there are no chips, so callers always get a view to point
     * at.
     */
    public View getFirstView() {
        return (scrollContainer.getChildCount() > 0) ? scrollContainer.getChildAt(0) : scrollContainer;
    }

    /**
     * Removes at most one chip: the first whose displayed text equals the value from getRes().
     * Returning right after removeViewAt stops the loop before it uses the shifted indices.
     */
    public void removeTagItem(SmartShareType smartShareType) {
        int size = scrollContainer.getChildCount();
        for (int i = 0; i < size; i++) {
            View view = scrollContainer.getChildAt(i);
            if (view instanceof ShotoCheckedTextView) {
                if (((ShotoCheckedTextView) view).getText() != null && ((ShotoCheckedTextView) view).getText().equals(smartShareType.getRes())) {
                    scrollContainer.removeViewAt(i);
                    return;
                }
            }
        }
    }
}
