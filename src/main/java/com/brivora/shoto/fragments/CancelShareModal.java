/*
 * Holds a single package-private shareId field and no behaviour.
 */
package com.brivora.shoto.fragments;

public class CancelShareModal {
    String shareId;
}
