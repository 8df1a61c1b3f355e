/*
 * Supplies a date string describing the current scroll position.
 */
package com.brivora.shoto.interfaces;

public interface ScrollPositionInterface {
    String getScrollDate();
}
