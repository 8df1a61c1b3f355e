/*
 * Stores address-book contacts as ActiveAndroid rows in the Contact table and offers the queries
 * and helpers built on them. Rows come in one at a time through updateOrCreate, which finds or
 * makes a row by ContactId and copies a server map into it. They can also come in bulk through a
 * compiled INSERT that callers reuse row after row. Search builds a raw SQL filter with a ranking
 * clause, while the name helpers split the single name column into first and last parts for
 * display.
 */
package com.brivora.shoto.models;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.brivora.shoto.interfaces.TaggableModel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.sqlite.database.sqlite.SQLiteStatement;

@Table(name = "Contact")
public class Contact extends Model implements TaggableModel {
    @Column(name = "Name")
    public String name;

    /**
     * Text of a JSON array; getValues parses it. The PlainPhone column below is held in phones,
     * which getData compares against the literal "[]".
     */
    @Column(name = "Phone")
    public String values;

    @Column(name = "PlainPhone")
    public String phones;

    @Column(name = "Email")
    public String emails;

    /**
     * Unique with REPLACE: saving a row whose ContactId already exists replaces the stored row
     * instead of adding a second one.
     */
    @Column(name = "ContactId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String contactId;

    @Column(name = "CreatedAt")
    public String createdAt;

    @Column(name = "UpdatedAt")
    public String updatedAt;

    @Column(name = "NextAvailableDate")
    public String nextAvailableDate;

    @Column(name = "Recommended")
    public Boolean recommended;

    @Column(name = "ManualDismiss")
    public Integer manualDismiss;

    /**
     * Saved as 0 or 1; updateOrCreate turns a boolean avatar_external value into this integer
     * before copying the map.
     */
    @Column(name = "AvatarExternal")
    public Integer avatarExternal = 0;

    /**
     * Sorts case-insensitively in SQL and never returns null, so callers can iterate the result
     * directly.
     */
    public static List<Contact> getAll() {
        List<Contact> contacts = new Select().from(Contact.class).orderBy("UPPER(Name) ASC").execute();
        if (contacts == null) {
            contacts = new ArrayList<>();
        }

        return contacts;
    }

    public static Contact searchById(String id) {
        return (Contact) new Select().from(Contact.class).where("ContactId = ?", id).executeSingle();
    }

    /**
     * The column order here must match the bind order in executeCreateStatment: createdAt, id,
     * updatedAt, name, values, plainPhone, emails. Columns such as Recommended and ManualDismiss
     * are left out and stay unset.
     */
    public static SQLiteStatement getCreateStatement() {
        return ActiveAndroid.getDatabase().compileStatement("INSERT INTO Contact(CreatedAt, ContactId, UpdatedAt, Name, Phone, PlainPhone, Email) VALUES(?, ?, ?, ?, ?, ?, ?)");
    }

    public static void executeCreateStatment(SQLiteStatement updateStatement, String createdAt, String id, String updatedAt, String name, String values, String plainPhone, String emails) {
        // Binds the seven values to placeholders 1 to 7 in array order, so swapping two arguments
        // writes them into the wrong columns without any error.
        updateStatement.bindAllArgsAsStrings(new String[]{createdAt, id, updatedAt, name, values, plainPhone, emails});
        updateStatement.execute();
    }

    /**
     * Requires a non-null name on every contact; compareToIgnoreCase on a null name throws
     * NullPointerException.
     */
    public static void sort(List<Contact> contacts) {
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact c1, Contact c2) {
                return c1.name.compareToIgnoreCase(c2.name);
            }
        });
    }

    public static Boolean validName(String name) {
        // Short-circuit order matters: the blank check runs before charAt(0), so an empty or
        // all-space name returns false instead of throwing. Names containing the fixed lowercase
        // substring are rejected as well.
        return name != null && !StringUtil.isEmail(name) && !name.contains("craigslist") &&
                !name.trim().isEmpty() && !StringUtil.isPhoneNumber(name) && !StringUtil.startsWithSpecialChar(name) && !Character.isDigit(name.charAt(0));
    }

    public static List<Model> getAllContacts() {
        List<Contact> contacts = new Select().from(Contact.class).orderBy("UPPER(Name) ASC").execute();
        if (contacts == null) {
            contacts = new ArrayList<>();
        }

        // Runs the same query as getAll and returns that same list through an unchecked cast, so
        // no copy is made.
        return (List<Model>) (List) contacts;
    }

    public static List<Contact> searchUniqueContactsWithName(String searchQuery, List<String> guestEmailIds) {
        String guestPhoneIdsString = ModelUtil.makeQuery(guestEmailIds.toArray(new String[guestEmailIds.size()]));
        List<String> userPhoneNumberList = new ArrayList<>();
        userPhoneNumberList.add(PreferencesUtil.getPhone());
        // escape quotes so the query stays inside the SQL string literals
        searchQuery = searchQuery == null ? null : searchQuery.replace("'", "''");

        // The filter drops guest ids by ContactId and by PlainPhone, and the ORDER BY is placed
        // inside the where text. Rows are ranked 1 when the name starts with the query, 3 when it
        // only contains it, 4 when the email matches and 5 when the phone matches. For example,
        // with "an", Anna ranks 1 and Joanne ranks 3, because SQLite LIKE ignores ASCII case. A
        // null query is added as the text null.
        String where = " (" + Contact.class.getSimpleName() + "." + "ContactId NOT IN (" + guestPhoneIdsString + ")) AND (" +
                "NAME LIKE '%" + searchQuery + "%' OR " +
                "EMAIL LIKE '%" + searchQuery + "%' OR " +
                "PLAINPHONE LIKE '%" + searchQuery + "%' " + " ) AND " +
                "PLAINPHONE NOT IN (" + ModelUtil.makeQuery(guestEmailIds.toArray(new String[guestEmailIds.size()])) + ") " +
                "ORDER BY " +
                "CASE WHEN NAME LIKE '" + searchQuery + "%' THEN 1 " +
                "WHEN NAME LIKE '%" + searchQuery + "%' THEN 3 " +
                "WHEN EMAIL LIKE '%" + searchQuery + "%' THEN 4 " +
                "WHEN PLAINPHONE LIKE '%" + searchQuery + "%' THEN 5 " +
                "ELSE 2 END ";

        return new Select().
                all().
                from(Contact.class).
                where(where).
                execute();
    }

    public static int getContactsCount() {
        return new Select().from(Contact.class).count();
    }


    /**
     * Returns an empty array when values is null. When the text does not parse as a JSON array,
     * the error is reported and the raw text is wrapped as a single element, so 555 becomes
     * ["555"], while blank text still gives an empty array.
     */
    public JSONArray getValues() {
        if (values == null) {
            return new JSONArray();
        }
        try {
            return new JSONArray(values);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
            if (values != null && !values.trim().isEmpty()) {
                JSONArray array = new JSONArray();
                array.put(values);
                return array;
            }
            return new JSONArray();
        }
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getFirstName() {
        // Splits on single spaces, so "Ana Maria Lopez" gives Ana. Because split keeps leading
        // empty strings, " Bob" gives an empty first name.
        String[] parts = name != null ? name.split(" ") : new String[0];
        return parts.length > 0 ? parts[0] : "";
    }

    public String getLastName() {
        if (name != null) {
            // Takes everything after the first name and drops one leading space: "Ana Maria Lopez"
            // gives "Maria Lopez", while "Ana" gives an empty string. A null name gives null.
            String lastName = name.substring(getFirstName().length());
            return lastName.startsWith(" ") ? lastName.replaceFirst(" ", "") : lastName;
        }
        return null;
    }

    /**
     * Builds first name plus last initial, so "Ana Maria Lopez" becomes "Ana M.". A single word
     * such as "Ana" becomes "Ana " with a trailing space, and a null name returns null. Any
     * exception is reported, and the first name is returned in its place.
     */
    public String getFancyName() {
        try {
            if (name != null) {
                String firstName = getFirstName();
                String lastName = getLastName();
                if (!TextUtils.isEmpty(lastName)) {
                    lastName = getLastName().charAt(0) + ".";
                }
                return firstName + " " + (lastName == null ? "" : lastName);
            }
            return null;
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            return getFirstName();
        }
    }

    /**
     * With no id, nothing is saved and null is returned. An existing row is reused and only a new
     * row gets createdAt. The caller's map is changed in place: the boolean values of ae and
     * avatar_external become 1 or 0. A non-boolean ae throws ClassCastException, while a bad
     * avatar_external is reported and replaced with 0.
     */
    public static Contact updateOrCreate(Map<String, Object> data) {
        String id = (String) data.get("id");
        if (id != null) {
            Contact contact = searchById(id);
            if (contact == null) {
                contact = new Contact();
                contact.createdAt = TimeUtil.getISODate();
            }

            contact.contactId = id;


            if (data.containsKey("ae")) {
                data.put("ae", ((boolean) data.get("ae")) ? 1 : 0);
            }

            try {
                if (data.containsKey("avatar_external")) {
                    data.put("avatar_external", ((boolean) data.get("avatar_external")) ? 1 : 0);

                }
            }catch (Exception e) {
                ExceptionHandler.sendException(e);
                data.put("avatar_external", 0);
            }

            JsonUtil.createFromHash(data, contact);
            // save() returns the row id, which is logged here.
            LogUtil.controlledLog("cId = " + contact.save());
            return contact;
        }

        return null;
    }

    public String getData() {
        // Prefers phones unless they are null, empty or an empty JSON array "[]"; otherwise it
        // falls back to emails, which may itself be null.
        if (phones != null && !phones.isEmpty() && !"[]".equals(phones)) {
            return phones;
        } else {
            return emails;
        }
    }

    public String getInitials() {
        return StringUtil.getInitials(name);
    }

    public String getNextAvailableDate() {
        return nextAvailableDate;
    }

    public void setNextAvailableDate(String nextAvailableDate) {
        this.nextAvailableDate = nextAvailableDate;
    }

    public Integer getManualDismiss() {
        // Maps a missing value to 0, so callers always get a number.
        return manualDismiss == null ? 0 : manualDismiss;
    }
}
