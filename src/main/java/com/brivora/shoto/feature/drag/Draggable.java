/*
 * Marker interface with no methods; implementing it only adds this type.
 */
package com.brivora.shoto.feature.drag;

public interface Draggable {
}
