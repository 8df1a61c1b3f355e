/*
 * Pairs two face lists, each defaulting to a new empty ArrayList.
 */
package com.brivora.shoto.pojo

import com.brivora.shoto.models.Face

data class MergeFaceAdapterData(
    val facesList: List<Face> = ArrayList(),
    val countFacesList: List<Face> = ArrayList()
)
