package com.brivora.shoto.fragments.social;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.EditProfileActivityTest;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.workers.UserImporterWorker;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ProfileFragmentNewTest {

    @After
    public void close() {
        EditProfileActivityTest.closeAll();
    }

    /**
     * The phone's contacts (the system's contacts provider): Ann, who uses the app, Bob, who doesn't,
     * and Cy, whose number is mistyped (skipped by the import).
     */
    public static class PhoneContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"1", "Ann Lee", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 415-555-0402"});
            cursor.addRow(new Object[]{"2", "Bob Ray", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 415-555-0403"});
            cursor.addRow(new Object[]{"3", "Cy", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "n/a"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The list row (or a view in it) that shows the text, or null. */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void contactsShowFriendsFoundAndInviteTheOthers() throws Exception {
        OtherPhone ann = OtherPhone.signUp("+14155550402", "Ann Lee");
        EditProfileActivityTest.signUp("+14155550401");
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneContacts.class).create(info);
        StandInServer server = StandInServer.shared();
        server.clearCalls();

        // The Me tab asks for the contacts; the person allows it.
        TimelineActivity timeline = EditProfileActivityTest.meTab();
        RecyclerView list = timeline.findViewById(R.id.rv);
        PhoneMedia.waitFor(() -> list.findViewById(R.id.permissionsButton) != null);
        list.findViewById(R.id.permissionsButton).performClick();
        assertEquals(2, shadowOf(timeline).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        timeline.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The import posts the contacts; the server finds Ann, and the next sync brings her as a friend.
        PhoneMedia.waitFor(() -> Contact.getAll().size() == 2);
        assertEquals(1, server.callsTo("/data/contacts").size());
        new UserImporterWorker().run();
        Friend friend = Friend.searchByOtherId(ann.userId);
        assertNotNull(friend);
        PhoneMedia.waitFor(() -> find(list, "Ann Lee") != null && find(list, "Bob Ray") != null);
        assertNull(list.findViewById(R.id.permissionsButton));

        // The friends header's search finds Ann by name.
        View header = find(list, timeline.getString(R.string.friends));
        while (header.getParent() != list) header = (View) header.getParent();
        header.findViewById(R.id.image).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.et_search)).setText("Ann");
        RecyclerView results = search.findViewById(R.id.rv_all);
        PhoneMedia.waitFor(() -> find(results, "Ann L.") != null && results.getAdapter().getItemCount() == 1);
        search.dismiss();

        // Bob is invited to the app.
        View bob = find(list, "Bob Ray");
        while (bob.getParent() != list) bob = (View) bob.getParent();
        bob.performClick();
        View invite = timeline.findViewById(R.id.btn_invite);
        PhoneMedia.waitFor(invite::isShown);
        invite.performClick();
        PhoneMedia.waitFor(() -> timeline.getString(R.string.invite_sent).equals(ShadowToast.getTextOfLatestToast()));
        List<JsonObject> invites = server.backend.list("invites");
        String bobId = null;
        for (Contact contact : Contact.getAll()) if ("Bob Ray".equals(contact.name)) bobId = contact.contactId;
        assertEquals("[\"" + bobId + "\"]", invites.get(invites.size() - 1).get("contact_ids").toString());
    }

    @Test
    public void friendsSearchShowsTheInitialOfASurnameThatBeginsWithTheFirstName() throws Exception {
        EditProfileActivityTest.signUp("+14155550405");
        OtherPhone.befriend("+14155550406", "Jo Jones");
        TimelineActivity timeline = EditProfileActivityTest.meTab();
        RecyclerView list = timeline.findViewById(R.id.rv);
        PhoneMedia.waitFor(() -> find(list, timeline.getString(R.string.friends)) != null);
        View header = find(list, timeline.getString(R.string.friends));
        while (header.getParent() != list) header = (View) header.getParent();
        header.findViewById(R.id.image).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.et_search)).setText("Jo");
        RecyclerView results = search.findViewById(R.id.rv_all);
        PhoneMedia.waitFor(() -> results.getAdapter().getItemCount() == 1 && results.getChildCount() == 1);
        assertNotNull(find(results, "Jo J."));
        search.dismiss();
    }
}
