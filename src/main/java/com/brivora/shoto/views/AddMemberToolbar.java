/*
 * A toolbar with two modes, recorded in toolbarType. Normal mode shows a title, a search icon and
 * a close icon. Search mode shows an edit field, a clear icon and a back icon. The search icon
 * switches between the modes. The back or close icon reports the current mode to the callback and
 * then returns to normal mode. Every edit to the search text is forwarded to the callback.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivora.shoto.R;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AddMemberToolbar extends FrameLayout {

    public static final int SEARCH_TYPE = 0;
    public static final int NORMAL_TYPE = 1;

    /**
     * A source-only IntDef that lets lint check that ToolbarType values are one of the two
     * constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SEARCH_TYPE, NORMAL_TYPE})
    public @interface ToolbarType {}


    RelativeLayout relativeLayout;
    BaseAppCompatImageView imageBack;
    BaseAppCompatImageView imageSearch;
    BaseEditText etSearch;
    View hiddenView;
    BaseAppCompatImageView imageClear;
    BaseTextView tvTitle;

    /**
     * Starts in normal mode. init only sets the close icon, so the other starting visibilities
     * must come from the layout itself.
     */
    @ToolbarType
    int toolbarType = NORMAL_TYPE;

    public AddMemberCallback callback;

    public AddMemberToolbar(@NonNull Context context) {
        super(context);
        init();
    }

    public AddMemberToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddMemberToolbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        // Inflating with a root attaches the layout and returns this view. As a result,
        // view.findViewById and findViewById search the same tree.
        View view = LayoutInflater.from(getContext()).inflate(getLayout(), this);
        relativeLayout = view.findViewById(R.id.relativeLayout);
        imageBack = view.findViewById(R.id.toolbar_back);
        imageSearch = view.findViewById(R.id.image_search);
        etSearch = view.findViewById(R.id.et_search);
        hiddenView = view.findViewById(R.id.hidden_view);
        imageClear = findViewById(R.id.image_clear);
        tvTitle = findViewById(R.id.tv_title);

        setClicks();

        imageBack.setImageResource(R.drawable.ic_close_blue);
    }

    void setClicks() {
        imageSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search icon is visible only in normal mode, so in practice this switches
                // into search mode.
                if (toolbarType == NORMAL_TYPE) {
                    showCircularRevealAnimation();
                } else {
                    showNormalView();
                }
            }
        });

        imageClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, so the callback also receives "".
                etSearch.setText("");
            }
        });

        imageBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null) {
                    // The callback gets the mode from before the reset. A NORMAL value means close
                    // was pressed, and SEARCH means the user is leaving search.
                    callback.onBack(toolbarType);
                }

                if(toolbarType != NORMAL_TYPE) {
                    showNormalView();
                }
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (callback != null) {
                    // This fires for every change, including programmatic ones such as the clear
                    // button.
                    callback.onSearchText(editable.toString());
                }
            }
        });
    }

    /**
     * No animation runs here; it switches straight to the search layout.
     */
    void showCircularRevealAnimation() {
        showSearchView();
    }

    void showSearchView() {
        toolbarType = SEARCH_TYPE;

        imageSearch.setVisibility(GONE);
        imageClear.setVisibility(VISIBLE);
        tvTitle.setVisibility(GONE);
        etSearch.setVisibility(VISIBLE);

        imageBack.setImageResource(R.drawable.shoto_icon_back_blue_small);
    }

    void showNormalView() {
        toolbarType = NORMAL_TYPE;
        imageClear.setVisibility(GONE);
        imageSearch.setVisibility(VISIBLE);
        etSearch.setVisibility(GONE);
        tvTitle.setVisibility(VISIBLE);
        imageBack.setImageResource(R.drawable.ic_close_blue);
    }

    public void setCallback(AddMemberCallback callback) {
        this.callback = callback;
    }

    public interface AddMemberCallback {
        void onBack(@ToolbarType int toolbarType);
        void onSearchText(String searchText);
    }

    int getLayout() {
        return R.layout.toolbar_add_member;
    }
}
