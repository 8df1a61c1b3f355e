/*
 * Resolves a piece of display text for an id from the data held by the Split singleton, falling
 * back to a caller-given default, and can fill "%{key}" placeholders from a Context of key/value
 * pairs. The text is resolved once, in the constructor, and kept in body. The highlight methods
 * then build spannable copies of that body with color or typeface spans over chosen substrings.
 * Context is a small string map built from alternating key and value arguments.
 */
package com.brivora.shoto.lib.split;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.FontUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DynamicLabel {

    private String body;
    private String id;
    private String defaultVal;
    /**
     * Optional placeholder values; only the three-argument constructor sets it before init runs,
     * so the other constructors never substitute placeholders.
     */
    Context data;

    public DynamicLabel(String id, int defaultValResId) {
        this(id, Util.getString(defaultValResId));
    }

    public DynamicLabel(String id, String defaultVal) {
        this.id = id;
        this.defaultVal = defaultVal;

        init();
    }

    public DynamicLabel(String id, String defaultVal, Context data) {
        this.id = id;
        this.defaultVal = defaultVal;
        this.data = data;

        init();
    }

    public static String makeLabel(String id, String defaultVal) {
        return new DynamicLabel(id, defaultVal).getBody();
    }

    /**
     * Lookup order is label text, then button "text", then variable value, and the first non-null
     * result wins; an empty result at the end falls back to defaultVal. For example, an id with no
     * label but a button whose text is "Go" yields "Go" even if a variable also exists.
     */
    private void init() {
        body = Split.getInstance().getLabel(id, null);

        if (body == null) {
            // getButton returns an empty map for unknown ids, so get gives null and the next
            // source is tried.
            body = Split.getInstance().getButton(id).get("text");
        }

        if (body == null) {
            body = Split.getInstance().getVariable(id, "");
        }

        if (body == null || body.isEmpty()) {
            body = defaultVal;
        }

        // Replace "%{key}" placeholders with the context values
        if (data != null)
            for (String key : data.getKeys()) {
                String val = data.get(key);

                // Keys whose value is null stay as literal "%{key}" text; for other keys every
                // occurrence of the placeholder is replaced.
                if (val != null)
                    body = body.replace("%{" + key + "}", val);
            }
    }

    public String getBody() {
        return body;
    }

    /**
     * Colors only the last occurrence of each text: with body "a b a" and text "a", just index 4
     * is colored. Texts that are not found are skipped.
     */
    public Spannable getHighlights(int idColorRes, String... texts) {
        Spannable spanText = new SpannableString(body);

        for (String text : texts) {
            int i = body.lastIndexOf(text);

            if (i != -1) {
                spanText.setSpan(new ForegroundColorSpan(Util.getColor(idColorRes)), i, i + text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spanText;
    }

    /**
     * Same last-occurrence coloring as the varargs overload, but takes a List.
     */
    public SpannableString getColorHighlights(int idColorRes, List<String> texts) {
        SpannableString spanText = new SpannableString(body);

        for (String text : texts) {
            int i = body.lastIndexOf(text);

            if (i != -1) {
                spanText.setSpan(new ForegroundColorSpan(Util.getColor(idColorRes)), i, i + text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spanText;
    }

    /**
     * Here the int is a typeface, not a color as in the varargs overload of the same name. Every
     * occurrence is spanned, and null or empty texts are skipped.
     */
    public SpannableString getHighlights(int idTypeface, List<String> texts) {
        SpannableString spanText = new SpannableString(body);

        for (String text : texts) {
            if ((text == null) || text.isEmpty()) continue;

            int i = body.indexOf(text);

            while (i != -1) {
                spanText.setSpan(new FontUtil.TypefaceSpan(FontUtil.getFontName(idTypeface)), i, i + text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Searching again from i + 1 lets overlapping matches get spans too: "aa" in "aaa"
                // is spanned at 0 and at 1.
                i = body.indexOf(text, i + 1);
            }
        }

        return spanText;
    }

    /**
     * Puts both a typeface span and a color span on every occurrence, with the same overlap and
     * skip rules as the typeface-only overload.
     */
    public SpannableString getHighlights(int idColorRes, int idTypeface, List<String> texts) {
        SpannableString spanText = new SpannableString(body);

        for (String text : texts) {
            if ((text == null) || text.isEmpty()) continue;

            int i = body.indexOf(text);

            while (i != -1) {
                spanText.setSpan(new FontUtil.TypefaceSpan(FontUtil.getFontName(idTypeface)), i, i + text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.setSpan(new ForegroundColorSpan(Util.getColor(idColorRes)), i, i + text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                i = body.indexOf(text, i + 1);
            }
        }

        return spanText;
    }

    public static class Context {
        HashMap<String, String> hash = new HashMap<>();

        public Context(String... args) {
            put(args);
        }

        public void put(String... args) {
            // Reads args as key, value pairs; an odd trailing argument is ignored, so ("name",
            // "Ann", "x") stores only name, and a repeated key keeps its last value.
            for (int i = 0; i < args.length / 2; i++) {
                hash.put(args[i * 2], args[i * 2 + 1]);
            }
        }

        public Set<String> getKeys() {
            return hash.keySet();
        }

        public String get(String key) {
            return hash.get(key);
        }
    }
}
