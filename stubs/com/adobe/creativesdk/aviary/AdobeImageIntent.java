// Stand-in for com.adobe.creativesdk.aviary.AdobeImageIntent (Adobe Creative SDK image editor): builds
// the Intent that asks an image editor on the device to edit the given image (ACTION_EDIT).
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class AdobeImageIntent {

    private AdobeImageIntent() {
    }

    public static class Builder {

        private Uri data;

        public Builder(Context context) {
        }

        public Builder setData(Uri data) {
            this.data = data;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setDataAndType(data, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        }
    }
}
