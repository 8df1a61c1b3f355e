/*
 * Registers this install with the sync server when no local Device record exists yet, then runs
 * first-open, reconnect, messaging and split-testing follow-ups. run posts to the device-create
 * URL, turns the response JSON into an attribute map and saves it through Device.updateOrCreate.
 * Every later step runs only when the request succeeded and a device came back. The two flags, set
 * before run, decide which analytics events fire.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.split.SplitAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Device;

import java.util.Map;

import org.json.JSONObject;

public class DeviceCreatorWorker extends Worker {

    /**
     * When true, a successful create also runs the first-open analytics, the update check and the
     * recording of the creation time.
     */
    boolean firstAppOpen;
    /**
     * Starts false, so setSendAlive(true) must be called before run for "App connect" to be
     * tracked.
     */
    boolean sendAlive;

    public DeviceCreatorWorker(boolean firstAppOpen) {
        this.firstAppOpen = firstAppOpen;
        this.sendAlive = false;
    }

    public void setSendAlive(boolean sendAlive) {
        this.sendAlive = sendAlive;
    }

    @Override
    public void run() {
        Device device = Device.getDevice();

        // An existing device means registration already happened, so the worker does nothing; no
        // update is attempted here.
        if (device == null) {
            SyncAPI syncApi = SyncAPI.getInstance();
            String deviceParams = SyncAPI.getDeviceCreateUrl();

            String body = syncApi.postDevice(new Request(deviceParams, "devices"));
            if (syncApi.getSuccess()) {
                JSONObject json = JsonUtil.safeJsonObject(body);

                Map<String, Object> attributes = JsonUtil.convertJson(json);
                device = Device.updateOrCreate(attributes);

                if (device != null) {
                    PreferencesUtil.setUserStatus(States.userStatus.deviceCreated.value());

                    if (firstAppOpen) {
                        AnalyticsLib.identifyDevice(device);
                        PreferencesUtil.checkUpdateAvailable();
                        AnalyticsLib.appOpenFirst();

                        // One ISO timestamp is reused for the analytics profile and for
                        // preferences, so both records hold the same value.
                        String thisISODate = TimeUtil.getISODate();

                        AnalyticsLib.setPeopleProperty("$created", thisISODate);
                        PreferencesUtil.setDeviceCreatedTime(thisISODate);
                    }

                    if (sendAlive) {
                        AnalyticsLib.identifyDevice(device);
                        AnalyticsLib.track("App connect");
                    }

                    // Relies on user-status values being ordered, so any status at or past
                    // signed-up also identifies for messaging.
                    if (PreferencesUtil.getUserStatus() >= States.userStatus.signedUp.value()) {
                        AnalyticsLib.identifyIntercom();
                    }

                    if (Constants.MODE_SPLIT) {
                        // Create user in Split
                        SplitAPI.getInstance().createUser();

                        // Fetch splits back
                        Split.getInstance().fetchUser();
                    }
                }
            }
        }
    }
}
