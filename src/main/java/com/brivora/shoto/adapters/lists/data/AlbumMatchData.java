/*
 * Builds the album-match card data from the local ActiveAndroid database and hands it to a
 * registered callback. getData first checks the trip cache and shouldRefresh, then executeTask
 * runs a background task. That task reads the user's active albums, recommended shares with active
 * friends, face-tagged, faces-found and photo-request notifications, and sorts them into card
 * lists. On completion it may post a StopAlbumMatchLoaderEvent and then passes the lists to the
 * callback. The callback, the date range and the event flag are shared instance state and must be
 * set before getData is called.
 */
package com.brivora.shoto.adapters.lists.data;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.interfaces.AlbumMatchDataActivityCallback;
import com.brivora.shoto.interfaces.AlbumMatchDataCallback;
import com.brivora.shoto.interfaces.AlbumMatchDataFragmentCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.StopAlbumMatchLoaderEvent;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotosRequest;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.threads.queues.executors.TimelineExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Callers set the callback, optionally setDateRange and skipSendingEvents, then call getData,
 * which may return a running task or null.
 */
public class AlbumMatchData extends Data {

	/**
	 * May be null; every delivery path checks for null, and handleOnPost also uses its runtime
	 * type to tag which screen an event came from.
	 */
	AlbumMatchDataCallback callback;
	/**
	 * Upper bound on noActionAlbums, which mixes albums and notifications; each add checks the
	 * size first, so the list never exceeds 4 entries in total.
	 */
	final int NO_OF_CARDS_TO_SHOW = 4;
	/**
	 * Both must be non-empty for any date filter to apply; notifications must fall strictly
	 * between them, while albums are limited only by endedAt.
	 */
	private String startedAt, endedAt;
	/**
	 * Starts false, so no loader events are posted until skipSendingEvents(true) is called.
	 */
	private boolean shouldSendEvents = false;

	/**
	 * Only the tagged, filtered, faces and face-match lists decide emptiness, so noActionAlbums,
	 * newAlbums and shareableFaceAlbumIds alone never trigger onDataSet.
	 */
	protected void setAdapterData(List<Model> noActionAlbums, List<Model> newAlbums, List<Notification> taggedNotifications, List<Album> filteredAlbums, List<Album> facesAlbums, List<Notification> faceMatches, List<String> shareableFaceAlbumIds){
		if(callback!=null){
			if(taggedNotifications.isEmpty() && filteredAlbums.isEmpty() && facesAlbums.isEmpty() && faceMatches.isEmpty())
				callback.onEmptyDataSet();
			else
				callback.onDataSet(noActionAlbums, newAlbums, taggedNotifications, filteredAlbums, facesAlbums, faceMatches, shareableFaceAlbumIds);
		}
	}

	/**
	 * Replaces any earlier callback; passing null stops delivery of results.
	 */
	public void setCallback(AlbumMatchDataCallback callback){
		this.callback = callback;
	}

	/**
	 * Returns null for a null album without touching the cache; callers treat a null trip as an
	 * album handled on its own rather than as part of a group.
	 */
	protected Trip getTrip(Album album){
		if(album == null) return null;
		return GlobalCache.getInstance().getTripForAlbum(album.albumId);
	}

	/**
	 * Has three outcomes: a started task when trips are cached and a refresh is due,
	 * onRefreshAwaited when trips are cached but no refresh is due, or a trip refresh request when
	 * trips are not yet cached.
	 */
	@Override
	public VoidTask getData(Executor executor) {
		if(GlobalCache.getInstance().hasFetchedTripData()){
			if(shouldRefresh()) {
				// executeTask only schedules the background work, so the fetching flag is cleared
				// as soon as the task is queued, not when it finishes.
				setCurrentlyFetching(true);
				VoidTask task = executeTask(executor);
				setCurrentlyFetching(false);
				return task;
			}
			else{
				// No task is started here; the callback is told to wait for the next refresh.
				if(callback!=null)
					callback.onRefreshAwaited();
			}
		}
		else
			GlobalCache.getInstance().refreshTrips();
		// The awaited-refresh and trip-loading paths both return null, so callers must allow for a
		// missing task.
		return null;
	}

	/**
	 * Starts the background computation on the given executor, or on TimelineExecutor when it is
	 * null, and returns the task right away. Results reach the callback only in onPostExecute.
	 */
	public VoidTask executeTask(Executor executor){
		VoidTask task = new VoidTask(){

			// The following fields are filled in doInBackground and handed to handleOnPost and
			// setAdapterData in onPostExecute.
			List<Model> noActionAlbums = new ArrayList<>();
			List<Model> newAlbums = new ArrayList<>();
			// The set removes duplicates among albums and notifications marked new; its contents
			// are copied into newAlbums at the end, so newAlbums carries no particular order.
			Set<Model> newAlbumsSet = new HashSet<>();
			List<Album> filteredAlbums = new ArrayList<>();
			List<Album> facesAlbums = new ArrayList<>();
			List<Notification> faceMatches = new ArrayList<>();
			List<String> shareableFaceAlbumIds = new ArrayList<>();
			// Remains null until doInBackground assigns the query result.
			List<Notification> taggedFacesNotifications;
			boolean photosRemainingToProcess = false;

			@Override
			protected Void doInBackground(Void... params) {

				// Shares whose other party is not in this list are dropped below.
				List<String> onAndOffFriendIds = Friend.getAllActiveFriendIds();
				List<String> journalNotifications;

				String notificationDateConstraint = "", albumDateConstraint = "";
				// Example: startedAt A and endedAt B give " CreatedAt > 'A' AND CreatedAt < 'B'
				// AND ". The trailing AND needs a following predicate, and every use appends one.
				// sqlEscapeString adds the quotes.
				if(!TextUtils.isEmpty(startedAt) && !TextUtils.isEmpty(endedAt)) {
					notificationDateConstraint = " CreatedAt > " + DatabaseUtils.sqlEscapeString(startedAt) + " AND CreatedAt < " + DatabaseUtils.sqlEscapeString(endedAt) + " AND ";
					albumDateConstraint = " CreatedAt < " + DatabaseUtils.sqlEscapeString(endedAt) + " AND ";
				}

				String journalNotificationsConstraint = notificationDateConstraint + " Type = 'activity' AND Kind = '" + States.notificationType.swappable_journal.value() + "'";
				// Distinct album ids that have swappable-journal activity notifications; later
				// used to decide hasGroupJournals.
				journalNotifications = ModelUtil.search(Notification.class, "DISTINCT TargetId", journalNotificationsConstraint, new String[]{});
				// Active photo ids from all users; used to narrow tagged photo ids and face-group
				// photo ids.
				List<String> photoIdsWithActiveStatus = ModelUtil.search(Photo.class, "DISTINCT PhotoId", "Status = 'active'", new String[]{});

				// Selects active, non-invited albums in which the current user has at least one
				// active photo or video.
				String constraint = albumDateConstraint + " Status = 'active' AND (Invited IS NULL OR Invited = 0)" +
						" AND ((EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Status = 'active' AND Photo.UserId = '" + Constants.user_id() + "'))" +
						" OR (EXISTS (SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Status = 'active' AND Video.UserId = '" + Constants.user_id() + "')))";
				List<Album> albums = new Select().from(Album.class)
						.where(constraint)
						.execute();
				// The map is used only for its key set, which limits the share and tag queries to
				// these albums.
				Map<String, Album> albumMap = new HashMap<>();
				for(Album album : albums){
					albumMap.put(album.albumId, album);
				}
				// Recommended shares for the selected albums, grouped per album below; only shares
				// with friends from onAndOffFriendIds are kept.
				List<Share> recommendedShares = ModelUtil.searchIn(Share.class, "AlbumId", "CreatedStatus = 'recommended'", new ModelUtil.ParamsList(albumMap.keySet()));
				HashArrayList<String, Share> sharesByAlbumIds = new HashArrayList<>();
				for(Share share : recommendedShares){
					if(onAndOffFriendIds.contains(share.otherId)){
						sharesByAlbumIds.put(share.albumId, share);
					}
				}

				String constraintForTaggedPhotos = "";
				if(!TextUtils.isEmpty(notificationDateConstraint))
					constraintForTaggedPhotos = notificationDateConstraint;

				// Face-tagged notifications created by other users that target the selected
				// albums, optionally limited to the date range.
				constraintForTaggedPhotos +=  " Kind = '" + States.notificationType.face_tagged_photos.value() + "' AND SubjectId != '" + Constants.user_id() + "'";
				taggedFacesNotifications = ModelUtil.searchIn(Notification.class, "TargetId", constraintForTaggedPhotos, new ModelUtil.ParamsList(albumMap.keySet()));
				// Sorts newest first, so when one album and subject pair has several
				// notifications, the newest one survives the duplicate check below.
				Collections.sort(taggedFacesNotifications, new Comparator<Notification>() {
					@Override
					public int compare(Notification lhs, Notification rhs) {
						return rhs.createdAt.compareTo(lhs.createdAt);
					}
				});
				Set<String> taggedAlbumIds = new HashSet<>();
				Set<String> targetAndSubjectIds = new HashSet<>();
				HashArrayList<String, Notification> taggedNotificationByAlbum = new HashArrayList<>();
				List<Notification> listAfterRemoval = new ArrayList<>();

				// A notification is dropped when its album and subject pair is a duplicate, when
				// any share on the album has recommended items, when its tagged photos already
				// appear in an active share with that subject, or when none of its tagged photos
				// is active.
				for(Notification taggedNotification:taggedFacesNotifications){
					List<Share> shares = sharesByAlbumIds.get(taggedNotification.targetId);
					Set<String> taggedPhotoIds = JsonUtil.toSet(taggedNotification.getItems());
					taggedPhotoIds.retainAll(photoIdsWithActiveStatus);
					// Set.add returns false for a repeated pair. For example, two notifications
					// for album X and subject S give true and then false, so only the newer one is
					// kept.
					boolean addToList = targetAndSubjectIds.add(taggedNotification.targetId + "_" + taggedNotification.subjectId);
					boolean photosSharedWithFriend = false;
					if(shares!=null){
						for(Share share : shares){
							// A single share with recommended photos or videos suppresses the
							// notification whatever the other shares contain, so the loop stops
							// there.
							if(share.getRecommendedPhotosCount() + share.getRecommendedVideosCount()>0){
								photosSharedWithFriend = false;
								addToList = false;
								break;
							}
							if(share.active()){
								// A match only counts when the active share is with the tagged
								// subject and shares at least one of the still-active tagged
								// photos.
								if(share.otherId.equals(taggedNotification.subjectId)) {
									Set<String> taggedPhotoIdsInShare = share.getPhotoIdSet();
									taggedPhotoIdsInShare.retainAll(taggedPhotoIds);
									if(taggedPhotoIdsInShare.size()>0) {
										photosSharedWithFriend = true;
										break;
									}
								}
							}
						}
					}
					if(!addToList || photosSharedWithFriend || taggedPhotoIds.size()<=0)
						listAfterRemoval.add(taggedNotification);
					else {
						// Kept notifications record their album for the taggedFaces check and are
						// grouped per album for the card step.
						taggedAlbumIds.add(taggedNotification.targetId);
						taggedNotificationByAlbum.put(taggedNotification.targetId, taggedNotification);
					}
				}
				// Removal runs after the loop because removing from taggedFacesNotifications while
				// iterating it would throw ConcurrentModificationException.
				taggedFacesNotifications.removeAll(listAfterRemoval);

				// Album ids already handled in this pass; once a trip is handled, all of its
				// albums are skipped, so each trip yields at most one result.
				List<String> addedGroupAlbums = new ArrayList<>();
				// Timestamps are compared with this value as plain strings, so they must share a
				// format that sorts by time.
				String lastViewedStr = PreferencesUtil.getAMCardsLastShownTime();

				// Walks the albums in reverse query order.
				for(int i = albums.size()-1; i>=0; i--){
					Album album = albums.get(i);
					List<Share> findersAndRequestedShares = null;
					if(!addedGroupAlbums.contains(album.albumId) && !album.invited()) {
						// An album in a trip collects the friend shares of every album in that
						// trip; a standalone album uses only its own shares.
						Trip trip = getTrip(album);
						if (trip == null)
							findersAndRequestedShares = sharesByAlbumIds.get(album.albumId);
						else if (trip != null) {
							findersAndRequestedShares = new ArrayList<>();
							for (String albumId : trip.getAlbumIds()) {
								List<Share> shares = sharesByAlbumIds.get(albumId);
								if (shares != null)
									findersAndRequestedShares.addAll(shares);
							}
						}
						if (findersAndRequestedShares == null)
							findersAndRequestedShares = new ArrayList<>();
						Boolean taggedFaces = false, newAlbumForTaggedFaces = false;
						Boolean recommendedMatches = false, newAlbum = true;

						// Any requested share makes the album not new. Recommended items set
						// recommendedMatches; otherwise taggedFaces is set when the album has kept
						// tagged notifications. A share created after the last view marks the
						// album new.
						for (Share share : findersAndRequestedShares) {
							if (share.requested())
								newAlbum = false;
							if (share.getRecommendedPhotosCount() + share.getRecommendedVideosCount() > 0)
								recommendedMatches = true;
							else if (taggedAlbumIds.contains(album.albumId))
								taggedFaces = true;
							if (share.createdAt.compareTo(lastViewedStr) > 0)
								newAlbumForTaggedFaces = true;
						}

						// True only when at least one friend share was collected for the album or
						// trip.
						boolean shouldShowShareCard = findersAndRequestedShares != null && !findersAndRequestedShares.isEmpty();
						// Example: two shares, neither requested, one with three recommended
						// photos, give newAlbum, shouldShowShareCard and recommendedMatches all
						// true, so share is true.
						Boolean share = newAlbum && shouldShowShareCard && (recommendedMatches || taggedFaces);
						if (share && !noActionAlbums.contains(album) && noActionAlbums.size() < NO_OF_CARDS_TO_SHOW) {
							// For tagged faces the album's tagged notifications take card slots in
							// place of the album, and each add is checked against the cap.
							if(taggedFaces) {
								List<Notification> notifications = taggedNotificationByAlbum.get(album.albumId);
								if(notifications!=null){
									for(Notification n : notifications){
										if(noActionAlbums.size()<NO_OF_CARDS_TO_SHOW)
											noActionAlbums.add(n);
										else
											break;
									}
								}
							}
							else
								noActionAlbums.add(album);
						}
						//ID added to newAlbumsSet for marking it as new
						if (newAlbumForTaggedFaces) {
							newAlbumsSet.add(album);
						}

						// Each kept tagged notification newer than the last view is marked new,
						// even when it got no card slot.
						List<Notification> tempNotifications = taggedNotificationByAlbum.get(album.albumId);
						if(tempNotifications!=null){
							for(Notification notification : tempNotifications){
								if(notification.createdAt.compareTo(lastViewedStr)>0)
									newAlbumsSet.add(notification);
							}
						}

						// For a trip, journal activity on any of its albums counts.
						boolean hasGroupJournals = journalNotifications.contains(album.albumId);
						if(!hasGroupJournals && trip!=null){
							for(String groupId:trip.getAlbumIds()){
								hasGroupJournals = journalNotifications.contains(groupId);
								if(hasGroupJournals)
									break;
							}
						}
//						ID for any trip that should be shown on timeline should also be added to addedGroupAlbums for not taking backward actions for same album again
						if(shouldShowShareCard) {
							// Albums with recommended matches but no journals land in neither
							// list, yet they still mark their trip as handled below.
							if (!recommendedMatches && taggedFaces) {
								album.setAlbumType(Album.albumTypeEnum.taggedFaces.value());
								shareableFaceAlbumIds.add(album.albumId);
							} else if (recommendedMatches && hasGroupJournals) {
								album.setAlbumType(Album.albumTypeEnum.normal.value());
								filteredAlbums.add(album);
							}
							if (trip != null)
								addedGroupAlbums.addAll(trip.getAlbumIds());
							else
								addedGroupAlbums.add(album.albumId);
						}
					}
				}

				// Puts filteredAlbums in the order that Album.sortedAlbums defines.
				Album.sortedAlbums(filteredAlbums);

				List<String> albumIds = new ArrayList<>();
				for(Album album:albums){
					albumIds.add(album.albumId);
				}

				List<String> faceAlbums = new ArrayList<>();
				// Face group id mapped to the photo ids of active faces whose photo row exists.
				final HashArrayList<String, String> groupsForPhotos = new HashArrayList<>();

				String faceQuery = "SELECT GroupId, PhotoId FROM Face WHERE Status = 'active' AND EXISTS (SELECT Id FROM Photo Where Photo.PhotoId = Face.PhotoId)";
				Cursor cursor1 = ActiveAndroid.getDatabase().rawQuery(faceQuery, new String[]{});
				// moveToFirst returns false for an empty result, so the loop body never runs on an
				// empty cursor; the cursor is closed in both cases.
				if(cursor1.moveToFirst() ){
					do{
						groupsForPhotos.put(cursor1.getString(0), cursor1.getString(1));
					}while (cursor1.moveToNext());
				}
				cursor1.close();

				Set<String> activeGroupIds = groupsForPhotos.keySet();
				// Faces-found activity notifications with normal visibility, limited to the date
				// range when one is set.
				List<Notification> journalNotificationsForFacesAlbum = new Select()
						.from(Notification.class)
						.where(notificationDateConstraint + " Kind = ? AND Type = ? AND Visibility = ?", States.notificationType.faces_found.value(), "activity", States.notificationVisibility.normal.value())
						.execute();
				for(Notification notification:journalNotificationsForFacesAlbum){
					// The notification items hold face group ids.
					Set<String> groupIds = JsonUtil.toSet(notification.getItems());

					// Skips the notification unless its target album holds an active face of one
					// of these groups on an active photo.
					String faceQuery1 = "Status = 'active' AND Face.GroupId IN (" + ModelUtil.makeQuery(groupIds.toArray(new String[groupIds.size()])) + ")" +
							" AND EXISTS (SELECT Id FROM Photo Where Photo.PhotoId = Face.PhotoId AND status = 'active' AND Photo.AlbumId = ? )";
					if(new Select().from(Face.class).where(faceQuery1, notification.targetId).count()==0)
						continue;

					// Narrows the groups to those with active faces before gathering their photos.
					groupIds.retainAll(activeGroupIds);
					Set<String> activePhotoIds = new HashSet<String>();
					for(String groupId: groupIds){
						List<String> photoIds = groupsForPhotos.get(groupId);
						if(photoIds != null){
							// Narrows the group's stored photo list in place to active photos.
							photoIds.retainAll(photoIdsWithActiveStatus);
							activePhotoIds.addAll(photoIds);
						}
					}
					// An album is added once for each qualifying notification, so it may appear
					// more than once; the later check uses contains.
					if(groupIds.size()>0 && activePhotoIds.size()>0)
						faceAlbums.add(notification.targetId);
				}

				// Cleared so this second pass again handles each trip once, independently of the
				// share pass.
				addedGroupAlbums.clear();
				// Walks forward this time, so the first album of each trip in query order
				// represents it.
				for(Album album : albums){
					if(!addedGroupAlbums.contains(album.albumId) && !album.invited()){
						Trip trip = getTrip(album);
						if(trip!=null)
							addedGroupAlbums.addAll(trip.getAlbumIds());
						else
							addedGroupAlbums.add(album.albumId);
						if(faceAlbums.contains(album.albumId)){
							// Newness here comes from the album's startedAt and not from a share
							// or notification time.
							if(album.startedAt.compareTo(lastViewedStr)>0)
								newAlbumsSet.add(album);
							facesAlbums.add(album);
							// An unshared faces album takes a card slot when one is free.
							if(!album.shared() && noActionAlbums.size()<NO_OF_CARDS_TO_SHOW)
								noActionAlbums.add(album);
						}
					}
				}

				Album.sortedAlbums(facesAlbums);

				// Counts the user's named, non-system photos whose FaceCount is null or -1 as
				// remaining to process; only existence matters, so the ordering has no effect on
				// the result.
				final String constraintForPhotosWithFaceFound = "UserId = ? AND (Name IS NOT NULL AND Name != '') AND (FaceCount IS NULL OR FaceCount = -1) AND Status != ?";
				photosRemainingToProcess = new Select().from(Photo.class)
						.where(constraintForPhotosWithFaceFound, Constants.user_id(), States.status.system.value())
						.orderBy("StartedAt DESC")
						.exists();

				// Photo-request notifications with normal visibility, newest update first.
				List<Notification> notifications = new Select()
						.from(Notification.class)
						.where(notificationDateConstraint + " Kind = ? AND Visibility = ?", States.notificationType.requestPhotos.value(), States.notificationVisibility.normal.value())
						.orderBy("LastUpdated DESC")
						.execute();

				// faceMatches refers to the same list, so it holds every request notification,
				// including those that get no card.
				faceMatches = notifications;
				String photosRequested = States.targetType.notification.value();
				// Notification ids that already have a PhotosRequest record; these are left out of
				// the cards.
				List<String> photoRequestedNotificationIds = ModelUtil.search(PhotosRequest.class, "TargetId", "TargetType = '" + photosRequested + "'", new String[]{});
				// Fills any remaining card slots with unanswered requests and stops once the cap
				// is reached.
				for(Notification notification : notifications){
					if(noActionAlbums.size()<NO_OF_CARDS_TO_SHOW) {
						if (!photoRequestedNotificationIds.contains(notification.notificationId))
							noActionAlbums.add(notification);
					}
					else
						break;
				}

				newAlbums.addAll(newAlbumsSet);


				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Runs after doInBackground has finished; events are posted before the callback
				// receives the data.
				super.onPostExecute(aVoid);
				handleOnPost(taggedFacesNotifications, filteredAlbums, facesAlbums, photosRemainingToProcess);
				setAdapterData(noActionAlbums, newAlbums, taggedFacesNotifications, filteredAlbums, facesAlbums, faceMatches, shareableFaceAlbumIds);
			}
		};
		// Falls back to TimelineExecutor when no executor is passed.
		task.executeOnExecutor(executor != null ? executor : TimelineExecutor.getExecutor());
		return task;
	}

	/**
	 * Follows executeTask, with these differences: albums are not filtered by date, filteredAlbums
	 * and facesAlbums are not sorted, and request notifications fill faceMatches without taking
	 * card slots.
	 */
	public VoidTask executeTaskNew(Executor executor){
		VoidTask task = new VoidTask(){

			List<Model> noActionAlbums = new ArrayList<>();
			List<Model> newAlbums = new ArrayList<>();
			Set<Model> newAlbumsSet = new HashSet<>();
			List<Album> filteredAlbums = new ArrayList<>();
			List<Album> facesAlbums = new ArrayList<>();
			List<Notification> faceMatches = new ArrayList<>();
			List<String> shareableFaceAlbumIds = new ArrayList<>();
			List<Notification> taggedFacesNotifications;
			boolean photosRemainingToProcess = false;

			@Override
			protected Void doInBackground(Void... params) {

				List<String> onAndOffFriendIds = Friend.getAllActiveFriendIds();
				List<String> journalNotifications;

				String notificationDateConstraint;
				// Only notificationDateConstraint is used below; the album constraint built in
				// this branch is not applied to any query.
				if(!TextUtils.isEmpty(startedAt) && !TextUtils.isEmpty(endedAt)) {
					notificationDateConstraint = " CreatedAt > " + DatabaseUtils.sqlEscapeString(startedAt) + " AND CreatedAt < " + DatabaseUtils.sqlEscapeString(endedAt) + " AND ";
					String albumDateConstraint = " CreatedAt < " + DatabaseUtils.sqlEscapeString(endedAt) + " AND ";
				}
				else
					notificationDateConstraint = "";

				String journalNotificationsConstraint = notificationDateConstraint + " Type = 'activity' AND Kind = '" + States.notificationType.swappable_journal.value() + "'";
				journalNotifications = ModelUtil.search(Notification.class, "DISTINCT TargetId", journalNotificationsConstraint, new String[]{});
				List<String> photoIdsWithActiveStatus = ModelUtil.search(Photo.class, "DISTINCT PhotoId", "Status = 'active'", new String[]{});

				// albums are not limited by the date range here
				String constraint = " Status = 'active' AND (Invited IS NULL OR Invited = 0)" +
						" AND ((EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Status = 'active' AND Photo.UserId = '" + Constants.user_id() + "'))" +
						" OR (EXISTS (SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Status = 'active' AND Video.UserId = '" + Constants.user_id() + "')))";
				List<Album> albums = new Select().from(Album.class)
						.where(constraint)
						.execute();
				Map<String, Album> albumMap = new HashMap<>();
				for(Album album : albums){
					albumMap.put(album.albumId, album);
				}
				List<Share> recommendedShares = ModelUtil.searchIn(Share.class, "AlbumId", "CreatedStatus = 'recommended'", new ModelUtil.ParamsList(albumMap.keySet()));
				HashArrayList<String, Share> sharesByAlbumIds = new HashArrayList<>();
				for(Share share : recommendedShares){
					if(onAndOffFriendIds.contains(share.otherId)){
						sharesByAlbumIds.put(share.albumId, share);
					}
				}

				// Prepending an empty constraint leaves the kind predicate on its own, so no
				// separate emptiness check is needed.
				String constraintForTaggedPhotos = notificationDateConstraint + " Kind = '" + States.notificationType.face_tagged_photos.value() + "' AND SubjectId != '" + Constants.user_id() + "'";
				taggedFacesNotifications = ModelUtil.searchIn(Notification.class, "TargetId", constraintForTaggedPhotos, new ModelUtil.ParamsList(albumMap.keySet()));
				// Same newest-first order as executeTask, so the newest notification per album and
				// subject pair is kept.
				Collections.sort(taggedFacesNotifications, (lhs, rhs) -> rhs.createdAt.compareTo(lhs.createdAt));
				Set<String> taggedAlbumIds = new HashSet<>();
				Set<String> targetAndSubjectIds = new HashSet<>();
				HashArrayList<String, Notification> taggedNotificationByAlbum = new HashArrayList<>();
				List<Notification> listAfterRemoval = new ArrayList<>();

				// Applies the same drop rules as executeTask: duplicate pair, recommended items on
				// any share, photos already shared with the subject, or no active tagged photos.
				for(Notification taggedNotification:taggedFacesNotifications){
					List<Share> shares = sharesByAlbumIds.get(taggedNotification.targetId);
					Set<String> taggedPhotoIds = JsonUtil.toSet(taggedNotification.getItems());
					taggedPhotoIds.retainAll(photoIdsWithActiveStatus);
					boolean addToList = targetAndSubjectIds.add(taggedNotification.targetId + "_" + taggedNotification.subjectId);
					boolean photosSharedWithFriend = false;
					if(shares!=null){
						for(Share share : shares){
							if(share.getRecommendedPhotosCount() + share.getRecommendedVideosCount()>0){
								photosSharedWithFriend = false;
								addToList = false;
								break;
							}
							if(share.active()){
								if(share.otherId.equals(taggedNotification.subjectId)) {
									Set<String> taggedPhotoIdsInShare = share.getPhotoIdSet();
									taggedPhotoIdsInShare.retainAll(taggedPhotoIds);
									if(taggedPhotoIdsInShare.size()>0) {
										photosSharedWithFriend = true;
										break;
									}
								}
							}
						}
					}
					if(!addToList || photosSharedWithFriend || taggedPhotoIds.size()<=0)
						listAfterRemoval.add(taggedNotification);
					else {
						taggedAlbumIds.add(taggedNotification.targetId);
						taggedNotificationByAlbum.put(taggedNotification.targetId, taggedNotification);
					}
				}
				taggedFacesNotifications.removeAll(listAfterRemoval);

				List<String> addedGroupAlbums = new ArrayList<>();
				String lastViewedStr = PreferencesUtil.getAMCardsLastShownTime();

				// Same reverse-order share pass as executeTask, with each trip handled once
				// through addedGroupAlbums.
				for(int i = albums.size()-1; i>=0; i--){
					Album album = albums.get(i);
					List<Share> findersAndRequestedShares = null;
					if(!addedGroupAlbums.contains(album.albumId) && !album.invited()) {
						Trip trip = getTrip(album);
						if (trip == null)
							findersAndRequestedShares = sharesByAlbumIds.get(album.albumId);
						else if (trip != null) {
							findersAndRequestedShares = new ArrayList<>();
							for (String albumId : trip.getAlbumIds()) {
								List<Share> shares = sharesByAlbumIds.get(albumId);
								if (shares != null)
									findersAndRequestedShares.addAll(shares);
							}
						}
						if (findersAndRequestedShares == null)
							findersAndRequestedShares = new ArrayList<>();
						Boolean taggedFaces = false, newAlbumForTaggedFaces = false;
						Boolean recommendedMatches = false, newAlbum = true;

						for (Share share : findersAndRequestedShares) {
							if (share.requested())
								newAlbum = false;
							if (share.getRecommendedPhotosCount() + share.getRecommendedVideosCount() > 0)
								recommendedMatches = true;
							else if (taggedAlbumIds.contains(album.albumId))
								taggedFaces = true;
							if (share.createdAt.compareTo(lastViewedStr) > 0)
								newAlbumForTaggedFaces = true;
						}

						boolean shouldShowShareCard = findersAndRequestedShares != null && !findersAndRequestedShares.isEmpty();
						Boolean share = newAlbum && shouldShowShareCard && (recommendedMatches || taggedFaces);
						if (share && !noActionAlbums.contains(album) && noActionAlbums.size() < NO_OF_CARDS_TO_SHOW) {
							if(taggedFaces) {
								List<Notification> notifications = taggedNotificationByAlbum.get(album.albumId);
								if(notifications!=null){
									for(Notification n : notifications){
										if(noActionAlbums.size()<NO_OF_CARDS_TO_SHOW)
											noActionAlbums.add(n);
										else
											break;
									}
								}
							}
							else
								noActionAlbums.add(album);
						}
						//ID added to newAlbumsSet for marking it as new
						if (newAlbumForTaggedFaces) {
							newAlbumsSet.add(album);
						}

						List<Notification> tempNotifications = taggedNotificationByAlbum.get(album.albumId);
						if(tempNotifications!=null){
							for(Notification notification : tempNotifications){
								if(notification.createdAt.compareTo(lastViewedStr)>0)
									newAlbumsSet.add(notification);
							}
						}

						boolean hasGroupJournals = journalNotifications.contains(album.albumId);
						if(!hasGroupJournals && trip!=null){
							for(String groupId:trip.getAlbumIds()){
								hasGroupJournals = journalNotifications.contains(groupId);
								if(hasGroupJournals)
									break;
							}
						}
						if(shouldShowShareCard) {
							if (!recommendedMatches && taggedFaces) {
								album.setAlbumType(Album.albumTypeEnum.taggedFaces.value());
								shareableFaceAlbumIds.add(album.albumId);
							} else if (recommendedMatches && hasGroupJournals) {
								album.setAlbumType(Album.albumTypeEnum.normal.value());
								filteredAlbums.add(album);
							}
							if (trip != null)
								addedGroupAlbums.addAll(trip.getAlbumIds());
							else
								addedGroupAlbums.add(album.albumId);
						}
					}
				}

				List<String> albumIds = new ArrayList<>();
				for(Album album:albums){
					albumIds.add(album.albumId);
				}

				List<String> faceAlbums = new ArrayList<>();
				final HashArrayList<String, String> groupsForPhotos = new HashArrayList<>();

				String faceQuery = "SELECT GroupId, PhotoId FROM Face WHERE Status = 'active' AND EXISTS (SELECT Id FROM Photo Where Photo.PhotoId = Face.PhotoId)";
				Cursor cursor1 = ActiveAndroid.getDatabase().rawQuery(faceQuery, new String[]{});
				if(cursor1.moveToFirst() ){
					do{
						groupsForPhotos.put(cursor1.getString(0), cursor1.getString(1));
					}while (cursor1.moveToNext());
				}
				cursor1.close();

				Set<String> activeGroupIds = groupsForPhotos.keySet();
				List<Notification> journalNotificationsForFacesAlbum = new Select()
						.from(Notification.class)
						.where(notificationDateConstraint + " Kind = ? AND Type = ? AND Visibility = ?", States.notificationType.faces_found.value(), "activity", States.notificationVisibility.normal.value())
						.execute();
				// Same faces-found check as executeTask; a target album qualifies when an active
				// group still has active photos.
				for(Notification notification:journalNotificationsForFacesAlbum){
					Set<String> groupIds = JsonUtil.toSet(notification.getItems());

					String faceQuery1 = "Status = 'active' AND Face.GroupId IN (" + ModelUtil.makeQuery(groupIds.toArray(new String[groupIds.size()])) + ")" +
							" AND EXISTS (SELECT Id FROM Photo Where Photo.PhotoId = Face.PhotoId AND status = 'active' AND Photo.AlbumId = ? )";
					if(new Select().from(Face.class).where(faceQuery1, notification.targetId).count()==0)
						continue;

					groupIds.retainAll(activeGroupIds);
					Set<String> activePhotoIds = new HashSet<String>();
					for(String groupId: groupIds){
						List<String> photoIds = groupsForPhotos.get(groupId);
						if(photoIds != null){
							photoIds.retainAll(photoIdsWithActiveStatus);
							activePhotoIds.addAll(photoIds);
						}
					}
					if(groupIds.size()>0 && activePhotoIds.size()>0)
						faceAlbums.add(notification.targetId);
				}

				// Reset so that the faces pass handles each trip once on its own terms.
				addedGroupAlbums.clear();
				for(Album album : albums){
					if(!addedGroupAlbums.contains(album.albumId) && !album.invited()){
						Trip trip = getTrip(album);
						if(trip!=null)
							addedGroupAlbums.addAll(trip.getAlbumIds());
						else
							addedGroupAlbums.add(album.albumId);
						if(faceAlbums.contains(album.albumId)){
							if(album.startedAt.compareTo(lastViewedStr)>0)
								newAlbumsSet.add(album);
							facesAlbums.add(album);
							if(!album.shared() && noActionAlbums.size()<NO_OF_CARDS_TO_SHOW)
								noActionAlbums.add(album);
						}
					}
				}

				final String constraintForPhotosWithFaceFound = "UserId = ? AND (Name IS NOT NULL AND Name != '') AND (FaceCount IS NULL OR FaceCount = -1) AND Status != ?";
				photosRemainingToProcess = new Select().from(Photo.class)
						.where(constraintForPhotosWithFaceFound, Constants.user_id(), States.status.system.value())
						.orderBy("StartedAt DESC")
						.exists();

				// Request notifications go only to faceMatches; noActionAlbums keeps just the
				// share and faces cards.
				faceMatches = new Select()
						.from(Notification.class)
						.where(notificationDateConstraint + " Kind = ? AND Visibility = ?", States.notificationType.requestPhotos.value(), States.notificationVisibility.normal.value())
						.orderBy("LastUpdated DESC")
						.execute();

				newAlbums.addAll(newAlbumsSet);

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				handleOnPost(taggedFacesNotifications, filteredAlbums, facesAlbums, photosRemainingToProcess);
				setAdapterData(noActionAlbums, newAlbums, taggedFacesNotifications, filteredAlbums, facesAlbums, faceMatches, shareableFaceAlbumIds);
			}
		};
		task.executeOnExecutor(executor != null ? executor : TimelineExecutor.getExecutor());
		return task;
	}

	/**
	 * Posts at most one event: kind 0 when any tagged, filtered or faces result exists, and kind 1
	 * when all three are empty and no photos remain to process. Example: empty lists with photos
	 * still pending post nothing.
	 */
	private void handleOnPost(List<Notification> taggedFacesNotifications, List<Album> filteredAlbums, List<Album> facesAlbums, boolean photosRemainingToProcess) {
		if(!shouldSendEvents)
			return;

		boolean alreadyPostedEvent = false;
		if(!taggedFacesNotifications.isEmpty() || !filteredAlbums.isEmpty() || !facesAlbums.isEmpty()) {
			StopAlbumMatchLoaderEvent event1 = new StopAlbumMatchLoaderEvent(0);
			// Tags the event with the screen type when the callback implements the activity or
			// fragment interface; other callbacks leave it untagged.
			if(callback instanceof AlbumMatchDataActivityCallback)
				event1.setComingFrom(StopAlbumMatchLoaderEvent.ACTIVITY);
			else if(callback instanceof AlbumMatchDataFragmentCallback)
				event1.setComingFrom(StopAlbumMatchLoaderEvent.FRAGMENT);
			EventBus.getDefault().post(event1);
			alreadyPostedEvent = true;
		}
		if(!photosRemainingToProcess && !alreadyPostedEvent) {
			StopAlbumMatchLoaderEvent event3 = new StopAlbumMatchLoaderEvent(1);
			if(callback instanceof AlbumMatchDataActivityCallback)
				event3.setComingFrom(StopAlbumMatchLoaderEvent.ACTIVITY);
			else if(callback instanceof AlbumMatchDataFragmentCallback)
				event3.setComingFrom(StopAlbumMatchLoaderEvent.FRAGMENT);
			EventBus.getDefault().post(event3);
		}
	}

	/**
	 * Both values must be non-empty for the background task to apply date limits; set this before
	 * getData so the task reads the new range.
	 */
	public void setDateRange(String startedAt, String endedAt){
		this.startedAt = startedAt;
		this.endedAt = endedAt;
	}

	/**
	 * Stores the argument directly as shouldSendEvents, so passing true enables loader events in
	 * handleOnPost.
	 */
	public void skipSendingEvents(boolean shouldSendEvents){
		this.shouldSendEvents = shouldSendEvents;
	}
}
