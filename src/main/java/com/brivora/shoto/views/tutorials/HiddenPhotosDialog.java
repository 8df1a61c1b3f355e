/*
 * Tutorial dialog about hidden photos with a close button and an action button. Constructing it
 * marks it as shown in preferences right away, even if show() is never called. onCreate inflates
 * the layout, wires both buttons and registers the dialog on the event bus. The action button
 * posts a ShowMeSectionEvent for other subscribers and then closes the dialog, while the close
 * button only closes it.
 */
package com.brivora.shoto.views.tutorials;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ShowMeSectionEvent;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.dialogs.AbstractDialog;
import com.brivora.shoto.views.textViews.AlphaBaseText;

public class HiddenPhotosDialog extends AbstractDialog{

    RelativeLayout rootView;
    AlphaBaseText actionButton;
    AlphaImageButton closeButton;

    public HiddenPhotosDialog(Context context) {
        super(context);
        PreferencesUtil.setShownHideDialog(true);
    }

    protected int getLayout() {
        return R.layout.dialog_tutorial_hidden_photos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDefault(getLayout());
        setupDialog();
        EventBus.getDefault().register(this);
    }

    public void setupDialog() {

        rootView = (RelativeLayout) findViewById(R.id.rootView);
        closeButton = (AlphaImageButton) findViewById(R.id.closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        actionButton = (AlphaBaseText) findViewById(R.id.actionButton);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is posted before dismiss, so it goes out whichever way the dialog's
                // closing proceeds.
                EventBus.getDefault().post(new ShowMeSectionEvent());
                dismiss();
            }
        });
    }
}
