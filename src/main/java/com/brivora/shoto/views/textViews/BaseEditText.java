/*
 * An edit text that applies the app's font handling through FontUtil and can install focus and
 * editor-action handlers that show the cursor only while focused. Either handler setter replaces
 * any earlier focus listener and sets clearFocus. clearFocus makes onKeyPreIme drop focus when the
 * back key reaches the view before the input method. The single-line variant also clears focus on
 * Done, Search and Next, hides the keyboard for Done and Search, then passes the action on.
 * hideKeyboard and showKeyboard pair a focus change with an input-method call.
 */
package com.brivora.shoto.views.textViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brivora.shoto.interfaces.FontInterface;
import com.brivora.shoto.lib.util.FontUtil;

public class BaseEditText extends EditText implements FontInterface{

    /**
     * Set by either handler setter and never reset. It decides whether the back key clears focus.
     */
    Boolean clearFocus = false;

    /**
     * Unlike the other constructors, this one does not call parseAttributes, so FontUtil styling
     * is not applied.
     */
    public BaseEditText(Context context) {
        super(context);
    }

    /**
     * The int argument is ignored. This constructor applies font parsing without attributes.
     */
    public BaseEditText(Context context, int anInt) {
        super(context);
        parseAttributes(context, null);
    }

    public BaseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    public BaseEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context, attrs);
    }

    @Override
    public void parseAttributes(Context context, AttributeSet attrs) {
        FontUtil.parseAttributes(context, attrs, this);
    }

    public void setFocusHandlerMultiLine(final View.OnFocusChangeListener listener){
        final BaseEditText self = this;
        self.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // In the multi-line variant the caller's listener runs before the cursor changes.
                // The single-line variant runs it after.
                if(listener!=null){
                    listener.onFocusChange(v, hasFocus);
                }
                if(hasFocus){
                    self.setCursorVisible(true);
                }else{
                    self.setCursorVisible(false);
                }
            }
        });
        clearFocus = true;
    }

    public void setFocusHandlersSingleLine(final Context context, final View.OnFocusChangeListener listener){
        setFocusHandlersSingleLine(context, listener, null);
    }

    public void setFocusHandlersSingleLine(final Context context, final View.OnFocusChangeListener listener, final OnEditorActionListener editListener){
        final BaseEditText self = this;
        self.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    self.setCursorVisible(true);
                }else{
                    self.setCursorVisible(false);
                }
                if(listener!=null){
                    listener.onFocusChange(v, hasFocus);
                }
            }
        });
        self.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Example: Done or Search clears focus and hides the keyboard, Next only clears
                // focus, and any other action leaves focus alone.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH){
                    self.clearFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(self.getWindowToken(), 0);
                } else if(actionId == EditorInfo.IME_ACTION_NEXT){
                    self.clearFocus();
                }
                if(editListener!=null){
                    editListener.onEditorAction(textView, actionId, keyEvent);
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs. The return value of editListener is ignored.
                return false;
            }
        });
        clearFocus = true;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The check matches any back-key event, whether down or up. Calling super afterwards still
        // lets the input method handle the key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && clearFocus) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void hideKeyboard(Context context){
        this.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    public void showKeyboard() {
        // Focus is requested first so the view is the focused target when showSoftInput runs.
        this.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void setTypeFace(Context context, int style) {
        FontUtil.setTypeFace(style, this);
    }

}
