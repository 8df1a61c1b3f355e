/*
 * No-argument gate that returns whether the caller should proceed.
 */
package com.brivora.shoto.interfaces;

public interface RequestAnyOtherFriendOptionClicked {
    boolean shouldProceed();
}
