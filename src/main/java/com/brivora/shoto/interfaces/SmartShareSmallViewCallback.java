/*
 * Notifies a small share view of selected-list changes: a full update, an addition at an offset,
 * or a removal.
 */
package com.brivora.shoto.interfaces;

import java.util.List;

public interface SmartShareSmallViewCallback {
    void onAllItemUpdatedInSelectedList(List<Object> selectedContacts);

    void onItemAddedInSelectedList(List<Object> selectedItems, int offset);

    void onItemRemovedFromSelectedList(List<Object> selectedContacts);
}
