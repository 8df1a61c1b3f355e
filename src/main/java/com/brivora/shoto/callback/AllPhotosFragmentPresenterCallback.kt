/*
 * Declares a single callback, onForceBackPressed, with no arguments or result.
 */
package com.brivora.shoto.callback

interface AllPhotosFragmentPresenterCallback {
    fun onForceBackPressed()
}
