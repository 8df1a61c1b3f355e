package com.brivora.shoto.lib.eventbus.events.camera;

import com.brivora.shoto.lib.eventbus.events.Event;

/**
 * The camera's activity result. The photo itself is at the path the picker handed to the camera.
 */
public class CameraImageEvent extends Event {
    private int resultCode;

    public CameraImageEvent(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
