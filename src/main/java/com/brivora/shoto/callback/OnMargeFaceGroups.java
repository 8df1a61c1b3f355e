/*
 * Callback for merging face groups: it starts merge mode on long click, supplies the selected
 * faces, and shows feedback.
 */
package com.brivora.shoto.callback;

import com.brivora.shoto.models.Face;

import java.util.ArrayList;

public interface  OnMargeFaceGroups {
    /**
     * Called to merge the selected face groups
     */
    public void onMergeFaceGroups();


    public void onLongClickEventActivate();


    ArrayList<Face> getMergeSelectedFaces();

    void showSnackBar(String snackBarMessage);

    void hideTopMergeView();
}
