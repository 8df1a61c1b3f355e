/*
 * Runs up to three lookups on actionTakenOnCard for the card's object, trying kinds 3, 2 and then
 * 0, and removes the card from the map screen if any lookup reports true. doInBackground stores
 * the answer in actionTaken, and onPostExecute reads it afterwards.
 */
package com.brivora.shoto.fragments.activities.mapview;

import com.brivora.shoto.threads.tasks.VoidTask;

// Checks in the background whether an action was already taken on a card, then removes or dismisses it.
class ActionTakenCheckTask extends VoidTask {
    final SuggestionCardsMapActivity mapActivity;
    final MapViewDataModel model;
    final boolean checkForActionTaken;
    boolean actionTaken = false;

    ActionTakenCheckTask(SuggestionCardsMapActivity mapActivity, boolean checkForActionTaken, MapViewDataModel model) {
        super();
        this.mapActivity = mapActivity;
        this.checkForActionTaken = checkForActionTaken;
        this.model = model;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // If checkForActionTaken is false, no lookup is made and the card is always removed or
        // dismissed.
        if (checkForActionTaken) {
            actionTaken = mapActivity.actionTakenOnCard.checkActionTakenOrNot(3, model.getObject());

            // The lookups stop at the first kind that reports true.
            if (!actionTaken) {
                actionTaken = mapActivity.actionTakenOnCard.checkActionTakenOrNot(2, model.getObject());
            }

            if (!actionTaken) {
                actionTaken = mapActivity.actionTakenOnCard.checkActionTakenOrNot(0, model.getObject());
            }
        } else actionTaken = true;

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (actionTaken) {
            // Cards held in emptyLocationModels are removed through removeCardFromHallOfFaces, and
            // any other card is dismissed.
            if (mapActivity.emptyLocationModels.contains(model)) {
                mapActivity.removeCardFromHallOfFaces(model);
            } else {
                mapActivity.dismissCardAfterActionTaken(model);
            }
        }
    }
}
