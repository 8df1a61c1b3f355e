/*
 * Lets a view add, remove, update and refresh entries of a selected list, and read both the
 * friends list and the selected list.
 */
package com.brivora.shoto.interfaces;

import java.util.List;

public interface SelectedListCallback {
    void onItemAddInSelectedList(Object object);
    void onItemRemoveInSelectedList(Object object);
    void onItemUpdatedInSelectedList(Object object);
    List<Object> getFriendsList();
    List<Object> getSelectedList();
    void onRefreshInSelectedList();
}
