package com.brivora.shoto.lib.stickyheaders.exposed;

/**
 * Marks the adapter items that are section headers: the current one stays pinned at the top of
 * the list.
 */
public interface StickyHeader {
}
