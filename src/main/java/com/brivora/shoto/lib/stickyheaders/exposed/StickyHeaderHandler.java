package com.brivora.shoto.lib.stickyheaders.exposed;

import java.util.List;

/**
 * Gives the sticky layout manager the adapter's items, in adapter order; the ones that implement
 * StickyHeader are headers.
 */
public interface StickyHeaderHandler {
    List<?> getAdapterData();
}
