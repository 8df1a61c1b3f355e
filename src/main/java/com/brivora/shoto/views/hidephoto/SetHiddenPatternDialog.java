/*
 * Runs a two-step pattern setup: the first drawn pattern is kept as a string, the grid is cleared,
 * and a second drawing must match it. On a match, the pattern is encrypted with the alias and
 * password from preferences and stored, and pattern protection is selected. Finishing a drawing
 * and tapping the action button both go through handlePatternAction. The field actionButtonType
 * holds the step between those calls. The verify subclass reuses this view setup but replaces
 * handlePatternAction.
 */
package com.brivora.shoto.views.hidephoto;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.util.CryptoUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.dialogs.AbstractDialog;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.List;

public class SetHiddenPatternDialog extends AbstractDialog implements PatternLockViewListener {

    RelativeLayout rootView;
    AlphaImageButton closeButton;
    AlphaBaseText actionButton, setPin;
    PatternLockView patternLockView;
    BaseTextView title, subtitle;

    /**
     * String form of the first pattern, kept until the confirmation drawing is compared against
     * it.
     */
    private String savedPattern = "";
    /**
     * Setup step: 0 waits for the first pattern, 1 waits for the confirmation, and 2 is set once
     * the pattern has been saved.
     */
    int actionButtonType = 0;

    public SetHiddenPatternDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before setupDialog, because setupDialog looks up each view
        // by id.
        setupDefault(getLayout());
        setupDialog();
        EventBus.getDefault().register(this);
    }

    public void setupDialog() {
        rootView=(RelativeLayout)findViewById(R.id.rootView);
        closeButton=(AlphaImageButton)findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        title=(BaseTextView)findViewById(R.id.title);
        subtitle=(BaseTextView)findViewById(R.id.subtitle);
        patternLockView=(PatternLockView)findViewById(R.id.pattern_lock_view);
        patternLockView.addPatternLockListener(this);
        // Starting at step 0 means each setup of the views begins with the first entry.
        actionButtonType = 0;
        actionButton=(AlphaBaseText)findViewById(R.id.actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePatternAction();
            }
        });
        setPin = (AlphaBaseText) findViewById(R.id.setPin);
        setPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this dialog before opening the PIN setup dialog, so the two setup dialogs
                // replace each other rather than stacking.
                dismiss();
                new SetHiddenPinDialog(getContext()).slideUp();
            }
        });
    }

    /**
     * Reached from the action button and from onComplete, so lifting the finger after drawing
     * advances the flow without a tap.
     */
    protected void handlePatternAction () {
        if(actionButtonType == 0) { // user has entered first one
            // A first pattern needs more than one dot and a non-empty string form; otherwise it is
            // rejected with an error toast and the WRONG view mode.
            if(patternLockView.getPattern().size() > 1 && !TextUtils.isEmpty(getPathToString(patternLockView.getPattern()))) {
                savedPattern = getPathToString(patternLockView.getPattern());
                // Clearing the grid lets the same view take the confirmation drawing.
                patternLockView.clearPattern();
                actionButton.setText(Util.getString(R.string.confirm_s));
                subtitle.setText(Util.getString(R.string.hide_photos_confirm_new_pattern));
                actionButtonType = 1;
            } else {
                ToastUtil.makeShortToast(Util.getString(R.string.hide_photos_enter_pattern_error));
                patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
            }
        } else if(actionButtonType == 1) {
            if(TextUtils.isEmpty(getPathToString(patternLockView.getPattern()))) {
                ToastUtil.makeShortToast(Util.getString(R.string.hide_photos_enter_pattern_error));
                patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
            } else if (!getPathToString(patternLockView.getPattern()).equals(savedPattern)) {
                ToastUtil.makeShortToast(Util.getString(R.string.hide_photos_enter_pattern_match_error));
                patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
            } else {
                String alias = PreferencesUtil.getHidePhotosPinAlias();
                String pass = PreferencesUtil.getHidePhotosPinPassword();
                // The pattern is stored only in encrypted form, using the alias and password kept
                // in preferences; VerifyHiddenPatternDialog checks drawings against this stored
                // value with the same alias and password.
                PreferencesUtil.setHidePhotosEncryptedPattern(CryptoUtil.getInstance().encryptWithAlias(alias, pass, savedPattern));
                // Type 2 selects pattern protection; the PIN setup dialog stores 1.
                PreferencesUtil.setHiddenProtectedType(2);
                ToastUtil.makeShortToast(Util.getString(R.string.hide_photos_pattern_saved));
                dismiss();
                // Step 2 matches neither branch above, so any later call does nothing.
                actionButtonType = 2;
            }
        }
    }

    protected String getPathToString(List<PatternLockView.Dot> patternDots) {
        // Converts the dots into the pattern library's string form, using this dialog's grid view.
        return PatternLockUtils.patternToString(patternLockView, patternDots);
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onProgress(List<PatternLockView.Dot> progressPattern) {

    }

    @Override
    public void onComplete(List<PatternLockView.Dot> pattern) {
        // Finishing a drawing is handled the same way as pressing the action button.
        handlePatternAction();
    }

    @Override
    public void onCleared() {

    }

    protected int getLayout() {
        // Overridable so onCreate can load a different layout resource.
        return R.layout.dialog_enter_hidden_pattern;
    }

}
