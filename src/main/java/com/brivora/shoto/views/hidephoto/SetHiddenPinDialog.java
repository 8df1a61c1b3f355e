/*
 * Runs a two-step PIN setup: the first entry is kept, the field is cleared, and a second entry
 * must match it. On a match, the PIN is encrypted with the alias and password from preferences and
 * stored, and PIN protection is selected. A text watcher and the action button both call
 * handlePinAction. The field actionButtonType carries the step between those calls. Switching to
 * pattern setup closes this dialog and opens the pattern dialog.
 */
package com.brivora.shoto.views.hidephoto;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.pinview.PinView;
import com.brivora.shoto.lib.util.CryptoUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.dialogs.AbstractDialog;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

public class SetHiddenPinDialog extends AbstractDialog {

    RelativeLayout rootView;
    AlphaImageButton closeButton;
    AlphaBaseText actionButton, setPattern;
    PinView pinView;
    BaseTextView title, subtitle;

    /**
     * Setup step: 0 waits for the first PIN, 1 waits for the confirmation, and 2 is set once the
     * PIN has been saved.
     */
    int actionButtonType = 0;
    private int savedPin = 0;
    /**
     * Text of the first entry that the confirmation must equal.
     */
    private String savedPinText = "";

    public SetHiddenPinDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupDialog finds its views by id.
        setupDefault(getLayout());
        setupDialog();
        EventBus.getDefault().register(this);
    }

    public void setupDialog() {
        rootView = (RelativeLayout) findViewById(R.id.rootView);
        closeButton = (AlphaImageButton) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        title = (BaseTextView) findViewById(R.id.title);
        subtitle = (BaseTextView) findViewById(R.id.subtitle);
        pinView = (PinView) findViewById(R.id.pinView);
        pinView.setAnimationEnable(true);
        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reaching four characters runs the action automatically, so a four-digit entry
                // advances without a tap; the action button can submit a shorter, non-empty entry.
                if(s != null && s.length() == 4) {
                  handlePinAction();
                }
            }
        });
        // Each setup of the views starts again at the first-entry step.
        actionButtonType = 0;
        actionButton = (AlphaBaseText) findViewById(R.id.actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePinAction();
            }
        });
        setPattern = (AlphaBaseText) findViewById(R.id.setPattern);
        setPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this dialog before opening the pattern setup dialog, so only one setup
                // dialog is shown.
                dismiss();
                new SetHiddenPatternDialog(getContext()).slideUp();
            }
        });
    }

    /**
     * An empty field is rejected at either step with a toast, and the step is left unchanged.
     */
    protected void handlePinAction() {
        if(actionButtonType == 0) { // user has entered first one
            if(TextUtils.isEmpty(pinView.getText().toString())) {
                ToastUtil.makeShortToast(Util.getString(R.string.hide_photos_enter_pin_error));
            } else {
                // The first entry is kept as text, so the confirmation is compared as text
                // rather than numerically.
                savedPin = Integer.parseInt(pinView.getText().toString());
                savedPinText = pinView.getText().toString();
                // Clearing the field makes the watcher see length 0, which does not call this
                // method again, and frees the view for the confirmation.
                pinView.setText("");
                actionButton.setText(Util.getString(R.string.confirm_s));
                subtitle.setText(Util.getString(R.string.hide_photos_confirm_new_pin));
                actionButtonType = 1;
            }
        } else if(actionButtonType == 1) {
            if(TextUtils.isEmpty(pinView.getText().toString())) {
                ToastUtil.makeShortToast(Util.getString(R.string.hide_photos_enter_pin_error));
            } else if(!pinView.getText().toString().equals(savedPinText)) {
                ToastUtil.makeShortToast(Util.getString(R.string.hide_photos_enter_pin_match_error));
                pinView.setText("");
            } else {
                String alias = PreferencesUtil.getHidePhotosPinAlias();
                String pass = PreferencesUtil.getHidePhotosPinPassword();
                // The confirmed entry equals savedPinText at this point, so it is the agreed PIN
                // that is encrypted with the stored alias and password.
                PreferencesUtil.setHidePhotosEncryptedPin(CryptoUtil.getInstance().encryptWithAlias(alias, pass, pinView.getText().toString()));
                // Type 1 selects PIN protection; the pattern setup dialog stores 2.
                PreferencesUtil.setHiddenProtectedType(1);
                ToastUtil.makeShortToast(Util.getString(R.string.hide_photos_pin_saved));
                dismiss();
                // Step 2 matches neither branch, so any later call does nothing.
                actionButtonType = 2;
            }
        }
    }

    protected int getLayout() {
        // Overridable layout resource that onCreate loads.
        return R.layout.dialog_enter_hidden_pin;
    }

}
