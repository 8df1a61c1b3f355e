/*
 * A share sheet for an album or a set of assets: it inflates a row of share targets and, once
 * setData supplies the album, dialog type and selected assets, wires each target to its own
 * sharing path. App targets, email and "others" go through InviteUtil's invite-code flow with this
 * view as the TaskCallbacks, which show and hide the loading overlay. The link target starts a
 * public-album task. The contacts target either offers to invite every contact or opens a contact
 * picker. The view registers on the EventBus when built and answers AlbumPublicEvent; buttons do
 * nothing until setData runs, since listeners are attached only there.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.brivora.shoto.R;
import com.brivora.shoto.feature.upload.dataHolders.EnvelopeDataHolder;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.InviteUserCallback;
import com.brivora.shoto.interfaces.TaskCallbacks;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumPublicEvent;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.ContactsInviteUtil;
import com.brivora.shoto.lib.util.InviteUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.InvitedUser;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.PublicAlbumTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.dialogs.InviteContactsDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareExternalView extends RelativeLayout implements TaskCallbacks {

    BaseTextView shareFacebook;
    BaseTextView shareTwitter;
    BaseTextView shareMessenger;
    BaseTextView shareWhatsapp;
    BaseTextView shareEmail;
    BaseTextView shareContacts;
    BaseTextView shareLink;
    BaseTextView shareToApp;
    CenteredLoadingScreen centeredLoadingScreen;

    /**
     * Starts as an empty set in init and is replaced by the caller's set in setData; the reference
     * is stored as given, so later changes by the caller are seen here.
     */
    Set<AssetInterface> selectedAssets;
    AlbumInterface album;
    String assetIds[];
    /**
     * Passed through unchanged to InviteUtil and InviteContactsDialog; this class never branches
     * on it.
     */
    int dialogType;

    public ShareExternalView(Context context) {
        this(context, null);
    }

    public ShareExternalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        // In the layout editor the method stops after inflating, so no views are looked up and the
        // view is not registered on the bus.
        if (this.isInEditMode()) {
            return;
        }

        setBackgroundColor(Util.getColor(R.color.white));

        centeredLoadingScreen = (CenteredLoadingScreen) findViewById(R.id.loadingScreen);
        centeredLoadingScreen.setBackgroundResource(R.drawable.rounded_lt_gray_background_4dp);
        // The overlay starts hidden; onStarting shows it while an invite-code request runs.
        centeredLoadingScreen.stopLoading();

        shareFacebook = (BaseTextView) findViewById(R.id.shareFacebook);
        shareTwitter = (BaseTextView) findViewById(R.id.shareTwitter);
        shareMessenger = (BaseTextView) findViewById(R.id.shareMessenger);
        shareWhatsapp = (BaseTextView) findViewById(R.id.shareWhatsapp);
        shareEmail = (BaseTextView) findViewById(R.id.shareEmail);
        shareContacts = (BaseTextView) findViewById(R.id.shareContacts);
        shareLink = (BaseTextView) findViewById(R.id.shareLink);
        shareToApp = (BaseTextView) findViewById(R.id.shareToApp);
        selectedAssets = new HashSet<>();

        // Registration is what lets onEvent(AlbumPublicEvent) receive public-share results.
        EventBus.getDefault().register(this);

        resetElement();


    }

    public Boolean resetElement() {
        return true;
    }

    /**
     * Each call replaces album, type and assets, then reattaches all listeners; setOnClickListener
     * replaces the old listener, so repeated calls leave one listener per button.
     */
    public void setData(AlbumInterface a, int type, Set<AssetInterface> assets) {
        album = a;
        dialogType = type;
        selectedAssets = assets;
        setListeners();
    }

    public void setData(AlbumInterface a, String[] assetIds, int type, Set<AssetInterface> assets) {
        album = a;
        this.assetIds = assetIds;
        dialogType = type;
        selectedAssets = assets;
        setListeners();
    }

    /**
     * The four app buttons follow one pattern: read the target app's package name and button label
     * from resources, log an analytics event, then call the long getInviteCode overload with this
     * view as the progress callback.
     */
    private void setListeners() {
        shareFacebook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pkgName = Util.getString(R.string.invite_app_fb_pkgname);
                String buttonName = Util.getString(R.string.invite_app_button_facebook);
                AnalyticsLib.track("Opened Invite via Facebook");

                InviteUtil.getInstance().getInviteCode(getContext(), pkgName, buttonName, dialogType, album, selectedAssets, null, ShareExternalView.this, false, null, null);
            }
        });
        shareTwitter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String pkgName = Util.getString(R.string.invite_app_twitter_pkgname);
                String buttonName = Util.getString(R.string.invite_app_button_twitter);
                AnalyticsLib.track("Opened Invite via Twitter");

                InviteUtil.getInstance().getInviteCode(getContext(), pkgName, buttonName, dialogType, album, selectedAssets, null, ShareExternalView.this, false, null, null);
            }
        });
        shareMessenger.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String pkgName = Util.getString(R.string.invite_app_fb_messenger_pkgname);
                String buttonName = Util.getString(R.string.invite_app_button_fb_messenger);
                AnalyticsLib.track("Opened Invite via FB Messenger");

                InviteUtil.getInstance().getInviteCode(getContext(), pkgName, buttonName, dialogType, album, selectedAssets, null, ShareExternalView.this, false, null, null);
            }
        });
        shareWhatsapp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String pkgName = Util.getString(R.string.invite_app_whatsapp_pkgname);
                String buttonName = Util.getString(R.string.invite_app_button_whatsapp);
                AnalyticsLib.track("Opened Invite via WhatsApp");

                InviteUtil.getInstance().getInviteCode(getContext(), pkgName, buttonName, dialogType, album, selectedAssets, null, ShareExternalView.this, false, null, null);
            }
        });
        shareEmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Email uses the short overload keyed by ShareExternalTypes and, unlike the app
                // buttons, logs no analytics event here.
                InviteUtil.getInstance().getInviteCode(getContext(), InviteUtil.ShareExternalTypes.email, dialogType, album, selectedAssets, ShareExternalView.this);
            }
        });
        shareContacts.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactView();
            }
        });
        shareLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startPublicSharing();
            }
        });
        shareToApp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLib.track("Opened Invite via Others");

                InviteUtil.getInstance().getInviteCode(getContext(), InviteUtil.ShareExternalTypes.others, dialogType, album, selectedAssets, ShareExternalView.this);
            }
        });
    }

    /**
     * Chooses by album type: no album falls back to the invite-code link flow; an Album runs
     * PublicAlbumTask with a map from its album id to a list copy of the selected assets, e.g. id
     * a1 with three assets gives {a1: [3 assets]}; a TripGroupDecorator logs a trip-share event
     * and passes an empty map plus the asset set. Any other AlbumInterface type does nothing.
     */
    protected void startPublicSharing() {
        if (album == null) {
            InviteUtil.getInstance().getInviteCode(getContext(), InviteUtil.ShareExternalTypes.link, dialogType, album, selectedAssets, ShareExternalView.this);
        } else if (album instanceof Album){
            HashArrayList<String, AssetInterface> data = new HashArrayList();
            data.put(((Album) album).albumId, new ArrayList<>(selectedAssets));
            new PublicAlbumTask(getContext(), album, data).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        } else if (album instanceof TripGroupDecorator) {
            // The properties are fixed values: downloadable true, not requested, and empty friend
            // and contact lists.
            AnalyticsLib.track("Shared Trip", new EventProperties(
                    "tripId", ((TripGroupDecorator) album).getTripId(),
                    "downloadable", true,
                    "requested", false,
                    "friends", "[]",
                    "contacts", "[]"
            ));
            new PublicAlbumTask(getContext(), (TripGroupDecorator) album, new HashArrayList<String, AssetInterface>(), selectedAssets).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
    }

    public void showContactView() {
        // A Split flag that defaults to 0; only a value of exactly 1 shows the invite-all prompt,
        // and any other value goes straight to the picker.
        int isContactUploadEnabled = Split.getInstance().getVariable("number:invite_all:enabled", 0);
        if (isContactUploadEnabled == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(Util.getString(R.string.invite_all_contacts_message));
            builder.setPositiveButton(Util.getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    inviteAllContacts();
                }
            });

            builder.setNegativeButton(Util.getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Declining opens the picker as the other branch does.
                    openContactPicker();


                }
            });

            AlertDialog d = builder.create();
            d.show();

        } else {
            openContactPicker();
        }
    }

    /**
     * Opens the contact picker if contact permission is granted; otherwise a dialog points to
     * settings.
     */
    private void openContactPicker() {
        // An Album's own id wins; otherwise the first non-empty album id among the selected assets
        // is used. If every asset's id is empty, albumId ends holding the last asset's value,
        // which may be an empty string rather than null.
        String albumId = null;
        if (album != null && album instanceof Album) {
            albumId = ((Album) album).albumId;
        }
        if (albumId == null && selectedAssets != null) {
            for (AssetInterface ai : selectedAssets) {
                albumId = ai.getAlbumId();
                if (!TextUtils.isEmpty(albumId)) {
                    break;
                }
            }
        }

        // Without contact permission only an alert with guidance text is shown and no picker
        // opens.
        if (!PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsContact())) {
            String text = Util.getString(R.string.permission_contact_denied_message) + " " + Util.getString(R.string.permission_settings_page_choose_permission);
            PermissionUtil.showPermissionsAlertDialog(getContext(), text);
        } else {
            new InviteContactsDialog(getContext(), albumId, selectedAssets, dialogType).slideUp();
        }
    }

    /**
     * Runs in two phases on the list-adapter executor: doInBackground builds newInvites from the
     * device contacts, then onPostExecute logs them and sends them to the server; newInvites is a
     * field of the task so the second phase can read what the first wrote.
     */
    protected void inviteAllContacts() {
        new VoidTask() {

            List<InvitedUser> newInvites = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {

                // A cancelled task returns early, leaving newInvites empty.
                if (isCancelled()) {
                    return null;
                }

                List<Contact> contactsList = ContactsInviteUtil.getContacts();

                if (isCancelled()) {
                    return null;
                }


                // Contacts whose names fail Contact.validName are dropped before any invite is
                // built.
                List<Contact> contacts = new ArrayList<>();
                for (int i = 0; i < contactsList.size(); i++) {
                    if (Contact.validName(contactsList.get(i).getName())) {
                        contacts.add(contactsList.get(i));
                    }
                }

                // Existing invite records are indexed by contactId so reinvited contacts reuse
                // their record; if two records share an id, the later one in the list wins.
                HashMap<String, InvitedUser> hm = new HashMap<>();

                List<InvitedUser> invites = InvitedUser.getAll();
                for (int i = 0; i < invites.size(); i++) {
                    InvitedUser ac = invites.get(i);
                    hm.put(ac.contactId, ac);
                }



                for (int i = 0; i < contacts.size(); i++) {

                    Contact c = contacts.get(i);
                    // Each valid contact yields exactly one entry, reused or newly created: 5
                    // contacts with 3 valid names, one already invited, give 3 entries, one of
                    // them reused.
                    InvitedUser existing = hm.get(c.contactId);
                    if (existing == null) {
                        existing = InvitedUser.createFromContact(c);
                    }

                    newInvites.add(existing);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                if (isCancelled()) {
                    return;
                }

                super.onPostExecute(aVoid);
                // Only contact ids are logged, as a JSON array string in the event properties.
                JSONArray invited = new JSONArray();
                for(int i = 0; i < newInvites.size(); i++) {
                    invited.put(newInvites.get(i).contactId);
                }
                AnalyticsLib.track("Inviting all contacts", new EventProperties("contactIds", invited.toString()));

                // Same album-id resolution as openContactPicker: the Album's id first, else the
                // first non-empty asset album id.
                String albumId = null;
                if (album != null && album instanceof Album) {
                    albumId = ((Album) album).albumId;
                }
                if (albumId == null) {
                    for (AssetInterface ai : selectedAssets) {
                        albumId = ai.getAlbumId();
                        if (!TextUtils.isEmpty(albumId)) {
                            break;
                        }
                    }
                }

                // On a response the user gets a toast and the selected assets start uploading
                // under a time-stamped INVITE_CONTACTS_ target id; onFailure does nothing, so a
                // failed invite shows no message and starts no upload.
                SyncAPI.inviteUser(newInvites, albumId, false, new InviteUserCallback() {
                    @Override
                    public void gotResponse(JSONObject response) {
                        ToastUtil.makeLongToast(Util.getString(R.string.invite_to_app_alert_message));

                        String shareTargetId = "INVITE_CONTACTS_" + TimeUtil.getISODate();
                        EnvelopeDataHolder.INSTANCE.startUploading(shareTargetId, new ArrayList<>(selectedAssets), null, false);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * The handler moves its work to the UI thread before touching views; the loader is stopped
     * whatever the outcome, and the analytics event and toast happen only on success.
     */
    public void onEvent(final AlbumPublicEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                centeredLoadingScreen.stopLoading();
                if (event.getSuccess()) {
                    AnalyticsLib.track("Shared Publicly Complete", new EventProperties(
                            "album_id", event.getAlbumId()
                    ));
                    ToastUtil.makeLongToast(Util.getString(R.string.request_photos_public_success_msg));
                }
            }
        });
    }

    /**
     * Paired with onStopped, these callbacks bracket the invite-code work with the loading
     * overlay; onStarted has no effect.
     */
    @Override
    public void onStarting() {
        centeredLoadingScreen.startLoading();
    }

    @Override
    public void onStopped() {
        centeredLoadingScreen.stopLoading();
    }

    @Override
    public void onStarted() {

    }

    /**
     * init inflates whatever this returns, so a subclass layout must contain every view id that
     * init looks up.
     */
    protected int getLayout() {
        return R.layout.view_share_external;
    }

}
