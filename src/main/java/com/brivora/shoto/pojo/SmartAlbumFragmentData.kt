/*
 * Bundles everything a smart album screen needs into a single value built once and passed along.
 */
package com.brivora.shoto.pojo

import android.text.Spannable
import android.util.Pair

import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.HashArrayList
import com.brivora.shoto.models.Album

import java.util.HashMap

/**
 * The val fields fix only the references; the HashMap contents can still change, and
 * matchedDataMap pairs a styled Spannable with a Boolean per key.
 */
data class SmartAlbumFragmentData(val smartAlbumDataList: List<SmartAlbumData<Album>>, val assetsHash: HashArrayList<String, AssetInterface>, val assetsCountMap: HashMap<String, Int>, val matchedDataMap: HashMap<String, Pair<Spannable, Boolean>>) {
}
