/*
 * Reuses ProfilePickerDialog's window and title for a new post, replacing the option buttons with
 * a post image picker. Because setupOptions does not call the parent version, it shows only the
 * upper-cased new_post title and the picker view.
 */
package com.brivora.shoto.views.dialogs.contextual;

import android.content.Context;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.PostImagePickerView;

public class NewPostDialog extends ProfilePickerDialog {

    public NewPostDialog(Context context) {
        super(context);
    }

    @Override
    protected void setupOptions() {
        title.setVisibility(View.VISIBLE);
        title.setText(Util.getString(R.string.new_post).toUpperCase());
        // Reassigning the inherited field means parent code reading profilePickerView sees the
        // post picker.
        profilePickerView = new PostImagePickerView(mContext);
        wrapper.addView(profilePickerView);
    }
}
