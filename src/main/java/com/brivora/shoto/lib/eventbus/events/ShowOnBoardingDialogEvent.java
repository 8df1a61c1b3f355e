/*
 * Event with a mutable int dialog type that stays 0 until setDialogType is called.
 */
package com.brivora.shoto.lib.eventbus.events;

public class ShowOnBoardingDialogEvent extends Event {
    int dialogType = 0;

    public int getDialogType() {
        return dialogType;
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }
}
