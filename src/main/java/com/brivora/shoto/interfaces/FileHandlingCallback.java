/*
 * Three no-argument notices: files hidden, unhidden, or deleted.
 */
package com.brivora.shoto.interfaces;

public interface FileHandlingCallback {
    void onFilesHide();
    void onFilesUnhide();
    void onFilesDeleted();
}
