/*
 * Empty event class whose type alone triggers the matching onEvent handler.
 */
package com.brivora.shoto.lib.eventbus.events;

public class ContactImporterFinished extends Event {
}
