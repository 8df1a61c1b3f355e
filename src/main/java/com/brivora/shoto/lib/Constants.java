package com.brivora.shoto.lib;

import android.os.Build;

import com.brivora.shoto.models.Device;

import java.net.URI;

/**
 * App-wide settings. The backend lives at one base address, read from the system property
 * "shoto.server" (for example -Dshoto.server=http://127.0.0.1:8089/), by default the loopback
 * address below; the API, the short links and the web pages are the paths api/, link/ and web/
 * under it. The ids come from the stored Device row and are null until the device is created.
 */
public class Constants {
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8089/";

    public static final Boolean MODE_DEBUG = false;
    public static final boolean MODE_SILENT = false;
    public static final boolean MODE_DUMP_LOGS = false;
    /** The A/B service has a fixed remote address of its own, so it stays off. */
    public static final boolean MODE_SPLIT = false;
    public static final boolean MODE_DEMOS = false;
    public static final boolean MODE_ENTERPRISE = false;
    public static final boolean MODE_EXPLICIT_GC = false;
    public static final boolean FIX_BROKEN_RECORDS = false;

    public static final boolean ACTIVATE_BRANCH = true;
    public static final boolean ACTIVATE_CRASHLYTICS = false;
    public static final boolean ACTIVATE_INTERCOM = false;

    /** Folder of the public gallery album the app saves its own media into. */
    public static final String ALBUM_NAME = "Shoto";
    public static final String GOOGLE_SIGN_IN_CLIENT_ID = "local-sign-in-client";
    public static final String GOOGLE_STATIC_MAP_KEY = "";
    /** 0: rewards stay hidden unless the split variable says otherwise. */
    public static final int SHOW_REWARDS_DEFAULT_VALUE = 0;

    public static String user_id() {
        Device device = Device.getDevice();
        return device != null ? device.userId : null;
    }

    public static String device_id() {
        Device device = Device.getDevice();
        return device != null ? device.deviceId : null;
    }

    public static String device_token() {
        Device device = Device.getDevice();
        return device != null ? device.token : null;
    }

    private static String getServerUrl() {
        String server = System.getProperty("shoto.server", DEFAULT_SERVER);
        return server.endsWith("/") ? server : server + "/";
    }

    public static String getAPIUrl() {
        return getServerUrl() + "api/";
    }

    public static String getDeepLinkUrl() {
        return getServerUrl() + "link/";
    }

    /**
     * Host and port of the short links, as shown to people in share texts.
     */
    public static String getDeepLinkUrlHost() {
        return URI.create(getDeepLinkUrl()).getAuthority();
    }

    public static String getWebBaseUrl() {
        return getServerUrl() + "web/";
    }

    public static String getAppVersion() {
        String version = Util.getAppVersionName(CustomApplication.getContext());
        return version != null ? version : "";
    }

    public static String getDeviceHardware() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getMixpanelKey() {
        return "local";
    }
}
