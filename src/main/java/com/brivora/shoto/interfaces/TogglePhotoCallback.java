/*
 * Toggle callback receiving a boxed Boolean state and the affected Photo.
 */
package com.brivora.shoto.interfaces;

import com.brivora.shoto.models.Photo;

public interface TogglePhotoCallback {
    void onToggle(Boolean value, Photo photo);
}
