/*
 * A text field with a next button and a loading spinner. The next button appears only while there
 * is text. Pressing it, or the keyboard's Done action, calls the callback's onNextAction.
 * startLoading and stopLoading lock the field while work runs and restore the next button's
 * earlier visibility afterwards, sharing the wasShowingNext flag. The layout comes from getLayout,
 * which must contain actionInput, actionNext and loader.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ActionEditTextCallback;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.images.LoadingSpinner;
import com.brivora.shoto.views.textViews.BaseEditText;

public class ActionEditTextView extends RelativeLayout {
    BaseEditText actionInput;
    AlphaImageButton actionNext;
    LoadingSpinner loader;

    /**
     * Written by startLoading and read by stopLoading, so the two calls are meant to come in
     * pairs. If stopLoading runs alone, the default false leaves the button invisible.
     */
    boolean wasShowingNext = false;

    ActionEditTextCallback callback;

    public ActionEditTextView(Context context) {
        super(context);
        init(context);
    }

    public ActionEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        actionInput = findViewById(R.id.actionInput);
        actionNext = findViewById(R.id.actionNext);
        loader = findViewById(R.id.loader);

        // resetElement runs before the listeners are attached, so a subclass override that sets
        // text does not trigger the text watcher.
        resetElement();

        setListeners();

        EventBus.getDefault().register(this);
    }

    public Boolean resetElement() {
        return true;
    }

    public void setCallback(ActionEditTextCallback callback) {
        this.callback = callback;
    }

    private void setListeners() {
        actionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes made by setText or clearText pass through here as well. For example,
                // clearText hides the button with GONE.
                if(s != null && s.length() > 0) {
                    actionNext.setVisibility(VISIBLE);
                } else {
                    actionNext.setVisibility(GONE);
                }
            }
        });

        actionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done and Search both close the keyboard, and Next only drops focus. Of the
                // three, only Done reaches the callback below.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    actionInput.clearFocus();
                    actionInput.hideKeyboard(actionInput.getContext());
                } else if(actionId == EditorInfo.IME_ACTION_NEXT) {
                    actionInput.clearFocus();
                }

                if((actionId == EditorInfo.IME_ACTION_DONE) && (callback != null)) {
                    callback.onNextAction();
                }

                // Returning false leaves the event unconsumed, so the system's default handling
                // for the action still runs.
                return false;
            }
        });

        actionNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null) {
                    callback.onNextAction();
                }
            }
        });
    }

    public void clearText() {
        actionInput.setText("");
    }

    public void setText(String text) {
        actionInput.setText(text);
    }

    public String getText() {
        return actionInput.getText().toString();
    }

    public void showKeyboard() {
        actionInput.showKeyboard();
    }

    public void hideKeyboard() {
        actionInput.hideKeyboard(actionInput.getContext());
    }

    public void setHint(String hint) {
        this.actionInput.setHint(hint);
    }

    @Override
    public void setGravity(int gravity) {
        this.actionInput.setGravity(gravity);
    }

    public void setInputType(int inputType) {
        this.actionInput.setInputType(inputType);
    }

    public void startLoading() {
        //disable edittext
        actionInput.setEnabled(false);

        //hide next button
        wasShowingNext = actionNext.getVisibility() == VISIBLE;
        actionNext.setVisibility(INVISIBLE);

        //show loader
        loader.setVisibility(VISIBLE);
        loader.startLoading();
    }

    public void stopLoading() {
        actionInput.setEnabled(true);

        // For example, if text was present when loading started, the button comes back VISIBLE.
        // Otherwise it stays INVISIBLE until the next text change sets it to VISIBLE or GONE.
        if(wasShowingNext) {
            actionNext.setVisibility(VISIBLE);
        } else {
            actionNext.setVisibility(INVISIBLE);
        }

        loader.setVisibility(GONE);
        loader.stopLoading();
    }

    protected int getLayout() {
        return R.layout.view_action_edit_text;
    }

}
