/*
 * Callback interface with one method that reports a single boolean about whether an action was
 * taken.
 */
package com.brivora.shoto.fragments.activities.mapview.interfaces;

public interface SuggestionCardMapViewCallable {
    void isActionTakenOrNot(boolean isTakenOrNot);
}
