/*
 * Turns the map screen's list of MapViewDataModel cards into RecyclerView rows, picking a card
 * view from the class of the wrapped object and the model's suggestion card type. getItemViewType
 * maps each model to one of six view-type constants. getView builds the matching custom view with
 * the current padding, and onBindViewHolder works out the type again to cast the row and fill it.
 * Request-photo and face-tag-permission cards report taps by casting the context to
 * SuggestionCardsMapActivity. Padding affects only views created after it is set, while the
 * callback manager is also reapplied each time an invite card is bound.
 */
package com.brivora.shoto.fragments.activities.mapview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.CallbackManager;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.pojo.FaceTagPermissionCard;
import com.brivora.shoto.pojo.InviteCard;
import com.brivora.shoto.views.AlbumMatchFaceTagPermissionView;
import com.brivora.shoto.views.AlbumMatchInviteCard;
import com.brivora.shoto.views.AlbumMatchRequestView;
import com.brivora.shoto.views.listElements.albums.AlbumMatchElement;
import com.brivora.shoto.views.listElements.albums.AlbumMatchTaggedFacesElement;
import com.brivora.shoto.views.listElements.albums.AlbumMatchUntaggedFacesElement;

import java.util.ArrayList;

public class MapViewCardsPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are only view-type ids; gaps in the numbers do not matter as long as each value is
     * distinct.
     */
    private static final int ITEM_VIEW_FACES = 1, ITEM_VIEW_PHOTOS = 2, ITEM_VIEW_TAGGED_FACES = 3,
            ITEM_VIEW_REQUEST_PHOTOS = 5, ITEM_VIEW_FACE_TAG_PERMISSION = 9, ITEM_VIEW_INVITE = 8;

    /**
     * Passed to every card view when it is created; it is 0 until setExtraPadding is called.
     */
    private int padding = 0;

    private ArrayList<MapViewDataModel> mapViewDataModelArrayList;
    private Activity context;
    private CallbackManager callbackManager;

    public MapViewCardsPagerAdapter(Activity context, ArrayList<MapViewDataModel> mapViewDataModelArrayList) {
        this.context = context;
        this.mapViewDataModelArrayList = mapViewDataModelArrayList;
    }

    public ArrayList<MapViewDataModel> getMapViewDataModelArrayList() {
        return mapViewDataModelArrayList;
    }

    public void setExtraPadding(int padding) {
        this.padding = padding;
    }

    @Override
    public int getItemCount() {
        return mapViewDataModelArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, an Album with type 2 gives ITEM_VIEW_FACES, and an Album with any other
        // type gives ITEM_VIEW_PHOTOS. A Notification with type 0 gives ITEM_VIEW_TAGGED_FACES,
        // and any other Notification gives ITEM_VIEW_REQUEST_PHOTOS. A null object or an unknown
        // class falls through to ITEM_VIEW_PHOTOS, and the album null check in binding then skips
        // it.
        Object o = mapViewDataModelArrayList.get(position).getObject();
        int dataType = mapViewDataModelArrayList.get(position).getSuggestionCardType();

        if (o instanceof Album) {
            if (dataType == 2) {
                return ITEM_VIEW_FACES;
            } else {
                return ITEM_VIEW_PHOTOS;
            }
        } else if (o instanceof Notification) {
            if (dataType == 0) {
                return ITEM_VIEW_TAGGED_FACES;
            } else {
                return ITEM_VIEW_REQUEST_PHOTOS;
            }
        } else if (o instanceof FaceTagPermissionCard) {
            return ITEM_VIEW_FACE_TAG_PERMISSION;
        } else if (o instanceof InviteCard) {
            return ITEM_VIEW_INVITE;
        } else {
            return ITEM_VIEW_PHOTOS;
        }
    }

    public View getView(int itemType, ViewGroup parent) {
        RelativeLayout view;
        if (itemType == ITEM_VIEW_REQUEST_PHOTOS) {
            // The callback passes false here and true for face-tag permission cards, so the
            // activity can tell the two card kinds apart.
            view = new AlbumMatchRequestView(notification -> ((SuggestionCardsMapActivity) context).onRequestPhotosAndFaceTagActionTaken(notification, false), parent.getContext(), true, padding);
            ((AlbumMatchRequestView) view).setAnalyticsLabel("MV_CTAonSuggestionCards_Tapped");
        } else if (itemType == ITEM_VIEW_FACE_TAG_PERMISSION) {
            view = new AlbumMatchFaceTagPermissionView(notification -> ((SuggestionCardsMapActivity) context).onRequestPhotosAndFaceTagActionTaken(notification, true), parent.getContext(), true, padding);
        } else if (itemType == ITEM_VIEW_INVITE) {
            // The callback manager may still be null at creation, so it is set again on every
            // bind.
            view = new AlbumMatchInviteCard(parent.getContext(), true, padding);
            ((AlbumMatchInviteCard) view).setCallbackManager(callbackManager);
        } else {
            if (itemType == ITEM_VIEW_FACES) {
                view = new AlbumMatchUntaggedFacesElement(parent.getContext(), true, padding);
            } else if (itemType == ITEM_VIEW_TAGGED_FACES) {
                view = new AlbumMatchTaggedFacesElement(parent.getContext(), true, padding);
            } else {
                view = new AlbumMatchElement(parent.getContext(), true, padding);
            }

            ((AlbumMatchElement) view).setAnalyticsLabel("MV_CTAonSuggestionCards_Tapped");
        }
        // Allows child views to draw outside the card's bounds.
        view.setClipChildren(false);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return view;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = getView(viewType, parent);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView binds a holder only at positions whose type matches the one it was created
        // with, so the casts below line up with getView.
        int itemViewType = getItemViewType(position);
        if (itemViewType == ITEM_VIEW_REQUEST_PHOTOS) {
            AlbumMatchRequestView taggedFaceAlbumView = (AlbumMatchRequestView) holder.itemView;
            Notification data = (Notification) mapViewDataModelArrayList.get(position).getObject();
            if (data != null) {
                taggedFaceAlbumView.setData(data);
            }
        } else if (itemViewType == ITEM_VIEW_TAGGED_FACES) {
            AlbumMatchTaggedFacesElement taggedFaceAlbumView = (AlbumMatchTaggedFacesElement) holder.itemView;
            Notification data = (Notification) mapViewDataModelArrayList.get(position).getObject();
            if (data != null) {
                taggedFaceAlbumView.setData(data);
            }
        } else if (itemViewType == ITEM_VIEW_FACE_TAG_PERMISSION) {
            AlbumMatchFaceTagPermissionView taggedFaceAlbumView = (AlbumMatchFaceTagPermissionView) holder.itemView;
        } else if (itemViewType == ITEM_VIEW_INVITE) {
            AlbumMatchInviteCard albumMatchInviteCard = (AlbumMatchInviteCard) holder.itemView;
            albumMatchInviteCard.setCallbackManager(callbackManager);
            albumMatchInviteCard.setClickAnalytics("Map View");
            if (SocialProfile.isConnectedToFacebook()) {
                albumMatchInviteCard.setupForInvite();
            } else {
                albumMatchInviteCard.setupForBoth();
            }
        } else {
            AlbumMatchElement albumMatchElement = (AlbumMatchElement) holder.itemView;
            Album album = (Album) mapViewDataModelArrayList.get(position).getObject();

            if (album != null) {
                // The view type is passed on, so the element can tell face cards (1) from photo
                // cards (2).
                albumMatchElement.setAlbum(album, itemViewType, false);
                albumMatchElement.setShowNewCardAnimation(false);
                albumMatchElement.startShimmer();
            }
        }
    }

    /**
     * Replaces the list reference without notifying, so the caller has to trigger a refresh
     * afterwards.
     */
    public void setMapViewDataModelArrayList(ArrayList<MapViewDataModel> mapViewDataModelArrayList) {
        this.mapViewDataModelArrayList = mapViewDataModelArrayList;
    }

    public void setCallbackManager(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Shadows the itemView field of RecyclerView.ViewHolder; both fields hold the same view,
         * and onBindViewHolder reads the inherited one.
         */
        View itemView;

        public ViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
        }
    }
}
