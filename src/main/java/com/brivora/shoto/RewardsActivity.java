/*
 * Hosts the rewards web pages in a WebView and turns certain URLs loaded there into native
 * actions. Each page start runs processUrl, which records whether the rewards home page is showing
 * (this decides whether the options menu is shown) and, for special-campaign links, stops the load
 * and opens a native screen, copies a code, invites contacts or joins an event. When a page
 * finishes, history is cleared on the redeem and home pages, and onBackPressed relies on this to
 * send the user from the redeem page back to the rewards home or to close the screen.
 */
package com.brivora.shoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.activeandroid.query.Select;
import com.brivora.shoto.interfaces.InviteUserCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.events.InviteContactFinishedEvent;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ContactsInviteUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.InvitedUser;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.dialogs.InviteContactsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardsActivity extends WebViewActivity {
    /**
     * Set by processUrl on each page start; onCreateOptionsMenu reads it after
     * invalidateOptionsMenu.
     */
    boolean homePageLoaded = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only on the rewards home page; on any other page the items in group
        // 0 are removed.
        if (homePageLoaded) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(getMenu(), menu);
        } else {
            menu.removeGroup(0);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.rewardsTerms:
                webView.loadUrl(Constants.getDeepLinkUrl() + "rewards/terms");
                return true;
            case R.id.rewardsHelp:
                Util.openIntercom();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Redeem pages have their history cleared when they finish loading, so back from there
        // cannot rely on history and reloads the user's rewards home with the device token
        // instead.
        if (webView.canGoBack()) webView.goBack();
        else if (isRedeemRewardsUrl(webView.getUrl())) {
            String redirectUrl = SyncAPI.getAbsoluteUrl("users/" + Constants.user_id() + "/rewards?token=" + Constants.device_token());
            webView.loadUrl(redirectUrl);
        }
        else close();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reload only when the progress bar is hidden, meaning no load is in progress, so
        // returning from a launched screen refreshes the page without restarting a running load.
        if (webView != null && progressBar != null && progressBar.getVisibility() == View.GONE) webView.reload();
    }

    @Override
    protected boolean processUrl(WebView view, String url) {
        // Reset on each URL so the menu shows only while the home page is the current one.
        homePageLoaded = false;

        // Checked first because a home URL contains "/rewards?"; every branch that handles a URL
        // natively stops the WebView load and returns true.
        if (isRewardsUrl(url)) homePageLoaded = true;
        else if (this.checkPlayStoreUrl(url)) {
            view.stopLoading();
            return true;
        } else if(isShowInviteContactsUrl(url)) {
            String all = StringUtil.getQueryValue(url, "all");

            // The query value "all=true" invites every contact at once; any other value or a
            // missing one opens the picker.
            if (all != null && all.equals("true")) inviteAllContacts();
            else showInviteContacts();

            view.stopLoading();
            return true;
        } else if (isCopyCode(url)) {
            String code = StringUtil.getQueryValue(url, "code");
            if (!TextUtils.isEmpty(code)) SupportUtil.copyToClipboard(this, code);

            view.stopLoading();
            return true;
        } else if (isCreateEventUrl(url)) {
            view.stopLoading();
            Intent intent = new Intent(this, CreateEventNativeActivity.class);
            startActivity(intent);
            return true;
        } else if (isTagFriends(url)) {
            view.stopLoading();
            // newest active photo that still has untagged faces
            Photo exitingPhoto = new Select().from(Photo.class).where("Status = 'active' AND FaceCount > 0 AND AlbumId NOT NULL AND (EXISTS (SELECT Id FROM Face WHERE Face.PhotoId = Photo.PhotoId AND Face.Status = 'active' AND ((Face.OtherId IS NULL OR Face.OtherId = '') AND (Face.ContactId IS NULL OR Face.ContactId = ''))))").orderBy("StartedAt DESC").executeSingle();

            // With such a photo, open it alone in the image viewer with the tag view shown;
            // without one, fall back to the timeline.
            if (exitingPhoto != null) {
                Intent intent = new Intent(this, SingleImageActivity.class);
                intent.putExtra(States.extras.currentPosition.value(), 0);
                intent.putExtra(States.extras.photoIds.value(), new String[]{exitingPhoto.getAssetId()});
                intent.putExtra(States.extras.videoIds.value(), new String[]{});
                intent.putExtra(States.extras.currentPhotoId.value(), exitingPhoto.getAssetId());
                intent.putExtra(States.extras.reverse.value(), true);
                intent.putExtra(States.extras.showTagView.value(), true);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, TimelineActivity.class);
                intent.putExtra("view", "timeline");
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }

            return true;
        } else if (isSharePhotos(url)) {
            view.stopLoading();
            Intent intent = new Intent(this, TimelineActivity.class);
            intent.putExtra("view", "timeline");
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
        } else if (isJoinEventUrl(url)) {
            try {
                String[] pathFragments = url.split("/");
                // The last path segment with its query removed; for example ".../join/abc?ref=x"
                // gives slug "abc?ref=x" and joinEvent receives "abc".
                String slug = pathFragments[pathFragments.length - 1];

                if (!TextUtils.isEmpty(slug)) {
                    joinEvent(slug.split("\\?")[0]);
                }
            } catch (Exception exception) {
                ExceptionHandler.sendException(exception);
            }

            view.stopLoading();
            return true;
        } else if (isDoneUrl(url)) {
            // Unlike the other branches, the done URL keeps loading, since this branch falls
            // through to return false.
            nextPhase();
        }
        return false;
    }

    protected void processPageFinishedLoading(WebView view, String url) {
        // The redeem page clears its cache, form data and history; the home page clears history so
        // pressing back from it closes the activity instead of going back through earlier pages.
        if (isRedeemRewardsUrl(url)) {
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();
        } else if (isRewardsUrl(url)) {
            webView.clearHistory();
        }
    }

    protected void setCallbacks() {
        // Replaces the WebView client; page start, page finish and load errors all go through
        // these overrides.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                showProgress(false);
                setTitle(view.getTitle());
                processPageFinishedLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress(true);
                // Each page start runs the URL handling, then invalidates the menu so
                // homePageLoaded is applied.
                processUrl(view, url);
                invalidateOptionsMenu();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
        });
    }

    /**
     * These checks match substrings anywhere in the URL, including the query.
     */
    protected Boolean isCreateEventUrl(String url) {
        return url.contains("/special_campaign/create_event");
    }

    protected Boolean isTagFriends(String url) {
        return url.contains("/special_campaign/tag_friends");
    }

    protected Boolean isSharePhotos(String url) {
        return url.contains("/special_campaign/share_photos");
    }

    protected Boolean isCopyCode(String url) {
        return url.contains("/special_campaign/copy_invite_code");
    }

    protected Boolean isRewardsUrl(String url) {
        return url.contains("/rewards?");
    }

    protected Boolean isRedeemRewardsUrl(String url) {
        return url.contains("/rewards/redeem");
    }

    @Override
    public void onEvent(InviteContactFinishedEvent event) {}

    protected void showInviteContacts(boolean inviteAll) {
        // Without contact permissions, explains that they are denied and how to grant them in
        // settings instead of opening the dialog.
        if (!PermissionUtil.isPermissionsGranted(this, PermissionUtil.getPermissionsContact())) {
            String description = Util.getString(R.string.permission_contact_denied_message);
            description += " " + Util.getString(R.string.permission_settings_page_choose_permission);
            PermissionUtil.showPermissionsAlertDialog(this, description);
        } else {
            InviteContactsDialog inviteContactsDialog = new InviteContactsDialog(this);
            inviteContactsDialog.slideUp();
        }
    }

    protected void inviteAllContacts() {
        // Builds the invite list off the UI thread, then sends it from onPostExecute.
        new VoidTask() {
            List<InvitedUser> newInvites = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                // Cancellation is checked before and after reading contacts, since that read can
                // be slow.
                if (this.isCancelled()) return null;

                List<Contact> rawContacts = ContactsInviteUtil.getContacts();

                if (this.isCancelled()) return null;

                List<Contact> contacts = new ArrayList<>();

                for (Contact contact : rawContacts) {
                    // Contacts whose name fails Contact.validName are skipped.
                    if (Contact.validName(contact.getName())) contacts.add(contact);
                }

                Map<String, InvitedUser> invitedUsers = new HashMap<>();

                for (InvitedUser invitedUser : InvitedUser.getAll()) {
                    // Index the existing invites by contact id so a contact that was already
                    // invited reuses its record instead of getting a new one.
                    invitedUsers.put(invitedUser.contactId, invitedUser);
                }

                for (Contact contact : contacts) {
                    InvitedUser invitedUser = invitedUsers.get(contact.contactId);

                    if (invitedUser == null) invitedUser = InvitedUser.createFromContact(contact);

                    newInvites.add(invitedUser);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (this.isCancelled()) return;

                super.onPostExecute(aVoid);

                JSONArray contacts = new JSONArray();

                for (int i=0; i < newInvites.size(); i++) {
                    InvitedUser contact = newInvites.get(i);
                    contacts.put(contact.contactId);
                }

                // One request for the whole list; a response shows a toast, and a failure is
                // ignored without telling the user.
                SyncAPI.inviteAllContacts(newInvites, null, new InviteUserCallback() {
                    @Override
                    public void gotResponse(JSONObject response) {
                        ToastUtil.makeLongToast(Util.getString(R.string.invite_to_app_alert_message));
                    }

                    @Override
                    public void onFailure() { }
                });
            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    protected int getMenu() { return R.menu.menu_rewards_activity; }

}
