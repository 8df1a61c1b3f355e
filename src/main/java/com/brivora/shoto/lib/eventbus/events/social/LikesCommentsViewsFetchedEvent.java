/*
 * Event bundling liked friends, photo comments and a string-keyed map of friends, all supplied
 * together by the constructor and exposed through getters.
 */
package com.brivora.shoto.lib.eventbus.events.social;

import com.brivora.shoto.lib.eventbus.events.Event;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.PhotoComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LikesCommentsViewsFetchedEvent extends Event {
	/**
	 * These empty defaults are always overwritten by the only constructor, so a null argument
	 * makes the matching getter return null.
	 */
	List<Friend> likedFriends = new ArrayList<>();
	List<PhotoComment> photoComments = new ArrayList<>();
	/**
	 * Returned by reference from getFriendHash, so changes a subscriber makes are seen by every
	 * other holder of the map.
	 */
	HashMap<String,Friend> friendHash = new HashMap<>();

	public LikesCommentsViewsFetchedEvent(List<Friend> likedFriends, List<PhotoComment> photoComments, HashMap<String, Friend> friendHash) {
		this.likedFriends = likedFriends;
		this.photoComments = photoComments;
		this.friendHash = friendHash;
	}

	public List<Friend> getLikedFriends() {
		return likedFriends;
	}

	public List<PhotoComment> getPhotoComments() {
		return photoComments;
	}

	public HashMap<String, Friend> getFriendHash() {
		return friendHash;
	}
}
