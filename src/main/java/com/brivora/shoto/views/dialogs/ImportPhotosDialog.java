/*
 * Shows a dialog for importing photos with two buttons and a close button. The two buttons call
 * Util.openGDrive and Util.openDropbox with the dialog's context, and the close button dismisses
 * the dialog.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.AlphaBaseText;

public class ImportPhotosDialog extends AbstractDialog{

    ImageView coverImage;

    AlphaBaseText driveButton;
    AlphaBaseText dropboxButton;

    public ImportPhotosDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupDialog, because findViewById only finds views once
        // the content is in place.
        setupDefault(R.layout.dialog_import_photos);
        setupDialog();
    }

    public void setupDialog() {
        // The casts require the layout's driveButton and dropboxButton to be AlphaBaseText views
        // and coverImage to be an ImageView; otherwise a ClassCastException is thrown.
        driveButton     = (AlphaBaseText) findViewById(R.id.driveButton);
        dropboxButton   = (AlphaBaseText) findViewById(R.id.dropboxButton);
        coverImage      = (ImageView)     findViewById(R.id.coverImage);

        driveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectToDrive();
            }
        });

        dropboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectToDropbox();
            }
        });

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void connectToDrive() {
        Util.openGDrive(getContext());
    }

    private void connectToDropbox() {
        Util.openDropbox(getContext());
    }
}
