/*
 * Holds one row of a notification list. A row is built either from a bare view type and date, or
 * from a Notification, whose constructor maps the kind to an integer view type, picks the action
 * button caption and the album to show, and formats an adapter date. An adapter reads all of this
 * through getters. The invite list, tag-face list, asset count, photo-request flag and divider
 * flag are only filled in later through setters. getScrollingDate derives a feed-style date from
 * the notification's creation time.
 */
package com.brivora.shoto.adapters.lists.data;

import android.text.SpannableString;
import android.util.Log;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.SocialProfile;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.pojo.FeedTagFacesData;
import com.brivora.shoto.pojo.InviteListElementData;

import java.util.ArrayList;

public class NotificationData {
	/**
	 * Integer view type that an adapter switches on; the first constructor sets it directly, the
	 * second derives it from the notification kind.
	 */
	private int type;
	private Notification notification;
	private Friend friend;
	private SpannableString label;
	private String date;
	private boolean forceReset = false;
	ArrayList<InviteListElementData> inviteListElementData;

    ArrayList<FeedTagFacesData> feedTagFacesData;

	/**
	 * Stays the empty string, not null, when the kind sets no caption, so callers can use it
	 * without a null check.
	 */
	private String actionButtonText = "";
	
	private int totalAssetsCount = 0;

	/**
	 * Only the notification constructor sets this; rows built from (type, date) leave it null.
	 */
	private String dateForAdapter;

    /**
     * Starts as the notification's own album; the tripInvite, userProfile and feedPost branches
     * replace it.
     */
    Album album;

	/**
	 * Taken from the runtime class, so a subclass logs under its own name.
	 */
	String TAG = this.getClass().getSimpleName();

	//Requesting photos
	private boolean requestingPhotos = false;

	private boolean removeTopDivider = false;
	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notif) {
		notification = notif;
	}
	
	public Friend getFriend() {
		return friend;
	}

	public void setFriend(Friend friend) {
		this.friend = friend;
	}

	public SpannableString getLabel() {
		return label;
	}

	public void setLabel(SpannableString label) {
		this.label = label;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}

	public boolean isForceReset() {
		return forceReset;
	}

	public void setForceReset(boolean forceReset) {
		this.forceReset = forceReset;
	}
	
	/**
	 * Builds a row with no notification: label, friend, album and dateForAdapter stay null, and
	 * getScrollingDate returns "".
	 */
	public NotificationData(int type, String date){
		this.type = type;
		this.date = date;
		forceReset = false;
	}

	/**
	 * The kind checks below run in order and the first match wins, so where two branches test the
	 * same kind only the earlier one ever takes effect.
	 */
	public NotificationData(Notification notif, Friend friend, SpannableString label){
		Log.d(TAG, "NotificationData kind = " + notif.kind);
		this.notification = notif;
		this.friend = friend;
		this.label = label;
        this.album = notif.getAlbum();
		// view type of this row, picked from the notification kind
		int mType = 37;
		if (notif != null) {
			// Uses the localized "today" string when lastUpdated is null or empty; otherwise the
			// timestamp is parsed and reformatted as day, short month and two-digit year.
			dateForAdapter = Util.getString(R.string.today);
			if (notif.lastUpdated != null && !notif.lastUpdated.isEmpty()) {
				dateForAdapter = TimeUtil.formatDate(TimeUtil.stringToDate(notif.lastUpdated), "dd MMM, yy");
			}

			if(notif.kind(States.notificationType.journal) || notif.kind(States.notificationType.friendJournalCard)){
				mType = 5;
			}else if(notif.kind(States.notificationType.photosAdded) || notif.kind(States.notificationType.albumInvite)){
				// Notifications with hidden photos get type 46 with a Share caption; all others
				// get 47 with View.
				if(notif.hasHiddenPhotos()){
					actionButtonText = Util.getString(R.string.share);
					mType = 46;
				}else{
					actionButtonText = Util.getString(R.string.view);
					mType = 47;
				}
			}
			else if(notif.kind(States.notificationType.swappable_journal)){
				mType = 6;
			}else if(notif.kind(States.notificationType.photoLike)){
				mType = 7;
			}else if (notif.kind(States.notificationType.photoComment)){
				mType = 8;
			}else if (notif.kind(States.notificationType.askGDrivePermission)){
				mType = 9;
			}else if (notif.kind(States.notificationType.askDropboxPermission)){
				mType = 10;
			}else if (notif.kind(States.notificationType.enable_backup)){
				mType = 11;
			}else if(notif.kind(States.notificationType.friendJoined)){
				mType = 13;
			}else if(notif.kind(States.notificationType.envelopeCreated)){
				// envelopeCreated and envelopeJoined share type 15 and differ only in caption,
				// Invite versus Submit.
				mType = 15;
				actionButtonText = Util.getString(R.string.invite);
			}else if(notif.kind(States.notificationType.envelopeJoined) || notif.kind(States.notificationType.envelopeStarted)){
				mType = 15;
				actionButtonText = Util.getString(R.string.submit);
			}else if(notif.kind(States.notificationType.envelopeFirstPhoto) || notif.kind(States.notificationType.envelopePhotosAdded)
					|| notif.kind(States.notificationType.envelopeStarted) || notif.kind(States.notificationType.envelopeEnded)){
				mType = 16;
				// envelopeFirstPhoto matches neither inner test, so its caption stays "".
				if(notif.kind(States.notificationType.envelopeEnded) || notif.kind(States.notificationType.envelopePhotosAdded)){
					actionButtonText = Util.getString(R.string.view);
				} else if(notif.kind(States.notificationType.envelopeStarted)) {
					actionButtonText = Util.getString(R.string.submit);
				}
			}else if(notif.kind(States.notificationType.photosMemory)){
				mType = 17;
			}else if(notif.kind(States.notificationType.friendJoinedInvite)){
				mType = 18;
			}else if(notif.kind(States.notificationType.friendJoinedEnvelope)){
                mType = 21;
            }else if(notif.kind(States.notificationType.openEnvelope)){
				mType = 22;
			}else if(notif.kind(States.notificationType.friendInvitedEnvelope)){
				mType = 23;
			}
			else if(notif.kind(States.notificationType.friendTravelling)){
				actionButtonText = Util.getString(R.string.request);
				// The caption flips to Requested once the action is complete; the type is 49 in
				// both cases.
				if(notif.isActionComplete()){
					actionButtonText = Util.getString(R.string.requested);
				}
				mType = 49;
			}
			else if(notif.kind(States.notificationType.peekCardRequest)){
				actionButtonText = Util.getString(R.string.share);
				// Type 27 is shared by peekCardRequest, friendTravellingRequested and tripInvite,
				// which differ only by caption.
				mType = 27;
			}
			else if(notif.kind(States.notificationType.userBday)){
				actionButtonText = Util.getString(R.string.create);
				mType = 28;
			}else if(notif.kind(States.notificationType.startSharing)){
				mType = 32;
			}else if(notif.kind(States.notificationType.photosRequest)){
                if(notif.targetType(States.targetType.share) || notif.targetType(States.targetType.trip)){
                    // keeps the default type
                } else{
                    mType = 39;
                }
			}else if(notif.kind(States.notificationType.swapCompleteLocal)){
                mType = 33;
            }else if(notif.kind(States.notificationType.genericCard)) {
				// A generic card without an image falls back to the plain type 1.
				if(notif.isHasGenericImage()){
					mType = 34;
				}else {
					mType = 1;
				}
			}else if(notif.kind(States.notificationType.albumChange) || notif.kind(States.notificationType.discoverRealtime)){
                mType = 39;
            } else if(notif.kind(States.notificationType.FBLocal)) {
				// The Facebook connection is checked at construction, so a row built before
				// connecting keeps type 20 until it is rebuilt.
				if(SocialProfile.isConnectedToFacebook()){
					mType = 19;
				}else {
					mType = 20;
				}
			}else if(notif.kind(States.notificationType.appRatingLocal)){
				mType = 12;
			}
			else if(notif.kind(States.notificationType.requestPhotos)){
				mType = 38;
			}else if(notif.kind(States.notificationType.friendTravellingRequested)) {
				mType = 27;
				actionButtonText = Util.getString(R.string.view);
			} else if(notif.kind(States.notificationType.autoHiddenPhotosLocal)){
				mType = 42;
			}else if(notif.kind(States.notificationType.tripInvite)){
				mType = 27;
				actionButtonText = Util.getString(R.string.view);
                Trip t = notif.getTrip();
                // The album becomes the one found by the trip's first album id; a trip with no
                // album ids leaves the notification's own album in place.
                if(t.getAlbumIds() != null && t.getAlbumIds().iterator().hasNext()){
                    album = Album.searchByAlbumId(t.getAlbumIds().iterator().next());
                }
			}else if(notif.kind(States.notificationType.inAppAction) && notif.targetType(States.targetType.delta)) {
				mType = 45;
			}else if(notif.hasSinglePhoto()){
				mType = 2;
			}else if(notif.hasPhotos()){
				mType = 3;
			} else if(notif.kind(States.notificationType.userProfile)) {
                mType = 43;
				// userProfile and feedPost take the album from the first cover asset; get(0) on an
				// empty list throws.
				AssetInterface asset = notif.getCoverAssets().get(0);
				album = asset.getAlbum();
            } else if(notif.kind(States.notificationType.feedPost)) {
                mType = 56;
                AssetInterface asset = notif.getCoverAssets().get(0);
                album = asset.getAlbum();
            }
			else if(notif.kind(States.notificationType.firstPhotosShared)){
				mType = 57;
				actionButtonText = Util.getString(R.string.view);
			}else if(notif.kind(States.notificationType.firstPhotosReceived)){
				mType = 50;
				actionButtonText = Util.getString(R.string.view);
			}else if(notif.kind(States.notificationType.tripMilestone)){
				mType = 51;
				actionButtonText = Util.getString(R.string.view);
			}else if(notif.kind(States.notificationType.tagMilestone)){
				mType = 52;
				actionButtonText = Util.getString(R.string.tag);
			}else if(notif.kind(States.notificationType.inviteMilestone)){
				actionButtonText = Util.getString(R.string.invite);
				mType = 53;
			}else{
				// Unrecognized kinds get the plain type 1 and no caption.
				mType = 1;
			}
		}else{
			mType = 1;
		}
		this.type =  mType;    	
		forceReset = false; 	
	}

	/**
	 * Returns "" for rows without a notification and for the four local prompt kinds (app rating,
	 * enable backup, Dropbox and Google Drive permission), so those rows show no date. Any other
	 * row gets its createdAt formatted for the feed.
	 */
	public String getScrollingDate(){
		String dateStr = "";
		if(notification != null) {
			String kind = notification.kind;
			if (kind.equals(States.notificationType.appRatingLocal.value()) ||
					kind.equals(States.notificationType.enable_backup.value()) ||
					kind.equals(States.notificationType.askDropboxPermission.value()) ||
					kind.equals(States.notificationType.askGDrivePermission.value())) {
                return "";
			}

            dateStr = TimeUtil.formatDateForFeed(notification.createdAt);
        }
		return dateStr;
	}

	public String getActionButtonText() {
		return actionButtonText;
	}

	public void setActionButtonText(String text) {
		this.actionButtonText = text;
	}

	public ArrayList<InviteListElementData> getInviteListElementData() {
		return inviteListElementData;
	}

	public void setInviteListElementData(ArrayList<InviteListElementData> inviteListElementData) {
		this.inviteListElementData = inviteListElementData;
	}

    public ArrayList<FeedTagFacesData> getFeedTagFacesData() {
        return feedTagFacesData;
    }

    public void setFeedTagFacesData(ArrayList<FeedTagFacesData> feedTagFacesData) {
        this.feedTagFacesData = feedTagFacesData;
    }
    public Album getAlbum(){
        return album;
    }

	public int getTotalAssetsCount() {
		return totalAssetsCount;
	}

	public void setTotalAssetsCount(int totalAssetsCount) {
		this.totalAssetsCount = totalAssetsCount;
	}

	public String getDateForAdapter() {
		return dateForAdapter;
	}

	public boolean isRequestingPhotos() {
		return requestingPhotos;
	}

	public void setRequestingPhotos(boolean isPhotoReq) {
		this.requestingPhotos = isPhotoReq;
	}

	public boolean isRemoveTopDivider() {
		return removeTopDivider;
	}

	public void setRemoveTopDivider(boolean removeTopDivider) {
		this.removeTopDivider = removeTopDivider;
	}
}
