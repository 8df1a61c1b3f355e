/*
 * Data-less event; receivers tell it apart only by its class.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AssetsUnhideEvent extends Event {
}
