/*
 * Subclass whose getAdapterData returns the same positionList as its parent and adds nothing else.
 */
package com.brivora.shoto.feature.smartShare;

import com.brivora.shoto.lib.stickyheaders.exposed.StickyHeaderHandler;

import java.util.List;

public class SmartShareAllContactsAdapterStickyHeader extends SmartShareAllContactsAdapter implements StickyHeaderHandler {
    @Override
    public List<?> getAdapterData() {
        return positionList;
    }
}
