/*
 * Text view that flips between a selected and a deselected string on each click. A click runs
 * toggle, which calls setToggle, which updates the text through setInitialState and then notifies
 * the listener. setInitialState alone changes the state without any callback.
 */
package com.brivora.shoto.views.textViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivora.shoto.interfaces.ToggleImageCallback;

public class ToggleTextView extends BaseTextView {
    /**
     * Both strings start empty, so the view shows blank text until setImageResources supplies
     * them.
     */
    String deselectedText = "";
    String selectedText = "";
    protected boolean checked = false;

    public ToggleTextView(Context context) {
        super(context);
        setupElements();
    }

    public ToggleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupElements();
    }

    public ToggleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupElements();
    }

    protected void setupElements(){
        setText(deselectedText);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { toggle(); }
        });
    }

    /**
     * The selected string comes first; the current state is reapplied so the new text shows at
     * once without firing the listener.
     */
    public void setImageResources( String textSelected , String textDeselected ){
        this.selectedText = textSelected;
        this.deselectedText = textDeselected;

        setInitialState( checked );
    }

    public boolean isChecked(){ return checked; }
    public void toggle(){ setToggle(!checked);  }

    public void setToggle(Boolean checked){
        setInitialState( checked );

        // The listener runs after the text has changed, and is skipped when none is set.
        if(null != callback) callback.onToggle( checked );
    }

    public void setInitialState( final Boolean checked ){
        // A null argument throws on unboxing to the primitive field.
        this.checked = checked;

        BaseTextView textView = this;
        String addedText = checked ? selectedText : deselectedText;
        textView.setText( addedText );
    }

    ToggleImageCallback callback;
    public void setOnToggleListener(ToggleImageCallback callback){
        this.callback = callback;
    }
}
