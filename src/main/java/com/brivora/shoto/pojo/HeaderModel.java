/*
 * Header data for sticky-header lists: display text, one of five HeaderType constants, an
 * all-selected flag and a total count. type starts as FRIEND, but both constructors overwrite it,
 * and the two-argument constructor sets allSelected to false. totalCount starts at 0 and changes
 * only through setTotalCount.
 */
package com.brivora.shoto.pojo;

import androidx.annotation.IntDef;

import com.brivora.shoto.lib.stickyheaders.exposed.StickyHeader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class HeaderModel implements StickyHeader {
    @HeaderType
    int type = FRIEND;
    boolean allSelected = false;
    String displayText;
    int totalCount;

    /**
     * With SOURCE retention the IntDef lets lint flag ints other than the five constants where a
     * HeaderType is expected; nothing checks the value at runtime.
     */
    @IntDef({FRIEND, CONTACT, RECENT, SUGGESTION, MEMBERS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HeaderType {
    }

    public static final int FRIEND = 0;
    public static final int CONTACT = 1;
    public static final int RECENT = 2;
    public static final int SUGGESTION = 3;
    public static final int MEMBERS = 4;

    public HeaderModel(String displayText, @HeaderType int type) {
        this.displayText = displayText;
        this.type = type;
        this.allSelected = false;
    }

    public HeaderModel(String displayText, @HeaderType int type, boolean allSelected) {
        this.displayText = displayText;
        this.type = type;
        this.allSelected = allSelected;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getDisplayText() {
        return displayText;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    public int getType() {
        return type;
    }
}
