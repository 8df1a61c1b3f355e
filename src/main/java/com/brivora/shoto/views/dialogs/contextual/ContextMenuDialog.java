/*
 * Builds a bottom-anchored menu from label and click-listener pairs. onCreate removes the title
 * bar, clears the background, sets the window animation and layout, and stretches the window to
 * the device width at the bottom. setupDialog then finds the wrapper, title and close views and
 * calls setupOptions, which inflates one button per pair into the wrapper in list order.
 * Subclasses change the content by overriding getLayout, setupOptions or createOption, all of
 * which run after the layout is set.
 */
package com.brivora.shoto.views.dialogs.contextual;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.buttons.AlphaBaseButton;
import com.brivora.shoto.views.buttons.BaseButton;
import com.brivora.shoto.views.dialogs.AbstractDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuDialog extends AbstractDialog {

    LinearLayout wrapper;
    BaseTextView title;
    AlphaBaseButton close;

    LayoutInflater inflater;
    /**
     * May be null; setupOptions then adds no buttons.
     */
    List<Pair<String, View.OnClickListener>> options;
    List<BaseButton> buttons;

    public ContextMenuDialog(Context context, List<Pair<String, View.OnClickListener>> options) {
        super(context);
        this.options = options;
        this.inflater = LayoutInflater.from(context);
        buttons = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.transparent)));
        this.getWindow().getAttributes().windowAnimations = R.style.dialog_animation_bottom;
        setContentView(getLayout());
        this.setCancelable(true);
        // Copying the current attributes keeps the animation and other settings, so only gravity
        // and width change; height is left to the layout.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(this.getWindow().getAttributes());
        lp.gravity = Gravity.BOTTOM;
        lp.width = Util.deviceDimensions().x;
        this.getWindow().setAttributes(lp);
        setupDialog();
    }

    protected void setupDialog() {
        this.getWindow().getDecorView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        wrapper = findViewById(R.id.wrapper);
        title = findViewById(R.id.title);
        // Hidden by default; subclasses that need a heading make it visible again.
        title.setVisibility(View.GONE);
        close = findViewById(R.id.close);
        close.setOnClickListener(view -> dismiss());
        setupOptions();
    }

    protected void setupOptions() {
        if (options != null) {
            int size = options.size();
            // Two pairs give two buttons stacked in the same order as the list.
            for (int i = 0; i < size; i++) {
                Pair<String, View.OnClickListener> current = options.get(i);
                View view = createOption(current.first);
                // The listener is attached as given; a tap does not dismiss the menu unless the
                // listener does so itself.
                view.setOnClickListener(current.second);
                wrapper.addView(view);
            }
        }
    }

    /**
     * Buttons from the new list are appended after any already in the wrapper, and the wrapper is
     * only found in onCreate, so this must be called after the dialog is created.
     */
    public void setOptions(List<Pair<String, View.OnClickListener>> options) {
        this.options = options;
        setupOptions();
    }

    protected View createOption(String text) {
        // Inflating against the wrapper without attaching gives the button LinearLayout
        // parameters, which makes the cast below hold; the caller adds the view.
        BaseButton btn =  (BaseButton) inflater.inflate(R.layout.context_menu_item, wrapper, false);
        btn.setText(text);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn.getLayoutParams();
        // 5 dp of space above each option separates consecutive buttons.
        lp.topMargin = Util.dpToPx(5);
        btn.setLayoutParams(lp);
        return btn;
    }

    protected int getLayout(){
        return R.layout.dialog_contextual;
    }

}
