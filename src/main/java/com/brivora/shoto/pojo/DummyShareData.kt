/*
 * Holds a share name, mutable asset and upload counts, and state.
 */
package com.brivora.shoto.pojo

data class DummyShareData(
    val name : String, var assetsCount : Int, var assetsUploaded : Int, var shareState : Int, val shareTargetId : String = ""
)
