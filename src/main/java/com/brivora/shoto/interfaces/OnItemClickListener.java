/*
 * Click notice that carries the item as an untyped Object, so receivers must cast it.
 */
package com.brivora.shoto.interfaces;

public interface OnItemClickListener {
    void onItemClicked(Object item);
}
