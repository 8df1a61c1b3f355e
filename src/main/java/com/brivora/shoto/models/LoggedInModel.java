/*
 * Holds the current user's name, avatar URL and id for use as a TaggableModel, together with a
 * copy of the name kept in preferences.
 */
package com.brivora.shoto.models;

import com.brivora.shoto.interfaces.TaggableModel;
import com.brivora.shoto.lib.util.PreferencesUtil;

public class LoggedInModel implements TaggableModel{

    String name;
    String avatarUrl;
    String userId;
    String actualName;

    public LoggedInModel(String name, String avatarUrl, String userId){
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.userId = userId;

        // Read once here, so a later change to the stored name is not seen by this object.
        this.actualName = PreferencesUtil.getName();
    }

    public String getActualName() {
        return actualName;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getUserId() {
        return userId;
    }
}
