/*
 * Shows a short toast after a face tag is removed, edited or added. The tagged name is passed to a
 * localized message template as a DynamicLabel context value named name, and the toast is posted
 * on the UI thread.
 */
package com.brivora.shoto.presenter.dialog

import android.text.TextUtils
import com.brivora.shoto.R
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.split.DynamicLabel
import com.brivora.shoto.lib.util.ThreadUtil
import com.brivora.shoto.lib.util.ToastUtil

class TagToastPresenter {

    fun showTaggedNameToast(finalName: String, isDelete: Boolean, isEdit: Boolean) {
        ThreadUtil.postToUiThread {
            // Delete takes precedence over edit and ignores the name. An edit or new tag with an
            // empty name shows no toast at all.
            when {
                isDelete -> ToastUtil.makeShortToast(DynamicLabel("", Util.getString(R.string.face_tag_removed_message)).body)
                isEdit && !TextUtils.isEmpty(finalName) -> ToastUtil.makeShortToast(DynamicLabel("", Util.getString(R.string.face_tag_edited_message), DynamicLabel.Context("name", finalName)).body)
                !TextUtils.isEmpty(finalName) -> ToastUtil.makeShortToast(DynamicLabel("", Util.getString(R.string.face_tagged_message), DynamicLabel.Context("name", finalName)).body)
                else -> {
                }
            }
        }
    }
}
