/*
 * Sends the notification identifiers and client info (timezone, locale, app version, platform) to
 * the server's device record with a PUT. On success it copies the identifiers and app version into
 * the notification preferences. It also saves the timezone, and the push token when set, on the
 * local Device. Nothing is sent when no local device exists.
 */
package com.brivora.shoto.threads.workers;

import android.content.SharedPreferences;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Device;

public class DeviceUpdaterWorker extends Worker {

    String oneSignalPlayerId = null;
    String apid = null;

    /**
     * A null apid becomes the empty string, so with this constructor push_token is always sent and
     * the stored registration id is overwritten with an empty value.
     */
    public DeviceUpdaterWorker(String oneSignalPlayerId, String apid) {
        this();
        this.oneSignalPlayerId = oneSignalPlayerId;
        this.apid = apid;

        if (this.apid == null) {
            this.apid = "";
        }
    }

    /**
     * Leaves both identifiers null, so the request carries only the info fields and the preference
     * writes after success receive null values.
     */
    public DeviceUpdaterWorker() {}

    @Override
    public void run() {
        Device device = Device.getDevice();

        if (device != null) {
            RequestParams payload = new RequestParams();

            if (oneSignalPlayerId != null) {
                payload.put("onesignal_player_id", oneSignalPlayerId);
            }

            if (apid != null) {
                payload.put("push_token", apid);
            }

            String timezone = TimeUtil.getCurrentTimezoneOffset();
            String locale = PreferencesUtil.getLocale();

            payload.put("info_timezone", timezone);
            payload.put("info_locale", locale);
            payload.put("info_version", Util.getFullVersion());
            payload.put("info_notifications_version", "1.2.0");
            payload.put("info_platform", "android");

            SyncAPI syncApi = SyncAPI.getInstance();

            // The install's device id goes straight into the path, so the PUT targets the record
            // for this install.
            String endpoint = "v2/devices/" + Constants.device_id() + ".json";
            String url = SyncAPI.getAbsoluteUrl(endpoint);

            syncApi.put(new Request(url, "/devices"), payload);

            // Preferences and the local Device change only after the server accepts the update, so
            // a failed request leaves both as they were.
            if (syncApi.getSuccess()) {
                final SharedPreferences prefs = Util.getGCMPreferences(CustomApplication.getContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("registration_id", apid);
                editor.putString("n_unique_id", oneSignalPlayerId);
                // The app version code is stored next to the token and player id, pairing them
                // with the build that sent them.
                editor.putInt("appVersion", Util.getAppVersion(CustomApplication.getContext()));
                editor.apply();

                if (apid != null) {
                    device.apn = apid;
                }

                device.timezone = timezone;
                device.save();
            }
        }
    }
}
