/*
 * Shows a full-screen list of the people around an album, a trip group, an envelope or a
 * notification, grouped under new matches, contributors, members and old matches. The constructor
 * inflates the layout and wires the views. onCreate then calls getData, which classifies shares on
 * a background executor and hands the result to FriendsShareAdapter on the UI thread. Friend and
 * asset selections live in SetNotifier sets whose callback is this dialog, so every change runs
 * dataChanged, which refreshes the photo bar and the action button. Sharing goes through
 * swapAlbum, and bus events between onStart and onStop trigger fresh loads.
 */
package com.brivora.shoto.views.dialogs.sharing;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.friends.FriendsShareAdapter;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.cache.SocialUserCache;
import com.brivora.shoto.lib.controllers.ShareAndRequestController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.ReminderSent;
import com.brivora.shoto.lib.eventbus.events.SwapDialogAssetsSelectedEvent;
import com.brivora.shoto.lib.eventbus.events.share.OnShareCancelled;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.PhotosShareElementFriend;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.AbstractAppCompatDialog;
import com.brivora.shoto.views.dialogs.AddMembersForEvents;
import com.brivora.shoto.views.dialogs.AddMembersFriendChooserDialogNew;
import com.brivora.shoto.views.dialogs.AlbumFriendsPhotoSelectorDialog;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumFriendsDialog extends AbstractAppCompatDialog implements ListDataChangedInterface, PhotosShareElementFriend.OnRequestListener {
	/**
	 * These header strings key both the HashArrayList handed to the adapter and the per-header
	 * otherId lists built while classifying shares.
	 */
	public static final String HEADER_MEMBERS = "MEMBERS";
	public static final String HEADER_CONTRIBUTORS = "CONTRIBUTORS";
	public static final String HEADER_NEW_MATCHES = "NEW MATCHES";
	public static final String HEADER_OLD_MATCHES = "OLD MATCHES";

	CenteredLoadingScreen centeredLoadingScreen;
	RelativeLayout container;

	BaseRecyclerView recyclerView;
	FriendsShareAdapter adapter;
	AlphaBaseText addMember;


	/**
	 * Filled only in onPostExecute from the task's same-named locals, so they stay null until the
	 * first load completes and are replaced wholesale on every reload.
	 */
	List<Object> _contributors;
	List<Object> _members;
	List<Object> _oldMatches;
	List<Object> _newMatches;

	/**
	 * Maps a member's otherId to the id of a sharedPhoto notification for this album whose message
	 * JSON has a non-null requested_at; ReminderSent uses it to decide whether to mark that
	 * person's request expired.
	 */
	Map<String, String> _memberToNotificationIdMap;

	View photoSelectorBar;
	BaseTextView photoCount;

	SpinnerButton actionButton;

	AlbumInterface album = null;
	Envelope envelope = null;
	Notification notification = null;

	/**
	 * Holds otherIds whose share is active and was not reached through a recommendation.
	 */
	Set<String> viewerIds;

	/**
	 * Per-person expiry flag for the adapter; in the trip path a person counts as expired only
	 * when every one of their shares is expired.
	 */
	Map<String, Boolean> requestExpiredMap;

	/**
	 * Starts as an empty set and is replaced by setAssetsData, which also attaches this dialog as
	 * its callback.
	 */
	SetNotifier<AssetInterface> selectedAssets = new SetNotifier<>();
	/**
	 * Recreated on each completed load, so a reload clears any friend selection made before it.
	 */
	SetNotifier<Object> selectedMatches;

	List<AssetInterface> assets;
	/**
	 * Written on the background thread for plain albums and read in onPostExecute; it stays empty
	 * for trips because only the Album branch sets it.
	 */
	String ownerIdForAlbum = "";

	/**
	 * A single Runnable instance lets removeCallbacks cancel a pending delayed reload before a new
	 * one is posted, so bursts of cancel events collapse into one getData.
	 */
	Handler handler = new Handler();
	Runnable runnable = this::getData;

	/**
	 * The first getData runs from onCreate, after the calling constructor has assigned album,
	 * envelope or notification.
	 */
	public AlbumFriendsDialog(Context context) {
		super(context, 0);

		// The content view must exist before setupViews, because every findViewById there relies
		// on it.
		setupDefault(getLayout());

		setupViews();
	}

	/**
	 * Each typed constructor sets exactly one source. getData checks album first, then envelope,
	 * then notification.
	 */
	public AlbumFriendsDialog(Context context, AlbumInterface album) {
		this(context);

		this.album = album;
	}

	public AlbumFriendsDialog(Context context, Envelope envelope) {
		this(context);

		this.envelope = envelope;
	}

	public AlbumFriendsDialog(Context context, Notification notification) {
		this(context);

		this.notification = notification;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs here rather than in the constructor because the typed constructors assign the
		// source only after this(context) returns.
		getData();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registration is limited to the started period, so the onEvent handlers below never touch
		// views of a stopped dialog.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EventBus.getDefault().unregister(this);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	protected void setupDefault(int layout) {
		// Android requires window features to be requested before setContentView; reversing these
		// two calls would throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.white)));
		setContentView(layout);
		setCancelable(true);
		makeFullScreen();
	}

	/**
	 * Takes the caller's full asset list and the shared selection set. The callback makes each
	 * selection change, including those made in the photo selector, reach dataChanged.
	 */
	public void setAssetsData(List<AssetInterface> assets, SetNotifier<AssetInterface> selectedAssets) {
		this.assets = assets;
		this.selectedAssets = selectedAssets;

		if (this.selectedAssets != null) {
			this.selectedAssets.setCallback(this);
		}
	}

	protected boolean isEnvelope() {
		return envelope != null;
	}

	private void setupViews() {
		container = findViewById(R.id.container);

		centeredLoadingScreen = findViewById(R.id.loadingScreen);
		// The spinner keeps running until onPostExecute stops it after the first load.
		centeredLoadingScreen.startLoading();

		photoSelectorBar = findViewById(R.id.photoSelectorBar);
		photoCount = findViewById(R.id.photoCount);
		// Starts with the same label dataChanged shows when every asset is selected.
		photoCount.setText(Util.getString(R.string.all_caps));

		photoSelectorBar.setOnClickListener(v -> openPhotoSelector());

		recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

		adapter = new FriendsShareAdapter(this);

		recyclerView.setAdapter(adapter);
		recyclerView.toggleAnimation(false);

		View back = findViewById(R.id.backImageView);

		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		addMember = findViewById(R.id.addMember);

		addMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLib.track("Shared album add member tapped");
				AddMembersFriendChooserDialogNew chooserDialog;

				// These viewer types are passed unchanged to whichever chooser is built below.
				int[] viewerTypes = new int[] {0, 1};

				// An envelope gets the event-specific chooser with the envelope attached; every
				// other source uses the generic chooser.
				if (envelope != null) {
					chooserDialog = new AddMembersForEvents(v.getContext(), 0, viewerTypes);

					((AddMembersForEvents) chooserDialog).setEnvelope(envelope);
				} else {
					chooserDialog = new AddMembersFriendChooserDialogNew(v.getContext(), 0, viewerTypes);
				}

				chooserDialog.setSmartShareDialogType(PhotosShareDialog.TYPE_ADD_MEMBER_OLD);
				chooserDialog.setAlbumInterface(album);
				// Everyone already listed by the adapter is excluded, so the chooser does not
				// offer people who are already shown.
				chooserDialog.setExcludedItems(adapter.getItemsList());
				chooserDialog.slideUp();
				chooserDialog.doYourJob();
			}
		});

		// Hidden until onPostExecute decides from the loaded source whether adding members is
		// allowed.
		addMember.setVisibility(View.GONE);

		actionButton = findViewById(R.id.actionButton);

		actionButton.setText(Util.getString(R.string.share_and_get).toUpperCase());
		actionButton.setTextSize(16);
		actionButton.setBackgroundResource(R.drawable.button_blue_gradient);
		actionButton.setTextColor(Util.getColor(R.color.white));
		// The button starts idle, inactive and hidden, as does the photo bar;
		// togglePhotoSelectionAndActionButton reveals them once a match is selected.
		actionButton.stopLoading();
		actionButton.deactivate();
		actionButton.setVisibility(View.GONE);
		photoSelectorBar.setVisibility(View.GONE);

		actionButton.setCustomSpinner(R.drawable.spinner_white);

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionButton.startLoading();

				SoundHelper.getInstance().playTap();

				Set<Model> selectedFriends = new HashSet<>();

				// Only Friend and Contact entries go to the controller; any other selected type,
				// such as SocialUser, is dropped here.
				for (Object obj: selectedMatches) {
					if (obj instanceof Friend || obj instanceof Contact) {
						selectedFriends.add((Model) obj);
					}
				}

				// A copy of the selection is narrowed to new matches only for the analytics check
				// below. selectedFriends was built before this, so old matches are still shared with.
				Set<Object> selectedNewMatches = new HashSet<>(selectedMatches);
				selectedNewMatches.retainAll(_newMatches);

				if (!selectedNewMatches.isEmpty()) {
					AnalyticsLib.track("Album shared new matches");
				}

				swapAlbum(selectedFriends);
			}
		});

	}

	/**
	 * Publishes the asset list and the live selection through GlobalCache for the selector dialog
	 * and clears both when it is dismissed, so the cache holds them only while the selector is
	 * open.
	 */
	private void openPhotoSelector() {
		GlobalCache.getInstance().setAllAssets(assets);
		GlobalCache.getInstance().setSelectedAssets(selectedAssets);

		// The selector's confirm action clicks the main action button, so sharing from the
		// selector follows the same path as sharing from this dialog.
		View.OnClickListener action = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionButton.performClick();
			}
		};

		// The selector receives the current selection count as its starting value; the shared
		// SetNotifier keeps both dialogs in step after that.
		AlbumFriendsPhotoSelectorDialog photoSelector = new AlbumFriendsPhotoSelectorDialog(getContext(), selectedAssets.size(), action);

		photoSelector.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				GlobalCache.getInstance().setAllAssets(null);
				GlobalCache.getInstance().setSelectedAssets(null);
			}
		});

		photoSelector.setSelectedMatches(selectedMatches);
		photoSelector.slideUp();
	}

	/**
	 * Does nothing for envelope or notification sources because there is no album to share.
	 * Otherwise it configures a request-style share that uploads the selected assets to the
	 * selected people, submits it and then logs analytics.
	 */
	private void swapAlbum(Set<Model> selectedPeople) {
		if (album == null) {
			return;
		}

		ShareAndRequestController controller = new ShareAndRequestController(album);

		controller.setSelectedPeople(selectedPeople);
		controller.setSelectedAssets(new ArrayList<AssetInterface>(selectedAssets));
		controller.setFromRequest(true);
		controller.setSinglePhotoSharing(false);
		controller.setShouldUpload(true);

		controller.submit(getContext());

		// Stays empty for any AlbumInterface that is neither an Album nor a TripGroupDecorator.
		String albumId = "";

		if (album instanceof Album) {
			albumId = ((Album) album).albumId;
		} else if (album instanceof TripGroupDecorator) {
			albumId = ((TripGroupDecorator) album).getTripId();
		}

		AnalyticsLib.track("Swapped album match",
			new EventProperties("album-id", albumId, "friends", Integer.valueOf(selectedPeople.size()))
		);
	}

	/**
	 * Invoked by both SetNotifier sets. For example, 3 of 10 assets selected shows "3", while 10
	 * of 10 shows the all-caps label. The count is also broadcast on the event bus.
	 */
	@Override
	public void dataChanged() {
		togglePhotoSelectionAndActionButton();

		if (selectedAssets != null) {
			String countLabel = selectedAssets.size() + "";

			if (selectedAssets.size() == assets.size()) {
				countLabel = Util.getString(R.string.all_caps);
			}

			photoCount.setText(countLabel);

			EventBus.getDefault().post(new SwapDialogAssetsSelectedEvent(selectedAssets.size()));
		}
	}

	/**
	 * With a friend selected, the bar and button are shown, but the button ends up active only
	 * when at least one asset is selected as well. For example, one friend and zero photos gives a
	 * visible but inactive button, and no friend hides both.
	 */
	protected void togglePhotoSelectionAndActionButton() {
		boolean friendSelected = selectedMatches != null && !selectedMatches.isEmpty();
		boolean photoSelected  = selectedAssets != null && !selectedAssets.isEmpty();

		if (friendSelected) {
			photoSelectorBar.setVisibility(View.VISIBLE);
			actionButton.setVisibility(View.VISIBLE);
			actionButton.activate();

			if (photoSelected) {
				actionButton.activate();
			} else {
				actionButton.deactivate();
			}
		} else {
			photoSelectorBar.setVisibility(View.GONE);
			actionButton.setVisibility(View.GONE);
			actionButton.deactivate();
		}
	}

	/**
	 * Starts a new background load each time it is called. The task's fields shadow the dialog's
	 * own fields, so classification never mutates the lists the adapter is currently showing until
	 * onPostExecute swaps them in.
	 */
	protected void getData() {
		new VoidTask() {
			boolean shouldShowPhotoSelector = false;
			HashArrayList<String, Object> hashList;

			// Per person, the number of newly recommended photos plus videos shown as a badge;
			// only positive counts are stored.
			Map<String, Integer> otherIdToCountMap;

			List<Object> _contributors;
			List<Object> _members;
			List<Object> _oldMatches;
			List<Object> _newMatches;
			Map<String, String> _memberToNotificationIdMap;
			Set<String> viewerIds;
			Map<String, Boolean> requestExpiredMap;

			// Sorts each person, through their most recently updated share, into members, new
			// matches or old matches. Permission viewers become members, and contributors who fall
			// under no other header become contributors.
			private void getDataForAlbum() {
				Album data = ((Album) album);
				Set<String> contributors = data.contributors();

				List<Friend> envelopeFriends = ModelUtil.searchIn(Friend.class, "OtherId", "Status != 'hidden'", new ModelUtil.ParamsList(contributors));

				// The newest active share created with recommended status marks the boundary:
				// matches created after it are new, and the rest are old.
				Share recommendedShare = new Select()
						.from(Share.class)
						.where("CreatedStatus = ? AND Status = ? AND AlbumId = ?",
							States.status.recommended.value(), States.status.active.value(), data.albumId)
						.orderBy("CreatedAt DESC")
						.executeSingle();

				String recommendationMarkingCreatedAt = null;

				if (recommendedShare != null) {
					recommendationMarkingCreatedAt = recommendedShare.createdAt;
				}

				List<Share> shares = data.getAllShares();

				// Sorts by updatedAt, newest first, with null updatedAt values last, so the first
				// share seen per otherId below is the most recent one.
				Collections.sort(shares, (arg0, arg1) -> {
					if (arg0.updatedAt == null) {
						return arg1.updatedAt == null ? 0 : 1;
					} if (arg1.updatedAt == null) {
						return -1;
					} else {
						return arg1.updatedAt.compareTo(arg0.updatedAt);
					}
				});

				Set<String> albumIds = new HashSet<>();

				albumIds.add(data.albumId);

				// Seeds the members with everyone named in viewable_ids on the album's photos and
				// videos.
				Set<String> framesFriends = getAllFriendsFromAlbum(albumIds);

				Set<String> otherIdSet = new HashSet<>();

				HashArrayList<String, String> friendsHashList = new HashArrayList<>();

				for (Share share : shares) {
					// HashSet.add returns false for a repeated otherId, so only each person's
					// first, most recent share is classified.
					if (otherIdSet.add(share.otherId)) {
						requestExpiredMap.put(share.otherId, share.requestExpired());
						int recommendedCount = share.getRecommendedPhotosCount() + share.getRecommendedVideosCount();
						int oldRecommendedCount = share.getOldRecommendedPhotosCount() + share.getOldRecommendedVideosCount();

						// Example: 5 recommended photos plus 2 videos gives 7; with 4 old, 3 is
						// shown. With 9 old the difference is -2, which is clamped to 0.
						int countToShow = recommendedCount - oldRecommendedCount;

						if (countToShow < 0) {
							countToShow = 0;
						}

						// A person counts as a match when the share is recommended, or when it was
						// requested earlier than its last update and more assets are now
						// recommended than before. Timestamps here are compared as strings with
						// compareTo.
						if (share.status(States.status.recommended) ||
							(share.requested() &&
								share.requestedAt.compareTo(share.updatedAt) < 0 &&
								recommendedCount > oldRecommendedCount)) {

							// Only shares created strictly after the marker are new. The marker
							// share itself, and every share when no marker exists, fall under old
							// matches.
							if (recommendationMarkingCreatedAt != null && share.createdAt.compareTo(recommendationMarkingCreatedAt) > 0) {
								friendsHashList.put(HEADER_NEW_MATCHES, share.otherId);

								// Removing the person from the permission viewers keeps them from
								// being added back as a member in the loop below.
								framesFriends.remove(share.otherId);

								if (countToShow > 0) {
									otherIdToCountMap.put(share.otherId, countToShow);
								}
							} else {
								friendsHashList.put(HEADER_OLD_MATCHES, share.otherId);

								framesFriends.remove(share.otherId);

								if (countToShow > 0) {
									otherIdToCountMap.put(share.otherId, countToShow);
								}
							}
						} else {
							friendsHashList.put(HEADER_MEMBERS, share.otherId);
						}

						if (share.status(States.status.active) && !share.wasRecommended()) {
							viewerIds.add(share.otherId);
						}
					}
				}

				// Permission viewers without a matching share are listed as members alongside the
				// share-based members.
				for (String otherId: framesFriends) {
					friendsHashList.put(HEADER_MEMBERS, otherId);
				}

				List<String> otherIds = friendsHashList.get(HEADER_MEMBERS);

				if (otherIds != null && !otherIds.isEmpty()) {
					// Ids become Friend rows here; hidden friends, and ids with no Friend row,
					// silently drop out of the list.
					List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status != 'hidden'", new ModelUtil.ParamsList(otherIds));

					if (!friends.isEmpty()) {
						_members.addAll(friends);
					}

					String targetId = data.albumId;
					String kind = States.notificationType.sharedPhoto.value();

					// Finds sharedPhoto notifications for this album whose subject is one of the
					// members.
					List<Notification> notifications = ModelUtil.searchIn(
						Notification.class,
						"SubjectId",
						"TargetId = '" + targetId + "' AND Kind = '" + kind + "'",
						new ModelUtil.ParamsList(otherIds));

					for (Notification notification: notifications) {
						try {
							JSONObject messageObj = new JSONObject(notification.message);

							// Only notifications carrying a non-null requested_at are mapped. A
							// message that fails to parse is reported and skipped without stopping
							// the loop.
							if (messageObj.has("requested_at") && !messageObj.isNull("requested_at")) {
								_memberToNotificationIdMap.put(notification.subjectId, notification.notificationId);
							}
						} catch (Exception e) {
							ExceptionHandler.sendException(e);
						}
					}
				}

				otherIds = friendsHashList.get(HEADER_OLD_MATCHES);

				if (otherIds != null && !otherIds.isEmpty()) {
					List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status != 'hidden'", new ModelUtil.ParamsList(otherIds));

					// Removes any Friend already listed as a member, so nobody appears under two
					// headers.
					friends.removeAll(_members);

					if (!friends.isEmpty()) {
						_oldMatches.addAll(friends);
					}
				}

				otherIds = friendsHashList.get(HEADER_NEW_MATCHES);

				if (otherIds != null && !otherIds.isEmpty()) {
					List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status != 'hidden'", new ModelUtil.ParamsList(otherIds));

					friends.removeAll(_members);

					if (!friends.isEmpty()) {
						_newMatches.addAll(friends);
					}
				}

				// Contributors are only the people found under no other header, sorted with
				// Friend.sort.
				envelopeFriends.removeAll(_members);
				envelopeFriends.removeAll(_oldMatches);
				envelopeFriends.removeAll(_newMatches);

				if (!envelopeFriends.isEmpty()) {
					Friend.sort(envelopeFriends);
					_contributors.addAll(envelopeFriends);
				}
			}

			// Works like getDataForAlbum but over every album of the trip. Shares are deduplicated
			// per album and person, so one person can gather counts and expiry from several
			// albums.
			private void getDataForTrip() {
				TripGroupDecorator data = (TripGroupDecorator) album;
				Set<String> contributors = data.contributors();

				List<Friend> contributorFriends = ModelUtil.searchIn(Friend.class, "OtherId", "Status != 'hidden'", new ModelUtil.ParamsList(contributors));
				// The newest recommended share across all trip albums becomes the marker dividing
				// new from old matches.
				List<Share> recommendedShares = ModelUtil.searchIn(Share.class, "AlbumId", "CreatedStatus = 'recommended' AND Status = 'active'", new ModelUtil.ParamsList(data.getAlbumIds()));

				Collections.sort(recommendedShares, new Comparator<Share>() {
					@Override
					public int compare(Share share1, Share share2) {
						return share2.createdAt.compareTo(share1.createdAt);
					}
				});

				String recommendationMarkingCreatedAt = null;

				if (!recommendedShares.isEmpty()) {
					recommendationMarkingCreatedAt = recommendedShares.get(0).createdAt;
				}

				List<Share> shares = data.getAllShares();

				// Sorts by updatedAt, newest first. Boolean.compare puts null shares and null
				// updatedAt values after dated ones, because false sorts before true.
				Collections.sort(shares, new Comparator<Share>() {
					@Override
					public int compare(Share o1, Share o2) {
						if (o1 != null && o2 != null && o1.updatedAt != null && o2.updatedAt != null) {
							return o2.updatedAt.compareTo(o1.updatedAt);
						} else {
							return Boolean.compare(o1 == null || o1.updatedAt == null, o2 == null || o2.updatedAt == null);
						}
					}
				});

				Set<String> friendIdsAndAlbumIds = new HashSet<>();

				HashArrayList<String, String> friendsHashList = new HashArrayList<>();

				for (Share share : shares) {
					// One entry per album and friend pair
					if (friendIdsAndAlbumIds.add(share.albumId + "_" + share.otherId)) {
						// Expiry starts as true and is ANDed with each share. For example, an
						// expired share in one album and a live one in another leave the person
						// not expired.
						Boolean requestExpired = requestExpiredMap.get(share.otherId);

						if (requestExpired == null) {
							requestExpired = true;
						}

						requestExpiredMap.put(share.otherId, requestExpired && share.requestExpired());

						int recommendedCount = share.getRecommendedPhotosCount() + share.getRecommendedVideosCount();
						int oldRecommendedCount = share.getOldRecommendedPhotosCount() + share.getOldRecommendedVideosCount();

						int countToShow = recommendedCount - oldRecommendedCount;

						if (countToShow < 0) {
							countToShow = 0;
						}

						// An active share in any album makes the person a member. Otherwise match
						// shares created at or before the marker, or all of them when there is no
						// marker, are old, and later ones are new.
						if (share.status(States.status.active)) {
							friendsHashList.put(HEADER_MEMBERS, share.otherId);
						} else if (recommendationMarkingCreatedAt == null
									|| share.createdAt.compareTo(recommendationMarkingCreatedAt) <= 0) {
							if (share.status(States.status.recommended) ||
								(share.requested() &&
									share.requestedAt.compareTo(share.updatedAt) < 0 &&
									recommendedCount > oldRecommendedCount)) {
								friendsHashList.put(HEADER_OLD_MATCHES, share.otherId);

								if (countToShow > 0) {
									// Counts add up across albums: 2 new assets in one album and 3
									// in another show 5.
									Integer currentCount = otherIdToCountMap.get(share.otherId);

									if (currentCount == null) {
										currentCount = 0;
									}

									otherIdToCountMap.put(share.otherId, currentCount + countToShow);
								}
							}
						} else if (share.status(States.status.recommended) ||
									(share.requested() &&
									share.requestedAt.compareTo(share.updatedAt) < 0 &&
									recommendedCount > oldRecommendedCount)) {
								friendsHashList.put(HEADER_NEW_MATCHES, share.otherId);

								if (countToShow > 0) {
									Integer currentCount = otherIdToCountMap.get(share.otherId);

									if (currentCount == null) {
										currentCount = 0;
									}

									otherIdToCountMap.put(share.otherId, currentCount + countToShow);
								}
							}

						if (share.status(States.status.active) && !share.wasRecommended()) {
							viewerIds.add(share.otherId);
						}
					}
				}

				List<String> ids = friendsHashList.get(HEADER_MEMBERS);

				if (ids != null && !ids.isEmpty()) {
					List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status != 'hidden'", new ModelUtil.ParamsList(ids));

					if (!friends.isEmpty()) {
						_members.addAll(friends);
					}
				}

				ids = friendsHashList.get(HEADER_OLD_MATCHES);

				if (ids != null && !ids.isEmpty()) {
					List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status != 'hidden'", new ModelUtil.ParamsList(ids));

					// A person who is a member through one album but a match through another is
					// kept only as a member.
					friends.removeAll(_members);

					if (!friends.isEmpty()) {
						_oldMatches.addAll(friends);
					}
				}

				ids = friendsHashList.get(HEADER_NEW_MATCHES);

				if (ids != null && !ids.isEmpty()) {
					List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status != 'hidden'", new ModelUtil.ParamsList(ids));

					friends.removeAll(_members);

					if (!friends.isEmpty()) {
						_newMatches.addAll(friends);
					}
				}

				contributorFriends.removeAll(_members);
				contributorFriends.removeAll(_oldMatches);
				contributorFriends.removeAll(_newMatches);

				if (!contributorFriends.isEmpty()) {
					Friend.sort(contributorFriends);
					_contributors.addAll(contributorFriends);
				}
			}

			// For an envelope, contributors are the uploaders of its active photos and videos,
			// excluding the current user. Members are active friends on the envelope who uploaded
			// nothing.
			private void getDataForEnvelope() {
				Set<String> friendIds = new HashSet<>();
				Set<String> socialUserIds = new HashSet<>();

				String currentUserId = Constants.user_id();

				List<String> photoUserIds = ModelUtil.getColumnIn(Photo.class, "DISTINCT UserId", "PhotoId", new ModelUtil.ParamsList(envelope.getActivePhotoIds()));
				List<String> videoUserIds = ModelUtil.getColumnIn(Video.class, "DISTINCT UserId", "VideoId", new ModelUtil.ParamsList(envelope.getActiveVideoIds()));

				List<String> photoSocialUserIds = ModelUtil.getColumnIn(Photo.class, "DISTINCT SocialUserId", "PhotoId", new ModelUtil.ParamsList(envelope.getActivePhotoIds()));
				List<String> videoSocialUserIds = ModelUtil.getColumnIn(Video.class, "DISTINCT SocialUserId", "VideoId", new ModelUtil.ParamsList(envelope.getActiveVideoIds()));

				friendIds.addAll(photoUserIds);
				friendIds.addAll(videoUserIds);

				socialUserIds.addAll(photoSocialUserIds);
				socialUserIds.addAll(videoSocialUserIds);

				friendIds.remove(currentUserId);

				// Takes the active friends among the envelope's participant ids; uploaders are
				// then removed from this list so they appear only as contributors.
				List<String> otherIds = ModelUtil.getColumnIn(Friend.class, "DISTINCT OtherId", "OtherId", new ModelUtil.ParamsList(JsonUtil.toSet(envelope.getOtherIds())), "Status = 'active'");

				otherIds.removeAll(friendIds);

				List<Friend> friends = new ArrayList<>();
				List<SocialUser> socialUsers = new ArrayList<>();

				Map<String, Friend> temporaryFriends = PreferencesUtil.getTemporaryEventFriendsHash();

				Set<String> socialUserIdsToFetch = new HashSet<>();

				// Collects social user ids missing from the cache so that they can be fetched in a
				// single batch.
				for (String userId : socialUserIds) {
					SocialUser cachedUser = SocialUserCache.getInstance().get(userId);

					if (cachedUser == null) {
						socialUserIdsToFetch.add(userId);
					}
				}

				Map<String, SocialUser> socialUsersHash = SocialUser.fetchSocialUsers(socialUserIdsToFetch);

				socialUserIdsToFetch.clear();
				socialUserIds.clear();

				// Each uploader resolves to a temporary event friend first (unless that entry is
				// the current user), then to the cache, the batch result and finally a single
				// fetch. Uploaders that remain unresolved are left out.
				for (String friendId : friendIds) {
					Friend fakeFriend = temporaryFriends.get(friendId);

					if (fakeFriend != null && !fakeFriend.otherId.equals(currentUserId)) {
						friends.add(fakeFriend);
					} else {
						SocialUser user = SocialUserCache.getInstance().get(friendId);

						if (user == null) {
							user = socialUsersHash.get(friendId);

							if (user == null) {
								user = SocialUser.fetchDetails(friendId);
							}
						}

						if (user != null) {
							socialUsers.add(user);
						}
					}
				}

				List<Friend> membersList = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(otherIds));

				// Contributors are replaced only when at least one uploader resolved. They are
				// sorted by first name, with null entries or unknown types sorting as an empty
				// name.
				if (!friends.isEmpty() || !socialUsers.isEmpty()) {
					_contributors.clear();
					_contributors.addAll(friends);
					_contributors.addAll(socialUsers);

					Collections.sort(_contributors, new Comparator<Object>() {
						@Override
						public int compare(Object obj1, Object obj2) {
							String obj1Name = "";

							if (obj1 != null) {
								if (obj1 instanceof Friend) {
									obj1Name = ((Friend)obj1).getFirstName();
								} else if (obj1 instanceof SocialUser) {
									obj1Name = ((SocialUser)obj1).getFirstName();
								}
							}

							String obj2Name = "";

							if (obj2 != null) {
								if (obj2 instanceof Friend) {
									obj2Name = ((Friend)obj2).getFirstName();
								} else if (obj2 instanceof SocialUser) {
									obj2Name = ((SocialUser)obj2).getFirstName();
								}
							}

							return obj1Name.compareTo(obj2Name);
						}
					});
				}

				// Members are always replaced, even with an empty list.
				_members.clear();

				if (!membersList.isEmpty()) {
					Friend.sort(membersList);
					_members.addAll(membersList);
				}
			}

			// Classifies the shares of the albums listed in the notification's items, newest
			// update first and one share per person. Active shares become members, recommended
			// ones are split by the marker, and shares with any other status are ignored.
			private void getDataForNotification() {
				List<Friend> envelopeFriends = new ArrayList<>();

				List<Share> recommendedShares = ModelUtil.searchIn(Share.class, "AlbumId", "CreatedStatus = 'recommended' AND Status = 'active'",
						new ModelUtil.ParamsList(JsonUtil.toStringArray(notification.getItems())));

				Collections.sort(recommendedShares, new Comparator<Share>() {
					@Override
					public int compare(Share share1, Share share2) {
						return share2.createdAt.compareTo(share1.createdAt);
					}
				});

				String recommendationMarkingCreatedAt = null;

				if (!recommendedShares.isEmpty()) {
					recommendationMarkingCreatedAt = recommendedShares.get(0).createdAt;
				}

				List<Share> shares = ModelUtil.searchIn(Share.class, "AlbumId", new ModelUtil.ParamsList(JsonUtil.toStringArray(notification.getItems())));

				Collections.sort(shares, new Comparator<Share>() {
					@Override
					public int compare(Share o1, Share o2) {
						return o2.updatedAt.compareTo(o1.updatedAt);
					}
				});

				Set<String> otherIdSet = new HashSet<>();

				HashArrayList<String, String> friendsHashList = new HashArrayList<>();

				for (Share share : shares) {
					if (otherIdSet.add(share.otherId)) {
						if (share.status(States.status.active)) {
							friendsHashList.put(HEADER_MEMBERS, share.otherId);
						} else if (share.status(States.status.recommended)) {
							if (recommendationMarkingCreatedAt != null && share.createdAt.compareTo(recommendationMarkingCreatedAt) > 0) {
								friendsHashList.put(HEADER_NEW_MATCHES, share.otherId);
							} else {
								friendsHashList.put(HEADER_OLD_MATCHES, share.otherId);
							}
						}

						if (share.status(States.status.active) && !share.wasRecommended()) {
							viewerIds.add(share.otherId);
						}
					}
				}

				List<String> ids = friendsHashList.get(HEADER_MEMBERS);

				if (ids != null && !ids.isEmpty()) {
					List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status != 'hidden'", new ModelUtil.ParamsList(ids));

					if (!friends.isEmpty()) {
						_members.addAll(friends);
					}
				}

				// Only members are resolved to Friend rows in this path; both match lists are
				// reset to empty before being handed on.
				_oldMatches = new ArrayList<>();
				_newMatches = new ArrayList<>();

				envelopeFriends.removeAll(_members);

				if (!envelopeFriends.isEmpty()) {
					Friend.sort(envelopeFriends);
					_contributors.addAll(envelopeFriends);
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				_contributors = new ArrayList<>();
				_members = new ArrayList<>();
				_oldMatches = new ArrayList<>();
				_newMatches = new ArrayList<>();

				hashList = new HashArrayList<>();

				_memberToNotificationIdMap = new HashMap<>();
				viewerIds = new HashSet<>();
				otherIdToCountMap = new HashMap<>();
				requestExpiredMap = new HashMap<>();

				if (isCancelled()) {
					return null;
				}

				if (album == null && envelope == null && notification == null) {
					return null;
				}

				// Picks the branch in this order: Album, then TripGroupDecorator, then envelope,
				// then notification. An album of any other AlbumInterface type loads nothing.
				if (album instanceof Album) {
					getDataForAlbum();

					// The uploader of any one photo in the album is treated as its owner for the
					// adapter.
					List<Photo> photosInAlbum = new Select()
							.from(Photo.class)
							.where("AlbumId = ?", ((Album) album).albumId)
							.limit(1)
							.execute();

					if (photosInAlbum != null && !photosInAlbum.isEmpty() && photosInAlbum.get(0) != null) {
						ownerIdForAlbum = photosInAlbum.get(0).getUserId();
					}
				} else if (album instanceof TripGroupDecorator) {
					getDataForTrip();
				} else if (envelope != null) {
					getDataForEnvelope();
				} else if (notification != null) {
					getDataForNotification();
				}


				// The photo selector applies only to an album the user did not merely get invited
				// to, and only when at least one old or new match exists.
				if (album == null || album.invited()
						|| _oldMatches.isEmpty() && _newMatches.isEmpty()) {
					shouldShowPhotoSelector = false;
				} else {
					shouldShowPhotoSelector = true;
				}

				hashList.put(HEADER_NEW_MATCHES, _newMatches);
				hashList.put(HEADER_CONTRIBUTORS, _contributors);
				hashList.put(HEADER_MEMBERS, _members);
				hashList.put(HEADER_OLD_MATCHES, _oldMatches);

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// A cancelled load drops its results and leaves the previous lists, the spinner
				// and the adapter untouched.
				if (isCancelled()) {
					return;
				}

				super.onPostExecute(aVoid);

				// The results are swapped in on the UI thread so that the event handlers and the
				// adapter always read one complete, consistent set.
				AlbumFriendsDialog.this._contributors = _contributors;
				AlbumFriendsDialog.this._members = _members;
				AlbumFriendsDialog.this._oldMatches = _oldMatches;
				AlbumFriendsDialog.this._newMatches = _newMatches;
				AlbumFriendsDialog.this._memberToNotificationIdMap = _memberToNotificationIdMap;
				AlbumFriendsDialog.this.viewerIds = viewerIds;
				AlbumFriendsDialog.this.requestExpiredMap = requestExpiredMap;

				selectedMatches = new SetNotifier<>();
				selectedMatches.setCallback(AlbumFriendsDialog.this);

				// With the freshly emptied selection this call hides the bar and the button; they
				// reappear once a match is selected.
				if (shouldShowPhotoSelector) {
					togglePhotoSelectionAndActionButton();
				}

				// The owner id comes from the envelope's userId for envelopes and from
				// ownerIdForAlbum for albums and trips.
				if (envelope != null) {
					adapter.setOwnerId(envelope.userId);
					adapter.setEnvelope(envelope);
				}

				if (album != null) {
					adapter.setOwnerId(ownerIdForAlbum);
				}

				adapter.setData(hashList, selectedMatches, _memberToNotificationIdMap, viewerIds, isEnvelope(), otherIdToCountMap, requestExpiredMap);

				// Adding members is offered for a non-invited album or for any envelope, and
				// hidden for invited albums and notifications.
				if (album != null && !album.invited()) {
					addMember.setVisibility(View.VISIBLE);
				} else if (envelope != null) {
					addMember.setVisibility(View.VISIBLE);
				} else {
					addMember.setVisibility(View.GONE);
				}

				centeredLoadingScreen.stopLoading();

				showShotoShareFeedback();

				String envelopeSharing = "false";

				if (envelope != null) {
					envelopeSharing = "true";
				}

				AnalyticsLib.track("Album shared people view",
						new EventProperties(
								"members", "" + _members.size(),
								"old matches", "" + _oldMatches.size(),
								"new matches", "" + _newMatches.size(),
								"contributors", "" + _contributors.size(),
								"envelope", envelopeSharing)
				);
			}
		}.executeOnExecutor(DialogLoaderExecutor.getExecutor());
	}

	/**
	 * A request made from a single row shares with just that person, using the current asset
	 * selection.
	 */
	@Override
	public void onRequest(Model person) {
		Set<Model> selectedPeople = new HashSet<>();

		selectedPeople.add(person);

		swapAlbum(selectedPeople);
	}

	// <---- Event Handling---->
	public void onEvent(ReminderSent event) {
		ThreadUtil.postToUiThread(new Runnable() {
			@Override
			public void run() {
				String friendId = event.getFriendId();

				if (friendId != null && !friendId.isEmpty()) {
					String notificationId = _memberToNotificationIdMap.get(friendId);

					if (notificationId != null && !notificationId.isEmpty()) {
						requestExpiredMap.put(friendId, true);
					}
				}

				adapter.setRequestExpiredMap(requestExpiredMap);
				adapter.notifyDataSetChanged();

				if (event.isSuccess()) {
					// The snackbar action has an empty click handler, so OK only closes it.
					Util.showInfoSnackbar(container, R.string.reminder_sent, R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
				}
		}});
	}

	/**
	 * A requested element changes shares, so the spinner stops and everything reloads.
	 */
	public void onEvent(ElementRequestedEvent event) {
		if (actionButton != null) {
			actionButton.stopLoading();
		}

		getData();
	}

	public void onEvent(AlbumViewersChangedEvent event) {
		if (actionButton != null) {
			actionButton.stopLoading();
		}

		getData();
	}

	/**
	 * Reloads only when a cancelled share belongs to this album or to one of the trip's albums.
	 * Each qualifying event restarts a one-second delay, so three events within a second cause a
	 * single getData one second after the last.
	 */
	public void onEvent(OnShareCancelled event) {
		if (event != null) {
			boolean isShareAvailable = false;

			for (Share share : event.getShares()) {
				if (album instanceof Album) {
					Album cast = (Album) album;

					if (share.albumId.equals(cast.albumId)) {
						isShareAvailable = true;

						break;
					}
				} else if (album instanceof TripGroupDecorator) {
					TripGroupDecorator group = (TripGroupDecorator) album;

					if (group.getAlbumIds().contains(share.albumId)) {
						isShareAvailable = true;

						break;
					}
				}
			}

			if (isShareAvailable) {
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, 1000);
			}
		}
	}

	// <---- End of Event Handling---->

	protected Set<String> getAllFriendsFromAlbum(Set<String> albumIds) {
		// Collects every id listed in permissions.viewable_ids across the photos and videos of the
		// given albums that have permissions. Duplicates merge in the set, and unreadable entries
		// are reported and skipped.
		String whereClause = "AlbumId IN ( " +
				ModelUtil.makeSafeQuery(albumIds.toArray(new String[albumIds.size()])) +
				" ) AND Permissions IS NOT NULL";

		List<Photo> photos = new Select()
				.from(Photo.class)
				.where(whereClause)
				.execute();

		List<Video> videos = new Select()
				.from(Video.class)
				.where(whereClause)
				.execute();

		List<AssetInterface> album = new ArrayList<>(photos);

		album.addAll(videos);

		Set<String> viewers = new HashSet<>();

		for (AssetInterface asset: album) {
			JSONArray viewableIds = JsonUtil.safeJsonArray(asset.getPermissions(), "viewable_ids");

			for (int count = 0; count < viewableIds.length(); count++) {
				try {
					String id = viewableIds.getString(count);

					viewers.add(id);
				} catch (JSONException ex) {
					ExceptionHandler.sendException(ex);
				}
			}
		}

		return viewers;
	}

	private void showShotoShareFeedback() {
	}

	/**
	 * The constructor inflates this layout before setupViews, so any override must still provide
	 * every view id looked up there.
	 */
	protected int getLayout() {
		return R.layout.dialog_album_friends;
	}
}
