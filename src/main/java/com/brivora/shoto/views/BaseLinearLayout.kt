/*
 * A LinearLayout whose touch interception is set from outside. Setting interceptTouchEvent to true
 * takes touch events away from its children, and false leaves them to the children.
 */
package com.brivora.shoto.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

class BaseLinearLayout(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    LinearLayout(context, attrs, defStyleAttr) {

    var interceptTouchEvent = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        super.onInterceptTouchEvent(ev)
        return interceptTouchEvent
    }
}
