/*
 * One no-argument request to load more items.
 */
package com.brivora.shoto.interfaces;

public interface OnLoadMoreListener {
    void onLoadMore();
}
