/*
 * A PhotosShareDialog for an envelope, created with type 14 and with album smart share turned off.
 * setSmartShareLayout builds a SmartShareController that receives the envelope and this dialog's
 * listener. It then hands over the asset ids, album, backup path and dialog type.
 */
package com.brivora.shoto.views.dialogs.sharing;

import android.content.Context;
import android.view.WindowManager;

import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.feature.smartShare.SmartShareController;
import com.brivora.shoto.models.Envelope;

public class EventShareDialog extends PhotosShareDialog {

    public EventShareDialog(Context context,
                            Envelope envelope,
                            PhotoShareDialogListener photoShareDialogListener) {

        super(context,envelope,14,photoShareDialogListener);

        disableAlbumSmartShare = true;
    }

    @Override
    protected void setSmartShareLayout() {

        // keep the window unadjusted when the keyboard opens over the single image screen
        if (getContext() instanceof SingleImageActivity) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        SmartShareController smartShareController = new SmartShareController(this, false, disableAlbumSmartShare,photoShareDialogListener);
        // The smart-invite check reads dialogType before setDialogType(1) is called. The
        // controller receives dialogType afterwards through doYourJob.
        if (dialogType== PhotosShareDialog.TYPE_SMART_INVITE) {
            smartShareController.setArrayHeaders(new int[]{1});
        }
        setDialogType(1);

        smartShareController.setEnvelope(envelope);

        smartShareController.doYourJob(assetIds,album,backupPath,dialogType);
    }

}
