/*
 * Binds an activity row that shows the notification's photos in a grid with a header icon, plus an
 * action button for wallpaper notifications that opens the share-photos screen. setupRecyclerView
 * creates the grid adapter, and setCardDetails fills it and builds photoIdMap from the message
 * JSON. The adapter's callbacks then use that map and the cover assets to open
 * SingleImageActivity. The wallpaper and downloaded-wallpaper kinds also change the header icon,
 * the subtitle and the button.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.brivora.shoto.AbstractAppCompatActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.UserProfileSharePhotosActivity;
import com.brivora.shoto.adapters.lists.GroupPhotosUrlAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.GroupPhotosCallback;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.AlphaBaseText;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActivityIconActionElementPhotos extends ActivityIconElementPhotos {
	AlphaBaseText actionButton;
	BaseAppCompatImageView headerIcon;
	GroupPhotosUrlAdapter urlAdapter;
	/**
	 * Maps each top-level key of the message JSON to its value as text. The URL tap callback looks
	 * up a tapped URL here to find the matching cover asset id.
	 */
	Map<String, String> photoIdMap = new HashMap<>();

	protected ActivityIconActionElementPhotos(View itemView) {
		super(itemView);
		EventBus.getDefault().register(this);
	}

	public static ActivityIconActionElementPhotos init(Context context) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		return new ActivityIconActionElementPhotos(layoutInflater.inflate(
				R.layout.list_item_activity_icon_photos_action,
				null));
	}

	@Override
	protected void setupElements(View rootView) {
		super.setupElements(rootView);
		headerIcon = (BaseAppCompatImageView) rootView.findViewById(R.id.headerIcon);
		actionButton = (AlphaBaseText) rootView.findViewById(R.id.actionButton);
		actionButton.setOnClickListener(clickedView -> {
			AnalyticsLib.track("friendprofile_wallpaperunlocked",
					new EventProperties("Trigger", "Locked Card"));
			openShareDialog();
		});
	}

	@Override
	protected void setAvatar(Friend friend) {
		// Each wallpaper kind gets its own header drawable. Every other kind falls back to the
		// parent, which sets the share icon for the shared-photo and envelope kinds.
		if (notification.kind(States.notificationType.wallpaper_downloaded)) {
			headerIcon.setImageResource(R.drawable.shoto_icon_activity_download);
		} else if (notification.kind(States.notificationType.wallpaper)) {
			headerIcon.setImageResource(R.drawable.shoto_icon_activity_locked);
		} else {
			super.setAvatar(friend);
		}
	}

	@Override
	protected void setCardDetails() {
		boolean kind = notification.kind(States.notificationType.wallpaper);
		List<String> assets = JsonUtil.toList(notification.getItems());
		// Exactly three cover assets are passed as asset objects. Any other count, or a null list,
		// falls back to the notification's item URLs, with the list's own size as the count.
		if (activityData.getPresenter().getCoverAssets() != null
				&& activityData.getPresenter().getCoverAssets().size() == 3) {
			urlAdapter.setDataAssets(activityData.getPresenter().getCoverAssets(), 3, kind, true);
		} else {
			urlAdapter.setData(assets, assets.size(), kind, true);
		}

		setTimerData();

		// For kinds other than the two wallpaper kinds, the button keeps whatever visibility it
		// had, which clearView resets to GONE.
		if (kind) {
			actionButton.setVisibility(View.VISIBLE);
		} else if (notification.kind(States.notificationType.wallpaper_downloaded)) {
			actionButton.setVisibility(View.GONE);
		}

		// getString converts non-string values to text. Any exception is reported, and the keys
		// copied before it stay in the map.
		try {
			JSONObject object = JsonUtil.safeJsonObject(notification.message);
			Iterator<String> keys = object.keys();

			while (keys.hasNext()) {
				String next = keys.next();
				String assetId = object.getString(next);
				photoIdMap.put(next, assetId);
			}
		} catch (Exception e) {
			ExceptionHandler.sendException(e);
		}
	}

	@Override
	protected void setupRecyclerView(Context context) {
		GridLayoutManager gridLayoutManager = new GridLayoutManager(context, Util.getNumberOfGridColumns());
		gridLayoutManager.setAutoMeasureEnabled(true);

		recyclerView.setLayoutManager(gridLayoutManager);
		urlAdapter = new GroupPhotosUrlAdapter();
		recyclerView.setAdapter(urlAdapter);
		recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));
		recyclerView.setNestedScrollingEnabled(false);


		// Width and height share one value, so cells are square; that value comes from a 30dp
		// width converted to pixels.
		int dim = Util.getPhotoThumbWidth(Util.dpToPx(30));
		urlAdapter.setDimensions(dim, dim);


		urlAdapter.setGroupPhotosCallback(new GroupPhotosCallback() {
			@Override
			public void onOpenAsset(AssetInterface assetInterface) {
				showFullImage(assetInterface);
			}

			@Override
			public void onOpenAssetWithUrl(String assetUrl) {
				// The map lookup turns the tapped URL into an asset id. For example, a key "u1"
				// stored with value "a7" selects the cover asset whose id is "a7". With no match,
				// currentInterface stays null and showFullImage returns without opening anything.
				if (activityData.getPresenter().getCoverAssets() != null && !activityData.getPresenter().getCoverAssets().isEmpty()) {

					AssetInterface currentInterface = null;
					for (AssetInterface assetInterface :
							activityData.getPresenter().getCoverAssets()) {
						String s = photoIdMap.get(assetUrl);
						if (assetInterface.getAssetId().equals(s)) {
							currentInterface = assetInterface;
							break;
						}
					}

					showFullImage(currentInterface);
				}
			}

			@Override
			public void onOpenAllAssets() {
				openAllAssets();
			}
		});
	}

	/**
	 * All cover assets go to GlobalCache, and the tapped asset's id is passed as the current photo
	 * with fromRouting set. A null asset opens nothing.
	 */
	protected void showFullImage(AssetInterface assetInterface) {
		if (assetInterface == null) {
			return;
		}

		Intent intent = new Intent(itemView.getContext(), SingleImageActivity.class);
		GlobalCache.getInstance().setSingleImageViewAssets(activityData.getPresenter().getCoverAssets());
		intent.putExtra(States.extras.currentPhotoId.value(), assetInterface.getAssetId());
		intent.putExtra(States.extras.fromRouting.value(), true);
		itemView.getContext().startActivity(intent);
	}

	@Override
	protected void launchActivityDetailsTask() {
		// The task's doInBackground does no work, so only the inherited onPostExecute has an
		// effect.
		textTask = new ActivityDetailsTask();
		textTask.executeOnExecutor(ListElementExecutor.getExecutor());
	}

	@Override
	public void clearView() {
		super.clearView();
		actionButton.setVisibility(View.GONE);
	}

	@Override
	protected void setSubtitle(String time) {
		super.setSubtitle(time);

		if (notification.kind(States.notificationType.wallpaper)) {
			subtitle.setVisibility(View.GONE);
		} else if (notification.kind(States.notificationType.wallpaper_downloaded)) {
			subtitle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This does the same cache step as showFullImage but passes no current photo id. Nothing
	 * happens when there are no cover assets.
	 */
	protected void openAllAssets() {
		if (activityData.getPresenter().getCoverAssets() != null && !activityData.getPresenter().getCoverAssets().isEmpty()) {
			Intent intent = new Intent(itemView.getContext(), SingleImageActivity.class);
			GlobalCache.getInstance().setSingleImageViewAssets(activityData.getPresenter().getCoverAssets());
			intent.putExtra(States.extras.fromRouting.value(), true);
			itemView.getContext().startActivity(intent);
		}
	}

	protected void openShareDialog() {
		// The row's context must be an AbstractAppCompatActivity, because it is cast for the slide
		// transition after the share screen starts. notification.getFriend() must also be non-null
		// here.
		Intent intent = new Intent(rootView.getContext(), UserProfileSharePhotosActivity.class);
		intent.putExtra(States.extras.userId.value(), notification.getFriend().otherId);
		intent.putExtra(States.extras.notificationId.value(), notification.notificationId);
		rootView.getContext().startActivity(intent);
		((AbstractAppCompatActivity) rootView.getContext()).overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
	}

	protected class ActivityDetailsTask extends ActivityElement.ActivityDetailsTask {

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
}
