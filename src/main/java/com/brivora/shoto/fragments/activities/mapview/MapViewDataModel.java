package com.brivora.shoto.fragments.activities.mapview;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * One suggestion card on the map: its Album or Notification, where it sits, and the friends it
 * is about. Cards at the same place are grouped under a parent card, which keeps the others in
 * its near-by list.
 */
public class MapViewDataModel implements ClusterItem {

    private final int id;
    private LatLng latLng;
    private final Object object;
    private final List<Friend> friendList;
    private final boolean forEmptyLocation;
    private int suggestionCardType;
    private String name;
    private String location;
    private String badgeCountText;
    private String tooltipWindowText;
    private List<Face> faceList;
    private MapViewDataModel parentModel;
    private List<MapViewDataModel> mapViewDataModelList;

    public MapViewDataModel(int id, LatLng latLng, Object object, List<Friend> friendList, boolean forEmptyLocation) {
        this.id = id;
        this.latLng = latLng;
        this.object = object;
        this.friendList = friendList;
        this.forEmptyLocation = forEmptyLocation;
    }

    public int getId() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public Object getObject() {
        return object;
    }

    public List<Friend> getFriendList() {
        return friendList;
    }

    public boolean isForEmptyLocation() {
        return forEmptyLocation;
    }

    public int getSuggestionCardType() {
        return suggestionCardType;
    }

    public void setSuggestionCardType(int suggestionCardType) {
        this.suggestionCardType = suggestionCardType;
    }

    /**
     * Name and place written on the card's map thumbnail.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBadgeCountText() {
        return badgeCountText;
    }

    public void setBadgeCountText(String badgeCountText) {
        this.badgeCountText = badgeCountText;
    }

    public String getTooltipWindowText() {
        return tooltipWindowText;
    }

    public void setTooltipWindowText(String tooltipWindowText) {
        this.tooltipWindowText = tooltipWindowText;
    }

    public List<Face> getFaceList() {
        return faceList;
    }

    public void setFaceList(List<Face> faceList) {
        this.faceList = faceList;
    }

    public MapViewDataModel getParentModel() {
        return parentModel;
    }

    public void setParentModel(MapViewDataModel parentModel) {
        this.parentModel = parentModel;
    }

    /**
     * The cards grouped under this one; null until one is added.
     */
    public List<MapViewDataModel> getMapViewDataModelList() {
        return mapViewDataModelList;
    }

    public void addNearByModelItem(MapViewDataModel model) {
        if (mapViewDataModelList == null) {
            mapViewDataModelList = new ArrayList<>();
        }
        mapViewDataModelList.add(model);
    }

    public void addNearByModelList(List<MapViewDataModel> models) {
        if (mapViewDataModelList == null) {
            mapViewDataModelList = new ArrayList<>();
        }
        mapViewDataModelList.addAll(models);
    }

    @Override
    public LatLng getPosition() {
        return latLng;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
