/*
 * Holds the relative API path used to untag faces.
 */
package com.brivora.shoto.lib.util

object Endpoint {
    const val UNTAG_FACES = "/faces/untag_faces"
}
