/*
 * Empty marker interface that only tags implementing types.
 */
package com.brivora.shoto.interfaces;

public interface TaggableModel {
}
