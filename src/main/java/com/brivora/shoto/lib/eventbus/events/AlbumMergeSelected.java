/*
 * Field-less event; the onEvent handler is chosen by this class type alone.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AlbumMergeSelected extends Event {
}
