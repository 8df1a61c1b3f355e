/*
 * Event carrying a type code plus a comingFrom code. comingFrom starts at DEFAULT (2) and changes
 * only through setComingFrom.
 */
package com.brivora.shoto.lib.eventbus.events;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class StopAlbumMatchLoaderEvent extends Event {

    /**
     * ACTIVITY, FRAGMENT and DEFAULT are the comingFrom codes; nothing here checks that
     * setComingFrom receives one of them.
     */
    public static final int ACTIVITY = 0;
    public static final int FRAGMENT = 1;
    public static final int DEFAULT = 2;
    private int type;
    private int comingFrom = DEFAULT;

    public StopAlbumMatchLoaderEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getComingFrom() {
        return comingFrom;
    }

    public void setComingFrom(int comingFrom) {
        this.comingFrom = comingFrom;
    }

    /**
     * Source-retention annotation that is dropped at compile time; it declares no members and is
     * not applied within this class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ComingFrom {
    }
}
