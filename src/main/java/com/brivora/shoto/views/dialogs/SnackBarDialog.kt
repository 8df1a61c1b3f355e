/*
 * Holds a text view, message text and dismissal time for a snack-bar style message.
 */
package com.brivora.shoto.views.dialogs

import com.brivora.shoto.views.textViews.BaseTextView

class SnackBarDialog {

    lateinit var tvMessage: BaseTextView
    var message = ""
    var dismissalTime = 500L

    fun initUi() {

    }

    fun autoDismiss() {

    }

}
