/*
 * AsyncTask base whose executeBackground calls doInBackground with no arguments, synchronously on
 * the caller's thread.
 */
package com.brivora.shoto.feature.upload

import android.os.AsyncTask

abstract class VoidTaskKotlin : AsyncTask<Any, Any, Any>() {

    fun executeBackground() {
        doInBackground()
    }
}
