/*
 * Adds no members to AlbumMatchDataCallback; it gives the same three callbacks a separate
 * fragment-side type.
 */
package com.brivora.shoto.interfaces;

public interface AlbumMatchDataFragmentCallback extends AlbumMatchDataCallback {}
