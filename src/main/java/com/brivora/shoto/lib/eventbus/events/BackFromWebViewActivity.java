/*
 * Signal-only event without fields, matched to handlers by its type.
 */
package com.brivora.shoto.lib.eventbus.events;

public class BackFromWebViewActivity extends Event {
}
