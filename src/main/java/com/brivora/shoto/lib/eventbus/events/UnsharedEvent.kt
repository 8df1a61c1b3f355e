/*
 * Holds an optional album, a success flag, a manual-click flag and a target id as an Event.
 */
package com.brivora.shoto.lib.eventbus.events

import com.brivora.shoto.interfaces.AlbumInterface

/**
 * Every field has a default, so the event can be built with no arguments.
 */
data class UnsharedEvent(
    val albumInterface: AlbumInterface? = null,
    val isSuccess: Boolean = false,
    val manualClick: Boolean = false,
    val shareTargetId: String? = null
) : Event()
