package com.brivora.shoto.lib.eventbus.events.profile;

import com.brivora.shoto.lib.eventbus.events.Event;

/**
 * A picked date of birth; month runs from 1 to 12.
 */
public class DobSelectedEvent extends Event {
    private int year;
    private int month;
    private int day;

    public DobSelectedEvent(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
