/*
 * Shows one detected face with its avatar, grouped photos and tag title, and lets the user tag it.
 * Tapping the name or the tag icon opens TagAndShareOverlayDialog for the current face. When an
 * item is picked there, refreshFace reloads the face and recomputes the title, icon and
 * selectedModel. The view registers on the EventBus in init, and both onEvent handlers run the
 * same refresh on the UI thread when the face or its group changes. selectedModel is what
 * getSelectedFriends hands to the photo view through the swap-photos callback.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ActivityElementSwapPhotosCallback;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FaceGroupChangedEvent;
import com.brivora.shoto.lib.eventbus.events.UserFaceChangedEvent;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.LoggedInModel;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.views.dialogs.contextual.TagAndShareOverlayDialog;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.List;

public class TagShareFaceView extends LinearLayout implements ActivityElementSwapPhotosCallback{

	Face face;
	Album album;
	GroupedPhotosView photoView;
	BaseTextView name, shareButton;
	public BaseAppCompatImageView tagIcon;
	AvatarIconViewThinBordered avatar;

	Object selectedModel;
	Notification notification;

	boolean isTaggedToSelfOriginally = false;
	/**
	 * Represents the signed-in user among taggable models, built once per view from the current
	 * avatar URL and user id.
	 */
	LoggedInModel loggedInModel = new LoggedInModel(Util.getString(R.string.you), PreferencesUtil.getAvatarUrl(), Constants.user_id());

	public TagShareFaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	protected void init(Context context) {
		// Inflates the layout given by getLayout, which subclasses may override, into this view.
		LayoutInflater.from(context).inflate(getLayout(), this, true);
		
		avatar = (AvatarIconViewThinBordered) findViewById(R.id.avatar);
		shareButton = (BaseTextView) findViewById(R.id.shareButton);
		name = (BaseTextView) findViewById(R.id.name);
		photoView = (GroupedPhotosView) findViewById(R.id.photoView);
		photoView.setupPhotosView(Util.dpToPx(30));
		tagIcon = (BaseAppCompatImageView) findViewById(R.id.tagIcon);

		name.setOnClickListener(view->{
			TagAndShareOverlayDialog tagAndShareOverlayDialog = new TagAndShareOverlayDialog(view.getContext());
			tagAndShareOverlayDialog.setAnalyticsFromScreenArgs("TAG_SUGGESTION");
			tagAndShareOverlayDialog.setFace(face);//face could have been updated
			if (album != null) tagAndShareOverlayDialog.setAlbumId(album.albumId);
			tagAndShareOverlayDialog.setShouldTagGroup(true);
			// After the dialog reports a tap, the face is read again so the header matches the new
			// tag.
			tagAndShareOverlayDialog.setItemTapListenerListener((item, list) -> {
				refreshFace();
			});
			tagAndShareOverlayDialog.slideUp();
		});

		tagIcon.setOnClickListener(view->{
			// Reuses the name click, so both targets open the same dialog.
			name.performClick();
		});

		if (notification != null) photoView.setNotification(notification);

		resetElement();

		// From here on this view receives UserFaceChangedEvent and FaceGroupChangedEvent through
		// its onEvent methods.
		EventBus.getDefault().register(this);
	}
	
	public Boolean resetElement(){
		photoView.resetElement();
		
		return true;
	}

	public void setTaggedIcon(){
		tagIcon.setImageResource(R.drawable.shoto_edit_tag);
		name.setTextColor(Util.getColor(R.color.light_black_text));
	}
	public void setUnTaggedIcon(){
		tagIcon.setImageResource(R.drawable.shoto_icon_user_tag_blue);
		name.setTextColor(Util.getColor(R.color.splash_bg_color_dark));

	}

	public Object getSelectedModel() {
		return selectedModel;
	}

	public void setSelectedModel(Object selectedModel) {
		this.selectedModel = selectedModel;
	}

	public void setTitle(String str){
		name.setText(str);
	}
	
	public void setFace(Face face){
		this.face = face;

		avatar.setFace(face);
	}
	
	public void setAlbum(Album album){
		this.album = album;
	}

	public void setActionClick(OnClickListener onClickListener){
		shareButton.setOnClickListener(onClickListener);
	}
	
	/**
	 * Call setAlbum first, since the album held at this moment is what the photo view gets; this
	 * view is passed in as its selection callback.
	 */
	public void setAssets(String parentId, boolean isShared, List<AssetInterface> assets, int photosCount, int videosCount){
		photoView.setDataForPhotoSelection(album, assets, false, this);
		photoView.setAssets(parentId, isShared, assets, photosCount, videosCount);
	}

	@Override
	public SetNotifier<Model> getSelectedFriends() {//pass the selected model unless it is the logged-in user
		SetNotifier<Model> selectedFriends = new SetNotifier<>();
		// The set holds at most one model, and it stays empty when the selection is the signed-in
		// user.
		if (selectedModel != null && !(selectedModel instanceof LoggedInModel)) selectedFriends.add((Model)selectedModel);
		return selectedFriends;
	}

	/**
	 * Needs face to be set: it looks the face up again by id and rebuilds the tag state. For
	 * example, a tagged face whose otherId is the current user becomes loggedInModel with the
	 * "you" title. If a friend or contact lookup finds nothing, the title stays empty and the
	 * previous selectedModel is kept.
	 */
	private void refreshFace(){
		face = Face.searchById(face.faceId);
		setFace(face);

		String title = "";
		if (face.isTagged()) {
			setTaggedIcon();

			if (!face.isOtherIdEmpty()) {

				if (face.otherId.equals(Constants.user_id())){
					selectedModel = loggedInModel;
					title = loggedInModel.getName();
				}else{
					Friend selectedFriend = Friend.searchByOtherId(face.otherId);

					if (selectedFriend != null) {
						title = selectedFriend.getFirstName();
						selectedModel = selectedFriend;
					}
				}
			} else if (!face.isContactIdEmpty()) {
				Contact selectedContact = Contact.searchById(face.contactId);

				if (selectedContact != null) {
					title = selectedContact.getFirstName();
					selectedModel = selectedContact;
				}
			}
		}else{
			selectedModel = null;
			title = Util.getString(R.string.tag_a_friend);
			setUnTaggedIcon();
		}

		setTitle(title);
	}

	public void onEvent(UserFaceChangedEvent userFaceChangedEvent){
		if (face != null && userFaceChangedEvent.getFaceId().equals(face.faceId)){
			// The refresh is posted to the UI thread because it updates views.
			ThreadUtil.postToUiThread(() -> refreshFace());
		}
	}

	public void onEvent(FaceGroupChangedEvent faceGroupChangedEvent){
		// Refreshes only when the event carries a group list, this view has a face with a
		// non-empty group id, and that id is in the list.
		if (faceGroupChangedEvent.getGroupIdList() != null && face != null && !TextUtils.isEmpty(face.groupId) && faceGroupChangedEvent.getGroupIdList().contains(face.groupId)){
			ThreadUtil.postToUiThread(() -> refreshFace());
		}
	}

	public void setTaggedToSelfOriginally(boolean isTaggedToSelfOriginally){
		this.isTaggedToSelfOriginally = isTaggedToSelfOriginally;
		// Selection switches to the signed-in user whatever flag value is passed.
		selectedModel = loggedInModel;
	}
	
	public void setNotification(Notification notification){
		this.notification = notification;

		if (photoView != null) photoView.setNotification(notification);
	}
	
	protected int getLayout(){
		return R.layout.view_tag_and_share_face;
	}
}
