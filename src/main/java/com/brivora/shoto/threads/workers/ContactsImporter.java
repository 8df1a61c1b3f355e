package com.brivora.shoto.threads.workers;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Contact;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the phone's contacts. Each phone number (E.164) and email is known to the server only by
 * its SHA-256 hash; seed() keeps the hash-to-value lookups in GlobalCache, where DataAllWorker
 * reads them back. run() posts the device contacts that no stored Contact holds to /data/contacts
 * and stores the returned rows.
 */
public class ContactsImporter extends BatchWorker {

    /**
     * Name and hashed values of one device contact, with the plain phones and emails.
     */
    static class DeviceContact {
        String name;
        JSONArray hashes = new JSONArray();
        JSONArray phones = new JSONArray();
        JSONArray emails = new JSONArray();
    }

    // true when only the lookups are wanted (DataAllWorker stores the server's contacts itself)
    private final boolean lookupsOnly;

    private final Map<String, DeviceContact> deviceContacts = new LinkedHashMap<>();
    // hash -> device contact id
    private final Map<String, String> deviceIdByHash = new HashMap<>();
    private final Map<String, String> phoneHash = new HashMap<>();
    private final Map<String, String> emailHash = new HashMap<>();
    private List<Contact> storedContacts;

    private JSONArray deleteContacts = new JSONArray();
    private JSONObject updatedContacts = new JSONObject();

    public ContactsImporter() {
        this(false);
    }

    public ContactsImporter(boolean lookupsOnly) {
        this.lookupsOnly = lookupsOnly;
    }

    @Override
    public void seed() {
        String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
        String selection = ContactsContract.Data.MIMETYPE + " IN (?, ?)";
        String[] args = {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String locale = PreferencesUtil.getLocale();
        try (Cursor cursor = CustomApplication.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(0);
                String value = cursor.getString(3);
                if (TextUtils.isEmpty(value)) continue;
                try {
                    boolean isPhone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(2));
                    value = isPhone ? phoneUtil.format(phoneUtil.parse(Util.sanitizePhone(value), locale), PhoneNumberUtil.PhoneNumberFormat.E164)
                            : value.trim().toLowerCase(Locale.US);
                    String hash = Util.computeHash(value);
                    DeviceContact contact = deviceContacts.get(id);
                    if (contact == null) {
                        contact = new DeviceContact();
                        contact.name = cursor.getString(1);
                        deviceContacts.put(id, contact);
                    }
                    if (deviceIdByHash.put(hash, id) == null) {
                        contact.hashes.put(hash);
                        (isPhone ? contact.phones : contact.emails).put(value);
                        (isPhone ? phoneHash : emailHash).put(hash, value);
                    }
                } catch (Exception e) {
                    // an unparsable number is skipped, the other values are still read
                    ExceptionHandler.sendException(e);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        GlobalCache.getInstance().setPhoneHash(phoneHash);
        GlobalCache.getInstance().setEmailHash(emailHash);
        if (!lookupsOnly) {
            storedContacts = Contact.getAll();
        }
    }

    /**
     * Compares the stored contacts with the device: a stored contact none of whose values is on
     * the device, or a second one for the same device contact, is to be deleted; one whose device
     * contact has another name or other values is to be updated with them.
     */
    public void createMergedContacts() {
        deleteContacts = new JSONArray();
        updatedContacts = new JSONObject();
        Map<String, String> claimed = new HashMap<>();
        try {
            for (Contact stored : storedContacts) {
                JSONArray values = stored.getValues();
                String deviceId = null;
                for (int i = 0; i < values.length() && deviceId == null; i++) {
                    deviceId = deviceIdByHash.get(values.getString(i));
                }
                if (deviceId == null || claimed.containsKey(deviceId)) {
                    deleteContacts.put(stored.contactId);
                    continue;
                }
                claimed.put(deviceId, stored.contactId);
                DeviceContact device = deviceContacts.get(deviceId);
                if (!TextUtils.equals(device.name, stored.name) || !device.hashes.toString().equals(values.toString())) {
                    updatedContacts.put(stored.contactId, toJson(device));
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    public JSONArray getDeleteContacts() {
        return deleteContacts;
    }

    public JSONObject getUpdatedContacts() {
        return updatedContacts;
    }

    /**
     * Stores a contact as the server returns it, with its plain phones and emails taken from the
     * lookups.
     */
    public void updateMigrationContacts(Map<String, Object> data) {
        Contact contact = Contact.updateOrCreate(data);
        if (contact == null) return;
        JSONArray values = contact.getValues();
        JSONArray phones = new JSONArray();
        JSONArray emails = new JSONArray();
        for (int i = 0; i < values.length(); i++) {
            String hash = values.optString(i);
            if (phoneHash.containsKey(hash)) phones.put(phoneHash.get(hash));
            if (emailHash.containsKey(hash)) emails.put(emailHash.get(hash));
        }
        contact.phones = phones.toString();
        contact.emails = emails.toString();
        contact.save();
    }

    private static JSONObject toJson(DeviceContact device) throws Exception {
        JSONObject item = new JSONObject();
        item.put("n", device.name == null ? "" : device.name);
        item.put("v", device.hashes);
        item.put("p", device.phones);
        item.put("e", device.emails);
        return item;
    }

    @Override
    public void run() {
        seed();
        try {
            Set<String> known = new HashSet<>();
            for (Contact stored : storedContacts) {
                JSONArray values = stored.getValues();
                for (int i = 0; i < values.length(); i++) {
                    String deviceId = deviceIdByHash.get(values.optString(i));
                    if (deviceId != null) known.add(deviceId);
                }
            }
            JSONArray data = new JSONArray();
            for (Map.Entry<String, DeviceContact> entry : deviceContacts.entrySet()) {
                if (!known.contains(entry.getKey())) data.put(toJson(entry.getValue()));
            }
            if (data.length() == 0) return;
            JSONObject params = new JSONObject();
            params.put("contacts", data);
            SyncAPI api = SyncAPI.getInstance();
            String response = api.post(new Request(SyncAPI.getUserUrlV2("/data/contacts"), "data/contacts"), params);
            if (api.getSuccess()) {
                JSONArray contacts = JsonUtil.safeJsonArray(JsonUtil.safeJsonObject(response), "contacts");
                for (int i = 0; i < contacts.length(); i++) {
                    updateMigrationContacts(JsonUtil.convertJson(contacts.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }
}
