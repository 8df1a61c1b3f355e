/*
 * Emoji edit text that reports every pre-IME key event to an optional callback and can be armed to
 * swallow exactly one of them. Calling setEmojiKeyboardIsOpenedOnce(true) arms it; the next
 * onKeyPreIme call returns true and clears the flag, and later keys take the default path.
 */
package com.vanniktech.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class MyEmojiEditText extends EmojiEditText {

    public MyEmojiEditTextCallback callback;
    boolean emojiKeyboardIsOpenedOnce = false;

    public MyEmojiEditText(Context context) {
        super(context);
    }

    public MyEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // The callback sees the key even when the event is then consumed below.
        if(callback != null) callback.onKeyPreIme(keyCode, event);
        if(emojiKeyboardIsOpenedOnce) {
            emojiKeyboardIsOpenedOnce = false;
            return true; // consume one key event after the emoji keyboard flag was set
        }
        return super.onKeyPreIme(keyCode, event);

    }

    public void setCallback(MyEmojiEditTextCallback callback){
        this.callback = callback;
    }
    public void setEmojiKeyboardIsOpenedOnce(boolean emojiKeyboardIsOpenedOnce){
        this.emojiKeyboardIsOpenedOnce = emojiKeyboardIsOpenedOnce;
    }

    public interface MyEmojiEditTextCallback{
        void onKeyPreIme(int keyCode, KeyEvent event);

    }
}
