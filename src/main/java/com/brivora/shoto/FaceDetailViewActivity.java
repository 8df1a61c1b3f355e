/*
 * Shows the photos and videos linked to one face group, friend or contact in a grid under a cover
 * header, and lets the user share, request, tag the faces in selected photos, or add and remove a
 * friend. Loading runs through a relay: getData() emits on publishRelayGetData, its one live
 * subscription calls loadData(), and loadData() hands the intent ids to FaceDetailViewPresenter.
 * The presenter's LiveData result is first copied into fields by updatePropertiesFromAsyncLoad,
 * and then updateUiFromAsyncLoad redraws the cover and the adapter. The share, tag and event
 * handlers read fields such as friend, face, faceAssetIds and matchedAlbums, so they see whatever
 * the last completed load left there. The onEvent methods reload or close the screen when faces,
 * friends or assets change elsewhere.
 */
package com.brivora.shoto;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.GridLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.facebook.appevents.AppEventsLogger;
import com.jakewharton.rxrelay2.PublishRelay;
import com.brivora.shoto.adapters.lists.AssetsGridCollapsibleAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
import com.brivora.shoto.interfaces.TaggableModel;
import com.brivora.shoto.interfaces.UserProfileShareActionsCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.controllers.MultiAlbumShareController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumSwapEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsHideEvent;
import com.brivora.shoto.lib.eventbus.events.FaceChangedEvent;
import com.brivora.shoto.lib.eventbus.events.FaceGroupChangedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendStateChangedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.SpecialEventWebpageSubmittedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.LoggedInModel;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.pojo.faceDetailView.AsyncInputLoaderData;
import com.brivora.shoto.pojo.faceDetailView.AsyncOutputLoaderData;
import com.brivora.shoto.presenter.activity.FaceDetailViewPresenter;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.AsyncTaskImmediateExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.FetchAssetCommentsLikesTask;
import com.brivora.shoto.threads.tasks.FriendStateTask;
import com.brivora.shoto.threads.tasks.IndividualTagTask;
import com.brivora.shoto.threads.tasks.MultiAlbumSharingTask;
import com.brivora.shoto.threads.tasks.SelectedPhotosTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.ListCoverViewFaceDetailView;
import com.brivora.shoto.views.dialogs.FriendPhotosSwapDialog;
import com.brivora.shoto.views.dialogs.PhotosSwapDialog;
import com.brivora.shoto.views.dialogs.contextual.TagAndShareOverlayDialog;
import com.brivora.shoto.views.dialogs.sharing.FriendShareDialog;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The click and share callbacks below, such as onShare, onSwap, hiddenPhotoOnClick and
 * handleSwapClick, all lead into shareDirectly or shareBackTask.
 */
public class FaceDetailViewActivity extends DetailViewActivity implements
		ReceivedPhotoOnClickInterface, UserProfileShareActionsCallback {

	BaseTextView unfriend;
	BaseTextView emptyViewTitleText;
	BaseTextView emptyViewDetailsText;
	AlphaBaseText actionButton;

	LoggedInModel loggedInModel;

	/**
	 * Filled from the intent extras. reloadFace overwrites faceId, userId and contactId before it
	 * reloads. After a successful reviewAndTag, selectedFaceIdFromSingleImage takes the place of
	 * faceId.
	 */
	String friendId, userId, contactId, faceId, selectedFaceIdFromSingleImage;
	AssetsGridCollapsibleAdapter adapter;
	Face face;
	/**
	 * Each load replaces this set as a whole. shareDirectly uses these ids when nothing is
	 * selected, and the tag callback compares its size with the number of faces that were tagged.
	 */
	Set<String> faceAssetIds = new HashSet<>();
	/**
	 * shareDirectly adds these albums to the share only when it could not resolve any asset.
	 */
	List<Album> matchedAlbums;
	/**
	 * Each of showShare, showRequest and forceShare is used once in updateUiFromAsyncLoad and then
	 * reset to false, so a later reload does not open the share dialog again. While showShare or
	 * showRequest is still true, shareBackTask does not offer the share-back dialog.
	 */
	Boolean showShare = false, showRequest = false;
	/**
	 * requestButtonEnabled becomes false after the first request, and only an AlbumSwapEvent that
	 * reports failure turns it back on. isRequest is set by setupViews and showEmptyView and picks
	 * which dialog addFriendsButton opens.
	 */
	boolean requestButtonEnabled = true, isRequest = false;
	/**
	 * isFriend sets the unfriend label and is flipped by toggleFriend. isMyFace makes
	 * setFriendName show the "you" label and clears the description.
	 */
	boolean isFriend = true, isMyFace = false;
	/**
	 * originalGroupId is taken from the loaded face, and the FaceGroupChangedEvent handler uses it
	 * to find a face again. The two tag ids default to "" so that the TextUtils.isEmpty checks in
	 * reOpenActivity see them as absent.
	 */
	String originalGroupId, otherIdToTag = "", contactIdToTag = "",
			afterShareUrl;
	/**
	 * All of these come from the latest load except maxPhotoSelectCount, which comes from the
	 * intent. A load that ends with totalPhotoCount at 0 closes the screen.
	 */
	int totalPhotoCount = 0, matchedVideoCount, matchedPhotoCount,
			maxPhotoSelectCount;
	/**
	 * Cancelled on back press if it is set. Each finished load sets it back to null.
	 */
	VoidTask getFriendTask = null;

	AssetInterface assetInterface;

	/* Tag and share */
	private String nameOfFriend;
	/**
	 * Set from the load. onFaceSelectedFromList compares the chosen model with it by reference,
	 * which separates removing the current tag from choosing a new person.
	 */
	TaggableModel taggedUser = null;
	protected Contact contact;
	/**
	 * isInitialSetup is true from onCreate until reviewAndTag runs. While it is true together with
	 * isFromSingleImageActivity, the menu is empty, the review description is shown and every
	 * photo starts out selected.
	 */
	boolean isLoggedInUserIsTagged = false, isInitialSetup = false;
	protected FriendShareDialog friendShareDialog;
	/**
	 * The group id passed in the intent. getAllFacesAsync uses it, and so does getAllSelectedFaces
	 * when the screen was opened from a single image. A successful reviewAndTag clears it.
	 */
	String oldGroupId;
	boolean forceShare;
	boolean isFromSingleImageActivity;

	FaceDetailViewPresenter faceDetailViewPresenter = new FaceDetailViewPresenter();
	/**
	 * The first onStart skips loading because onResume, which follows it, calls getData anyway.
	 * Every later onStart also emits getData, as onResume does.
	 */
	boolean skipLoadingInOnStart = true;
	/**
	 * A PublishRelay keeps no value, so an accept() made while nothing is subscribed is dropped
	 * and does not start a load.
	 */
	PublishRelay<Boolean> publishRelayGetData = PublishRelay.create();

	/**
	 * unrequestedPhotos and unrequestedVideos are written by each load and turned into header text
	 * for the adapter.
	 */
	int unrequestedPhotos;
	/**
	 * The same list instance goes both to adapter.setData and to FetchAssetCommentsLikesTask.
	 */
	List<AssetInterface> assetsData = new ArrayList<>();
	int unrequestedVideos;
	/**
	 * setGetDataCallback clears this list before adding to it, so it holds at most one relay
	 * subscription at a time.
	 */
	ArrayList<Disposable> disposables = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Describes the signed-in user with the localized "you" label, the stored avatar and the
		// current user id. The presenter receives it with every load request.
		this.loggedInModel = new LoggedInModel(Util.getString(R.string.you), PreferencesUtil
				.getAvatarUrl(), Constants.user_id());
		isInitialSetup = true;
	}

	protected int getLayout() {
		return R.layout.activity_face_detail_view;
	}

	@Override
	protected void edit() {
	}

	protected int getLongPressOptionsMenu() {
		return R.menu.menu_assets_editable_event;
	}

	@Override
	public void finish() {
		friend = null;
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Disposing here stops a late relay emission from calling loadData on a destroyed
		// activity. Dismissing a dialog that is still showing keeps its window from outliving the
		// activity.
		for (Disposable disposable : disposables) {
			disposable.dispose();
		}
		if (friendShareDialog != null && friendShareDialog.isShowing()) {
			friendShareDialog.dismiss();
		}
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void dismissEditableView() {
		// Leaving edit mode hides the tag action button and puts back the normal title. The title
		// stays visible only while the app bar is collapsed. invalidateOptionsMenu makes the menu
		// be rebuilt for the non-editable state.
		adapter.setEditable(false);
		actionButton.setVisibility(View.GONE);
		toolbarTitle.setText(toolbarTitleStr);
		if (isAppBarCollapsed) {
			toolbarTitle.setAlpha(1);
		} else {
			toolbarTitle.setAlpha(0);
		}

		invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		// Back press closes the options view first, then leaves edit mode, and only after that
		// leaves the screen. In the last case the pending friend task is cancelled and the
		// presenter is told the screen is being destroyed.
		if (isOptionsViewVisible) {
			toggleOptionsView();
		} else if (isEditable()) {
			dismissEditableView();
		} else {
			if (getFriendTask != null) {
				getFriendTask.cancel(true);
			}
			super.onBackPressed();
			faceDetailViewPresenter.onLifeDestroy();
		}
	}

	@Override
	protected String getPageTitle() {

		// Before a friend has loaded, the generic profile title is used.
		return friend == null ? Util.getString(R.string.title_user_profile) : friend
				.getFirstName();
	}

	@Override
	protected void setupIntent() {
		// Every extra is optional. A missing one falls back to null, false, 0 or "", and if there
		// are no extras at all the fields keep their defaults.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			friendId = extras.getString(States.extras.friendId.value(), null);
			isLoggedInUserIsTagged = extras.getBoolean("is_self_tagged", false);
			userId = extras.getString(States.extras.userId.value(), null);
			contactId = extras.getString(States.extras.contactId.value(), null);
			faceId = extras.getString(States.extras.faceId.value(), null);
			showShare = extras.getBoolean(States.extras.showShare.value(), false);
			showRequest = extras.getBoolean(States.extras.showRequest.value(), false);
			maxPhotoSelectCount = extras.getInt(States.extras.photoCount.value(), 0);
			afterShareUrl = extras.getString(States.extras.afterShareUrl.value(), null);
			forceShare = extras.getBoolean(States.extras.forceShare.value(), false);

			otherIdToTag = extras.getString("other_id_to_tag", "");
			contactIdToTag = extras.getString("contact_id_to_tag", "");
			AnalyticsLib.openedProfile(friendId);
			isFirstPass = true;
			oldGroupId = extras.getString("group_id", null);
			selectedFaceIdFromSingleImage = extras.getString("selectedFaceIdFromSingleImage", null);
			nameOfFriend = extras.getString("name_of_friend", null);
			isFromSingleImageActivity = extras.getBoolean("single_image_activity", false);
		}
	}

	@Override
	protected void signalHidePhotosEvent() {
		AnalyticsLib.track("hidephoto", new EventProperties("medium", "profile view_l"));
	}

	protected int getMenu() {
		// && binds tighter than ||, so the empty menu is used either for a face with no friend, or
		// for single-image mode on its first pass. For example, face set and friend null gives
		// menu_empty, and face and friend both set, outside single-image mode, gives the profile
		// menu.
		if (face != null && friend == null || (isFromSingleImageActivity && isInitialSetup)) {
			return R.menu.menu_empty;
		} else {
			return R.menu.menu_user_profile_view;
		}
	}

	@Override
	protected void toggleOptionsView() {
		super.toggleOptionsView();
	}

	private void showUserShareDialog() {
		AnalyticsLib.track("Friend Profile - Request and Share Photos");
		new FriendShareDialog(FaceDetailViewActivity.this, friend, true)
				.slideUp();
	}

	/**
	 * The swap dialog opens only for an active friend, but the button is disabled after the first
	 * tap either way. A second tap shows the "already requested" toast until an AlbumSwapEvent
	 * reports failure.
	 */
	private void showRequestDialog() {

		if (requestButtonEnabled) {
			if (friend.status(States.status.active)) {
				AnalyticsLib.track("Friend Profile  -  Swap tapped");
				new FriendPhotosSwapDialog(FaceDetailViewActivity.this, friend,
						true).slideUp();
			}

			requestButtonEnabled = false;
		} else
			showAlreadyRequestedHUD(friend);
	}

	@Override
	protected void inflateViews() {
		super.inflateViews();

		unfriend = (BaseTextView) findViewById(R.id.unfriend);
		emptyViewTitleText = (BaseTextView) findViewById(R.id.emptyViewTitleText);

		emptyViewDetailsText = (BaseTextView) findViewById(R.id.emptyViewDetailsText);

		actionButton = (AlphaBaseText) findViewById(R.id.actionButton);
	}

	/**
	 * Returns null for a null album. Otherwise the trip is looked up in GlobalCache by album id.
	 */
	protected Trip getTrip(Album album) {
		if (album != null) {
			return GlobalCache.getInstance().getTripForAlbum(album.albumId);
		} else {
			return null;
		}
	}

	@Override
	public void onShare() {
		// Copies the selection into a new set before sharing it to the friend. A face that has no
		// friend only shows a toast telling the user to tag first. In both cases edit mode is then
		// closed.
		if (friend != null) {
			AnalyticsLib.track("FriendFace_ShareTapped");
			SoundHelper.getInstance().playTap();
			Set<AssetInterface> selectedList = getSelectedList();
			Set<AssetInterface> assets = new HashSet<>();
			assets.addAll(selectedList);
			shareDirectly(assets, false);
		} else if (face != null) {
			ToastUtil.makeShortToast(Util.getString(R.string.face_profile_share_tag_message));
		}
		if (isEditable()) {
			dismissEditableView();
		}
	}

	@Override
	public void onItemToggled() {
		AnalyticsLib.track("FG_PhotosToggled");
	}

	/**
	 * Finds the assets and albums to share on a ListAdapterExecutor thread, then builds a
	 * MultiAlbumShareController on the UI thread and runs MultiAlbumSharingTask. When request is
	 * true the controller is marked as a request rather than a share.
	 */
	protected void shareDirectly(final Set<AssetInterface> list, final boolean request) {
		new VoidTask() {

			List<Album> albums;
			List<AssetInterface> _assets;
			HashArrayList<String, AssetInterface> assetsHash;

			@Override
			protected Void doInBackground(Void... voids) {
				Set<String> albumIds = new HashSet<>();
				Set<String> selectedIds = new HashSet<>();
				Set<AssetInterface> selectedSet = list;
				if (selectedSet != null) {
					for (AssetInterface ai : selectedSet) {
						selectedIds.add(ai.getAssetId());
					}
				}
				_assets = new ArrayList<>();
				Set<AssetInterface> selectedAssetSet = list;
				if (selectedAssetSet != null) {
					_assets.addAll(selectedAssetSet);
				}

				// When nothing is selected and this is a share rather than a request, every asset
				// of the face is loaded instead, looking each id up in both the Photo and Video
				// tables.
				if (_assets.isEmpty() && !request && faceAssetIds != null &&
						!faceAssetIds.isEmpty()) {

					List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId",
							new ModelUtil.ParamsList(
									faceAssetIds));

					List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId",
							new ModelUtil.ParamsList(
									faceAssetIds));

					_assets.addAll(photos);
					_assets.addAll(videos);

				}

				for (AssetInterface ai : _assets) {
					albumIds.add(ai.getAlbumId());
				}

				// Only active albums that own at least one chosen asset are kept. With no assets,
				// albumIds is empty and the search adds nothing.
				albums = ModelUtil.searchIn(Album.class, "AlbumId",
						"Status = 'active'", new ModelUtil.ParamsList(
								albumIds));

				// For example, a request with nothing selected leaves _assets empty, so the albums
				// come from matchedAlbums alone and the controller later selects all of their
				// assets.
				if (_assets.isEmpty() && matchedAlbums != null) {
					albums.addAll(matchedAlbums);
				}
				// Groups the chosen assets by album id for the controller.
				assetsHash = new HashArrayList<>();
				for (AssetInterface ai : _assets) {
					assetsHash.put(ai.getAlbumId(), ai);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// Both lists are empty when nothing was selected and there is neither a face asset
				// nor a matched album, and in that case only the "nothing to share" toast is
				// shown.
				if (_assets.isEmpty() && albums.isEmpty()) {
					ToastUtil.makeLongToast(Util
							.getString(R.string.nothing_to_share));
				} else {
					Set<Model> people = new HashSet<Model>();
					people.add(friend);

					MultiAlbumShareController controller = new MultiAlbumShareController();
					controller.setAlbums(new ArrayList<>(albums));
					// With no explicit assets, every asset of the given albums is selected.
					if (_assets.size() == 0) {
						controller.setSelectAllAssets(true);
					} else {
						controller.setSelectedAssets(_assets);
					}
					controller.setAssetsHash(assetsHash);
					controller.setSelectedPeople(people);
					controller.setFromRequest(request);
					controller.setSinglePhotoSharing(false);
					// The trip flag depends only on the first album in the list.
					if (albums != null && !albums.isEmpty() && Util.getTrip(albums.get(0)) != null) {
						controller.setTrip(true);
					}
					new MultiAlbumSharingTask(FaceDetailViewActivity.this,
							controller)
							.executeOnExecutor(
									ShareAndRequestTaskExecutor
											.getExecutor());
				}
			}
		}.executeOnExecutor(ListAdapterExecutor.getExecutor());

	}

	@Override
	public void onSwap() {
		if (friend != null) {
			AnalyticsLib.track("AlbumMatch_ShareTapped");
			Set<AssetInterface> selectedList = getSelectedList();
			Set<AssetInterface> assets = new HashSet<>();
			assets.addAll(selectedList);
			shareDirectly(assets, true);
			if (matchedPhotoCount + matchedVideoCount > 0) {
				// The share is logged as a percentage of the matched assets. For example, 3
				// selected out of 8 matched photos plus 2 matched videos gives 3 / 10 * 100 =
				// 30.0. The guard skips the event when there are no matches.
				float percentage = (float) selectedList.size() / (matchedPhotoCount + matchedVideoCount) * 100;
				AnalyticsLib.track("Swapped album match",
						new EventProperties("percentage", Float.toString(percentage), "album-id", "", "friends", "1",
								"initiater", "friendprofile"));
			}
		} else if (face != null) {
			ToastUtil.makeShortToast(Util.getString(R.string.face_profile_share_tag_message));
		}
		if (isEditable()) {
			dismissEditableView();
		}

	}

	protected void setupViews() {
		// Until showEmptyView says otherwise, the button opens the share dialog. The empty view
		// stays hidden until data arrives, and the friend chooser is wired only when a face id was
		// given. The presenter observer and the relay subscription are set up here, before the
		// first getData in onResume.
		super.setupViews();
		isRequest = false;

		addFriendsButton.setText(Util.getString(R.string.share_photos).toUpperCase());

		addFriendsButton.setOnClickListener(v -> {
			if (isRequest) {
				showRequestDialog();
			} else {
				showUserShareDialog();
			}
		});

		emptyViewWrapper.setVisibility(View.GONE);

		optionsView.setOnClickListener(v -> toggleOptionsView());

		if (!TextUtils.isEmpty(faceId)) {
			setupFriendChooserView();
		}

		resetElement();
		centeredLoadingScreen.startLoading();
		setupPresenterCallback();
		setGetDataCallback();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The emission triggers a load through the current subscription. The call after it only
		// replaces that subscription; it does not stop the load already handed to the presenter.
		getData();
		setGetDataCallback();
	}

	private void setupPresenterCallback() {
		// The presenter is registered as a lifecycle observer, and its LiveData is observed with
		// this activity's lifecycle. Fields are updated before the UI because
		// updateUiFromAsyncLoad reads them. A result without data only renews the relay
		// subscription.
		getLifecycle().addObserver(faceDetailViewPresenter);
		faceDetailViewPresenter.getMainAsyncLiveData().observe(this, asyncOutputLoaderDataResultData -> {
			if (asyncOutputLoaderDataResultData.getData() != null) {
				updatePropertiesFromAsyncLoad(asyncOutputLoaderDataResultData.getData());
				updateUiFromAsyncLoad(asyncOutputLoaderDataResultData.getData());
			} else {
				setGetDataCallback();
			}
		});
	}

	/**
	 * Each emission subscribes to publishRelayGetData again before calling loadData. Earlier
	 * subscriptions are disposed first, so only one stays active, and its Disposable is kept in
	 * disposables so onDestroy can release it. The subscription is
	 * made at once, so the getData() that follows is not lost; accept() delivers on whichever
	 * thread calls getData(), so loadData runs on that thread.
	 */
	private void setGetDataCallback() {
		for (Disposable old : disposables) {
			old.dispose();
		}
		disposables.clear();
		Disposable disposable = publishRelayGetData
				.subscribe(aBoolean -> {
					setGetDataCallback();
					loadData();
				}, throwable -> {

				});
		disposables.add(disposable);
	}

	private void loadData() {
		// This local shadows the field. The presenter gets both the intent's group id
		// (this.oldGroupId) and the group of the face currently shown.
		String oldGroupId = face != null ? face.groupId : null;
		AsyncInputLoaderData asyncInputLoaderData = new AsyncInputLoaderData(friendId,
				userId,
				contactId,
				faceId,
				isFromSingleImageActivity,
				showShare,
				this.oldGroupId,
				loggedInModel,
				oldGroupId);
		faceDetailViewPresenter.getDataAsync(asyncInputLoaderData);
	}

	protected void setupFriendChooserView() {
		((ListCoverViewFaceDetailView) coverView).setTitleClick(v -> {
			adapter.setEditable(true);
			adapter.selectAllPhotos();
		});

		((ListCoverViewFaceDetailView) coverView).setAvatarClick(v -> {
			faceDetailViewPresenter.getAllFacesAsync(oldGroupId, facesList -> {
				if (facesList != null && !facesList.isEmpty()) {
					openTagFaceDialog(new ArrayList<>(facesList));
					AnalyticsLib.track("Photos friends start tag");
				}
				return null;
			});
		});

		actionButton
				.setOnClickListener(v -> {
					// In single-image mode the button tags the selection straight away and leaves
					// edit mode. Otherwise it first looks up the faces in the selected photos.
					if (isFromSingleImageActivity) {
						reviewAndTag();
						adapter.setEditable(false);
						actionButton.setVisibility(View.GONE);
						invalidateOptionsMenu();
						sendAnalytics();
					} else {
						AnalyticsLib.track("Photos friends start tag");
						getSelectedFacesAndOpenTagDialog();
					}
				});
	}

	private void openTagFaceDialog(List<Face> faces) {
		TagAndShareOverlayDialog overlayDialog = new TagAndShareOverlayDialog(this);
		overlayDialog.setFace(face);
		overlayDialog.setFaceId(faceId);
		overlayDialog.setAnalyticsFromScreenArgs("FACE_GROUP");
		overlayDialog.setFaces(faces);
		overlayDialog.setShouldTagGroup(false);
		// Choosing a person in the dialog logs the choice and leaves edit mode.
		overlayDialog.setItemTapListenerListener((taggableModel, selectedList) -> {
			onFaceSelectedFromList(taggableModel);
			adapter.setEditable(false);
			actionButton.setVisibility(View.GONE);
			invalidateOptionsMenu();
		});
		overlayDialog.setOnTagUntagCallback((success, taggedFace, numberOfSelectedFaces, allFacesTagged) -> {
			if (success) {
				// If every face in the group was tagged at once, the screen closes; for example, 5
				// tagged faces against 5 face asset ids with allFacesTagged true calls finish(). A
				// partial tag instead reloads the screen for the face that came back.
				if (numberOfSelectedFaces == faceAssetIds.size() && allFacesTagged) {
					finish();
				} else if (!allFacesTagged) {
					reloadFace(taggedFace);
				}
			}
		});
		overlayDialog.slideUp();
		sendAnalytics();
	}

	protected void removeFromView(Set<AssetInterface> selectedList) {
		adapter.removedItems(selectedList);
	}

	protected Set<AssetInterface> getSelectedList() {
		// Returns null when the adapter has not been created yet.
		return adapter != null ? adapter.getSelectedList() : null;

	}

	protected void onAssetsSelected() {
		if (isEditableFilter()) {
			// Runs on the UI thread because it changes the toolbar and the button. The title
			// becomes the count followed by the "selected" label, and the action button is visible
			// only while something is selected.
			ThreadUtil.postToUiThread(() -> {
				Set<AssetInterface> selectedList = adapter.getSelectedList();
				if (selectedList != null && isEditable() && getSupportActionBar() != null) {
					String title = selectedList.size() + " " + Util.getString(R.string.selected);
					toolbarTitle.setText(title);

					if (selectedList.isEmpty()) {
						actionButton.setVisibility(View.GONE);
					} else {
						actionButton.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	protected boolean isEditable() {
		return adapter != null && adapter.isEditable();
	}

	public void onFilesDeleted() {
		if (adapter != null) {
			ThreadUtil.postToUiThread(() -> {
				Set<AssetInterface> selectedList = adapter.getSelectedList();
				// The selected items are removed from the grid. onBackPressed then closes the
				// options view, leaves edit mode or leaves the screen, whichever applies first.
				adapter.removedItems(selectedList);
				onBackPressed();

			});
		}
	}

	@Override
	public void onFilesHide() {
		if (adapter != null) {
			ThreadUtil.postToUiThread(() -> {
				Set<AssetInterface> selectedList = adapter.getSelectedList();
				adapter.removedItems(selectedList);
				onBackPressed();

			});
		}
	}

	@Override
	protected void shareAndRequestPhotos() {

	}

	protected int getCustomSpanSize(int currentPosition) {
		int itemViewType = adapter.getItemViewType(currentPosition);
		// view types 4 and 100 span the full row
		if (itemViewType == 4 ||
				itemViewType == 100) {
			return Util.getNumberOfGridColumns();
		}
		// Every other view type takes one grid column.
		return 1;
	}

	protected void setupCoverView() {
		coverView.setActivityContext(this);

		coverView.setBackgroundDefault();
	}

	protected void showDownloadMenu() {
	}

	@Override
	protected void showMapView() {
	}

	@Override
	public void setFilter() {
	}

	@Override
	protected void setFilteredData() {
	}

	@Override
	protected String getUnformattedDate() {
		return "";
	}

	protected void setupOptionMenu() {
		super.setupOptionMenu();

		// Each tap asks for the opposite of the current friend state.
		unfriend.setOnClickListener(v -> toggleFriend(!isFriend));
	}

	void showAlreadyRequestedHUD(Friend friend) {

		if (friend != null) {
			// The localized label is found by key, with the string resource as the default, and
			// its "user" placeholder is filled with the friend's first name.
			DynamicLabel.Context context = new DynamicLabel.Context();
			String mDefaultMsg = Util.getString(R.string.album_friend_already_requested_text);
			context.put("user", friend.getFirstName());
			DynamicLabel label = new DynamicLabel("label:album:request:already_request:message",
					mDefaultMsg, context);
			ToastUtil.makeLongToast(label.getBody());
		}
	}

	protected void toggleFriend(Boolean isFriend) {
		// Removing a friend needs confirmation. "Yes" sits on the negative button and is the only
		// choice that calls changeUserState(false). Adding a friend is applied at once.
		if (!isFriend) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(new DynamicLabel("label:user_profile:alert:unconfirm",
							Util.getString(R.string.user_profile_alert_unconfirm),
							new DynamicLabel.Context("user", friend.getFirstName())).getBody())
					.setPositiveButton(Util.getString(R.string.no), (d, w) -> {
                        d.dismiss();
                    }).setNegativeButton(Util.getString(R.string.yes), (d, w) -> {
                        d.dismiss();
                        changeUserState(false);
                    }).create();
			dialog.show();
		} else {
			changeUserState(isFriend);
		}
	}

	protected void changeUserState(Boolean isFriend) {
		// The flag and the label change before FriendStateTask runs, without waiting for its
		// result. The task gets only a weak reference, so it does not keep the activity alive.
		this.isFriend = isFriend;
		setupRemoveFriendOption(isFriend);
		States.status state = isFriend ? States.status.active
				: States.status.hidden;
		new FriendStateTask(new WeakReference<>(this), friend, state)
				.executeOnExecutor(AsyncTaskExecutor.getExecutor());

	}

	public Boolean resetElement() {
		coverView.resetElement();

		return true;
	}

	protected void shareBackTask(final String albumId, final String friendId) {

		// Loads the album into the inherited album field on a background thread, and checks
		// whether the current user has an active Share of that album to the given friendId. The
		// friendId parameter shadows the field.
		new VoidTask() {

			boolean isAlbumUnShared = false;

			@Override
			protected Void doInBackground(Void... voids) {

				album = Album.searchByAlbumId(albumId);
				if (friend != null
						&& !new Select()
						.from(Share.class)
						.where("AlbumId = ? AND OtherId = ? AND UserId = ? AND Status = ?",
								albumId, friendId, Constants.user_id(),
								States.status.active.value()).exists()) {
					isAlbumUnShared = true;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {

				super.onPostExecute(aVoid);
				// The share-back dialog is offered only when the album is not shared yet and no
				// share or request dialog from the intent is pending.
				if (isAlbumUnShared && !showShare && !showRequest
				) {
					showShareBackDialog();
				}
			}
		}.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
	}

	protected void showShareBackDialog() {
		// Skipped when received photos are being shown, or when the friend or album is missing.
		if (!showReceived && friend != null && album != null) {
			List<Friend> friends = new ArrayList<Friend>();
			friends.add(friend);

			PhotosSwapDialog dialog = new PhotosSwapDialog(
					FaceDetailViewActivity.this, album, friends);
			dialog.setShouldRequest(false);
			dialog.slideUp();
		}
	}

	@Override
	protected void setupRecyclerView() {
		recyclerView = (BaseRecyclerView) findViewById(R.id.recyclerView);
		// The grid column count comes from Util, and span sizes come from getCustomSpanSize. The
		// item animator is turned off. Thumbnails are square, with the width computed from a 20dp
		// margin.
		GridLayoutManager mLayoutManager = new GridLayoutManager(this, Util.getNumberOfGridColumns());

		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return getCustomSpanSize(position);
			}
		});
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(null);
		recyclerView.setClipToPadding(true);
		recyclerView.addItemDecoration(new GridItemDecoration(
				Util.getCellPadding(), true));

		adapter = new AssetsGridCollapsibleAdapter(FaceDetailViewActivity.this);
		recyclerView.setAdapter(adapter);
		ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(20));
		ITEM_HEIGHT = ITEM_WIDTH;
		adapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);
		// A long press enters edit mode only when isEditableFilter allows it, and it shows the tag
		// button as well.
		adapter.setOnLongClickListener(view -> {
			if (isEditableFilter()) {
				adapter.setEditable(true);
				actionButton.setVisibility(View.VISIBLE);
				invalidateOptionsMenu();
			}
			return false;
		});
		adapter.setOnDataChangedListener(() -> onAssetsSelected());
		// When opened from a single image, the tag button is visible from the start and its label
		// includes the friend's name.
		if (isFromSingleImageActivity) {
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setText(Util.getString(R.string.tag_selected_photos, nameOfFriend));
		}
	}

	@Override
	public void hiddenPhotoOnClick(final AssetInterface ai) {
		// The album id and owner of the tapped asset are passed on. shareBackTask needs the UI
		// thread because it starts an AsyncTask.
		ThreadUtil.postToUiThread(() -> shareBackTask(ai.getAlbumId(), ai.getUserId()
		));
	}

	@Override
	public void handleSwapClick(final String albumId, final String friendId) {
		ThreadUtil.postToUiThread(() -> shareBackTask(albumId, friendId));
	}

	@Override
	protected void getData() {
		// If no subscriber is present at this moment, the load request is lost.
		publishRelayGetData.accept(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!skipLoadingInOnStart) {
			getData();
		} else {
			skipLoadingInOnStart = false;
		}
	}

	private void setupRemoveFriendOption(boolean isVisible) {
		// true shows the "remove friend" label, false the "add friend" label.
		if (isVisible) {
			unfriend.setText(Util.getString(R.string.user_profile_remove_friend));
		} else {
			unfriend.setText(Util.getString(R.string.user_profile_add_friend));
		}
	}

	protected void showEmptyView(boolean isEmpty, boolean isRequest) {
		// Request mode hides the icon and sets "get photos" with its empty texts, while share mode
		// restores the publish icon and the share texts. Either way isRequest is updated, so the
		// button's click picks the matching dialog.
		emptyViewWrapper.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		if (isRequest) {
			this.isRequest = true;
			addFriendsButton.hideIcon();

			addFriendsButton.setText(Util.getString(R.string.get_photos_caps));
			addFriendsButton.setBackgroundResource(R.drawable.button_blue_gradient_rounded);

			emptyViewTitleText.setText(Util.getString(R.string.no_photos));
			emptyViewDetailsText.setText(Util.getString(R.string.friend_profile_empty_view_detail));

		} else {

			this.isRequest = false;
			addFriendsButton.setIcon(R.drawable.shoto_icon_publish);
			addFriendsButton.setText(Util.getString(R.string.share_photos).toUpperCase());
			addFriendsButton.setBackgroundResource(R.drawable.button_blue_gradient_rounded);

			emptyViewTitleText.setText(Util.getString(R.string.no_photos_available));
			emptyViewDetailsText.setText(Util.getString(R.string.friend_profile_empty_view_detail2));
		}

	}

	protected void setCoverViewDetails(int unrequestedPhotos, int unrequestedVideos) {
	}

	@Override
	protected void setText(int unrequestedPhotos, int unrequestedVideos) {
		setFriendName();
		setFriendDescription(unrequestedPhotos, unrequestedVideos);
	}

	protected void setFriendName() {
		// The name comes from the first source that is present, in this order: friend, contact,
		// the user's own face, nameOfFriend for a friend id, and otherwise "who is this" with a
		// tag icon in place of the pencil.
		String nameTitleTextStr = "";
		Drawable drawable = getResources().getDrawable(R.drawable.edit_pencil);

		if (friend != null) {
			nameTitleTextStr = friend.name;
		} else if (contact != null) {
			nameTitleTextStr = contact.name;
		} else if (isMyFace) {
			nameTitleTextStr = Util.getString(R.string.you);
		} else if (friendId != null) {// profile
			nameTitleTextStr = nameOfFriend;
		} else {
			nameTitleTextStr = Util.getString(R.string.who_is_this);
			drawable = getResources().getDrawable(R.drawable.tag_blue);
		}

		// Three spaces are appended and the icon span covers the last two. For example, "abc"
		// becomes "abc   " of length 6, and the icon spans indexes 4 to 6.
		SpannableString nameTitleText = new SpannableString(nameTitleTextStr + "   ");
		ImageSpan imageSpan;

		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);

		nameTitleText.setSpan(imageSpan, nameTitleText.length() - 2,
				nameTitleText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		nameTitleText.setSpan(new ForegroundColorSpan(Util.getColor(R.color.black_text)), 0, nameTitleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((ListCoverViewFaceDetailView) coverView)
				.setTitleSpan(nameTitleText);

		setToolbarTitle(nameTitleTextStr);
	}

	protected void setFriendDescription(int unrequestedPhotos, int unrequestedVideos) {
		if (friend != null) {

			// On the first pass of single-image mode, the review prompt replaces the last-seen
			// line.
			if ((isFromSingleImageActivity && (isInitialSetup))) {
				setReviewDescription();
				return;
			}
			String seenTxt = friend.getFormattedLastSeen();

			Drawable drawable = getResources().getDrawable(R.drawable.ic_clock_gray_icon).mutate();
			DrawableCompat.setTint(drawable, getResources().getColor(R.color.teal_blue));
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			// The clock icon takes index 0 of the three leading spaces, and the remaining two
			// separate it from the text.
			SpannableString descriptionText = new SpannableString("   "
					+ seenTxt);
			descriptionText.setSpan(imageSpan, 0, 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			descriptionText.setSpan(new ForegroundColorSpan(Util.getColor(R.color.dark_gray_text)), 0, descriptionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			String assetCountsText = Util.getAssetCountsText(unrequestedPhotos,
					unrequestedVideos);
			// When counts exist, they are joined to the last-seen text with a dot separator and
			// set as plain description text before the span is applied.
			if (!TextUtils.isEmpty(assetCountsText)) {
				seenTxt += " " + Util.getString(R.string.dot) + " " + assetCountsText;
				coverView.setDescription(seenTxt);
			}

			((ListCoverViewFaceDetailView) coverView)
					.setDescriptionSpan(descriptionText);

		} else if (isMyFace) {
			coverView.setDescription("");
		} else if ((face != null) || (isFromSingleImageActivity && (isInitialSetup))) {
			setReviewDescription();
		}
	}

	private void setReviewDescription() {

		SpannableString descriptionText = new SpannableString(Util.getString(R.string.review_and_tag_friends_photos));
		descriptionText.setSpan(new ForegroundColorSpan(Util.getColor(R.color.dark_gray_text)), 0, descriptionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((ListCoverViewFaceDetailView) coverView)
				.setDescriptionSpan(descriptionText);
	}

	protected void refreshFriend(Friend refreshedFriend) {
		// Only an update for the same otherId counts, and null on either side is ignored. The new
		// object replaces the old one and a reload follows.
		if (friend != null && refreshedFriend != null && refreshedFriend.otherId.equals(friend.otherId)) {
			friend = refreshedFriend;
			friend.friendId = refreshedFriend.friendId;

			getData();
		}
	}

	private void sendAnalytics() {
		AnalyticsLib.track("Whoisthis_Tapped");
		if (face.isTagged()) {
			AnalyticsLib.track("edittagprofile");
		}
	}

	private void reviewAndTag() {
		// Tags the faces of the selected photos to the contact or friend id from the intent. On
		// success the screen ends single-image mode, switches to the chosen face id, and closes
		// and reopens itself with that face.
		isInitialSetup = false;
		List<Face> socialFaces = getAllSelectedFaces(adapter.getSelectedList());
		IndividualTagTask individualTagTask = new IndividualTagTask(socialFaces,
				face.faceId, face.groupId, contactIdToTag, otherIdToTag, false, false);
		individualTagTask.setOnPostCallback(success -> {
			if (success) {
				isFromSingleImageActivity = false;
				oldGroupId = null;
				faceId = selectedFaceIdFromSingleImage;
				finish();
				reOpenActivity(faceId, otherIdToTag, contactIdToTag);
			}
			return null;
		});
		individualTagTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
		// Distinct face ids are counted, so a face found twice is logged once.
		Set<String> valid = new HashSet<>();
		for (Face f : socialFaces) {
			valid.add(f.faceId);
		}
		AnalyticsLib.sendTaggedCount(valid.size(), "FACE_GROUP_DETAIL_SCREEN", false);
		AnalyticsLib.track("FaceCircle_ManualTagDone");
		AnalyticsLib.track("tagselect");
		try {
			AppEventsLogger tagged_a_face = AppEventsLogger
					.newLogger(CustomApplication.getContext());
			tagged_a_face.logEvent("Tagged a face");
		} catch (Exception e) {
			ExceptionHandler.sendException(e);
		}
	}

	private void reOpenActivity(String faceId, String otherId, String contactId) {
		Intent intent = new Intent(this, FaceDetailViewActivity.class);
		// A contact id wins over a friend id, and either one is also sent as the user id.
		// SINGLE_TOP reuses an instance already on top instead of stacking a new one.
		if (!TextUtils.isEmpty(contactId)) {
			intent.putExtra(States.extras.userId.value(), contactId);
			intent.putExtra(States.extras.contactId.value(), contactId);
		} else if (!TextUtils.isEmpty(otherId)) {
			intent.putExtra(States.extras.userId.value(), otherId);
			intent.putExtra(States.extras.friendId.value(), otherId);
		}
		intent.putExtra(States.extras.faceId.value(), faceId);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void onFaceSelectedFromList(TaggableModel taggableModel) {
		// Choosing the person who is already tagged is logged as a tag removal. Any other choice
		// is logged as a new tag.
		if (taggableModel != null && taggableModel == taggedUser
				&& face != null) {
			AnalyticsLib.track("tagdelete_photoview");
		} else if (face != null) {
			AnalyticsLib.track("FaceCircle_ManualTagDone");
			AnalyticsLib.track("tagselect");
			try {
				AppEventsLogger tagged_a_face = AppEventsLogger
						.newLogger(CustomApplication.getContext());
				tagged_a_face.logEvent("Tagged a face");
			} catch (Exception e) {
				ExceptionHandler.sendException(e);
			}
		}
	}

	private void getSelectedFacesAndOpenTagDialog() {
		final Set<AssetInterface> selectedList = adapter.getSelectedList();
		// The face query runs on a background executor, and the dialog or the "no faces" toast
		// follows on the UI thread.
		new SelectedPhotosTask() {
			@Override
			protected List<Face> doInBackground(Void... voids) {
				return getAllSelectedFaces(selectedList);
			}

			@Override
			protected void onPostExecute(List<Face> faceRows) {
				super.onPostExecute(faceRows);
				if (faceRows.isEmpty()) {
					ToastUtil.makeShortToast(Util.getString(R.string.no_faces_present_in_selected_photos));
				} else {
					openTagFaceDialog(faceRows);
					AnalyticsLib.track("FG_ContinueWithTag_Tapped");
				}
			}
		}.executeOnExecutor(AsyncTaskImmediateExecutor.getExecutor());
	}

	private List<Face> getAllSelectedFaces(Set<AssetInterface> selectedList) {
		/* First find all selected faces */
		List<Face> socialFaces = new ArrayList<>();
		// Only photos are searched, so selected videos add no faces. Each photo costs one query
		// for the active faces of that group in it.
		for (Object assetInterface : selectedList) {
			if (assetInterface instanceof Photo) {
				// when opened from a single image the old group id is used for the lookup
				String groupId = isFromSingleImageActivity ? oldGroupId : face.groupId;
				List<Face> faceList = new Select()
						.from(Face.class)
						.where("Face.Status = 'active' AND GroupId = ? AND PhotoId = ?",
								groupId,
								((Photo) assetInterface).photoId).execute();
				socialFaces.addAll(faceList);
			}
		}
		return socialFaces;
	}

	protected void reloadFace(Face refreshedFace) {
		// The ids are replaced before getData, so the next load requests the new face. The face
		// field itself changes only when that load completes.
		faceId = refreshedFace.faceId;
		userId = refreshedFace.otherId;
		contactId = refreshedFace.contactId;

		getData();
	}

	protected void refreshFace(Face refreshedFace) {
		// Acts only on an event for the face currently shown.
		if (face != null && refreshedFace != null
				&& refreshedFace.faceId.equals(face.faceId)) {
			reloadFace(refreshedFace);
		}
	}

	private void updatePropertiesFromAsyncLoad(AsyncOutputLoaderData asyncOutputLoaderData) {
		// Copies every field the handlers use, including the inherited album, friend and share
		// state. originalGroupId is set only when a face came back, so a load without a face keeps
		// the previous value.
		albumsIdsInvited = asyncOutputLoaderData.getAlbumsIdsInvited();
		sharedAlbumIdToFriendIdsHash = asyncOutputLoaderData.getSharedAlbumIdToFriendIdsHash();
		showReceived = asyncOutputLoaderData.getShowReceived();
		unrequestedPhotos = asyncOutputLoaderData.getUnrequestedPhotos();
		unrequestedVideos = asyncOutputLoaderData.getUnrequestedVideos();
		face = asyncOutputLoaderData.getFace();
		faceAssetIds = asyncOutputLoaderData.getFaceAssetIds();
		matchedAlbums = asyncOutputLoaderData.getMatchedAlbums();
		matchedPhotoCount = asyncOutputLoaderData.getMatchedPhotoCount();
		matchedVideoCount = asyncOutputLoaderData.getMatchedVideoCount();
		totalPhotoCount = asyncOutputLoaderData.getTotalPhotoCount();
		isMyFace = asyncOutputLoaderData.isMyFace();
		assetInterface = asyncOutputLoaderData.getAssetInterface();
		taggedUser = asyncOutputLoaderData.getTaggedUser();
		isFriend = asyncOutputLoaderData.isFriend();
		friend = asyncOutputLoaderData.getFriend();
		contact = asyncOutputLoaderData.getContact();
		if (face != null) {
			originalGroupId = face.groupId;
		}
	}

	private void updateUiFromAsyncLoad(AsyncOutputLoaderData asyncOutputLoaderData) {
		resetElement();
		// With a friend, the cover uses the friend's avatar, then the face, then the default
		// background. Counts, title and unfriend label are set, and at most one share dialog
		// opens. The intent flags take priority in the order forceShare, showShare, showRequest.
		if (friend != null) {
			if (friend.hasAvatar()) {
				((ListCoverViewFaceDetailView) coverView).setFriend(friend);
			} else if (face != null) {
				((ListCoverViewFaceDetailView) coverView).setFace(face);
			} else {
				coverView.setBackgroundDefault();
			}
			setText(asyncOutputLoaderData.getReceivedPhotos(), asyncOutputLoaderData.getReceivedVideos());
			setToolbarTitle(friend.getFirstName());
			setupRemoveFriendOption(isFriend);
			centeredLoadingScreen.stopLoading();
			if (forceShare) {
				// No dialog opens while the activity is finishing, but the flag is still cleared.
				if (friend != null && !isFinishing()) {
					friendShareDialog = new FriendShareDialog(this, friend, maxPhotoSelectCount, afterShareUrl, forceShare);
					friendShareDialog.slideUp();
				}
				forceShare = false;
			} else if (showShare) {
				if (friend != null && !isFinishing()) {
					friendShareDialog = new FriendShareDialog(this, friend, maxPhotoSelectCount, afterShareUrl, forceShare);
					friendShareDialog.slideUp();
				}
				showShare = false;
			} else if (showRequest) {
				if (friend != null && !isFinishing()) {
					friendShareDialog = new FriendShareDialog(this, friend, maxPhotoSelectCount, afterShareUrl, forceShare);
					friendShareDialog.slideUp();
				}
				showRequest = false;
			}
			new FetchAssetCommentsLikesTask(assetsData)
					.executeOnExecutor(AsyncTaskExecutor.getExecutor());

		} else if (contact != null || face != null) {
			if (face != null) {
				((ListCoverViewFaceDetailView) coverView).setFace(face);
			}
			setText(0, 0);
		}
		// With photos, the grid gets the face photos, the matched photos and the header texts
		// built from each pair of counts. On the first single-image pass, every photo starts out
		// selected.
		if (totalPhotoCount > 0) {
			showEmptyView(false);
			adapter.setData(asyncOutputLoaderData.getFacePhotos(), asyncOutputLoaderData.getMatchedPhotos(), assetsData, asyncOutputLoaderData.getFriendName(), Util.getAssetsText(unrequestedPhotos, unrequestedVideos), Util.getAssetsText(matchedPhotoCount, matchedVideoCount), Util.getAssetsText(asyncOutputLoaderData.getReceivedPhotos(), asyncOutputLoaderData.getReceivedVideos()), asyncOutputLoaderData.getLocation());

			if (isFromSingleImageActivity && (isInitialSetup)) {
				adapter.setEditable(true);
				adapter.selectAllPhotos();
			}

		}
		centeredLoadingScreen.stopLoading();
		getFriendTask = null;

		// A load that finds no photos closes the screen after the UI has been updated.
		if (totalPhotoCount == 0) {
			finish();
		}
		if (assetInterface != null) {
			((ListCoverViewFaceDetailView) coverView)
					.setAssetInterface(assetInterface);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void onEvent(FaceChangedEvent event) {
		Face refreshedFace = event.getFace();

		refreshFace(refreshedFace);
	}

	public void onEvent(FaceGroupChangedEvent event) {
		// A replacement face is chosen in this order: the first id in the event when a
		// single-image face id exists; otherwise any face still in the original group; otherwise
		// the current faceId. If none is found, the screen closes.
		Face face = null;
		boolean isGroupIdSentFromActivity =
				event.getFaceIdList() != null && event.getFaceIdList().size() > 0 &&
						!TextUtils.isEmpty(selectedFaceIdFromSingleImage);
		if (isGroupIdSentFromActivity) {
			face = Face.searchById(event.getFaceIdList().get(0));
		} else if (!TextUtils.isEmpty(originalGroupId)) {
			face = new Select()
					.from(Face.class)
					.where("GroupId = ?", originalGroupId)
					.executeSingle();
		} else {
			face = Face.searchById(faceId);
		}

		if (face != null) {
			reloadFace(face);
		} else {
			finish();
		}
	}

	public void onEvent(FriendStateChangedEvent event) {
		Friend refreshedFriend = event.getFriend();

		refreshFriend(refreshedFriend);
	}

	public void onEvent(FriendRequestedEvent event) {
		Friend refreshedFriend = event.getFriend();

		refreshFriend(refreshedFriend);
	}

	public void onEvent(NotificationDeletedEvent event) {
		getData();
	}

	public void onEvent(SpecialEventWebpageSubmittedEvent e) {
		finish();
	}

	public void onEvent(AssetsDeletedEvent event) {
		// Passing the current friend always matches its own otherId, so this simply reloads the
		// data.
		if (friend != null) {
			refreshFriend(friend);
		}
	}

	public void onEvent(AlbumSwapEvent albumSwapEvent) {
		// A successful swap keeps the request button disabled, and a failed one turns it back on.
		requestButtonEnabled = !albumSwapEvent.isSuccess();
	}

	public void onEvent(AssetsHideEvent assetsHideEvent) {
		// The reload is posted to the UI thread, so the load request is emitted from there.
		ThreadUtil.postToUiThread(() -> getData());
	}
}
