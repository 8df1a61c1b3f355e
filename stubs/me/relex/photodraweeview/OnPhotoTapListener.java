// Stand-in for PhotoDraweeView (me.relex.photodraweeview), which no registry serves.
package me.relex.photodraweeview;

import android.view.View;

public interface OnPhotoTapListener {
    /** x and y are the tap's place on the photo, as fractions (0..1) of its shown width and height. */
    void onPhotoTap(View view, float x, float y);
}
