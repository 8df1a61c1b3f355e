// Stand-in for com.google.android.gms.appindexing.Action (Google App Indexing): a user action on a
// page of the app (type, title, web URL, app URI). Two actions built alike are equal.
package com.google.android.gms.appindexing;

import android.net.Uri;

import java.util.Arrays;

public final class Action {

    private final Object[] parts;

    private Action(String type, String name, Uri webUrl, Uri appUri) {
        parts = new Object[]{type, name, webUrl, appUri};
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(type, name, webUrl, appUri);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Action && Arrays.equals(parts, ((Action) o).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return Arrays.toString(parts);
    }
}
