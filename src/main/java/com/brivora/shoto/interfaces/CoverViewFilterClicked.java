/*
 * Single callback that receives an int filter value.
 */
package com.brivora.shoto.interfaces;

public interface CoverViewFilterClicked {
    void filterClicked(int filter);
}
