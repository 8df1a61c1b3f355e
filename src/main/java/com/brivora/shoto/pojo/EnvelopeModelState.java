/*
 * Mutable set of four event flags: started, has photos, a photo clicked after the start, and
 * ended. Each flag has its own getter and setter and starts as false. The class does not check
 * combinations, so a state can be ended without being started.
 */
package com.brivora.shoto.pojo;

public class EnvelopeModelState {
    boolean isEventStarted;
    boolean eventHasPhotos;
    boolean haveClickedAnyPhotoAfterEventHasStarted;
    boolean isEventEnded;

    public boolean isEventStarted() {
        return isEventStarted;
    }

    public void setEventStarted(boolean eventStarted) {
        isEventStarted = eventStarted;
    }

    public boolean isEventHasPhotos() {
        return eventHasPhotos;
    }

    public void setEventHasPhotos(boolean eventHasPhotos) {
        this.eventHasPhotos = eventHasPhotos;
    }

    public boolean isHaveClickedAnyPhotoAfterEventHasStarted() {
        return haveClickedAnyPhotoAfterEventHasStarted;
    }

    public void setHaveClickedAnyPhotoAfterEventHasStarted(boolean haveClickedAnyPhotoAfterEventHasStarted) {
        this.haveClickedAnyPhotoAfterEventHasStarted = haveClickedAnyPhotoAfterEventHasStarted;
    }

    public boolean isEventEnded() {
        return isEventEnded;
    }

    public void setEventEnded(boolean eventEnded) {
        isEventEnded = eventEnded;
    }
}
