/*
 * Event subclass holding one boolean checked state, given to the constructor and returned
 * unchanged by isChecked.
 */
package com.brivora.shoto.lib.eventbus.events;

public class DropboxToggleEvent extends Event {
    boolean isChecked;

    public DropboxToggleEvent(boolean isChecked){
        this.isChecked = isChecked;
    }

    public boolean isChecked(){
        return isChecked;
    }
}
