/*
 * Shows an add-members picker built on a full-window smart share view, then passes the chosen
 * people on and shares the album with them. setupDefault builds the view, gives it the add-member
 * dialog type and connects its listener. doYourJob then loads the dialog's preselected, excluded
 * and header state into that view and initialises it, so it has to run after setupDefault. When
 * the view reports a started share, afterShareStarted keeps only model items and hands them to
 * handleOnActionStarted. It then shares the album with them unless comingFrom is zero, and
 * dismisses the dialog.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.feature.smartShare.BaseSmartShareBigView;
import com.brivora.shoto.feature.smartShare.SmartShareAllContactsAdapter;
import com.brivora.shoto.feature.smartShare.SmartShareBigViewAddMember;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.stickyheaders.StickyLayoutManager;
import com.brivora.shoto.lib.stickyheaders.TopSnappedStickyLayoutManager;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.SharingTask;
import com.brivora.shoto.threads.tasks.TripSharingTask;
import com.brivora.shoto.views.dialogs.search.FriendSearchDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;

public class AddMembersFriendChooserDialogNew extends FriendSearchDialog {

    public AddMembersFriendChooserDialogNew(Context context, int style, int[] headerTypes) {
        super(context, style);

        setArrayHeaders(headerTypes);
    }

    /**
     * Creates the adapter, a sticky-header layout manager over it, and the view that uses both.
     * setupDefault calls this before setContentView, and doYourJob relies on smartShareBigView
     * existing.
     */
    @Override
    protected void prepareSmartShareBigView(){
        // dialog type for adding members
        smartShareDialogType = PhotosShareDialog.TYPE_ADD_MEMBER;
        adapter = new SmartShareAllContactsAdapter();

        StickyLayoutManager layoutManager = new TopSnappedStickyLayoutManager(getContext(), adapter);
        layoutManager.elevateHeaders(2);

        smartShareBigView = new SmartShareBigViewAddMember(getContext(), adapter, true, layoutManager, false);
    }

    /**
     * Replaces the base setup with a tinted backdrop and uses the smart share view as the whole
     * content, stretched to fill the window in both directions.
     */
    @Override
    protected void setupDefault(int layoutId) {
        getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.shadow_overlay2)));

        prepareSmartShareBigView();
        setClickListener();


        setContentView(smartShareBigView);
        setCancelable(true);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        // Only the back and share-start events do anything; the two settings callbacks are empty
        // in this dialog.
        smartShareBigView.setIListener(new BaseSmartShareBigView.IListener() {
            @Override
            public void onBackPressed() {
                dismiss();
            }

            @Override
            public void onShareStarted(List<Object> localSelectedItems, HashMap<SmartShareSettings, Boolean> currSSSettings) {
                afterShareStarted(localSelectedItems);
            }

            @Override
            public void onAppShareSettingsCalled(HashMap<AppShareSettings, Boolean> currSASettings) {

            }

            @Override
            public void onSmartShareSettingsCalled(HashMap<SmartShareSettings, Boolean> currSSSettings) {

            }
        });
    }

    /**
     * Non-model entries in the view's selection are skipped. handleOnActionStarted always receives
     * the list before the optional album share, and the dialog is dismissed last in either case.
     */
    protected void afterShareStarted(List<Object> localSelectedItems) {
        List<Model> friends = new ArrayList<>();

        for (Object localSelectedItem : localSelectedItems) {
            if (localSelectedItem instanceof Model) {
                Model model = (Model) localSelectedItem;
                friends.add(model);
            }
        }

        handleOnActionStarted(friends);

        // 0 means opened from photo selection
        if (comingFrom != 0) swapAlbum(friends);

        AddMembersFriendChooserDialogNew.this.dismiss();
    }

    /**
     * Same sharing path as in AddMembersFriendChooserDialog. It does nothing without an album,
     * shares all assets, sends trip albums through TripSharingTask, and reports the number of
     * chosen people to analytics.
     */
    private void swapAlbum(List<Model> friends) {
        if (album == null) return;

        Set<Model> selectedPeople = new HashSet<>();

        selectedPeople.addAll(friends);

        ShareController shareController = new ShareController(album);
        shareController.setSelectedPeople(selectedPeople);
        shareController.setSelectAllAssets(true);
        shareController.setFromRequest(false);
        shareController.setSinglePhotoSharing(false);

        if (album instanceof TripGroupDecorator) {
            new TripSharingTask(getContext(), shareController).executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
        } else {
            new SharingTask(getContext(), shareController).executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
        }

        AnalyticsLib.track("Shared album member added", new EventProperties("count", friends.size()));
    }

    /**
     * Must run after construction. The selection is copied into a new list, only the model entries
     * of excludedItems are passed as exclusions, and init runs before updateViewOnce. A non-null
     * arrayHeaders switches the view to its generic query.
     */
    public void doYourJob(){

        if(arrayHeaders != null) {
            smartShareBigView.setUseGenericQuery(true);
        }

        List<Object> data = new ArrayList<>();
        data.addAll(selectedFriends);

        List<Model> excludedList = new ArrayList<>();

        for(Object object : excludedItems) {
            if(object instanceof Model) {
                excludedList.add((Model) object);
            }
        }

        smartShareBigView.setAssetInterfaces(assetInterfaces);

        smartShareBigView.setLocalSelectedList(data);
        smartShareBigView.setExcludedItems(excludedList);
        smartShareBigView.setAllContactsAdapter(adapter);

        smartShareBigView.setHeaderType(arrayHeaders);
        smartShareBigView.setDialogType(smartShareDialogType);

        smartShareBigView.init();
        smartShareBigView.updateViewOnce();
    }


}
