/*
 * Empty marker interface; implementing it adds only membership in this type.
 */
package com.brivora.shoto.interfaces;

public interface AssetCollectionType {}
