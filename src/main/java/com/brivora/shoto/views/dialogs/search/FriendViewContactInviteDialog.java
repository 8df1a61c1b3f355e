/*
 * A search dialog whose picker setup differs from the base in two ways: it adds a fixed dialog
 * type, and it attaches a listener that closes the dialog on any share and ignores back presses.
 * The base constructor calls this setup through setupDefault, so it runs during super(...).
 */
package com.brivora.shoto.views.dialogs.search;

import android.content.Context;

import com.brivora.shoto.adapters.lists.profile.ContactsSearchInviteAdapter;
import com.brivora.shoto.feature.smartShare.BaseSmartShareBigView;
import com.brivora.shoto.feature.smartShare.SmartShareBigView;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;

import java.util.HashMap;
import java.util.List;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;

public class FriendViewContactInviteDialog extends FriendSearchDialog {

    public FriendViewContactInviteDialog(Context context, int theme) {
        super(context, theme);
    }

    public FriendViewContactInviteDialog(Context context) {
        super(context);
    }

    @Override
    protected void prepareSmartShareBigView() {

        // Runs inside the base constructor, so it may use only fields declared in
        // FriendSearchDialog.
        adapter = new ContactsSearchInviteAdapter();

        shouldFetchActiveFriendsOnly = true;

        arrayHeaders = new int[]{0, 1};

        smartShareBigView = new SmartShareBigView(getContext(), false, false, false);

        smartShareBigView.setAllContactsAdapter(adapter);

        smartShareBigView.setHeaderType(arrayHeaders);

        // The dialog type is set before init, along with the other settings.
        smartShareBigView.setDialogType(PhotosShareDialog.TYPE_SMART_INVITE_AND_FRIENDS_WITH_MOVED);

        smartShareBigView.setUseGenericQuery(true);

        smartShareBigView.setShouldFetchActiveFriendsOnly(true);

        smartShareBigView.init();

        smartShareBigView.setIListener(new BaseSmartShareBigView.IListener() {

            @Override
            public void onShareStarted(List<Object> objectList, HashMap<SmartShareSettings, Boolean> smartShareSettingsMap) {
                // Closes without passing the picked objects anywhere.
                dismiss();
            }

            @Override
            public void onAppShareSettingsCalled(HashMap<AppShareSettings, Boolean> appShareSettingsMap) {

            }

            @Override
            public void onSmartShareSettingsCalled(HashMap<SmartShareSettings, Boolean> smartShareSettingsMap) {

            }

            @Override
            public void onBackPressed() {

            }
        });
    }
}
