/*
 * Reports either an edited Face with x, y and scale, or a removed Face.
 */
package com.brivora.shoto.interfaces;

import com.brivora.shoto.models.Face;

public interface FaceTagEditedCallback {
    void onEditFace(Face editedFaceModel, int x, int y, float scale);

    void onFaceTagRemoved(Face face);
}
