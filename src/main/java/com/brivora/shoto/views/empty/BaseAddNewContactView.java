/*
 * Shared base for rows that turn a typed phone number into a contact. addToLocalDb runs a
 * background VoidTask that normalises the number and uploads it via Util.sendContactToServer. It
 * saves the contact locally only when the server returns an id. Back on the main thread it stores
 * the contact as mContact, adds it to the selected and friends lists of selectedListCallback, and
 * passes the outcome to callback. selectedListCallback must be set before a save completes,
 * because onPostExecute uses it without a null check.
 */
package com.brivora.shoto.views.empty;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.brivora.shoto.interfaces.SelectedListCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseAddNewContactView extends FrameLayout {

    protected Contact mContact;
    /**
     * Groups contact fields by a timestamp key. Each value is a JSON object holding arrays under
     * "v", "p" and "e" and a string under "n", filled by updateContactHash.
     */
    protected Map<String, JSONObject> contactHash = new HashMap<>();

    public interface AddContactViewListener {
        void refreshList();
    }

    public interface ViewUpdateCallback {
        void sendApiResult(boolean success);
    }

    protected AddContactViewListener listener;
    protected ViewUpdateCallback callback;
    SelectedListCallback selectedListCallback;

    public BaseAddNewContactView(Context context) {
        super(context);
    }

    public BaseAddNewContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseAddNewContactView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Opens the platform insert-contact screen with the phone field filled in; the contact is
     * stored only if the user confirms there.
     */
    public void addToContact(String number) {
        Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        contactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        getContext().startActivity(contactIntent);
    }


    protected void addToLocalDb(final String number) {

        // The fixed prefix is prepended before sanitising, so parsing always sees the typed digits
        // with that prefix in front.
        final String dummyNumber = "+91" + number;
        new VoidTask() {
            // success stays false and savedContact stays null unless the server returns an id. Any
            // caught exception in doInBackground leaves both at these defaults.
            boolean success;
            Contact savedContact;

            @Override
            protected Void doInBackground(Void... params) {
                // parse uses the stored locale as the default region for numbers not written in
                // international form. Formatting to E.164 then gives one canonical string, so the
                // same number always produces the same hash.
                String currentLocale = PreferencesUtil.getLocale();
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    String sanitizedPhone = Util.sanitizePhone(dummyNumber);
                    PhoneNumber phoneNumber = phoneUtil.parse(sanitizedPhone, currentLocale);
                    String rightformatNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    String hash = Util.computeHash(rightformatNumber);
                    String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
                    String tempEmails = new JSONArray().toString();
                    contactHash = updateContactHash(contactHash, timestamp, "", hash, rightformatNumber, null);
                    Contact contact = new Contact();
                    contact.emails = tempEmails;
                    contact.name = number;
                    // name keeps the raw typed number, while phones is a one-element JSON array
                    // holding the E.164 form.
                    contact.phones = new JSONArray().put(rightformatNumber).toString();
                    JSONArray valuesArray = new JSONArray();
                    valuesArray.put(0, "ignore");
                    valuesArray.put(1, hash);
                    contact.values = valuesArray.toString();
                    contact.createdAt = TimeUtil.getISODate();
                    contact.updatedAt = TimeUtil.getISODate();
                    // The contact is saved locally only when the upload returns an id, so any
                    // contact saved by this method carries a server contactId.
                    String contactId = Util.sendContactToServer(contact.name, hash, rightformatNumber, tempEmails);
                    if (contactId != null) {
                        contact.contactId = contactId;
                        contact.save();
                        savedContact = contact;
                        success = true;
                    } else {
                        success = false;
                    }
                    return null;
                } catch (NumberParseException e) {
                    ExceptionHandler.sendException(e);
                } catch (NoSuchAlgorithmException e) {
                    ExceptionHandler.sendException(e);
                } catch (UnsupportedEncodingException e) {
                    ExceptionHandler.sendException(e);
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread. The contains checks avoid duplicates when the contact
                // is already selected or already known. The friends list is touched only when the
                // contact was newly added to the selected list.
                if (savedContact != null) {
                    mContact = savedContact;
                    if (!selectedListCallback.getSelectedList().contains(mContact)) {
                        selectedListCallback.onItemAddInSelectedList(mContact);
                        if (!selectedListCallback.getFriendsList().contains(mContact)) {
                            selectedListCallback.getFriendsList().add(mContact);
                        }
                    }
                }
                if (callback != null) {
                    callback.sendApiResult(success);
                }
            }
        }.execute();
    }

    /**
     * Merges one contact's fields into the entry for timestamp, creating the entry if absent. Null
     * arguments are skipped, and arrays grow rather than being replaced. Example: an empty map
     * called with timestamp t, name "", hash h1, number n1 and a null email maps t to
     * {"v":["h1"],"p":["n1"],"n":""}. A second call for t with hash h2 makes "v" become
     * ["h1","h2"]. The map passed in is changed in place and returned.
     */
    protected Map<String, JSONObject> updateContactHash(Map<String, JSONObject> contactHash, String timestamp, String autoName, String hash, String formatedNumber, String email) throws JSONException {
        JSONObject contactObject = contactHash.get(timestamp);
        if (contactObject != null) {
            if (hash != null) {
                createOrUpdateArray("v", contactObject, hash);
            }
            if (formatedNumber != null) {
                createOrUpdateArray("p", contactObject, formatedNumber);
            }
            if (email != null) {
                createOrUpdateArray("e", contactObject, email);
            }
            if (autoName != null) {
                updateString("n", contactObject, autoName);
            }
        } else {
            contactObject = new JSONObject();
            if (hash != null) {
                createOrUpdateArray("v", contactObject, hash);
            }
            if (formatedNumber != null) {
                createOrUpdateArray("p", contactObject, formatedNumber);
            }
            if (email != null) {
                createOrUpdateArray("e", contactObject, email);
            }
            if (autoName != null) {
                updateString("n", contactObject, autoName);
            }
        }
        contactHash.put(timestamp, contactObject);
        return contactHash;
    }

    /**
     * Appends the value to the array under the key, or starts a one-element array when the key is
     * missing. The final put is what stores that new array in the object.
     */
    private void createOrUpdateArray(String string, JSONObject contactObject, String hash) throws JSONException {
        JSONArray vArray;
        if (contactObject.has(string)) {
            vArray = contactObject.getJSONArray(string);
            vArray.put(hash);
        } else {
            vArray = new JSONArray();
            vArray.put(hash);
        }
        contactObject.put(string, vArray);
    }

    private void updateString(String string, JSONObject contactObject, String name) throws JSONException {
        contactObject.put(string, name);
    }

    public void setListener(AddContactViewListener listener) {
        this.listener = listener;
    }

    public void setCallback(ViewUpdateCallback callback) {
        this.callback = callback;
    }

    public void setSelectedListCallback(SelectedListCallback selectedListCallback) {
        this.selectedListCallback = selectedListCallback;
    }
}
