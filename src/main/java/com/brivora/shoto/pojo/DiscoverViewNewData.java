/*
 * Value holder for one discover view item: a title, two resource ids, a position and a feed event
 * string. The constructor sets them all and no setter exists.
 */
package com.brivora.shoto.pojo;

public class DiscoverViewNewData {

    String title;
    int resId;
    int position;
    int backgroundResId;
    String feedEvent;

    /**
     * Values are stored exactly as given and are not checked.
     */
    public DiscoverViewNewData(String title, int resId, int position, int backgroundResId, String feedEvent) {
        this.title = title;
        this.resId = resId;
        this.position = position;
        this.backgroundResId = backgroundResId;
        this.feedEvent = feedEvent;
    }

    public int getBackgroundResId () {
        return backgroundResId;
    }

    public String getTitle() {
        return title;
    }

    public int getResId() {
        return resId;
    }

    public int getPosition() {
        return position;
    }

    public String getFeedEvent() {
        return feedEvent;
    }
}
