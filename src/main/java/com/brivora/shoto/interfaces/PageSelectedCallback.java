/*
 * Receives the int index of the selected page.
 */
package com.brivora.shoto.interfaces;

public interface PageSelectedCallback {
    void onPageSelected(int page);
}
