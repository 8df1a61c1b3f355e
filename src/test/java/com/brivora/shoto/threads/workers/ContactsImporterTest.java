package com.brivora.shoto.threads.workers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactsImporterTest {

    /** The phone's contacts provider with one person who has a phone number and an email. */
    public static class PhoneContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"7", "Ann Lee", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "(415) 555-0100"});
            cursor.addRow(new Object[]{"7", "Ann Lee", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "Ann@Example.com"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The start sequence: the device is created, then the user signs up with the texted code. */
    static void signUp(StandInServer server, String phone) throws Exception {
        new DeviceCreatorWorker(false).run();
        SyncAPI api = SyncAPI.getInstance();
        RequestParams text = new RequestParams();
        text.put("phone", phone);
        String codeId = new JSONObject(api.post(new Request(SyncAPI.getDeviceUrlV2("/text_mes")), text)).getString("id");
        RequestParams check = new RequestParams();
        check.put("code", server.backend.lastCode(phone));
        String answer = api.put(new Request(SyncAPI.getDeviceUrlV2("/text_mes/" + codeId)), check);
        Device.getDevice().setUserId(new JSONObject(answer).getString("user_id"));
    }

    @Test
    public void phoneContactsBecomeStoredContacts() throws Exception {
        signUp(StandInServer.shared(), "+14155550111");
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneContacts.class).create(info);

        new ContactsImporter().run();

        List<Contact> contacts = Contact.getAll();
        assertEquals(1, contacts.size());
        assertEquals("Ann Lee", contacts.get(0).name);
        assertEquals("[\"+14155550100\"]", contacts.get(0).phones);
        assertEquals("[\"ann@example.com\"]", contacts.get(0).emails);
    }
}
