/*
 * Receives an int scroll offset to apply as parallax.
 */
package com.brivora.shoto.interfaces;

public interface ParallaxScrolled {
    void applyParallax(int offset);
}
