/*
 * Acts as a one-shot latch. The first setDataImported call posts a DataImportedEvent on the
 * default EventBus, and later calls only set the flag again. isDataImported reports whether import
 * has happened.
 */
package com.brivora.shoto.lib.barriers;

import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.DataImportedEvent;

public class OverlappingBarrier {
    private static OverlappingBarrier instance;

    private Boolean dataImported = false;
    private Boolean firedEvent = false;

    public static OverlappingBarrier getInstance() {
        if (instance == null) {
            instance = new OverlappingBarrier();
        }
        return instance;
    }

    public void setDataImported() {
        dataImported = true;
        sendFetchRequest();
    }

    public Boolean isDataImported() {
        return dataImported;
    }

    private void sendFetchRequest() {
        if (dataImported && !firedEvent) {
            // The flag is set before posting, so repeated setDataImported calls post the event
            // only once.
            firedEvent = true;
            EventBus.getDefault().post(new DataImportedEvent());
        }
    }
}
