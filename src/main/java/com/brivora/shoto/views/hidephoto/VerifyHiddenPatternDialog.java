/*
 * Checks a drawn pattern against the encrypted pattern in preferences to unlock hidden photos,
 * reusing the setup dialog's views but hiding the setup-only controls. Drawing a pattern triggers
 * the check through the inherited onComplete. The check reports failure, success or exit through
 * the callback. When the dialog is created as non-cancelable, dismiss does nothing until a success
 * or a tap on the close button sets cancelable. A flag in the global cache marks whether a
 * verification dialog is showing.
 */
package com.brivora.shoto.views.hidephoto;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.andrognito.patternlockview.PatternLockView;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.CryptoUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;

public class VerifyHiddenPatternDialog extends SetHiddenPatternDialog {

  /**
   * Failed attempts for this dialog instance; they add up only while a failure leaves the dialog
   * open.
   */
  private int retries = 0;
  /**
   * While false, dismiss is a no-op, so outside taps and failed checks keep the dialog showing.
   */
  boolean cancelable = true;
  HiddenPhotosVerificationCallback callback;

  String alias, password, encryptedPattern;

  public VerifyHiddenPatternDialog(Context context, HiddenPhotosVerificationCallback callback, boolean cancelable) {
    super(context);
    this.callback = callback;
    this.cancelable = cancelable;
    // The flag is set on construction and cleared only by a dismiss that actually closes the
    // dialog.
    GlobalCache.getInstance().setIsShowingHiddenVerification(true);
  }

  @Override
  public void setupDialog() {
    // The parent wires up the views first, so the fields hidden and changed below are already
    // assigned.
    super.setupDialog();
    subtitle.setVisibility(View.GONE);
    setPin.setVisibility(View.GONE);
    actionButton.setVisibility(View.GONE);
    title.setText(Util.getString(R.string.hide_photos_pattern_unlock));

    alias = PreferencesUtil.getHidePhotosPinAlias();
    password = PreferencesUtil.getHidePhotosPinPassword();
    // The credentials are read once here and then reused for every check.
    encryptedPattern = PreferencesUtil.getHidePhotosEncryptedPattern();

    if(!cancelable) {
      // A non-cancelable dialog gets a close button that forces it shut and reports an exit rather
      // than an error.
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          cancelable = true;
          dismiss();
          if(callback != null) callback.onVerificationExited();
        }
      });
      // The darker backdrop applies only to the non-cancelable mode.
      rootView.setBackgroundColor(Util.getColor(R.color.shadow_black90));
    }

  }

  @Override
  public void dismiss() {
    if(cancelable) {
      super.dismiss();
      // The shared flag is cleared only on this path, so it stays set while a non-cancelable
      // dialog refuses to close.
      GlobalCache.getInstance().setIsShowingHiddenVerification(false);
    }
  }

  @Override
  protected void handlePatternAction() {
    if(TextUtils.isEmpty(getPathToString(patternLockView.getPattern()))) {
      ToastUtil.makeShortToast(Util.getString(R.string.hide_photos_enter_pattern_error));
    } else if(!CryptoUtil.getInstance().verifyWithAlias(alias, password, encryptedPattern, getPathToString(patternLockView.getPattern()))) {
      retries++;
      // The match-error toast appears only from the fifth failure onward; earlier failures rely on
      // the callback.
      if(retries > 4) {
        ToastUtil.makeShortToast(Util.getString(R.string.hide_photos_enter_pattern_match_error));
      }
      if(callback != null) {
        callback.onVerificationError();
      }
      // Closes a cancelable dialog after the first failure, but leaves a non-cancelable one open
      // for another try.
      dismiss();
    } else {
      AnalyticsLib.track("pattern entered");
      // Showing the CORRECT state and delaying for 100 ms lets the user see the success before the
      // dialog closes.
      patternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
      ThreadUtil.postToUiThreadDelayed(new Runnable() {
        @Override
        public void run() {
          if(callback != null) {
            // as otherwise dismiss will do nothing
            cancelable = true;
            callback.onVerificationSuccess();
          }
          // If there is no callback, cancelable keeps its constructor value here.
          dismiss();
        }
      }, 100L);
    }
  }

}
