package com.brivora.shoto.fragments;

import com.activeandroid.Model;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.dialogs.PhotosSwapDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens dialogs requested by a friend request or a deep link once filtered data is available.
 */
public class AlbumAllPhotosTripsFragment extends AlbumAllPhotosFragment {
    private boolean requestOpened, linkShareOpened, linkRequestOpened;

    @Override
    protected void handleOnPostFilter(HashArrayList<Object, AssetInterface> assetMap, List<Object> positionList, List<Model> viewPhotoList) {
        // The dialogs are opened after the parent's filtering, so they see the loaded album and
        // trip. The parent clears the request and link flags as it opens the activities tab, so
        // they are read before it. The activity hands them over again on each reload, so a dialog
        // already opened is left out.
        Boolean request = showRequest && !requestOpened, linkRequest = deeplinkRequest && !linkRequestOpened,
                linkShare = deeplinkShare && !linkShareOpened;
        super.handleOnPostFilter(assetMap, positionList, viewPhotoList);
        showRequest = request;
        deeplinkRequest = linkRequest;
        deeplinkShare = linkShare;
        // A load that ends after the screen closed opens no dialog.
        if (getActivity() != null) {
            openDialogOnce();
        }
    }

    @Override
    protected void enableDrag() {
        super.enableDrag();
    }

    /**
     * Each flag is cleared after use, so a dialog opens at most once across repeated filter
     * passes.
     */
    private void openDialogOnce() {
        if (showRequest) {
            if (baseAllPhotosModel.getRequestedFriend() != null) {
                List<Friend> temp = new ArrayList<>();
                temp.add(baseAllPhotosModel.getRequestedFriend());
                PhotosSwapDialog dialog = new PhotosSwapDialog(
                        getActivity(), baseAllPhotosModel.getTrip(), album, temp);
                dialog.setShouldRequest(false);
                dialog.slideUp();

            }
            // The requested user id is cleared even when no requested friend was found.
            baseAllPhotosModel.setRequestedUserId(null);
            showRequest = false;
            requestOpened = true;
        }
        // A share link takes priority. If a request link is also pending, its flag stays set and
        // that dialog opens on the next pass.
        if (deeplinkShare) {
            PhotosShareDialog dialog = new PhotosShareDialog(getActivity(), baseAllPhotosModel.getTrip(), 2);
            dialog.slideUp();
            deeplinkShare = false;
            linkShareOpened = true;
        } else if (deeplinkRequest) {

            PhotosSwapDialog dialog = new PhotosSwapDialog(getActivity(), baseAllPhotosModel.getTrip(), album);
            dialog.slideUp();
            deeplinkRequest = false;
            linkRequestOpened = true;

        }
    }
}
