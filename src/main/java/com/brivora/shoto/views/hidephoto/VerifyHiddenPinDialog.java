/*
 * Checks an entered PIN against the encrypted PIN in preferences to unlock hidden photos, reusing
 * the setup dialog's views with the setup controls hidden. The inherited text watcher calls
 * handlePinAction once four characters are entered. The result goes out through the callback. A
 * non-cancelable dialog ignores dismiss until a success or a close-button tap sets cancelable. The
 * global cache flag tracks whether a verification dialog is showing.
 */
package com.brivora.shoto.views.hidephoto;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.CryptoUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ToastUtil;

public class VerifyHiddenPinDialog extends SetHiddenPinDialog {
  String alias, password, encryptedPIN;

  /**
   * Counts failures on this instance; the count can grow past one only while dismiss leaves the
   * dialog open.
   */
  private int retries = 0;
  boolean cancelable = true;
  HiddenPhotosVerificationCallback callback;

  /**
   * The flag is set here and cleared only when dismiss really closes the dialog.
   */
  public VerifyHiddenPinDialog(Context context, HiddenPhotosVerificationCallback callback, boolean cancelable) {
    super(context);
    this.callback = callback;
    this.cancelable = cancelable;
    GlobalCache.getInstance().setIsShowingHiddenVerification(true);

  }

  @Override
  public void setupDialog() {
    super.setupDialog();
    subtitle.setVisibility(View.GONE);
    setPattern.setVisibility(View.GONE);
    actionButton.setVisibility(View.GONE);
    title.setText(Util.getString(R.string.hide_photos_pin_unlock));

    alias = PreferencesUtil.getHidePhotosPinAlias();
    password = PreferencesUtil.getHidePhotosPinPassword();
    // The stored credentials are read once, when the views are set up.
    encryptedPIN = PreferencesUtil.getHidePhotosEncryptedPin();

    if(!cancelable) {
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The dialog must be made cancelable first, or the dismiss below would do nothing.
          cancelable = true;
          dismiss();
          if(callback != null) callback.onVerificationExited();
        }
      });
      rootView.setBackgroundColor(Util.getColor(R.color.shadow_black90));
    }
  }

  @Override
  public void dismiss() {
    if(cancelable) {
      super.dismiss();
      // The shared flag is cleared only when the dialog actually closes.
      GlobalCache.getInstance().setIsShowingHiddenVerification(false);
    }
  }

  @Override
  protected void handlePinAction() {
    if(TextUtils.isEmpty(pinView.getText().toString())) {
      ToastUtil.makeShortToast(Util.getString(R.string.hide_photos_enter_pin_error));
    } else if(!CryptoUtil.getInstance().verifyWithAlias(alias, password, encryptedPIN, pinView.getText().toString())) {
      retries++;
      // The match-error toast is shown only from the fifth failed check onward.
      if(retries > 4) {
        ToastUtil.makeShortToast(Util.getString(R.string.hide_photos_enter_pin_match_error));
      }
      // Clearing the field lets a dialog that stays open take a fresh four-digit attempt.
      pinView.setText("");
      if(callback != null) {
        callback.onVerificationError();
      }
      dismiss();
    } else {
      AnalyticsLib.track("Pinentered");
      if(callback != null) {
        // Set before the callback so the dismiss below closes even a non-cancelable dialog; unlike
        // the pattern dialog, it closes without a delay.
        cancelable = true;
        callback.onVerificationSuccess();
      }
      dismiss();
    }
  }

}
