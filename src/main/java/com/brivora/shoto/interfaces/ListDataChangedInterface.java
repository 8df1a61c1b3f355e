/*
 * Single no-argument notice that list data has changed.
 */
package com.brivora.shoto.interfaces;

public interface ListDataChangedInterface {
    void dataChanged();
}
