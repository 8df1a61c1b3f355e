/*
 * Adds no members to AlbumMatchDataCallback; it only gives the same three callbacks a distinct
 * type.
 */
package com.brivora.shoto.interfaces;

public interface AlbumMatchDataActivityCallback extends AlbumMatchDataCallback {}
