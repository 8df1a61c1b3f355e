/*
 * Static string helpers: character tests, email and phone checks, initials and capitalisation, a
 * literal-separator split, a hand-written UTF-8 encoder and comma-joined lists, some quoted in SQL
 * literal style. The helpers that catch exceptions report them to ExceptionHandler and fall back
 * to null, 0 or a partial result. The only shared state is the email pattern, compiled lazily.
 */
package com.brivora.shoto.lib.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class StringUtil {
    /**
     * Compiled on the first isEmail call and reused afterwards; null until then.
     */
    private static Pattern emailPattern;

    /**
     * Returns true only when the first character is one of ~ ! @ # $ % ^ & * ( { <. An empty
     * string gives false, and null throws NullPointerException.
     */
    public static boolean startsWithSpecialChar(String s) {
        boolean startsWithChar = false;
        if (s.startsWith("~")) {
            startsWithChar = true;
        } else if (s.startsWith("!")) {
            startsWithChar = true;
        } else if (s.startsWith("@")) {
            startsWithChar = true;
        } else if (s.startsWith("#")) {
            startsWithChar = true;
        } else if (s.startsWith("$")) {
            startsWithChar = true;
        } else if (s.startsWith("%")) {
            startsWithChar = true;
        } else if (s.startsWith("^")) {
            startsWithChar = true;
        } else if (s.startsWith("&")) {
            startsWithChar = true;
        } else if (s.startsWith("*")) {
            startsWithChar = true;
        } else if (s.startsWith("(")) {
            startsWithChar = true;
        } else if (s.startsWith("{")) {
            startsWithChar = true;
        } else if (s.startsWith("<")) {
            startsWithChar = true;
        }
        return startsWithChar;
    }

    public static Boolean isEmail(String email) {
        if (emailPattern == null) {
            emailPattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        }

        return emailPattern.matcher(email).matches();
    }

    /**
     * An empty string counts as all zeroes and returns TRUE; the loop stops at the first character
     * that is not '0'.
     */
    public static Boolean isAllZeroes(String s) {
        Boolean allZeroes = Boolean.TRUE;
        char[] chars = s.toCharArray();
        for (char c : chars) {
            if (c != '0') {
                allZeroes = Boolean.FALSE;
                break;
            }
        }
        return allZeroes;
    }

    /**
     * Character.isDigit accepts any Unicode decimal digit, not just 0-9. An empty string returns
     * FALSE.
     */
    public static Boolean containsNumbers(String str) {
        Boolean allZeroes = Boolean.FALSE;
        char[] chars = str.toCharArray();
        for (char c : chars) {
            if (Character.isDigit(c)) {
                allZeroes = Boolean.TRUE;
                break;
            }
        }
        return allZeroes;
    }

    /**
     * Plus signs and spaces are stripped before the digit test, so "+12 345" passes and "12-345"
     * fails on the hyphen. Input that is empty, or holds only stripped characters, returns TRUE.
     */
    public static Boolean isPhoneNumber(String str) {
        String phoneNumber = str.replace("+", "").replaceAll(" ", "");
        Boolean phone = Boolean.TRUE;
        char[] chars = phoneNumber.toCharArray();
        for (char c : chars) {
            if (!Character.isDigit(c)) {
                phone = Boolean.FALSE;
                break;
            }
        }
        return phone;
    }

    /**
     * Upper-cases the first letter of at most the first two tokens split on single spaces, so
     * "mary ann smith" gives "MA". An empty token from a double space is skipped but still uses
     * one of the two slots, so "Ann  Lee" gives "A". Null or empty input gives "".
     */
    public static String getInitials(String name) {
        String initials = "";
        if ((name != null) && !name.isEmpty()) {
            String[] splitName = name.split(" ");
            int length = Math.min(splitName.length, 2);
            for (int i = 0; i < length; i++) {
                String part = splitName[i];
                if ((part != null) && (part.length() > 0)) {
                    initials += part.substring(0, 1).toUpperCase(Locale.US);
                }
            }
        }
        return initials;
    }

    /**
     * When the part before the first comma is empty, as for ",abc" or "", the whole input is
     * returned instead. Null input returns null.
     */
    public static String getStringBeforeComma(String in) {
        String out = "";

        if (in != null) {
            out = in.split(",")[0];
        }

        if (out.isEmpty()) {
            out = in;
        }

        return out;
    }

    /**
     * Splits on the separator as a literal string, not a regex. Input equal to the separator gives
     * an empty list, and input without it gives a one-item list. Empty pieces are kept except a
     * trailing one, so "a,,b," with "," gives [a, , b].
     */
    public static List<String> stringSplit( String input,  String separator) {// alternative for String split()
        List<String> stringArrayList = new ArrayList<>();
        int index;
        String rest = input;
        if(rest.equals(separator)){
            return stringArrayList;
        }
        index = rest.indexOf(separator);
        int separatorLength = separator.length();
        if(index == -1){
            stringArrayList.add(input);
            return stringArrayList;
        }
        else {
            while(index != -1){
                stringArrayList.add(rest.substring(0, index));
                rest = rest.substring(index + separatorLength);
                index = rest.indexOf(separator);
            }
        }
        if(!rest.isEmpty()){
            stringArrayList.add(rest);
        }
        return stringArrayList;
    }

    /**
     * This encodes the text as standard UTF-8 and decodes the bytes as UTF-8. Any exception is
     * reported and the method returns null.
     */
    public static String fixEncoding(String text) {
        String fixedText = null;

        try {
            // Null text throws inside the try, so it too is reported and null is returned.
            fixedText = new String(text.getBytes("UTF-8"), "UTF-8");
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        return fixedText;
    }

    // Encodes each char by hand, writing '\0' as two bytes
    public static byte[] stringToUtf8Bytes( String text ) {
        int len = text.length();
        // No char needs more than three bytes, so len*3 bounds the output; pos counts the bytes
        // written.
        byte[] buf = new byte[len*3];
        int pos = 0;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            // NUL and chars up to 0x7FF take the two-byte form, so '\0' becomes C0 80 and 'é'
            // (0xE9) becomes C3 A9. Surrogate halves are not paired, and each takes the three-byte
            // form.
            if (c != 0x00 && c < 0x80) {
                buf[pos++] = (byte)c;
            } else if (c < 0x800) {
                buf[pos++] = (byte)(0xC0 | (c>>6) & 0x1F);
                buf[pos++] = (byte)(0x80 | c & 0x3F);
            } else {
                buf[pos++] = (byte)(0xE0 | (c>>12) & 0xF);
                buf[pos++] = (byte)(0x80 | (c>>6) & 0x3F);
                buf[pos++] = (byte)(0x80 | c & 0x3F);
            }
        }

        // Only the bytes actually written are copied into an array of exact size.
        byte[] rc = new byte[pos];
        System.arraycopy(buf, 0, rc, 0, pos);

        return rc;
    }

    /**
     * Joins the items with ", " as they are, without quoting. An empty array gives an empty
     * string.
     */
    public static String toCommaSeparatedList(String[] list){
        StringBuilder commaSeparated = new StringBuilder("");
        for (int i = 0; i < list.length; i++) {
            commaSeparated.append(list[i]);
            if (i < list.length -1) {
                commaSeparated.append(", ");
            }
        }

        return commaSeparated.toString();
    }

    /**
     * Each item is wrapped by quoteLiteral, so ["O'Neil", "x"] becomes 'O''Neil', 'x'.
     */
    public static String toCommaSeparatedString(String[] list){
        StringBuilder commaSeparated = new StringBuilder("");
        for (int i = 0; i < list.length; i++) {
            String value = list[i];

            commaSeparated.append(quoteLiteral(value));
            if (i < list.length -1) {
                commaSeparated.append(", ");
            }
        }

        return commaSeparated.toString();
    }

    public static String toCommaSeparatedString(List<String> list){
        StringBuilder commaSeparated = new StringBuilder("");
        for (int i = 0; i < list.size(); i++) {
            String value = list.get(i);

            commaSeparated.append(quoteLiteral(value));

            if (i < list.size() -1) {
                commaSeparated.append(", ");
            }
        }

        return commaSeparated.toString();
    }

    public static String toCommaSeparatedString(JSONArray array){
        StringBuilder commaSeparated = new StringBuilder("");

        try {
            // Any exception from getString ends the loop. It is reported, and the text built so
            // far is returned, possibly ending in a separator.
            for (int i = 0; i < array.length(); i++) {
                String value = array.getString(i);

                commaSeparated.append(quoteLiteral(value));

                if (i < array.length() -1) {
                    commaSeparated.append(", ");
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        return commaSeparated.toString();
    }

    /**
     * Doubles every single quote and wraps the result in single quotes; a null value becomes
     * 'null'.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Returns null when the key is absent. It also returns null when parsing or lookup throws, as
     * getQueryParameter does for a non-hierarchical URI such as a mailto: one.
     */
    public static String getQueryValue(String url, String key) {
        String value = null;

        try {
            Uri uri = Uri.parse(url);
            value = uri.getQueryParameter(key);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        return value;
    }

    /**
     * Returns 0 for null or unparsable text after reporting the exception, so a real "0" and a
     * failure look the same to the caller.
     */
    public static int parseIntegerSafe(String integer) {
        int value = 0;

        try {
            value = Integer.parseInt(integer);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        return value;
    }

    /**
     * Upper-cases only the first character, using the default locale, so "hello" becomes "Hello".
     * Null or empty input is returned unchanged.
     */
    public static String capitalise(String string) {
        String capitalised = string;

        if (!TextUtils.isEmpty(string)) {
            capitalised = string.substring(0, 1).toUpperCase() + string.substring(1);
        }

        return capitalised;
    }
}
