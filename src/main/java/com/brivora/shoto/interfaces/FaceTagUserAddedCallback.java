/*
 * Passes a picked TaggableModel with its list position, face position and a close flag.
 */
package com.brivora.shoto.interfaces;

public interface FaceTagUserAddedCallback {
    void onModelSelected(int position, TaggableModel taggableModel, int facePosition, boolean closeTagging);
}
