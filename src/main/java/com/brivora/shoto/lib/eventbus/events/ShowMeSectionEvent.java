/*
 * Event subclass with no fields; its type alone is the signal.
 */
package com.brivora.shoto.lib.eventbus.events;

public class ShowMeSectionEvent extends Event {
}
