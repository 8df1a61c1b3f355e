/*
 * Downloads the user's full data set from the sync server and writes it into the local SQLite
 * database through ActiveAndroid. run starts a background contacts import through seed and fetches
 * /data/all, narrowed by the filter array when one is given. It then inserts friends, contacts,
 * photos, albums, shares, trips and envelopes in that order, each kind in its own transaction.
 * createPhotos records in albumInternalDates the newest photo start time per album, which
 * createAlbums then reads. contactsLock is held by the background import while it runs, and
 * createContacts acquires it before reading the phone and email hash caches. An
 * AllDataFetchedEvent is posted whether or not the request succeeded.
 */
package com.brivora.shoto.threads.workers;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import com.activeandroid.ActiveAndroid;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.HashList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AllDataFetchedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteStatement;

public class DataAllWorker extends BatchWorker {

	/**
	 * Kinds of data to request. It is sent as the "filter" parameter only when non-empty, and it
	 * also decides whether seed starts the contacts import.
	 */
	JSONArray filter;
	/**
	 * Maps an album id to the largest started_at among the photos inserted by createPhotos. It is
	 * filled by setInternalDate, read by createAlbums, and never cleared in this class.
	 */
	HashMap<String, String> albumInternalDates = new HashMap<String, String>();
	/**
	 * Single permit: the background contacts import holds it while it runs, and createContacts
	 * needs it to read the hash caches.
	 */
	Semaphore contactsLock = new Semaphore(1);
	public DataAllWorker() {}

	public DataAllWorker(JSONArray cond) {
		this();
		filter = cond;
	}

	@Override
	public void seed() {
		// A null or empty filter means everything is requested, so contacts are imported unless a
		// non-empty filter is given that does not list them.
		if (filter==null || filter.length() == 0 || JsonUtil.contains("contacts", filter)){
			// The import runs on its own thread, so the /data/all request in run goes ahead in
			// parallel with it.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The permit is released right after seed returns. If seed throws, the release
					// line is skipped.
					contactsLock.acquireUninterruptibly();
					new ContactsImporter(true).seed();
					contactsLock.release();
				}
			}).start();
		}
	}

	@Override
	public void run() {
		seed();
		SyncAPI api = SyncAPI.getInstance();
		RequestParams params = new RequestParams();
		if (filter!=null && filter.length() > 0)
			params.put("filter", filter);
		params.put("v3", true);
		String result = api.get(new Request(SyncAPI.getUserUrlV2("/data/all")), params);
		// On failure none of the create methods run, but the event below is still posted.
		if (api.getSuccess()) {
			JSONObject data = JsonUtil.safeJsonObject(result);
			JSONArray contacts = JsonUtil.safeJsonArray(data, "contacts");
			JSONArray friends = JsonUtil.safeJsonArray(data, "friends");
			JSONArray shares = JsonUtil.safeJsonArray(data, "shares");
			JSONArray photos = JsonUtil.safeJsonArray(data, "photos");
			JSONArray albums = JsonUtil.safeJsonArray(data, "albums");
			JSONArray envelopes = JsonUtil.safeJsonArray(data, "envelopes");
			JSONArray trips = JsonUtil.safeJsonArray(data, "trips");
			try {
				createFriends(friends);
				createContacts(contacts);
				// Must come before createAlbums, because it fills albumInternalDates, which
				// createAlbums uses for each album's InternalDate.
				createPhotos(photos);
				createAlbums(albums);
				// Runs after createAlbums, because it loads the just-inserted Album rows to mark
				// them shared and add user ids.
				createShares(shares);
				createTrips(trips);
				createEnvelopes(envelopes);
			} catch(Exception e) {
				ExceptionHandler.sendException(e);
			}
		}
		// Listeners get this event even after a failed request, so it does not by itself mean any
		// data was stored.
		EventBus.getDefault().post(new AllDataFetchedEvent());
	}

	protected void createAlbums(JSONArray data) {
		if (data.length() > 0) {
			try {
				ActiveAndroid.beginTransaction();
				SQLiteStatement insert;
				// INSERT OR IGNORE skips any row that violates a table constraint instead of
				// failing. Rows that already exist are left as they are, and the batch carries on.
				insert = ActiveAndroid
						.getDatabase()
						.compileStatement(
								"INSERT OR IGNORE INTO Album(AlbumId, Status, EndedAt, Privacy, StartedAt, CreatedAt, UserId, Invited, Shared, Dismissed, Name, Title, Description, InternalDate, UserIds, Location, CreatedBy) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				for (int i = 0; i < data.length(); ++i) {
					JSONObject albumJson = data.getJSONObject(i);
					String id = JsonUtil.safeJsonString(albumJson, "id");
					// Does the album already contain some photos?
					String internalDate = albumInternalDates.get(id);
					String started_at = JsonUtil.safeJsonString(albumJson, "started_at");
					// When no inserted photo belongs to this album, its own started_at is used as
					// the InternalDate.
					if (internalDate == null) {
						// No.. So this must be an empty album
						internalDate = started_at;
					}
					Boolean invitedBool = JsonUtil.safeJsonBool(albumJson, "invited", false);
					int invited = 0;
					if (invitedBool != null && invitedBool) {
						invited = 1;
					}
					// Stored as [lng, lat]. With lng 2.5 and lat 48.1 it becomes "[2.5,48.1]"; if
					// either value is missing, it stays "[]".
					JSONArray location = new JSONArray();
					Double lng = JsonUtil.safeJsonDouble(albumJson, "lng");
					Double lat = JsonUtil.safeJsonDouble(albumJson, "lat");
					if (lng != null && lat != null) {
						location.put(0, lng);
						location.put(1, lat);
					}
					// The values must follow the column order of the INSERT. Shared and Dismissed
					// start at "0" and UserIds at "[]". createShares later sets the shared flag
					// and the user ids.
					String[] keyArray = new String[] {
							id,
							JsonUtil.safeJsonString(albumJson, "status"),
							JsonUtil.safeJsonString(albumJson, "ended_at"),
							JsonUtil.safeJsonString(albumJson, "privacy"),
							started_at,
							JsonUtil.safeJsonString(albumJson, "created_at"),
							JsonUtil.safeJsonString(albumJson, "user_id"),
							"" + invited,
							0 + "",
							"0", // dismissed
							JsonUtil.safeJsonString(albumJson, "name"),
							JsonUtil.safeJsonString(albumJson, "title"),
							JsonUtil.safeJsonString(albumJson, "description"),
							internalDate,
							"[]",
							location.toString(),
							JsonUtil.safeJsonString(albumJson, "created_by") // Created by
					};
					Log.v(">>>>>","CreatedBy - " + JsonUtil.safeJsonString(albumJson, "created_by"));
					insert.bindAllArgsAsStrings(keyArray);
					insert.execute();
				}
				// endTransaction in finally commits only if setTransactionSuccessful was reached.
				// An exception on any row therefore rolls back every album in this batch.
				insert.close();
				ActiveAndroid.setTransactionSuccessful();
			} catch (Exception e) {
				ExceptionHandler.sendException(e);
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}

	protected void createPhotos(JSONArray data) {
		if (data.length() > 0) {
			try {
				ActiveAndroid.beginTransaction();
				// localLookup keys are ISO time plus file size and hold the media id and file
				// path. hintLookup keys are ISO time plus file path and hold the media id. Both
				// are filled by getLocalPhotos.
				HashMap<String, Pair<Integer, String>> localLookup = new HashMap<String, Pair<Integer, String>>();
				HashMap<String, Integer> hintLookup = new HashMap<String, Integer>();
				getLocalPhotos(localLookup, hintLookup);
				SQLiteStatement insert;

				insert = ActiveAndroid.getDatabase().compileStatement(
						"INSERT OR IGNORE INTO Photo(Name, UserId, AlbumId, Privacy, Status, Location, PhotoId, StartedAt, CreatedAt, LocalId, External, Upload, Permissions) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				for (int i = 0; i < data.length(); ++i) {
					JSONObject obj = data.getJSONObject(i);
					String name = JsonUtil.safeJsonString(obj, "name");
					String startedAt = JsonUtil.safeJsonString(obj, "started_at");
					String albumId = JsonUtil.safeJsonString(obj, "album_id");
					long bytes = JsonUtil.safeJsonInt(obj, "bytes");
					String userId = JsonUtil.safeJsonString(obj, "user_id");
					// -1 marks "no local copy". hintLookup.get can also turn it into null.
					Integer id = -1;
					Boolean ownAsset = Constants.user_id().equals(userId);
					if (ownAsset) {
						// See if it's a local photo owned by this user
						id = hintLookup.get(startedAt + name);
						if (id == null) {
							Pair<Integer, String> idName = localLookup.get(startedAt + bytes);
							if (idName != null) {
								id = idName.first;
								name = idName.second;
							}
						}
					}
					JSONObject uploadStatus = new JSONObject();
					Boolean isExternalBool = JsonUtil.safeJsonBool(obj, "external");
					int isExternal = 0;
					if (isExternalBool != null && isExternalBool) {
						// External photos are marked as already having their thumbnail and medium
						// versions uploaded.
						uploadStatus.put(States.AssetKeys.uploadedThumbnail.value(), true);
						uploadStatus.put(States.AssetKeys.uploadedMedium.value(), true);
						isExternal = 1;
					}
					// A row is inserted for another user's photo, for any external photo, or for
					// an own photo matched to a local file with a non-empty name. Own,
					// non-external photos without a local match are skipped, and they do not
					// affect album dates.
					if (!ownAsset
						|| (isExternal == 1)
						|| (((name == null) || (name.isEmpty()) || (id == null) || (id == -1)) == false)) {

						JSONArray locJson = new JSONArray();
						Double lng = JsonUtil.safeJsonDouble(obj, "lng");
						Double lat = JsonUtil.safeJsonDouble(obj, "lat");
						if (lng != null && lat != null) {
							locJson.put(0, lng);
							locJson.put(1, lat);
						}
						String keyArray[] = new String[] { name, userId, albumId, JsonUtil.safeJsonString(obj, "privacy"),
								JsonUtil.safeJsonString(obj, "status"), locJson.toString(), JsonUtil.safeJsonString(obj, "id"),
								JsonUtil.safeJsonString(obj, "started_at"), JsonUtil.safeJsonString(obj, "created_at"), id + "", isExternal + "",
								uploadStatus.toString(), JsonUtil.safeJsonObject(obj, "permissions").toString() };
						insert.bindAllArgsAsStrings(keyArray);
						insert.execute();
						setInternalDate(startedAt, albumId);
					}
				}
				insert.close();
				ActiveAndroid.setTransactionSuccessful();
			} catch (Exception e) {
				ExceptionHandler.sendException(e);
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Reads every image in external MediaStore storage, newest first. It uses DATE_TAKEN and falls
	 * back to FileUtil.getDateTaken when that is 0. Images whose time is still 0 are left out.
	 * Keys must be built the same way as in createPhotos: ISO time followed by size or path.
	 */
	protected void getLocalPhotos(Map<String, Pair<Integer, String>> localLookup, Map<String, Integer> hintLookup) {
		String[] projection = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN,
				MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE };
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// An empty selection puts no condition on the query, so all images are returned.
		String selection = "";
		Cursor curr = CustomApplication.getContext().getContentResolver()
				.query(uri, projection, selection, null, "datetaken DESC");
		if (curr.moveToFirst()) {
			int takenIndex = curr.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
			int nameIndex = curr.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			int idIndex = curr.getColumnIndex(MediaStore.Images.ImageColumns._ID);
			int sizeIndex = curr.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
			do {
				String name = curr.getString(nameIndex);
				if (Photo.validName(name)) {
					long taken = curr.getLong(takenIndex);
					if (taken == 0)
						try {
							taken = FileUtil.getDateTaken(name);
						} catch (IOException e) {
							ExceptionHandler.sendException(e);
						}
					if (taken != 0) {
						String createdAt = TimeUtil.getISODate(taken);
						Integer id = curr.getInt(idIndex);
						String hash = createdAt + curr.getLong(sizeIndex);
						// Rows come newest first, so when two images share a key, the later
						// (older) image overwrites the earlier one.
						localLookup.put(hash, new Pair<Integer, String>(id, name));
						hintLookup.put(createdAt + name, id);
					}
				}
			} while (curr.moveToNext());
		}
		curr.close();

	}

	/**
	 * Keeps the larger value by plain string comparison, which matches time order only for ISO
	 * strings of one format. If the map holds S1 and createdAt sorts after S1, createdAt replaces
	 * it.
	 */
	protected void setInternalDate(String createdAt, String albumId) {
		String currentInternalDate = albumInternalDates.get(albumId);
		if (currentInternalDate == null || currentInternalDate.compareTo(createdAt) < 0) {
			albumInternalDates.put(albumId, createdAt);
		}

	}

	private boolean hasValue(String value) {
		return value != null && !value.isEmpty();
	}

	/**
	 * Each server contact carries hashed "values". These are resolved through the phone and email
	 * hash caches, and a contact is stored only if at least one value resolves. The lock is held
	 * only while the cache references are read.
	 */
	protected void createContacts(JSONArray data) {
		if (data.length() > 0) {
			try {
				contactsLock.acquireUninterruptibly();
				Map<String, String> lookup = GlobalCache.getInstance().getPhoneHash();
				Map<String, String> emailLookup = GlobalCache.getInstance().getEmailHash();
				contactsLock.release();
				ActiveAndroid.beginTransaction();
				String candidate;
				SQLiteStatement handle = Contact.getCreateStatement();

				for (int i = 0; i < data.length(); ++i) {
					JSONObject contact = data.getJSONObject(i);
					JSONArray contactVals = JsonUtil.safeJsonArray(contact, "values");
					JSONArray phones = new JSONArray();
					JSONArray emails = new JSONArray();
					for (int j = 0; j < contactVals.length(); ++j) {
						candidate = contactVals.getString(j);
						String phoneNumber = lookup.get(candidate);
						String email = emailLookup.get(candidate);
						// A missing email becomes "", which hasValue then rejects, just like null.
						if (email == null) {
							email = "";
						}
						if (hasValue(phoneNumber)) {
							phones.put(phoneNumber);
						}
						if (hasValue(email)) {
							emails.put(email);
						}
					}
					if (phones.length() > 0 || emails.length() > 0) {
						Contact.executeCreateStatment(handle, JsonUtil.safeJsonString(contact, "created_at"),
								JsonUtil.safeJsonString(contact, "id"), JsonUtil.safeJsonString(contact, "updated_at"),
								JsonUtil.safeJsonString(contact, "name"), contactVals.toString(), phones.toString(), emails.toString());
					}
				}
				handle.close();
				ActiveAndroid.setTransactionSuccessful();
			} catch (Exception e) {
				ExceptionHandler.sendException(e);
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * AvatarEnum is generated locally for each inserted row and is not taken from the server.
	 * request is stored as 1 or 0, and shares_count as its integer text.
	 */
	protected void createFriends(JSONArray data) {
		if (data.length() > 0) {
			try {
				ActiveAndroid.beginTransaction();
				SQLiteStatement insertFriend;

				insertFriend = ActiveAndroid
						.getDatabase()
						.compileStatement(
								"INSERT OR IGNORE INTO Friend(FriendId, UpdatedAt, Status, ContactId, OtherId, Name, CreatedAt, AvatarIndex, UserId, AvatarEnum, SharesCount, LastSeenAt, HomeName, Request, AvatarId) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				for (int i = 0; i < data.length(); ++i) {
					JSONObject friendData = data.getJSONObject(i);

					insertFriend.bindAllArgsAsStrings(
							new String[] { JsonUtil.safeJsonString(friendData, "id"), JsonUtil.safeJsonString(friendData, "updated_at"),
									JsonUtil.safeJsonString(friendData, "status"), JsonUtil.safeJsonString(friendData, "contact_id"),
									JsonUtil.safeJsonString(friendData, "other_id"), JsonUtil.safeJsonString(friendData, "name"),
									JsonUtil.safeJsonString(friendData, "created_at"), JsonUtil.safeJsonString(friendData, "avatar_index"),
									JsonUtil.safeJsonString(friendData, "user_id"), Friend.generateAvatar() + "",
									JsonUtil.safeJsonInt(friendData, "shares_count") + "", JsonUtil.safeJsonString(friendData, "last_seen_at"),
									JsonUtil.safeJsonString(friendData, "home_name"),
									(JsonUtil.safeJsonBool(friendData, "request", false) ? 1 : 0) + "",
									JsonUtil.safeJsonString(friendData, "avatar_id") });
					insertFriend.execute();
				}
				insertFriend.close();
				ActiveAndroid.setTransactionSuccessful();
			} catch (Exception e) {
				ExceptionHandler.sendException(e);
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Inserts the shares and collects two album groups: albums that have a share with active
	 * status go into inactiveAlbums, and recommended shares map an album id to friend ids. Those
	 * Album rows are then loaded, flagged shared and given the friend ids, all inside one
	 * transaction.
	 */
	protected void createShares(JSONArray data) {
		if (data.length() > 0) {
			try {
				ActiveAndroid.beginTransaction();
				HashList<String, String> sharedAlbums = new HashList<String, String>();
				Set<String> inactiveAlbums = new HashSet<String>();
				SQLiteStatement handle = Share.getCreateStatement();
				for (int i = 0; i < data.length(); ++i) {
					JSONObject share = data.getJSONObject(i);
					String createdStatus, albumId, createdAt, shareId, shareStatus, friendId;
					shareId = JsonUtil.safeJsonString(share, "id");
					createdStatus = JsonUtil.safeJsonString(share, "created_status");
					albumId = JsonUtil.safeJsonString(share, "album_id");
					friendId = JsonUtil.safeJsonString(share, "other_id");
					shareStatus = JsonUtil.safeJsonString(share, "status");
					// A share flagged as a request gets the current ISO time as its local creation
					// time; any other share gets "".
					createdAt = JsonUtil.safeJsonBool(share, "request", false) ? TimeUtil.getISODate() : "";
					String[] keyArray = new String[] { albumId, shareId, JsonUtil.safeJsonArray(share, "photo_ids").toString(),
							JsonUtil.safeJsonArray(share, "quality_photo_ids").toString(), JsonUtil.safeJsonString(share, "updated_at"), shareStatus, friendId,
							createdStatus, JsonUtil.safeJsonString(share, "created_at"), JsonUtil.safeJsonString(share, "user_id"),
							JsonUtil.safeJsonInt(share, "recommended_photos_count") + "", JsonUtil.safeJsonInt(share, "recommended_videos_count") + "",
							createdAt, JsonUtil.safeJsonArray(share, "downloadable_photo_ids").toString(),
							JsonUtil.safeJsonArray(share, "downloadable_video_ids").toString() };

					handle.bindAllArgsAsStrings(keyArray);
					handle.execute();
					if (shareStatus.equals(States.status.active.value())) {
						inactiveAlbums.add(albumId);
					}
					if (createdStatus.equals(States.status.recommended.value())) {
						sharedAlbums.put(albumId, friendId);
					}
				}
				handle.close();
				// When neither set has entries, the Album lookup is skipped.
				if (!(sharedAlbums.isEmpty() && inactiveAlbums.isEmpty())) {
					// Add attendees to Album
					// update shared
					Set<String> neededAlbums = new HashSet<String>();
					neededAlbums.addAll(sharedAlbums.keySet());
					neededAlbums.addAll(inactiveAlbums);
					Collection<Album> infoChangedAlbums = ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(neededAlbums));
					for (Album album : infoChangedAlbums) {
						if (inactiveAlbums.contains(album.albumId)) {
							album.shared(true);
						}
						Set<String> userIds = sharedAlbums.get(album.albumId);
						if (userIds != null) {
							album.addUserId(userIds);
						}
					}

				}
				ActiveAndroid.setTransactionSuccessful();
			} catch (Exception e) {
				ExceptionHandler.sendException(e);
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Each trip object is converted and passed to Trip.updateOrCreate. An exception on any trip
	 * rolls back every trip in this batch.
	 */
	protected void createTrips(JSONArray data) {
		if (data.length() > 0) {
			try {
				ActiveAndroid.beginTransaction();
				for (int i = 0; i < data.length(); ++i) {
					Trip.updateOrCreate(JsonUtil.convertJson(data.getJSONObject(i)));
				}
				ActiveAndroid.setTransactionSuccessful();
			} catch (Exception e) {
				ExceptionHandler.sendException(e);
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Same pattern as createTrips, using Envelope.updateOrCreate.
	 */
	protected void createEnvelopes(JSONArray data) {
		if (data.length() > 0) {
			try {
				ActiveAndroid.beginTransaction();
				for (int i = 0; i < data.length(); ++i) {
					Envelope.updateOrCreate(JsonUtil.convertJson(data.getJSONObject(i)));
				}
				ActiveAndroid.setTransactionSuccessful();
			} catch (Exception e) {
				ExceptionHandler.sendException(e);
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}
}
