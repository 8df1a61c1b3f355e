package com.brivora.shoto.lib.fastscroll.viewprovider;

/**
 * This interface represents how the fast scroller behaves when some view events occur.
 *
 */
public interface ViewBehavior {
    /**
     * Called when the scroller is grabbed .
     */
    void onHandleGrabbed();

    /**
     * Called when the scroller is released.
     */
    void onHandleReleased();

    /**
     * Called when the scroller starts to perform scroll motion.
     */
    void onScrollStarted();

    /**
     * Called when the scroller stops the scroll motion.
     */
    void onScrollFinished();
}
