package com.brivora.shoto.presenter.libraryFragment

import com.brivora.shoto.callback.AllPhotosFragmentPresenterCallback
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.util.PreferencesUtil

class AllVideosFragmentPresenter(
    tabName: String,
    callback: AllPhotosFragmentPresenterCallback
) : AllPhotosFragmentPresenter(tabName, callback) {

    // An asset counts as new only after sentOBComplete, and only if it started after the tab was last opened.
    override fun isNewAsset(asset: AssetInterface): Boolean {
        return if (PreferencesUtil.sentOBComplete()) {
            val startedAt = asset.startedAt
            val objectBoxLastOpened: String = PreferencesUtil.getGalleryTabLastOpened(tabName)
            // This is a plain string comparison, so startedAt and the stored last-opened value
            // must share a format that sorts chronologically.
            return startedAt.compareTo(objectBoxLastOpened) > 0
        } else false
    }
}
