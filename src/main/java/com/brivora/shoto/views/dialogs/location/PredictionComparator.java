/*
 * Orders autocomplete (text, place ID) pairs by their display text, ignoring case, so suggestions
 * read alphabetically.
 */
package com.brivora.shoto.views.dialogs.location;

import android.util.Pair;

import java.util.Comparator;

class PredictionComparator implements Comparator<Pair<String, String>> {

    PredictionComparator() {
    }

    @Override
    public int compare(Pair<String, String> first, Pair<String, String> second) {
        return first.first.compareToIgnoreCase(second.first);
    }
}
