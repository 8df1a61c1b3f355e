/*
 * Hide, unhide and delete notices, each given separately for friends and for faces.
 */
package com.brivora.shoto.interfaces;

public interface ProfileHideCallback {
    void onFriendsUnhide();

    void onFacesUnhide();

    void onFriendsDelete();

    void onFacesDelete();

    void onFriendsHide();

    void onFacesHide();
}
