/*
 * Shows a full-screen dialog that lists the device's contacts, grouped by the upper-cased first
 * letter of each name and filtered by a search field, and sends an invite for each contact the
 * user requests. Construction builds the views, clears GlobalCache's shared set of invited contact
 * ids and loads contacts on a background task. That task's onPostExecute hands the groups and the
 * already-invited contacts to the adapter. onRequest adds an id to the shared set before calling
 * SyncAPI.inviteUser, and onFailure removes it, so dismiss posts the count of invites not known to
 * have failed.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.friends.RequestFriendsToAppAdapter;
import com.brivora.shoto.feature.upload.dataHolders.EnvelopeDataHolder;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.InviteUserCallback;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.InviteContactFinishedEvent;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ContactsInviteUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.InvitedUser;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.PhotosShareElementFriend;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.textViews.BaseEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteContactsDialog extends AbstractAppCompatDialog implements ListDataChangedInterface, PhotosShareElementFriend.OnRequestListener {

    /**
     * Passed unchanged to RequestFriendsToAppAdapter as its second constructor argument in
     * setupViews.
     */
    int requestButtonColor = 4;

    CenteredLoadingScreen centeredLoadingScreen;
    RequestFriendsToAppAdapter adapter;
    BaseRecyclerView recyclerView;
    BaseEditText searchView;

    RelativeLayout container;
    int dialogType;

    /**
     * Stored InvitedUser records keyed by contactId. getData's background task fills it and
     * onRequest reads it, so a contact that already has a record resends that record. It also
     * keeps invites whose contact is no longer on the device.
     */
    HashMap<String, InvitedUser> existingInvites;

    public InviteContactsDialog(Context context) {
        super(context, R.style.DialogAppCompatTheme);
        setupDefault(getLayout());
        setupViews();
    }

    /**
     * Delegates first, so the views are built and the contact load has started before albumId,
     * selectedAssets and dialogType are set. All three are read only in onRequest, which runs on a
     * user tap.
     */
    public InviteContactsDialog(Context context, String albumId, Set<AssetInterface> selectedAssets, int dialogType) {
        this(context);
        this.albumId = albumId;
        this.selectedAssets = selectedAssets;
        this.dialogType = dialogType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        AnalyticsLib.track("Opened Invite via Contacts");
    }

    /**
     * Set by the first successful invite response and never reset here, so the snackbar, the asset
     * upload and the notification handling run at most once per dialog, however many contacts are
     * invited.
     */
    boolean shownToast = false;

    @Override
    public void dismiss() {
        // The set gains an id in onRequest and loses it in onFailure, and setupViews cleared it,
        // so this counts the invites made in this dialog that succeeded or are still pending.
        int invited = GlobalCache.getInstance().getInvitedContactIds().size();

        EventBus.getDefault().post(new InviteContactFinishedEvent(invited));
        super.dismiss();
    }

    @Override
    protected void setupDefault(int layout) {
        getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.shadow_overlay2)));
        setContentView(layout);
        setCancelable(true);
        makeFullScreen();
    }

    @Override
    protected void makeFullScreen() {
        // Fills the screen width and the height below the status bar, anchored to the top. For
        // example, a 1080 x 1920 device with a 72 px status bar gets a 1080 x 1848 window.
        Point size = Util.deviceDimensions();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the current window attributes, so only gravity and size change.
        lp.copyFrom(this.getWindow().getAttributes());
        lp.gravity = Gravity.TOP;
        lp.width = size.x;
        lp.height = size.y - CalculatedConstants.getInstance().getStatusBarHeight();
        this.getWindow().setAttributes(lp);
    }

    private void setupViews() {

        container = findViewById(R.id.container);

        centeredLoadingScreen = findViewById(R.id.loadingScreen);
        // Keeps spinning until getData's onPostExecute calls stopLoading.
        centeredLoadingScreen.startLoading();

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new RequestFriendsToAppAdapter(this, requestButtonColor, this);
        // Must run after the adapter exists, because the search field's TextWatcher calls
        // adapter.filterData.
        setupSearchView();

        recyclerView.setAdapter(adapter);

        findViewById(R.id.backImageView).setVisibility(View.GONE);
        findViewById(R.id.cancelImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The invited-id set is shared through GlobalCache. Clearing it before loading makes
        // dismiss count only the invites made in this dialog.
        GlobalCache.getInstance().getInvitedContactIds().clear();
        getData();
        dataChanged();
    }

    protected void setupSearchView() {
        searchView = findViewById(R.id.searchView);
        searchView.setHintTextColor(Util.getColor(R.color.request_friend_search_hint));
        searchView.setTextColor(Util.getColor(R.color.black));
        searchView.setFocusHandlersSingleLine(getContext(), (view, isTrue) -> {
            if (isTrue) {
                // hide the keyboard on the first touch of the list after the search field got focus
                recyclerView.setOnTouchListener((view1, event) -> {
                            searchView.hideKeyboard(view1.getContext());
                            recyclerView.setOnTouchListener(null);
                            // Returning true consumes that first touch, so the list does not act
                            // on it. Removing the listener lets later touches through.
                            return true;
                        }
                );
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Filters on the whole field text, lower-cased; for example, typing "AnN" filters
                // on "ann". The other two callbacks are left empty.
                adapter.filterData(searchView.getText().toString().toLowerCase());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Loads contacts on ListAdapterExecutor, grouping them by initial and collecting those that
     * already have a stored invite, then passes both to the adapter when done. Cancellation is
     * checked before and after the contact read and again in onPostExecute, so a cancelled task
     * never touches the adapter.
     */
    protected void getData() {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... args) {
                if (isCancelled())
                    return null;
                data = new HashArrayList<>();

                List<Contact> contactObjects = ContactsInviteUtil.getContacts();
                if (isCancelled())
                    return null;

                Map<String, Contact> contactsIdTable = new HashMap<>();

                for (Contact c : contactObjects) {
                    // Only a contact whose name passes validName gets a group, keyed by the first
                    // character of the upper-cased name; for example, "maria" goes under "M". A
                    // contact with an invalid name is still put into contactsIdTable below.
                    if (Contact.validName(c.getName())) {
                        String dataKey = String.valueOf(c.getName().toUpperCase().charAt(0));

                        if (data.get(dataKey) == null) {
                            data.put(dataKey, new ArrayList<>());
                        }

                        data.get(dataKey).add(c);
                    }

                    // A later contact with the same contactId replaces an earlier one in this
                    // table.
                    contactsIdTable.put(c.contactId, c);
                }

                existingInvites = new HashMap<>();

                selectedContacts = new ArrayList<>();

                // Every stored invite goes into existingInvites, but only those whose contact was
                // loaded above are marked as selected.
                List<InvitedUser> allInvites = InvitedUser.getAll();
                for (InvitedUser u : allInvites) {
                    existingInvites.put(u.contactId, u);
                    if (contactsIdTable.containsKey(u.contactId)) {
                        selectedContacts.add(contactsIdTable.get(u.contactId));
                    }
                }
                return null;
            }

            // Assigned in doInBackground and read in onPostExecute. The early return on
            // cancellation keeps onPostExecute from using them when the task stopped part way.
            List<Model> selectedContacts;
            HashArrayList<String, Model> data;

            @Override
            protected void onPostExecute(Void result) {
                if (isCancelled())
                    return;

                super.onPostExecute(result);
                // Group keys are sorted in natural String order, so {M, A, Z} becomes [A, M, Z].
                // The selected contacts are handed over before setData.
                List<String> friendsSortKeys = new ArrayList<>(data.keySet());
                Collections.sort(friendsSortKeys);

                adapter.addSelectedFriends(selectedContacts);
                adapter.setData(data, friendsSortKeys);
                centeredLoadingScreen.stopLoading();
            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * Shows an info snackbar naming the invited person and leaves the dialog open. The name comes
     * from getFirstName on a Friend or a Contact and stays empty for any other model. DynamicLabel
     * puts it into the "user" slot of the string resource.
     */
    protected void showMessageAndDismiss(Model model) {
        String firstName = "";
        if (model instanceof Friend) {
            firstName = ((Friend) model).getFirstName();
        } else if (model instanceof Contact) {
            firstName = ((Contact) model).getFirstName();
        }

        DynamicLabel.Context context = new DynamicLabel.Context();
        context.put("user", firstName);

        String stringFlaggedKey = Util.getString(R.string.done_card_snackbar_message_invite_friend);
        DynamicLabel dynamicLabel = new DynamicLabel("", stringFlaggedKey, context);
        String labelText = dynamicLabel.getBody();

        // The listener has an empty body, so the snackbar's dismiss action adds no behaviour of
        // its own.
        View.OnClickListener pressedOK=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

        Util.showInfoSnackbar(container, labelText, R.string.dismiss, pressedOK);
    }

    @Override
    public void onRequest(Model model) {
        // Assumes the adapter requests only Contact models; any other model throws
        // ClassCastException here.
        Contact contact = (Contact) model;
        // Added before the network call, so dismiss counts a pending invite; onFailure takes it
        // out again.
        GlobalCache.getInstance().getInvitedContactIds().add(contact.contactId);
        // Only the analytics event differs by dialogType; the invite request is built the same
        // way.
        if (dialogType == PhotosShareDialog.TYPE_INVITE_TO_APP) {
            AnalyticsLib.track("Invite to Shoto", new EventProperties("contacts", contact.contactId));
        } else {
            AnalyticsLib.track("Inviting contact", new EventProperties("contactId", contact.contactId));
        }
        List<InvitedUser> contactsToInvite = new ArrayList<>();

        // Reuses the stored record when there is one, instead of building a new one with
        // createFromContact.
        InvitedUser existingInvitedUser = existingInvites.get(contact.contactId);
        if (existingInvitedUser == null) {
            contactsToInvite.add(InvitedUser.createFromContact(contact));
        } else {
            contactsToInvite.add(existingInvitedUser);
        }

        // The request always holds exactly one user. onFailure drops the contact id from the
        // invited cache and leaves shownToast false, so a later successful invite still shows the
        // message.
        SyncAPI.inviteUser(contactsToInvite, albumId, false, new InviteUserCallback() {
            @Override
            public void gotResponse(JSONObject response) {
                if (!shownToast) {
                    showMessageAndDismiss(model);
                    shownToast = true;

                    // Assets are uploaded only on the first success, and only if the four-argument
                    // constructor supplied them. The batch id is the prefix plus the current ISO
                    // date.
                    if (selectedAssets != null) {
                        String batchId = "INVITE_CONTACTS_" + TimeUtil.getISODate();

                        EnvelopeDataHolder.INSTANCE.startUploading(batchId, new ArrayList<AssetInterface>(selectedAssets), null, false);
                    }

                    JSONArray notificationResults = JsonUtil.safeJsonArray(response, "notifications");

                    int len = notificationResults.length();
                    for (int i = 0; i < len; i++) {
                        // Each notification is parsed in its own try, so a malformed entry is
                        // reported to ExceptionHandler and the rest are still stored and
                        // validated.
                        try {
                            Map<String, Object> json = JsonUtil.convertJson(notificationResults.getJSONObject(i));
                            Notification notif = Notification.updateOrCreate(json);
                            NotificationUtil.validateNotification(notif);
                        } catch (JSONException e) {
                            ExceptionHandler.sendException(e);
                        }
                    }

                }
            }

            @Override
            public void onFailure() {
                GlobalCache.getInstance().getInvitedContactIds().remove(contact.contactId);
            }
        });
    }

    /**
     * Passed to SyncAPI.inviteUser; stays null when the one-argument constructor is used.
     */
    String albumId = null;

    /**
     * Null unless the four-argument constructor supplied it; when set, the first successful invite
     * uploads these assets.
     */
    Set<AssetInterface> selectedAssets = null;

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    boolean selectAll = false;

    /**
     * Required by ListDataChangedInterface. The body is empty, so the call at the end of
     * setupViews has no effect.
     */
    @Override
    public void dataChanged() {
    }

    protected int getLayout() {
        return R.layout.dialog_invite_contacts;
    }
}
