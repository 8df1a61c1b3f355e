/*
 * Payload-free Event subclass; its type alone carries the meaning.
 */
package com.brivora.shoto.lib.eventbus.events;

public class RegistrationCheckedEvent extends Event {
}
