/*
 * Converts between org.json values, string-keyed property maps and objects with public fields.
 * convertJson walks a JSON object, expands short keys through convertKey and coded integers
 * through convertValue, recurses into nested objects and adds a combined location entry.
 * createFromHash then copies such a map onto an object's public fields, finding each value under
 * the snake_case name that serpentize builds. The safeJson readers return a fallback value instead
 * of throwing and pass most failures to ExceptionHandler. The remaining methods merge, copy and
 * convert between JSON arrays, sets, lists and maps, and every method is static with no shared
 * state.
 */
package com.brivora.shoto.lib.util;

import com.brivora.shoto.lib.States;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    //fills the public fields of an object from a properties hash with snake_case keys
    public static Object createFromHash(Map<String, Object> json, Object obj) {
        Object tmp;

        // Only public fields are filled, inherited ones included. Each is looked up under its
        // snake_case name, so field localId reads key "local_id" and status_2 reads "status".
        for (final Field field : obj.getClass().getFields()) {
            String underscored = JsonUtil.serpentize(field.getName().replaceFirst("_2$", ""));
            if (json.containsKey(underscored)) {
                tmp = json.get(underscored);

                // A key that holds a Java null is skipped and leaves the field as it was, while
                // JSONObject.NULL is caught just below by the isValid flag.
                if (null == tmp) continue;
                Boolean isValid = true;

                if (tmp.equals(JSONObject.NULL)) isValid = false; //JSON null values are not set

                // Arrays are stored as their JSON text, so a field meant to hold one must be a
                // String.
                if (tmp instanceof JSONArray) {
                    tmp = tmp.toString();
                }

                // Coordinates are parsed to Float from their text. JSONObject.NULL prints as
                // "null", so it skips parsing here and is then dropped by isValid. A text that is
                // not a number throws NumberFormatException, which is not caught and leaves the
                // method.
                if ("lat".equals(field.getName()) || "lng".equals(field.getName())) {
                    String np = tmp.toString();
                    if (!"null".equals(np)) {
                        tmp = Float.parseFloat(np);
                    }
                }


                // The external flag becomes the int 1 or 0, so true gives 1. The value must be a
                // Boolean, since any other type throws ClassCastException out of the method.
                if (isValid && ("external".equals(field.getName()))) {
                    tmp = ((((Boolean) tmp)) == true) ? 1 : 0;
                }

                if (isValid) {
                    // A value whose type does not fit the field throws here. It is reported and
                    // logged, and the loop moves on to the next field.
                    try {
                        field.set(obj, tmp);
                    } catch (Exception e) {
                        ExceptionHandler.sendException(e);
                        LogUtil.controlledLog("ERROR", "illegal arg : " + field.getName() + " | " + tmp.toString());
                    }
                }

            }
        }
        // The instance passed in is returned, now filled.
        return obj;
    }

    //converts a HashMap to a JSON object while keeping the types
    public static JSONObject toJson(Map<String, Object> hash) {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Object> entry : hash.entrySet()) {
            // A value org.json rejects, such as a non-finite Double, throws JSONException and only
            // that entry is left out. A null value puts no key.
            try {
                o.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                continue;
            }
        }
        return o;
    }

    //converts a JSON object to a dictionary of strings
    public static Map<String, String> convertJsonString(JSONObject msg) {
        Map<String, String> result = new HashMap<String, String>();
        Iterator<String> keys = msg.keys();

        while (keys.hasNext()) {
            try {
                String k = keys.next();
                // Values are read with safeJsonString, so a JSON null becomes an empty string.
                // Keys are expanded by convertKey, but values do not pass through convertValue, so
                // a "_st" code is not turned into a status name.
                String v = JsonUtil.safeJsonString(msg, k);
                result.put(convertKey(k), v);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }

        return result;
    }

    //converts a JSON object to a properties hash, expanding short keys and coded values
    public static Map<String, Object> convertJson(JSONObject msg) {
        Map<String, Object> result = new HashMap<String, Object>();
        Iterator<String> keys = msg.keys();
        Boolean isJson = false;

        while (keys.hasNext()) {
            try {
                String k = keys.next();
                // isJson is reset for every key so that a previous nested object does not carry
                // over.
                isJson = false;

                if (msg.get(k) instanceof JSONObject) {
                    isJson = true;
                }

                if (isJson == true) {
                    // These four nested objects are kept as their JSON text rather than converted,
                    // so their inner short keys are not expanded. Any other nested object is
                    // converted recursively into its own map.
                    if ("changes".equals(k) || "upload".equals(k) || "download".equals(k) || "permissions".equals(k)) {
                        result.put(convertKey(k), msg.getJSONObject(k).toString());
                    } else {
                        result.put(convertKey(k), convertJson(msg.getJSONObject(k)));
                    }
                } else {
                    // convertValue gets the short key, before convertKey renames it, because the
                    // coded keys are matched in their short form.
                    Object v = msg.get(k);
                    result.put(convertKey(k), convertValue(k, v));
                }
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);

                continue;
            }
        }

        try {
            // The location is stored as the text of a two-entry array with longitude first.
            // Without both coordinates, an existing "loc" array is copied as text. Either way it
            // replaces any "location" set in the key loop, and the lat and lng entries stay in the
            // map.
            if (msg.has("lat") && msg.has("lng")) {
                JSONArray loc = new JSONArray();
                loc.put(0, safeJsonString(msg, "lng"));
                loc.put(1, safeJsonString(msg, "lat"));
                result.put("location", loc.toString());
            } else if (msg.has("loc")) {
                result.put("location", safeJsonArray(msg, "loc").toString());
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        return result;
    }

    /**
     * Maps short wire keys to full snake_case names, e.g. "u_at" gives "updated_at" and "_cr"
     * gives "created_by". A key not listed, such as "title", is returned unchanged.
     */
    public static String convertKey(String k) {
        switch (k) {
            case "a_id":
                k = "album_id";
                break;
            case "u_id":
                k = "user_id";
                break;
            case "sa":
                k = "started_at";
                break;
            case "ea":
                k = "ended_at";
                break;
            case "u_at":
                k = "updated_at";
                break;
            case "i":
                k = "local_id";
                break;
            case "b":
                k = "bytes";
                break;
            case "index":
                k = "delta_index";
                break;
            case "action":
                k = "delta_action";
                break;
            case "n":
                k = "name";
                break;
            case "v":
                k = "value";
                break;
            case "timezone":
                k = "info_timezone";
                break;
            case "t":
                k = "title";
                break;
            case "ae":
                k = "avatar_external";
                break;
            case "_st":
                k = "status";
                break;
            case "_pr":
                k = "privacy";
                break;
            case "_cr":
                k = "created_by";
                break;

        }
        return k;
    }

    /**
     * Only "_st", "_pr" and "_cr" are decoded, and their values must be Integer, since a Long or
     * JSONObject.NULL throws ClassCastException. Any other key returns v unchanged.
     */
    public static Object convertValue(String k, Object v) {

        switch (k) {
            case "_st":
                v = convertStatus((Integer) v);
                break;
            case "_pr":
                v = convertPrivacy((Integer) v);
                break;
            case "_cr":
                v = convertCreatedBy((Integer) v);
                break;

        }
        return v;
    }

    /**
     * Codes 0 to 6 map to the States.status names, e.g. 3 gives the hidden value, and any other
     * code gives an empty string. A null argument throws NullPointerException when the switch
     * unboxes it.
     */
    public static String convertStatus(Integer stateInt) {
        String stateStr;
        switch (stateInt) {
            case 0:
                stateStr = States.status.active.value();
                break;
            case 1:
                stateStr = States.status.recommended.value();
                break;
            case 2:
                stateStr = States.status.moved.value();
                break;
            case 3:
                stateStr = States.status.hidden.value();
                break;
            case 4:
                stateStr = States.status.deleted.value();
                break;
            case 5:
                stateStr = States.status.system.value();
                break;
            case 6:
                stateStr = States.status.inactive.value();
                break;
            default:
                stateStr = "";
        }
        return stateStr;
    }

    /**
     * Codes 0 to 3 map to the States.privacy names in the order me, friends, friendsOf, world.
     * Other codes give an empty string.
     */
    public static String convertPrivacy(Integer stateInt) {
        String stateStr;
        switch (stateInt) {
            case 0:
                stateStr = States.privacy.me.value();
                break;
            case 1:
                stateStr = States.privacy.friends.value();
                break;
            case 2:
                stateStr = States.privacy.friendsOf.value();
                break;
            case 3:
                stateStr = States.privacy.world.value();
                break;
            default:
                stateStr = "";
        }
        return stateStr;
    }

    /**
     * 0 gives the shoto creator and 1 the user creator, and anything else gives an empty string.
     */
    public static String convertCreatedBy(Integer stateInt) {
        String stateStr;
        switch (stateInt) {
            case 0:
                stateStr = States.createdBy.shoto.value();
                break;
            case 1:
                stateStr = States.createdBy.user.value();
                break;
            default:
                stateStr = "";
        }
        return stateStr;
    }

    //safe json reading (no exceptions)
    public static String safeJsonString(JSONObject o, String k) {
        String result = "";
        try {
            // isNull is true both for a missing key and for JSON null, so both give the empty
            // string without a report, as does a null object.
            if (o != null && !o.isNull(k)) {
                result = o.getString(k);
            }

        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return result;

    }

    //safe json reading (no exceptions)
    public static Boolean safeJsonBool(JSONObject o, String k) {
        return safeJsonBool(o, k, null);
    }

    /**
     * The default comes back when the key is absent, when o is null or when the value cannot be
     * read as a boolean. Only the last two cases are reported.
     */
    public static Boolean safeJsonBool(JSONObject o, String k, Boolean def) {
        Boolean ret = def;
        try {
            if (o.has(k)) {
                ret = o.getBoolean(k);
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return ret;
    }

    //safe json reading (no exceptions)
    public static int safeJsonInt(JSONObject o, String k) {
        // A returned 0 cannot be told apart from a stored 0, because a missing or non-numeric key
        // is reported and also gives 0.
        int ret = 0;
        try {
            ret = o.getInt(k);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return ret;
    }

    /**
     * Works like the two-argument form, but with report false, callers can probe optional keys
     * without sending exceptions.
     */
    public static int safeJsonInt(JSONObject o, String k, boolean report) {
        int ret = 0;
        try {
            ret = o.getInt(k);
        } catch (Exception e) {
            if (report) ExceptionHandler.sendException(e);
        }
        return ret;
    }

    //safe json reading (no exceptions)
    public static long safeJsonLong(JSONObject o, String k) {
        // A missing or unreadable key gives 0 and is reported.
        long ret = 0;
        try {
            ret = o.getLong(k);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return ret;
    }

    //safe json reading (no exceptions)
    public static Double safeJsonDouble(JSONObject o, String k) {
        // Unlike the other readers, failure returns null and sends no report, so a caller can tell
        // a missing value from 0.0.
        Double ret = null;
        try {
            ret = o.getDouble(k);
        } catch (Exception e) {
        }
        return ret;
    }

    //safe json array reading (no exceptions)
    public static JSONArray safeJsonArray(String s) {
        JSONArray ret;
        try {
            // Any parse failure, including an empty text, is reported and gives an empty array.
            ret = new JSONArray(s);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            ret = new JSONArray();
        }
        return ret;
    }

    //safe json object reading (no exceptions)
    public static JSONObject safeJsonObject(String s) {
        // A null text returns an empty object without a report. Other text that does not parse is
        // reported and also gives an empty object.
        if (s == null) {
            return new JSONObject();
        }

        JSONObject ret;
        try {
            ret = new JSONObject(s);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            ret = new JSONObject();
        }
        return ret;
    }

    //safe json array reading (no exceptions)
    public static JSONArray safeJsonArray(JSONObject root, String key) {
        JSONArray ret;
        ret = new JSONArray();
        try {
            // An absent key gives an empty array without a report. A key that holds something
            // other than an array is reported and also gives an empty array.
            if (root.has(key)) {
                ret = root.getJSONArray(key);
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return ret;
    }

    //safe json object reading (no exceptions)
    public static JSONObject safeJsonObject(JSONObject root, String key) {
        JSONObject ret;
        ret = new JSONObject();
        try {
            // An absent key gives an empty object without a report, and a value that is not an
            // object is reported and gives an empty object.
            if (root.has(key)) {
                ret = root.getJSONObject(key);
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return ret;
    }

    //checks if a property should be set
    public static Boolean shouldSet(Field field, Object model, Object tmp) {
        // The result is false only for JSONObject.NULL. Null, nested objects, arrays and every
        // other value give true.
        Boolean result = true;

        //empty handlers
        if (null == tmp) {
            return result;
        }

        //JSON nulls are not set
        if (tmp instanceof JSONObject || JSONObject.NULL.equals(tmp)) {
            if (JSONObject.NULL.equals(tmp)) {
                result = false;
            }
        } else if (tmp instanceof JSONArray) {
            tmp = ((JSONArray) tmp).toString();
        }

        return result;
    }

    //merge json
    public static JSONObject mergeJson(JSONObject js1, JSONObject js2) {
        // js1 is copied first and js2 after, so js2 wins on a shared key, e.g. {a:1,b:2} and {b:3}
        // give {a:1,b:3}. Nested values are put as they are, not merged.
        JSONObject merged = new JSONObject();

        Iterator<String> keys = js1.keys();
        while (keys.hasNext()) {

            try {
                String key = keys.next();
                merged.put(key, js1.get(key));
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }

        keys = js2.keys();
        while (keys.hasNext()) {

            try {
                String key = keys.next();
                merged.put(key, js2.get(key));
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }

        return merged;
    }

    //merge json arrays and remove duplicated elements as well
    public static JSONArray mergeJSON(JSONArray js1, JSONArray js2) {
        // A HashSet drops duplicates by equals, so the Integer 1 and the String "1" both stay, and
        // the result follows set order, not array order. If reading fails, the elements gathered
        // so far are still returned.
        Set<Object> set = new HashSet<Object>();
        try {
            for (int i = 0; i < js1.length(); i++) {
                set.add(js1.get(i));
            }

            for (int i = 0; i < js2.length(); i++) {
                set.add(js2.get(i));
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        return new JSONArray(set);
    }


    //returns a printable string array
    public static String[] toStringArray(JSONArray array) {
        // The array's JSON text loses its outer brackets and every double quote and is then split
        // on commas, so ["a","b"] gives a and b. An empty array gives one empty string, and a
        // value that contains a comma is split in two.
        String stringArray = array.toString().
                substring(1, array.toString().length() - 1).
                replaceAll("\"", "");
        return stringArray.split(",");
    }

    //converts a camelCased name to a snake_case property name
    public static String serpentize(String camelCased) {
        //1. covert to char array to get characters individually
        char[] letters = camelCased.toCharArray();


        // indices holds 0 as the start of the first word plus the position of each uppercase ASCII
        // letter after it. Digits and other characters never start a word.
        List<Integer> indices = new LinkedList<Integer>();
        indices.add(0);
        Boolean hasAdded = false;
        for (int i = 1; i < letters.length; i++) {
            if (letters[i] >= 'A' && letters[i] <= 'Z') {
                indices.add(i);
            }
        }

        // With no inner capitals the name is only lowercased, e.g. status stays status.
        if (indices.size() == 1) //all lowercase
        {
            return ("" + camelCased).toLowerCase(Locale.US);
        }

        String word = "";
        int lastIndex = 0;
        int lastIndex2 = 0;
        // Each capital closes the word before it. For localId the capital at 5 adds local, and as
        // the last capital it also adds Id, giving local_Id, which is lowercased to local_id.
        for (int i = 1; i < indices.size(); i++) {
            int curr = indices.get(i);
            // A capital right after the previous one is held back so that a run of capitals stays
            // together, unless it is the last character.
            if (curr == lastIndex + 1 && curr != camelCased.length()-1) {//skip 1 element because we can't have two similar inds in a row
                lastIndex = curr;
                continue;
            }
            else if (curr == lastIndex + 1 && curr == camelCased.length()-1)
            {
                // A run of capitals that ends the name is added whole from lastIndex2. For photoID
                // the capitals are at 5 and 6: photo is added at 5, then ID at 6, giving photo_id.
                if (hasAdded) word += "_";
                else hasAdded = true;
                word += camelCased.substring(lastIndex2, curr+1);
                continue;
            }

            if (hasAdded) word += "_";
            else hasAdded = true;

            word += camelCased.substring(lastIndex, curr);
            if (i == indices.size() - 1) {
                if (hasAdded) word += "_";
                else hasAdded = true;
                word += camelCased.substring(curr, camelCased.length());
            }
            lastIndex = curr;
            // lastIndex2 only moves here, so it keeps the start of a capital run while lastIndex
            // steps through it.
            lastIndex2 = lastIndex;
        }

        return word.toLowerCase(Locale.US);
    }

    //dictionary from json
    public static Map<String, String> toHash(JSONObject obj) {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<?> keys = obj.keys();
        try {
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // String.valueOf turns every value into text, so JSON null becomes "null" and
                // nested objects or arrays become JSON text.
                String json = String.valueOf(obj.get(key));
                if (key != null && json != null)
                    map.put(key, json);
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        return map;
    }

    //generic dictionary from json
    public static Map<String, Object> toHashGeneric(JSONObject obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<?> keys = obj.keys();
        try {
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Values are kept as org.json returns them. JSON null is stored as
                // JSONObject.NULL, not as a Java null, and nested objects stay JSONObject.
                Object json = obj.get(key);
                if (key != null && json != null)
                    map.put(key, json);
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        return map;
    }

    //checks if 2 property hashes differ
    public static Boolean propertiesChanged(Map<String, Object> props1, Map<String, Object> props2) {
        // Map.equals compares keys and values whatever the map class or order. props1 must not be
        // null.
        return !props1.equals(props2);
    }

    //removes element from json
    public static JSONArray remove(String element, JSONArray array) {
        JSONArray newArray = new JSONArray();
        try {
            for (int i = 0; i < array.length(); i++) {
                // Every entry equal to element is dropped, and the kept entries are added as the
                // strings read by getString. If reading fails, the array built so far is returned.
                String get = array.getString(i);
                if (!get.equals(element))
                    newArray.put(get);
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        return newArray;
    }

    //checks to see if a json array contains the given element
    public static Boolean contains(String element, JSONArray array) {
        try {
            // The loop returns true at the first match. A read failure is reported and gives
            // false.
            for (int i = 0; i < array.length(); i++) {
                String get = array.getString(i);
                if (get.equals(element))
                    return true;
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        return false;
    }


    //turns a json array into a set
    public static <T> Set<T> toSet(JSONArray array) {
        Set<T> set = new HashSet<T>();
        try {
            for (int i = 0; i < array.length(); i++) {
                // The cast is unchecked, so a wrong T only fails later, where an element is used.
                // Equal elements collapse into one.
                T val = (T) array.get(i);
                set.add(val);
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        return set;
    }

    public static Set<String> toSetString(JSONArray array, boolean skipNulls) {
        Set<String> set = new HashSet<String>();
        try {
            for (int i = 0; i < array.length(); i++) {
                // With skipNulls set, entries whose string form is "null" are left out. Duplicates
                // collapse in the set.
                if (!skipNulls || !array.getString(i).equals("null")) {
                    set.add(array.getString(i));
                }
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        return set;
    }


    //puts json array into a list
    public static <T> List<T> toList(JSONArray array) {
        // Going through toSet drops duplicates and loses the array's order, so [b, a, b] gives a
        // two-element list.
        Set<T> set = JsonUtil.toSet(array);
        return new ArrayList<T>(set);
    }

    //set to json array
    public static <T> JSONArray toArray(Set<T> hasSet) {
        JSONArray array = new JSONArray();
        // A null set gives an empty array.
        if (hasSet != null) {
            for (T item : hasSet) {
                array.put(item);
            }
        }
        return array;
    }

    //list to json array
    public static <T> JSONArray toArray(List<T> hasList) {
        JSONArray array = new JSONArray();
        // Unlike the Set overload, this one does not check for a null list, which throws
        // NullPointerException. Order and duplicates are kept.
        for (T item : hasList) {
            array.put(item);
        }
        return array;
    }
}
