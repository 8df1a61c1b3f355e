/*
 * Binds one search result row to a friend, album, trip or envelope, showing either a round avatar
 * or a cover image and a title with an optional subtitle. setupElements inflates the row layout
 * once and sizes the image views. Each set* method then switches which image holder is visible,
 * loads the image, builds a details string and passes it to the private setText. In the recent
 * section the title itself is highlighted; in other sections the item's query is highlighted.
 */
package com.brivora.shoto.views.listElements;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.TimelineSearchAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.Divider;
import com.brivora.shoto.views.images.VerticalGridImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

import org.json.JSONArray;

/**
 * The image holders and text views are looked up once in setupElements and reused by every bind,
 * so each set* call must reset the visibility and images it touches.
 */
public class SearchView extends RelativeLayout {
	RelativeLayout buttonHolder;
	VerticalGridImageView coverImage;
	AvatarIconView avatar;
	BaseTextView title, subtitle;
	View avatarHolder,avatarIcon;
	RelativeLayout imageWrapper;
	Divider divider;
	public SearchView(Context context) {
		super(context);
		setupElements(context);
	}

	/**
	 * The avatar holder, avatar icon and cover image are all sized to the same medium avatar size
	 * from CalculatedConstants, so rows line up whichever image is shown.
	 */
	protected void setupElements(Context context) {
		LayoutInflater.from(context).inflate(R.layout.list_item_search, this, true);
		imageWrapper = (RelativeLayout) findViewById(R.id.imageWrapper);
		avatarHolder = findViewById(R.id.avatarIconHolder);
		avatar = (AvatarIconView) findViewById(R.id.avatarIcon);
		coverImage = (VerticalGridImageView) findViewById(R.id.coverImage);
		title = (BaseTextView) findViewById(R.id.title);
		coverImage.setPlaceHolder(Util.getDrawable(R.drawable.default_cover_art));
		subtitle = (BaseTextView) findViewById(R.id.subtitle);
		buttonHolder = (RelativeLayout) findViewById(R.id.buttonHolder);
		divider = (Divider) findViewById(R.id.divider);
		// Looked up by the same id as avatar; setDimensions compares against this field's id to
		// pick the layout params type.
		avatarIcon = findViewById(R.id.avatarIcon);
		setDimensions(avatarHolder);
		setDimensions(avatarIcon);
		setDimensions(coverImage);
	}

	/**
	 * The params are cast to the parent's type: FrameLayout params for the avatar icon and
	 * RelativeLayout params for the others. A view whose parent uses another type would throw
	 * ClassCastException here.
	 */
	protected void setDimensions(View view) {
		if(view.getId() == this.avatarIcon.getId()) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			params.height = CalculatedConstants.getInstance().getAvatar_medium();
			params.width = CalculatedConstants.getInstance().getAvatar_medium();
			view.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			params.height = CalculatedConstants.getInstance().getAvatar_medium();
			params.width = CalculatedConstants.getInstance().getAvatar_medium();
			view.setLayoutParams(params);
		}
	}

	/**
	 * The subtitle starts as the first entry of the friend's data, which is parsed as a JSON
	 * array. An empty array gives an empty string. If the data is not valid JSON the raw data
	 * string is used instead. A non-null last seen value is then appended after a small dot, or it
	 * becomes the whole subtitle when there are no details.
	 */
	public void setFriend(Friend friend, TimelineSearchAdapter.SearchResultsCategory section) {
		coverImage.setVisibility(GONE);
		avatarHolder.setVisibility(VISIBLE);
		avatar.setFriend(friend, false);
		avatar.setClickEnabled(false);
		avatar.removeClickListener();
		String details = "";
		try {
			String data = friend.getData();
			if(data != null) {
				JSONArray detailArray = new JSONArray(friend.getData());
				if(detailArray.length() > 0) {
					details += detailArray.getString(0);
				}
			}
		} catch(Exception e) {
			// The exception is reported but not rethrown, so a bad data string still yields a row.
			ExceptionHandler.sendException(e);
			details = friend.getData();
		}
		// Passed as copyOfTitle, the text that setText asks Util.decorateText to color.
		String title = section == TimelineSearchAdapter.SearchResultsCategory.recent ? friend.name : friend.getQuery();
		String lastSeen = friend.getLastSeen();
		if(lastSeen != null) {
			lastSeen = Util.getString(R.string.last_seen) + " " + lastSeen;
			if(!TextUtils.isEmpty(details)) {
				details += " " + Util.getString(R.string.dot_small) + " " + lastSeen;
			} else {
				details = lastSeen;
			}
		}
		setText(friend.name, details, title);
	}

	/**
	 * The cover is the album's cover photo, then its cover video, then the default placeholder.
	 */
	public void setAlbum(Album album, TimelineSearchAdapter.SearchResultsCategory section) {
		avatarHolder.setVisibility(GONE);
		coverImage.setVisibility(VISIBLE);
		// Clears the earlier image before a new cover or the default is loaded into the shared
		// cover view.
		clearCoverImage();
		AssetInterface cover = album.getCoverPhoto2();
		if(cover == null) {
			cover = album.getCoverVideo2();
		}
		if(cover != null) {
			setCoverPhoto(cover);
		} else {
			coverImage.loadDefaultPhoto();
		}
		String title = album.getTitle();
		String details;
		int photos = album.getPhotosCount();
		int videos = album.getVideosCount();
		// Photos and videos are counted together under one photo string. For example, 3 photos and
		// 2 videos format photos_f with 5, a total of 1 uses the singular photo_f, and 0 leaves
		// the subtitle empty, which hides it.
		int totalAssets = photos + videos;
		if(totalAssets == 0) {
			details = "";
		} else {
			int resId = R.string.photos_f;
			if(totalAssets == 1) {
				resId = R.string.photo_f;
			}
			details = subtitle.getContext().getString(resId, totalAssets);
		}
		String titleCopy = section == TimelineSearchAdapter.SearchResultsCategory.recent ? title : album.getQuery();
		setText(title, details, titleCopy);
	}

	/**
	 * Follows the same cover fallback and count rules as setAlbum. The cover comes through a
	 * TripGroupDecorator, and the title is the body of a DynamicLabel built from the trip title.
	 */
	public void setTrip(Trip trip, TimelineSearchAdapter.SearchResultsCategory section) {
		avatarHolder.setVisibility(GONE);
		coverImage.setVisibility(VISIBLE);
		clearCoverImage();
		TripGroupDecorator itemDecorator = new TripGroupDecorator(trip);
		AssetInterface cover = itemDecorator.getCoverPhoto();
		if(cover == null) {
			cover = itemDecorator.getCoverVideo2();
		}
		if(cover != null) {
			setCoverPhoto(cover);
		} else {
			coverImage.loadDefaultPhoto();
		}
		String title = new DynamicLabel("label:trip:timeline:title", trip.getTitle()).getBody();
		int photos = trip.getPhotosCount();
		int videos = trip.getVideosCount();
		int totalAssets = photos + videos;
		String details;
		if(totalAssets == 0) {
			details = "";
		} else {
			int resId = R.string.photos_f;
			if(totalAssets == 1) {
				resId = R.string.photo_f;
			}
			details = subtitle.getContext().getString(resId, totalAssets);
		}
		trip.getDateRange();
		String titleCopy = section == TimelineSearchAdapter.SearchResultsCategory.recent ? title : trip.getQuery();
		setText(title, details, titleCopy);

	}

	/**
	 * Falls back to the default placeholder when there is no cover photo; no video fallback is
	 * tried. The subtitle is the envelope's date range.
	 */
	public void setEnvelope(Envelope envelope, TimelineSearchAdapter.SearchResultsCategory section) {
		avatarHolder.setVisibility(GONE);
		coverImage.setVisibility(VISIBLE);
		clearCoverImage();
		AssetInterface cover = envelope.getCoverPhoto();
		if(cover != null) {
			setCoverPhoto(cover);
		} else {
			coverImage.loadDefaultPhoto();
		}
		String title = envelope.title;
		String details = envelope.getDateRange();
		String titleCopy = section == TimelineSearchAdapter.SearchResultsCategory.recent ? title : envelope.getQuery();
		setText(envelope.title, details, titleCopy);
	}

	protected void clearCoverImage() { coverImage.clearView(); }

	/**
	 * Loads the large size of the asset. A null cover leaves the view as cleared.
	 */
	protected void setCoverPhoto(AssetInterface cover) {
		if(cover != null) {
			coverImage.loadAsset(cover, BaseImageView.size.large);
		}
	}

	/**
	 * Passing null as the highlight text means the title is shown without any color span.
	 */
	public void setText(String title, String subtitle) {
		setText(title, subtitle, null);
	}

	/**
	 * When copyOfTitle is non-empty, Util.decorateText gets the title, that text and a
	 * light_black_text foreground color span. A null or empty subtitle hides the subtitle view, so
	 * the row contains only the title.
	 */
	private void setText(String title, String subtitle, String copyOfTitle) {
		Spannable titleCopy = new SpannableString(title);
		if(!TextUtils.isEmpty(copyOfTitle)) {
			titleCopy = Util.decorateText(titleCopy, copyOfTitle, new ForegroundColorSpan(ContextCompat.getColor(this.title.getContext(), R.color.light_black_text)));
		}
		this.title.setText(titleCopy);
		if(!TextUtils.isEmpty(subtitle)) {
			this.subtitle.setVisibility(View.VISIBLE);
			this.subtitle.setText(subtitle);
		} else {
			this.subtitle.setVisibility(View.GONE);
		}
	}

	public void showDivider(Boolean isVisible) {
		divider.setVisibility(isVisible ? View.VISIBLE : GONE);
	}
}
