/*
 * Marker event with no data; its class alone selects the onEvent handler.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AssetBackupFinishedEvent extends Event {
}
