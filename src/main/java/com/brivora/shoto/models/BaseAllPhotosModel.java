/*
 * Holds the state of one photo-list screen as plain fields with getters and setters, and runs no
 * logic of its own. Flags start at fixed defaults: every one is false except showReceived, which
 * starts true. The data and context fields (friend, album, trip, envelope, share maps, asset list)
 * stay null until a setter assigns them. Views are held through WeakReference, so the model does
 * not keep them alive and callers must check get() for null. Getters return the stored objects
 * themselves, so any change made through a returned list or map changes this model's state.
 */
package com.brivora.shoto.models;

import android.view.MenuItem;
import android.view.View;

import com.google.android.material.appbar.AppBarLayout;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class BaseAllPhotosModel {

	/**
	 * Package-private, so classes in this package can read and write these fields directly,
	 * without going through the setters.
	 */
	Friend friend;
	Album album;
	int currentFilterType;

	/**
	 * These flags are boxed Boolean, so a setter can store null and the matching getter returns
	 * it; unboxing that value in a condition throws NullPointerException.
	 */
	protected Boolean hiddenAlbum = false;
	protected Boolean markedRead = false;
	protected Boolean fromNotification = false;
	protected Boolean showShare = false;

	protected Boolean showRequest = false;

	/**
	 * Kept apart from showShareDialog: setShareDialogShown writes only this field and never
	 * changes showShareDialog.
	 */
	protected Boolean isShareDialogShown = false;
	protected Boolean showShareDialog = false;

	protected Boolean disableSharing = false;
	protected Boolean showContributorTab = false;

	protected Boolean deeplinkShare = false;
	protected Boolean deeplinkRequest = false;
	/**
	 * Primitive flags, unlike the boxed ones above, cannot hold null; showReceived is the only
	 * flag whose default is true.
	 */
	boolean shouldShowMatchedUsers=false;
	boolean showReceived = true;
    /**
     * The only collection created at construction, so getReceivedMap returns a non-null map until
     * setReceivedMap stores another value, which may be null.
     */
    HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();

	/**
	 * Plain strong references, unlike the WeakReference views below, so the menu view and item
	 * stay reachable for as long as this model is.
	 */
	private View wallpaperMenu;
	private MenuItem favouriteMenu;

	/**
	 * The setters take the WeakReference itself rather than a view, so the caller builds it and
	 * decides what it wraps; get() returns null once the view has been collected.
	 */
	WeakReference<View> centeredLoadingScreen;
	WeakReference<View> filteredLoadingScreen;
	/**
	 * Null until set; the getter hands out this same instance, so entries added through it are
	 * seen by every other reader of the model.
	 */
	HashArrayList<String, Share> friendsShareHash;
	Map<String, Share> requestedFriendsShareHash;
	/**
	 * The setter stores the caller's list as given, so later changes the caller makes to that list
	 * show up here as well.
	 */
	List<AssetInterface> assetsData;
	WeakReference<AppBarLayout> appBar;
	Envelope envelope;
	Trip trip;
	TripGroupDecorator decorator;
	Friend requestedFriend;
	String requestedUserId;



	public String getRequestedUserId() {
		return requestedUserId;
	}

	public void setRequestedUserId(String requestedUserId) {
		this.requestedUserId = requestedUserId;
	}

	public Friend getRequestedFriend() {
		return requestedFriend;
	}

	public void setRequestedFriend(Friend requestedFriend) {
		this.requestedFriend = requestedFriend;
	}

	public TripGroupDecorator getDecorator() {
		return decorator;
	}

	public void setDecorator(TripGroupDecorator decorator) {
		this.decorator = decorator;
	}

	public Trip getTrip() {
		return trip;
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	public void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}

	public WeakReference<AppBarLayout> getAppBar() {
		return appBar;
	}

	public void setAppBar(WeakReference<AppBarLayout> appBar) {
		this.appBar = appBar;
	}

	public Map<String, Share> getRequestedFriendsShareHash() {
		return requestedFriendsShareHash;
	}

	public void setRequestedFriendsShareHash(Map<String, Share> requestedFriendsShareHash) {
		this.requestedFriendsShareHash = requestedFriendsShareHash;
	}

	public HashArrayList<String, Share> getFriendsShareHash() {
		return friendsShareHash;
	}

	public void setFriendsShareHash(HashArrayList<String, Share> friendsShareHash) {
		this.friendsShareHash = friendsShareHash;
	}

	public List<AssetInterface> getAssetsData() {
		return assetsData;
	}

	public void setAssetsData(List<AssetInterface> assetsData) {
		this.assetsData = assetsData;
	}

	public WeakReference<View> getCenteredLoadingScreen() {
		return centeredLoadingScreen;
	}

	public void setCenteredLoadingScreen(WeakReference<View> centeredLoadingScreen) {
		this.centeredLoadingScreen = centeredLoadingScreen;
	}

	public WeakReference<View> getFilteredLoadingScreen() {
		return filteredLoadingScreen;
	}

	public void setFilteredLoadingScreen(WeakReference<View> filteredLoadingScreen) {
		this.filteredLoadingScreen = filteredLoadingScreen;
	}

	public Album getAlbum() {
		return album;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}

	public Friend getFriend() {
		return friend;
	}

	public void setFriend(Friend friend) {
		this.friend = friend;
	}

	public int getCurrentFilterType() {
		return currentFilterType;
	}

	public void setCurrentFilterType(int currentFilterType) {
		this.currentFilterType = currentFilterType;
	}

	public Boolean getHiddenAlbum() {
		return hiddenAlbum;
	}

	public void setHiddenAlbum(Boolean hiddenAlbum) {
		this.hiddenAlbum = hiddenAlbum;
	}

	public Boolean getMarkedRead() {
		return markedRead;
	}

	public void setMarkedRead(Boolean markedRead) {
		this.markedRead = markedRead;
	}

	public Boolean getFromNotification() { return fromNotification; }

	public void setFromNotification(Boolean fromNotification) {
		this.fromNotification = fromNotification;
	}

	public Boolean getShowShare() {
		return showShare;
	}

	public void setShowShare(Boolean showShare) {
		this.showShare = showShare;
	}

	public Boolean getShowRequest() {
		return showRequest;
	}

	public void setShowRequest(Boolean showRequest) {
		this.showRequest = showRequest;
	}

	public Boolean getShareDialogShown() {
		return isShareDialogShown;
	}

	public void setShareDialogShown(Boolean shareDialogShown) {
		isShareDialogShown = shareDialogShown;
	}

	public Boolean getShowShareDialog() {
		return showShareDialog;
	}

	public void setShowShareDialog(Boolean showShareDialog) {
		this.showShareDialog = showShareDialog;
	}

	public Boolean getDisableSharing() {
		return disableSharing;
	}

	public void setDisableSharing(Boolean disableSharing) {
		this.disableSharing = disableSharing;
	}

	public Boolean getShowContributorTab() {
		return showContributorTab;
	}

	public void setShowContributorTab(Boolean showContributorTab) {
		this.showContributorTab = showContributorTab;
	}

	public Boolean getDeeplinkShare() {
		return deeplinkShare;
	}

	public void setDeeplinkShare(Boolean deeplinkShare) { this.deeplinkShare = deeplinkShare; }


	public Boolean getDeeplinkRequest() { return deeplinkRequest; }

	public void setDeeplinkRequest(Boolean deeplinkRequest) { this.deeplinkRequest = deeplinkRequest; }

	public boolean isShouldShowMatchedUsers() {
		return shouldShowMatchedUsers;
	}

	public void setShouldShowMatchedUsers(boolean shouldShowMatchedUsers) {
		this.shouldShowMatchedUsers = shouldShowMatchedUsers;
	}

	public boolean getShowReceived(){
		return showReceived;
	}

	public void setShowReceived(boolean showReceived){
		this.showReceived = showReceived;
	}

	/**
	 * Exposes sharedAlbumIdToFriendIdsHash under the received name; outside this package, this
	 * getter and setter pair is the only way to reach the field.
	 */
	public HashArrayList<String, String> getReceivedMap(){
	    return sharedAlbumIdToFriendIdsHash;
    }

    public void setReceivedMap(HashArrayList<String, String> sharedAlbumIdToFriendIdsHash){
	    this.sharedAlbumIdToFriendIdsHash = sharedAlbumIdToFriendIdsHash;
    }

    public void setWallpaperMenu(View wallpaperMenu){
	    this.wallpaperMenu = wallpaperMenu;
    }

    public View getWallpaperMenu() {
	    return wallpaperMenu;
    }

    public void setFavouriteMenu(MenuItem favouriteMenu){
	    this.favouriteMenu = favouriteMenu;
    }

    public MenuItem getFavouriteMenu() {
	    return favouriteMenu;
    }
}
