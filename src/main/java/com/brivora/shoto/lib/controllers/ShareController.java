/*
 * Holds the choices of one share dialog: the album or trip being shared, the chosen people and
 * assets, and flags such as download permission and whether the share comes from a request.
 * getJson writes this state as ids under a "shareController" key. build reads such a record back,
 * reloading the photos, videos, friends, contacts and album or trip from the local database by id,
 * so the state can outlive the dialog. Subclasses read the fields directly to start their tasks.
 */
package com.brivora.shoto.lib.controllers;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.controllers.gson.ShareControllerGson;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ShareController extends DialogController {

    /**
     * Either an Album or a TripGroupDecorator; getAlbum and getTrip cast it to one or the other.
     */
    AlbumInterface album;
    /**
     * Mixes Friend and Contact models; getJson stores Friend otherId and Contact contactId and
     * skips any other type.
     */
    Set<Model> selectedPeople;
    List<AssetInterface> selectedAssets;
    Boolean canDownload = false;
    boolean selectAllAssets = false;
    boolean isTagShare = false;
    Boolean fromRequest = false;
    Boolean singlePhotoSharing = false;
    Boolean shouldUpload = true;
    Boolean photosOnly = false;
    String cardName = "";
    boolean sharingBack = false;
    private boolean isViewAndShare = false;
    private String notificationId;
    private HashMap<SmartShareSettings, Boolean> settings;

    public ShareController(AlbumInterface subject) {
        this.album = subject;
        // Download permission defaults to the saved user preference; setDownloadable or build can
        // replace it.
        canDownload = PreferencesUtil.getAllowDownloadSetting();
    }

    public HashMap<SmartShareSettings, Boolean> getSmartShareSettings(){
        return settings;
    }

    public void setSmartShareSettings(HashMap<SmartShareSettings, Boolean> s){
        settings = s;
    }

    public boolean getSelectAllAssets() {
        return selectAllAssets;

    }

    public void setSelectAllAssets(boolean selectAllAssets) {
        this.selectAllAssets = selectAllAssets;
    }

    public Set<Model> getSelectedPeople() {
        return selectedPeople;
    }

    public void setSelectedPeople(Set<Model> selectedPeople) {
        this.selectedPeople = selectedPeople;
    }

    public List<AssetInterface> getSelectedAssets() {
        return selectedAssets;
    }

    public void setSelectedAssets(List<AssetInterface> selectedAssets) {
        this.selectedAssets = selectedAssets;
    }

    public AlbumInterface getSubject(){
        return album;
    }

    /**
     * Null when the subject is null or not an Album, since the failed cast's ClassCastException is
     * caught.
     */
    public Album getAlbum() {
        try {
            return (Album) album;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as getAlbum, for TripGroupDecorator subjects.
     */
    public TripGroupDecorator getTrip() {
        try {
            return (TripGroupDecorator) album;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Requires a TripGroupDecorator subject; otherwise getTrip returns null and this call throws
     * NullPointerException.
     */
    public Trip getActualTrip() {
        return getTrip().getTrip();
    }

    public Boolean getDownloadable(){
        return canDownload;
    }

    public void setDownloadable(Boolean canDownload) {
        this.canDownload = canDownload;
    }

    public Boolean getFromRequest() {
        return fromRequest;
    }

    public void setFromRequest(Boolean fromRequest){
        this.fromRequest = fromRequest;
    }

    public Boolean getSinglePhotoSharing() {
        return singlePhotoSharing;
    }

    public void setSinglePhotoSharing(Boolean singlePhotoSharing) {
        this.singlePhotoSharing = singlePhotoSharing;
    }

    public Boolean getPhotoOnly(){
        return photosOnly;
    }

    public void setPhotosOnly(Boolean photosOnly){
        this.photosOnly = photosOnly;
    }

    public Boolean getShouldUpload(){
        return shouldUpload;
    }

    public void setShouldUpload(Boolean shouldUpload) {
        this.shouldUpload = shouldUpload;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public void setTagShare(boolean bool){
        isTagShare = bool;
    }

    public boolean isTagShare(){
        return isTagShare;
    }

    public void setSharingBack(boolean bool){
        sharingBack = bool;
    }

    public boolean isSharingBack(){
        return sharingBack;
    }

    public void setViewAndShare(boolean viewAndShare){
        isViewAndShare = viewAndShare;
    }

    public boolean isViewAndShare(){
        return isViewAndShare;
    }

    public void setNotificationId(String id){
        notificationId = id;
    }

    public String getNotificationId(){
        return notificationId;
    }

    /**
     * Returns this for chaining. The asset and people selections and the subject are only replaced
     * when the record has ids for them; every flag, the card name, the settings and the
     * notification id are always overwritten.
     */
    public ShareController build(ShareControllerGson shareControllerGson) {
        Set<String> selectedAssetIds = shareControllerGson.getSelectedAssetIds();
        if (selectedAssetIds != null && selectedAssetIds.size() > 0) {
            selectedAssets = new ArrayList<>();

            // The ids are joined into a parenthesised list for an SQL IN clause; the same list is
            // run against Photo and Video, so each id matches whichever table holds it.
            String ids = " (" + StringUtil.toCommaSeparatedString(new ArrayList<>(selectedAssetIds)) + ") ";

            List<Photo> photos = new Select().from(Photo.class).where("PhotoId IN " + ids).execute();

            List<Video> videos = new Select().from(Video.class).where("VideoId IN " + ids).execute();

            if (photos != null) {
                selectedAssets.addAll(photos);
            }

            if (videos != null) {
                selectedAssets.addAll(videos);
            }
        }

        Set<String> selectedPeopleId = shareControllerGson.getSelectedPeopleId();
        // Friend and Contact rows are matched on the same id list and merged into a fresh set that
        // replaces any earlier selection.
        if (selectedPeopleId != null) {
            String ids = " (" + StringUtil.toCommaSeparatedString(new ArrayList<>(selectedPeopleId)) + ") ";

            List<Friend> friends = new Select().from(Friend.class).where("OtherId IN " + ids).execute();

            List<Contact> contacts = new Select().from(Contact.class).where("ContactId IN " + ids).execute();

            selectedPeople = new HashSet<>();

            if (friends != null) {
                selectedPeople.addAll(friends);
            }

            if (contacts != null) {
                selectedPeople.addAll(contacts);
            }
        }

        String albumInterfaceId = shareControllerGson.getAlbumInterfaceId();
        if (!TextUtils.isEmpty(albumInterfaceId)) {
            // An id not found as an album is treated as a trip id and wrapped in
            // TripGroupDecorator, so both kinds of subject share AlbumInterface.
            Album album = Album.searchByAlbumId(albumInterfaceId);
            if (album == null) {
                // LOAD TRIP
                Trip trip = Trip.searchById(albumInterfaceId);
                this.album = new TripGroupDecorator(trip);

            } else {
                this.album = album;
            }
        }

        canDownload = shareControllerGson.getCanDownload();
        selectAllAssets = shareControllerGson.getSelectAllAssets();
        isTagShare = shareControllerGson.isTagAndShare();
        isViewAndShare = shareControllerGson.isViewAndShare();

        fromRequest = shareControllerGson.getFromRequest();
        singlePhotoSharing = shareControllerGson.getSinglePhotoSharing();
        shouldUpload = shareControllerGson.getShouldUpload();
        photosOnly = shareControllerGson.getPhotosOnly();
        cardName = shareControllerGson.getCardName();
        sharingBack = shareControllerGson.getSharingBack();

        sharingBack = shareControllerGson.getSharingBack();

        // Settings arrive as a string and are turned back into a map, the reverse of the
        // SmartShareSettings.getString call in getJson.
        settings = SmartShareSettings.getMap(shareControllerGson.getSettings());

        notificationId = shareControllerGson.getNotificationId();

        return this;
    }

    /**
     * Builds the record that build reads back: ids instead of model objects, the subject's target
     * id, and each flag. Missing selections give empty id sets, and a null subject gives a null
     * id.
     */
    public JSONObject getJson() {
        Set<String> assetsIds = new HashSet<>();
        if (selectedAssets != null && !selectedAssets.isEmpty()) {
            for (AssetInterface selectedAsset : selectedAssets) {
                // Ids go into a set, so a repeated asset is stored once.
                assetsIds.add(selectedAsset.getAssetId());
            }
        }

        Set<String> peopleIds = new HashSet<>();
        if (selectedPeople != null && !selectedPeople.isEmpty()) {
            for (Model selectedPerson : selectedPeople) {
                if (selectedPerson instanceof Friend) {
                    Friend friend = (Friend) selectedPerson;
                    peopleIds.add(friend.otherId);

                } else if (selectedPerson instanceof Contact) {
                    Contact contact = (Contact) selectedPerson;
                    peopleIds.add(contact.contactId);
                }
            }
        }

        String albumId = null;
        if (album != null) {
            // This id is what build looks up first as an album, then as a trip.
            albumId = album.getTargetId();
        }

        ShareControllerGson gson = new ShareControllerGson();

        gson.setAlbumInterfaceId(albumId);
        gson.setSelectedAssetIds(assetsIds);
        gson.setSelectedPeopleId(peopleIds);
        gson.setCanDownload(canDownload);
        gson.setSelectAllAssets(getSelectAllAssets());
        gson.setTagAndShare(isTagShare());
        gson.setFromRequest(getFromRequest());
        gson.setSinglePhotoSharing(getSinglePhotoSharing());
        gson.setShouldUpload(getShouldUpload());
        gson.setPhotosOnly(getPhotoOnly());
        gson.setCardName(getCardName());
        gson.setSharingBack(isSharingBack());
        gson.setViewAndShare(isViewAndShare());
        gson.setSettings(SmartShareSettings.getString(settings));
        gson.setNotificationId(getNotificationId());

        // Gson turns the record into a JSON string, which is parsed again so it can be nested as
        // an org.json object under "shareController".
        Gson g = new Gson();
        String targetObjectJson = g.toJson(gson);

        JSONObject shareControllerJson = new JSONObject();
        try {
            shareControllerJson.put("shareController", new JSONObject(targetObjectJson));
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            shareControllerJson = null;
        }

        return shareControllerJson;
    }
}
