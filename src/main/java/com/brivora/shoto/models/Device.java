/*
 * Stores this device's registration as ActiveAndroid rows, one per DeviceId. updateOrCreate copies
 * a server map into the matching row; once the row has a user id, onSignup writes the signup
 * results to preferences. Those results are the signup date, auto check-in, user status, and the
 * name and email found by the fallback order. setUserId also runs onSignup after saving. signedUp
 * reads the stored status back and pairs it with a check on the user id.
 */
package com.brivora.shoto.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;

import java.util.Map;

@Table(name = "Device")
public class Device extends Model {
    /**
     * Unique with REPLACE: saving a second row with the same DeviceId replaces the first.
     */
    @Column(name = "DeviceId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String deviceId;

    @Column(name = "UserId")
    public String userId;

    @Column(name = "Token")
    public String token;

    @Column(name = "Apn")
    public String apn;

    @Column(name = "CreatedAt")
    public String createdAt;

    @Column(name = "UpdatedAt")
    public String updatedAt;

    @Column(name = "Status")
    public String status;

    @Column(name = "Timezone")
    public String timezone;

    @Column(name = "Code")
    public String code;

    @Column(name = "Udid")
    public String udid;

    @Column(name = "Privacy")
    public String privacy;

    public static Device updateOrCreate(Map<String, Object> data) {
        String id = (String) data.get("id");
        Device device = searchById(id);
        if (device == null) {
            device = new Device();
        }

        JsonUtil.createFromHash(data, device);
        // Set after the map copy, so the map's id always ends up as DeviceId whatever
        // createFromHash writes.
        device.deviceId = id;
        device.save();

        // onSignup runs on every call that leaves a non-empty userId, so the stored signup date is
        // rewritten each time.
        if (device.userId != null && !device.userId.isEmpty()) {
            device.onSignup();
        }

        return device;
    }

    /**
     * Returns the first row with no ordering applied, or null when the table is empty.
     */
    public static Device getDevice() {
        return new Select()
                .from(Device.class)
                .executeSingle();
    }

    public static Device searchById(String id) {
        return new Select()
                .from(Device.class)
                .where("DeviceId = ?", id)
                .executeSingle();
    }

    /**
     * Saves the row first, then runs onSignup whatever the value is, even when it is null or
     * empty.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        save();
        onSignup();
    }

    public Boolean signedUp() {
        // True only when preferences hold the full-user status and the row has a non-empty user
        // id.
        return (PreferencesUtil.getUserStatus() == States.userStatus.fullUser.value()) && hasUserId();
    }

    public Boolean hasUserId() {
        return this.userId != null && !this.userId.isEmpty();
    }

    private void onSignup() {
        PreferencesUtil.setSignupDate(TimeUtil.getISODate());

        PreferencesUtil.setAutoCheckIn(true);

        // "active" maps to fullUser, and anything else (including a null status) maps to
        // signedUp.
        if (this.status != null && this.status.equals(States.status.active.value())) {
            PreferencesUtil.setUserStatus(States.userStatus.fullUser.value());

        } else {
            PreferencesUtil.setUserStatus(States.userStatus.signedUp.value());
        }

        // The name is taken from preferences, then from the global cache, then from
        // Util.getUsername; a null or empty result leaves the stored name unchanged.
        String facebookName = PreferencesUtil.getFacebookName();
        if (facebookName == null) {
            facebookName = GlobalCache.getInstance().getUserName();
            if (facebookName == null) {
                facebookName = Util.getUsername();
            }
        }
        if (facebookName != null && !facebookName.isEmpty()) {
            PreferencesUtil.updateName(facebookName);
        }

        String facebookEmail = PreferencesUtil.getFacebookEmail();
        if (facebookEmail == null) {
            facebookEmail = GlobalCache.getInstance().getUserEmail();
            if (facebookEmail == null) {
                // The last email fallback runs only when contact permissions are granted;
                // otherwise the email can stay null and is not updated.
                if(PermissionUtil.isPermissionsGranted(CustomApplication.getContext(), PermissionUtil.getPermissionsContact())) {
                    facebookEmail = Util.getEmail();
                }
            }
        }
        if (facebookEmail != null && !facebookEmail.isEmpty()) {
            PreferencesUtil.updateEmail(facebookEmail);
        }
        // Reads back the status written above, so the analytics identify call depends on which
        // branch ran.
        if (PreferencesUtil.getUserStatus() >= States.userStatus.signedUp.value()) {
            AnalyticsLib.identifyIntercom();
        }
    }
}
