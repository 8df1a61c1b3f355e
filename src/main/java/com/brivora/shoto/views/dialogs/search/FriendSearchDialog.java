/*
 * A full-screen dialog that hosts a smart-share contact picker and sends the friends the user
 * picks into one of two flows, chosen by the caller that opened it. Each constructor runs
 * setupDefault, which builds the picker in prepareSmartShareBigView, attaches its listener and
 * makes it the content view. Callers then store settings through the setters and call
 * updateSmartShareView to push them into the picker and rebuild it. When the picker reports a
 * share, handleOnActionStarted either posts an AddMemberEvent or opens a PhotoSelectionDialog. The
 * dialog listens on the event bus and closes on any InviteSentEvent.
 */
package com.brivora.shoto.views.dialogs.search;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.profile.ContactsSearchInviteAdapter;
import com.brivora.shoto.feature.smartShare.BaseSmartShareBigView;
import com.brivora.shoto.feature.smartShare.SmartShareAllContactsAdapter;
import com.brivora.shoto.feature.smartShare.SmartShareBigView;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.PhotoSelectionDialogCallback;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.addMember.AddMemberEvent;
import com.brivora.shoto.lib.eventbus.events.invite.InviteSentEvent;
import com.brivora.shoto.views.dialogs.AbstractAppCompatDialog;
import com.brivora.shoto.views.dialogs.photoSelection.PhotoSelectionDialog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;

public class FriendSearchDialog extends AbstractAppCompatDialog {

    /**
     * Values for comingFrom. Only EXPANDED_CARD and COLLAPSED_SWAP_CARD change behaviour here, and
     * ADD_MEMBER is handed on to PhotoSelectionDialog.
     */
    public static final int PHOTO_SELECTION_DIALOG = 0;

    public static final int ACTIVITY = 1;

    public static final int EXPANDED_CARD = 2;

    public static final int COLLAPSED_SWAP_CARD = 3;

    public static final int DEFAULT = 4;

    public static final int ADD_MEMBER = 5;

    /**
     * With the DEFAULT value, a share does nothing in handleOnActionStarted, and
     * updateSmartShareView picks TYPE_ADD_MEMBER.
     */
    protected int comingFrom = DEFAULT;

    /**
     * Source-retention marker on the setComingFrom parameter. It has no members and is dropped at
     * compile time, so any int is still accepted at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ComingFrom {

    }

    protected BaseSmartShareBigView smartShareBigView;
    protected SmartShareAllContactsAdapter adapter;
    /**
     * updateSmartShareView copies this set into a new list for the picker, and skips that step if
     * a caller has set it to null.
     */
    protected SetNotifier<Model> selectedFriends = new SetNotifier<>();
    protected List<AssetInterface> assetInterfaces = new ArrayList<>();
    /**
     * Holds any objects, but only the Model instances among them reach the picker. The whole list
     * is passed as is to PhotoSelectionDialog.
     */
    protected List<Object> excludedItems = new ArrayList<>();
    protected boolean shouldFetchActiveFriendsOnly = false;
    protected String actionText = "";
    /**
     * prepareSmartShareBigView replaces this with {0, 1} during construction, so this initial
     * value is gone before any setter can run.
     */
    protected int[] arrayHeaders = new int[]{3, 4, 2, 1};
    protected boolean userGenericQuery = true;
    protected int smartShareDialogType = 2;
    protected AlbumInterface album;
    protected boolean fromRequest;
    protected boolean disableDisappearingShare = false;

    public FriendSearchDialog(Context context) {
        super(context, 0);
        // setupDefault runs inside the constructor, so a subclass override of
        // prepareSmartShareBigView runs before that subclass's own field initializers. getLayout
        // returns 0, and setupDefault does not read the value.
        setupDefault(getLayout());
        EventBus.getDefault().register(this);
    }

    public FriendSearchDialog(Context context, int theme) {
        super(context, theme);
        setupDefault(getLayout());
        EventBus.getDefault().register(this);
    }

    public FriendSearchDialog(Context context, BaseSmartShareBigView.IListener smartShareIListener) {
        super(context, 0);
        setupDefault(getLayout());
        EventBus.getDefault().register(this);
    }

    /**
     * Populates the views inside
     */
    protected void prepareSmartShareBigView() {

        adapter = new ContactsSearchInviteAdapter();

        // No setter exists for this flag, so updateSmartShareView pushes true unless a subclass
        // changes it.
        shouldFetchActiveFriendsOnly = true;

        arrayHeaders = new int[]{0, 1};

        // The setters run before init and hideTagView runs after it. updateSmartShareView repeats
        // this order: it reapplies the settings, then calls init again.
        smartShareBigView = new SmartShareBigView(getContext(), false, false, false);

        smartShareBigView.setAllContactsAdapter(adapter);

        smartShareBigView.setHeaderType(arrayHeaders);

        smartShareBigView.setUseGenericQuery(true);

        smartShareBigView.setShouldFetchActiveFriendsOnly(true);

        smartShareBigView.init();

        smartShareBigView.hideTagView();
    }

    protected int getLayout() {
        return 0;
    }

    @Override
    protected void setupDefault(int layout) {
        getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.shadow_overlay2)));
        // The picker must exist before setClickListener and setContentView, which both use
        // smartShareBigView.
        prepareSmartShareBigView();
        setClickListener();
        setContentView(smartShareBigView);
        setCancelable(true);
        // The layout is set after setContentView and fills the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Sets up listener for the view
     */
    protected void setClickListener() {
        smartShareBigView.setIListener(new BaseSmartShareBigView.IListener() {

            @Override
            public void onShareStarted(List<Object> objectList, HashMap<SmartShareSettings, Boolean> smartShareSettingsMap) {
                // Keeps only the Model entries, in order. For example, [modelA, "text", modelB]
                // becomes [modelA, modelB] before it is passed on.
                List<Model> list = new ArrayList<>();
                for (Object object : objectList) {
                    if (object instanceof Model)
                        list.add((Model) object);
                }
                handleOnActionStarted(list);
            }

            @Override
            public void onAppShareSettingsCalled(HashMap<AppShareSettings, Boolean> appShareSettingsMap) {

            }

            @Override
            public void onSmartShareSettingsCalled(HashMap<SmartShareSettings, Boolean> smartShareSettingsMap) {

            }

            @Override
            public void onBackPressed() {
                FriendSearchDialog.this.dismiss();
            }
        });
    }

    protected void handleOnActionStarted(List<Model> modelList) {
        // Any other comingFrom value ignores the share and leaves the dialog open.
        if (comingFrom == EXPANDED_CARD) {
            // Posts the selected friends as new members
            AddMemberEvent addMemberEvent = new AddMemberEvent();
            // Sends the picked friends to event-bus subscribers, then closes this dialog.
            addMemberEvent.setSelectedList(modelList);
            EventBus.getDefault().post(addMemberEvent);
            dismiss();
        } else if (comingFrom == COLLAPSED_SWAP_CARD) {
            // Opens the photo selection for the selected friends
            final PhotoSelectionDialog photoSelectionDialog = new PhotoSelectionDialog(getContext(), album, fromRequest);
            photoSelectionDialog.setAssetInterfaces(assetInterfaces);
            photoSelectionDialog.setAlbum(album);
            photoSelectionDialog.setExcludedItems(excludedItems);
            photoSelectionDialog.setFromRequest(fromRequest);
            photoSelectionDialog.setDialogType(dialogType);
            photoSelectionDialog.setSelectedFriends(modelList);
            photoSelectionDialog.setSelectedAllPhotos(true);
            photoSelectionDialog.setComingFrom(ADD_MEMBER);
            photoSelectionDialog.slideUpManually();
            photoSelectionDialog.setDisableDisappearingShare(disableDisappearingShare);
            photoSelectionDialog.setPhotoSelectionDialogCallback(new PhotoSelectionDialogCallback() {
                @Override
                public void onDone() {
                    // Finishing photo selection also closes this search dialog.
                    FriendSearchDialog.this.dismiss();
                }

                @Override
                public void onAddMemberClicked() {

                }
            });
            photoSelectionDialog.setOnDismissListener(dialog -> {
                // Closing the photo dialog closes this one only when isAddMemberIsOpened returns
                // true. Otherwise this dialog stays open.
                if (photoSelectionDialog.isAddMemberIsOpened()) {
                    dismiss();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop. The constructors also register.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Updates the view with it's respective variables
     *
     * @param shouldHideTab The flag to hide the tabs in the dialog
     */
    public void updateSmartShareView(boolean shouldHideTab) {
        // Reads every field stored by the setters, so call it after them. The comingFrom branch
        // below overrides the dialog type set here.
        smartShareBigView.setActionButtonText(actionText);
        smartShareBigView.setShouldFetchActiveFriendsOnly(shouldFetchActiveFriendsOnly);
        smartShareBigView.setAllContactsAdapter(adapter);
        smartShareBigView.setAssetInterfaces(assetInterfaces);
        smartShareBigView.setDialogType(smartShareDialogType);
        if (selectedFriends != null) {
            List<Object> selectedFriendList = new ArrayList<>();
            // The SetNotifier itself is not handed over. Its contents are copied into a plain
            // List<Object> for the picker.
            selectedFriendList.addAll(selectedFriends);
            smartShareBigView.setLocalSelectedList(selectedFriendList);
        }
        smartShareBigView.setUseGenericQuery(userGenericQuery);
        smartShareBigView.setHeaderType(arrayHeaders);

        // For a collapsed swap card, the button uses the done string in place of actionText and
        // the type becomes TYPE_DONE. Every other caller gets TYPE_ADD_MEMBER.
        if (comingFrom == COLLAPSED_SWAP_CARD) {
            smartShareBigView.setDialogType(PhotosShareDialog.TYPE_DONE);
            smartShareBigView.setActionButtonText(Util.getString(R.string.done));
        } else smartShareBigView.setDialogType(PhotosShareDialog.TYPE_ADD_MEMBER);

        // This local list shadows the field and keeps only the Model entries of it.
        List<Model> excludedItems = new ArrayList<>();
        for (Object object : this.excludedItems) {
            if (object instanceof Model)
                excludedItems.add((Model) object);
        }
        smartShareBigView.setExcludedItems(excludedItems);
        // init runs only after all settings are applied. updateViewOnce then runs on the rebuilt
        // view.
        smartShareBigView.init();
        smartShareBigView.updateViewOnce();

        // prepareSmartShareBigView already hid the tag view once. It is hidden again after init
        // only when the caller asks.
        if (shouldHideTab)
            smartShareBigView.hideTagView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles when contact are added to an action
     */
    public void onEvent(InviteSentEvent inviteSentEvent) {
        // Any InviteSentEvent closes the dialog, whatever the event carries.
        dismiss();
    }

    /**
     * Sets the parent to open this dialog
     *
     * @param comingFrom the type
     */
    public void setComingFrom(@ComingFrom int comingFrom) {
        // Read both in updateSmartShareView and at share time, so set it before calling
        // updateSmartShareView.
        this.comingFrom = comingFrom;
    }

    /**
     * Sets the adapter for most contacts
     */
    public void setAdapter(SmartShareAllContactsAdapter adapter) {

        // Like the other picker setters below, this only stores the reference. The picker sees the
        // change on the next updateSmartShareView call.
        this.adapter = adapter;
    }

    /**
     * Sets the currently selected friends
     */
    public void setSelectedFriends(SetNotifier<Model> selectedFriends) {
        this.selectedFriends = selectedFriends;
    }

    /**
     * Sets the list of assets based on the id you want to filter your search
     *
     * @param assetInterfaces list of assets
     */
    public void setAssetInterfaces(List<AssetInterface> assetInterfaces) {

        this.assetInterfaces = assetInterfaces;
    }

    /**
     * Sets which headers to show and in which order
     *
     * @param arrayHeaders set of headers
     */
    public void setArrayHeaders(int[] arrayHeaders) {

        // Replaces the {0, 1} order set during construction once updateSmartShareView runs.
        this.arrayHeaders = arrayHeaders;
    }

    /**
     * Sets the action button text
     *
     * @param actionText text for action button
     */
    public void setActionText(String actionText) {

        this.actionText = actionText;
    }

    /**
     * Sets if you want to exclude certain model instances from the query
     *
     * @param excludedItems items to exclude
     */
    public void setExcludedItems(List<Object> excludedItems) {

        this.excludedItems = excludedItems;
    }

    /**
     * Sets the album
     */
    public void setAlbum(AlbumInterface album) {
        // Writes the same field as setAlbumInterface.
        this.album = album;
    }

    public void setFromRequest(boolean fromRequest) {
        // Used only when opening PhotoSelectionDialog, both as a constructor argument and through
        // its setter.
        this.fromRequest = fromRequest;
    }

    /**
     * Sets the smartshare bigview dialog type
     */
    public void setSmartShareDialogType(int dialogType) {
        this.smartShareDialogType = dialogType;
    }

    public void setAlbumInterface(AlbumInterface album) {
        this.album = album;
    }

    public void setDisableDisappearingShare(boolean disableDisappearingShare) {
        // Read only when opening PhotoSelectionDialog, which receives it unchanged.
        this.disableDisappearingShare = disableDisappearingShare;
    }

}
