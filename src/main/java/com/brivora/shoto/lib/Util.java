/*
 * Static helpers used across the app: resource and dimension lookups through the application
 * context, network and device queries, labels for photo and video counts, URL builders, and
 * launchers for cloud sync, rewards, support and hidden photos. It also has small list, animation
 * and view-measuring helpers. Most methods keep no state, but several read and write plain static
 * fields: the weak activity reference consulted by getAnyContext, the background flag, scroll
 * positions, cached output directories, avatar colours and blurred-placeholder choices. Background
 * work such as the face-scan check, remote image sizing and sharing runs on app executors, while
 * screen launchers post to the UI thread. The nested functional interfaces serve the generic map,
 * filter and let helpers.
 */
package com.brivora.shoto.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.imageutils.BitmapUtil;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.brivora.shoto.HiddenPhotosActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.RewardsActivity;
import com.brivora.shoto.WebViewActivity;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.controllers.MultiAlbumShareController;
import com.brivora.shoto.lib.exceptions.DefaultException;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.receivers.PhotoOperationsService;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.MultiAlbumSharingTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.hidephoto.VerifyHiddenPatternDialog;
import com.brivora.shoto.views.hidephoto.VerifyHiddenPinDialog;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Public preference key names exposed to other code; nothing in this class reads or writes
     * them.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_NOTIFICATION_UNIQUE_ID = "n_unique_id";
    /**
     * Thresholds at which getFormattedCount switches to the K and M suffixes.
     */
    private static final int THOUSAND = 1000;
    private static final int MILLION = 1000000;
    /**
     * Remembered scroll offsets keyed by caller-chosen strings; entries live as long as the
     * process and nothing here removes them.
     */
    private static final HashMap<String, Integer> scrollingPositions = new HashMap<>();
    /**
     * Weak reference to the last activity passed to setActivityRef, so holding it does not keep a
     * finished activity alive; getAnyContext reads it before falling back to the application
     * context.
     */
    static private WeakReference<Activity> activityRef;
    /**
     * Starts true, so the app counts as backgrounded until setAppInBackground(false) is called.
     */
    private static Boolean appInBackground = true;
    /**
     * System.nanoTime value of the last explicit collection, used by collectGarbage to space
     * requests more than 50 ms apart.
     */
    private static AtomicLong lastGC = new AtomicLong(0);

    /**
     * Lazily resolved output directories for resized media; each stays null until a directory is
     * found, so the lookup repeats on later calls until it succeeds.
     */
    private static String resizedImagePath = null;
    private static String resizedVideoPath = null;
    /**
     * State for getBlurredImageUri: placeholder indices already handed out, and the placeholder
     * URI chosen for each photo id, so a photo shows the same blur every time.
     */
    private static List<Integer> blurredPhotosUsedIndices = new ArrayList<>();
    private static Map<String, String> blurredPhotosUriMap = new HashMap<>();

    /**
     * Per-name and per-id caches, so each contact or face keeps the randomly picked avatar colour
     * it first got for the life of the process.
     */
    private static HashMap<String, Integer> contactAvatarColors = new HashMap<>();
    private static HashMap<String, Integer> faceAvatarColors = new HashMap<>();
    /**
     * Three-state cache for hasSoftKeys: null means not computed yet.
     */
    private static Boolean hasSoftwareKeys = null;
    /**
     * Counter for the pre-API-17 branch of generateViewId, advanced by compare-and-set so
     * concurrent callers get distinct values.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Returns a value in the inclusive range min..max: for (1, 6), nextInt(6) yields 0..5 and
     * adding 1 gives 1..6. max must be at least min, because nextInt rejects a bound that is not
     * positive.
     */
    public static int getRandomIntBetween(int min, int max) {
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * Checks on a background thread whether any of the current user's active, named, non-GIF
     * photos still lacks a face count (null or -1). On completion it starts or stops the photo
     * operations service. Both the start and the stop happen only when such photos exist, the
     * group-faces and suggest-names settings are both on, and a context is available; otherwise
     * nothing is sent. delay is forwarded as the DELAY extra.
     */
    public static void startPhotoService(final int delay, boolean startService) {
        new VoidTask() {

            // Written in doInBackground and read in onPostExecute; the task framework runs these
            // two in that order.
            private boolean pendingFacesToScan = false;

            @Override
            protected Void doInBackground(Void... params) {
                pendingFacesToScan = new Select().from(Photo.class)
                        .where("UserId = ? AND MediaType != ? AND (Name IS NOT NULL AND Name != '') AND (FaceCount IS NULL OR FaceCount = -1) AND Status == 'active'",
                                Constants.user_id(), States.mediaType.gif.value())
                        .exists();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (pendingFacesToScan) {
                    // An IllegalStateException from starting the service is reported rather than
                    // thrown, so the caller's flow continues.
                    try {
                        boolean startFaces = PreferencesUtil.getGroupFacesSetting() &&
                                PreferencesUtil.getSuggestNamesSetting();

                        // The context comes from getAnyContext, so the service is started from the
                        // live activity when there is one, otherwise from the application.
                        Context context = Util.getAnyContext();
                        if (context != null && startFaces) {
                            Intent intent = new Intent(context, PhotoOperationsService.class);
                            intent.putExtra("startProcess", true);
                            intent.putExtra("startFaces", startFaces);
                            intent.putExtra("DELAY", delay);
                            if (startService) {
                                // ContextCompat uses startForegroundService on API 26 and above
                                // and plain startService below; a service started this way must
                                // call startForeground soon after.
                                ContextCompat.startForegroundService(context, intent);
                            } else {
                                context.stopService(intent);
                            }
                        }
                    } catch (IllegalStateException e) {
                        ExceptionHandler.sendException(e);
                    }
                }
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    public static WeakReference<Activity> getActivityRef() {
        return activityRef;
    }

    /**
     * Replaces any earlier reference with a new weak one; passing null leaves a reference whose
     * get returns null, which getAnyContext treats as no activity.
     */
    public static void setActivityRef(Activity activityRef) {
        Util.activityRef = new WeakReference<>(activityRef);
    }

    /**
     * Computes once and caches whether navigation keys are drawn on screen. On API 17 and above it
     * compares the real display size with the size available to apps: any extra width or height,
     * for example 1080x1920 real against 1080x1794 usable, counts as on-screen keys. Older devices
     * are judged by the absence of both a permanent menu key and a hardware back key. The
     * arguments matter only on the first call.
     */
    public static boolean hasSoftKeys(WindowManager windowManager, Context context) {
        if (hasSoftwareKeys == null) {
            // Real metrics include the system decoration area, while getMetrics reports only the
            // part apps can use; that difference is what this check attributes to on-screen keys.
            if (Build.VERSION.SDK_INT >= 17) {
                boolean hasSoftwareKeys = true;

                Display d = windowManager.getDefaultDisplay();

                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                d.getRealMetrics(realDisplayMetrics);

                int realHeight = realDisplayMetrics.heightPixels;
                int realWidth = realDisplayMetrics.widthPixels;

                DisplayMetrics displayMetrics = new DisplayMetrics();
                d.getMetrics(displayMetrics);

                int displayHeight = displayMetrics.heightPixels;
                int displayWidth = displayMetrics.widthPixels;

                hasSoftwareKeys = (realWidth - displayWidth) > 0 ||
                        (realHeight - displayHeight) > 0;

                Util.hasSoftwareKeys = hasSoftwareKeys;
            } else {
                boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
                boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

                hasSoftwareKeys = !hasMenuKey && !hasBackKey;
            }
        }

        return hasSoftwareKeys;
    }

    /**
     * Prefers the last registered activity while it is still alive, and otherwise falls back to
     * the application context.
     */
    public static Context getAnyContext() {
        Context context = null;
        if (getActivityRef() != null && getActivityRef().get() != null) {
            context = getActivityRef().get();
        }
        if (context == null) {
            context = CustomApplication.getContext();
        }
        return context;
    }

    /**
     * Keys never stored give 0, so callers can restore a position without checking first.
     */
    public static Integer getScrollingPosition(String key) {
        Integer position = scrollingPositions.get(key);
        if (position == null) {
            position = 0;
        }
        return position;
    }

    public static void setScrollingPosition(String key, Integer position) {
        scrollingPositions.put(key, position);
    }

    /**
     * Rewrites an international dialling prefix to '+': '0044...' becomes '+44...' and '011...'
     * becomes '+...'. Only a leading prefix is replaced, and after the first rewrite the string
     * starts with '+', so the second rule cannot also fire. phone must not be null.
     */
    public static String sanitizePhone(String phone) {
        phone = phone.replaceFirst("^00", "+");
        phone = phone.replaceFirst("^011", "+");
        return phone;
    }

    /**
     * Builds the comma-separated '?' list for a SQL IN clause: len 3 gives '?,?,?', whose 5
     * characters match the 2 * len - 1 capacity. A length below 1 throws DefaultException instead
     * of returning an empty list.
     */
    public static String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new DefaultException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * These resource lookups always go through the application context, so they follow app-level
     * configuration rather than any activity's theme.
     */
    public static String getString(int resId) {
        return CustomApplication.getContext().getResources().getString(resId);
    }

    public static String getString(int resId, String... arguments) {
        return CustomApplication.getContext().getResources().getString(resId, (Object[]) arguments);
    }

    /**
     * The int is passed as its decimal string, so the resource must use a string-compatible
     * placeholder such as %s, not %d.
     */
    public static String getString(int resId, int arg1) {
        return CustomApplication.getContext().getResources().getString(resId, "" + arg1);
    }

    public static float getDimen(int resId) {
        return getDimen(resId, true);
    }

    /**
     * getDimension returns pixels; with convertToDp true the value is divided by density, so a 48
     * px dimension on a density-3 screen yields 16. The Boolean is unboxed and must not be null.
     */
    public static float getDimen(int resId, Boolean convertToDp) {
        float value = CustomApplication.getContext().getResources().getDimension(resId);
        if (convertToDp) {
            value /= getDensity();
        }
        return value;
    }

    public static int getInteger(int resId) {
        return CustomApplication.getContext().getResources().getInteger(resId);
    }

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(CustomApplication.getContext(), colorRes);
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(CustomApplication.getContext(), id);
    }

    public static Boolean inBackground() {
        return appInBackground;
    }

    /**
     * Going to the background also stores a timestamp through PreferencesUtil; coming back only
     * flips the flag. A null argument fails on unboxing.
     */
    public static void setAppInBackground(Boolean appInBackground) {
        Util.appInBackground = appInBackground;
        if (appInBackground) {
            PreferencesUtil.setAppLastBackgrounded();
        }
    }

    /**
     * Reads the size reported by Display.getSize in pixels on each call, so it follows rotation;
     * getScreenWidth and the grid sizing helpers build on it.
     */
    public static Point deviceDimensions() {
        Display display = ((WindowManager) CustomApplication.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static int getScreenWidth() {
        return deviceDimensions().x;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static float getDensity() {
        return CustomApplication.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Truncates toward zero: 15dp at density 1.5 is 22.5 and becomes 22. The float overload keeps
     * the fraction.
     */
    public static int dpToPx(int dp) {
        float fpixels = getDensity() * dp;
        return (int) fpixels;
    }

    public static float pxToDp(float pixels) {
        return pixels / getDensity();
    }

    public static float dpToPx(float dp) {
        return getDensity() * dp;
    }

    /**
     * Applies the user's font scale through TypedValue; pxToSp divides by scaledDensity, so the
     * two are inverses under the same configuration.
     */
    public static float spToPx(float sp) {
        DisplayMetrics metrics = CustomApplication.getContext().getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

    public static float pxToSp(float px) {
        return px / CustomApplication.getContext().getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Before API 17 the platform offers no generator, so ids come from a lock-free counter: a
        // failed compare-and-set means another thread took the value, and the loop retries with
        // the fresh one.
        if (Build.VERSION.SDK_INT < 17) {
            for (; ; ) {
                final int result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    /**
     * Upper-cases only the first character, using the default locale; word must be at least one
     * character long, since substring(0, 1) fails on an empty string.
     */
    public static String capitalize(String word) {
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters. Adding 0x100
     * before formatting forces three hex digits, and dropping the first leaves a zero-padded pair:
     * byte 0x0A becomes 266, then '10a', then '0a'.
     */
    public static String computeHash(String input)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        digest.reset();

        byte[] byteData = digest.digest(input.getBytes("UTF-8"));

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            hexString.append(Integer.toString((byteData[i] & 0xFF) + 0x100, 16).substring(1));
        }

        return hexString.toString();
    }

    /**
     * Looks only at the Wi-Fi network type, whether or not it is the active network;
     * getDataConnected does the same for mobile, and getNetworkAvailable checks whichever network
     * is active.
     */
    public static Boolean getWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) CustomApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi != null && mWifi.isConnected();
    }

    public static boolean getNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) CustomApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    public static Boolean getDataConnected() {
        ConnectivityManager connManager = (ConnectivityManager) CustomApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return mWifi != null && mWifi.isConnected();
    }

    /**
     * Returns the platform ANDROID_ID when present. Otherwise it hashes a random long plus the
     * current time, which gives a different value on every call because nothing is stored. If
     * hashing throws, the result is the Settings key name assigned just before the attempt.
     */
    public static String getDeviceId() {
        String android_id = Settings.Secure.getString(CustomApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (android_id == null) {
            Date today = new Date();
            Random generator = new Random();
            android_id = Settings.Secure.ANDROID_ID;
            try {
                android_id = computeHash("" + generator.nextLong() + today.getTime());

            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }
        return android_id;
    }

    /**
     * Produces a one-off random identifier as a SHA-256 hex string; if hashing fails it falls back
     * to the current time in milliseconds, which repeats for calls within the same millisecond.
     */
    public static String getHashId() {
        Date today = new Date();
        Random generator = new Random();
        String input = "" + generator.nextLong() + today.getTime();
        String hash;
        try {
            hash = computeHash(input);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            hash = Long.toString(today.getTime());
        }

        return hash;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        // Opens the private preferences file named regId; every call returns the same file
        // regardless of which context is passed.
        return context.getSharedPreferences("regId",
                Context.MODE_PRIVATE);
    }

    /**
     * Formats as 'name (code)' from getAppVersionName and getAppVersion on the application
     * context; both throw DefaultException if the package lookup fails.
     */
    public static String getFullVersion() {
        return getAppVersionName(CustomApplication.getContext()) + " (" + getAppVersion(CustomApplication.getContext()) + ")";
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new DefaultException("Could not get package name: " + e);
        }
    }

    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new DefaultException("Could not get package name: " + e);
        }
    }

    public static String getAppName() {
        return CustomApplication.getContext().getString(CustomApplication.getContext().getApplicationInfo().labelRes);
    }

    /**
     * Builds country choices from the regions libphonenumber supports. Each region code becomes
     * its display name in the default locale and is mapped to its calling code, so region IN maps
     * to 91. The list is sorted case-insensitively for display, and the map turns a chosen name
     * back into a code. If two regions share a display name, both stay in the list but the map
     * keeps only the code of the later one.
     */
    public static Pair<HashMap<String, Integer>, List<String>> getCountryList() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Set<String> regionCodes = phoneUtil.getSupportedRegions();
        List<String> countryList = new ArrayList<>();
        HashMap<String, Integer> countryCodes = new HashMap<>();
        for (String region : regionCodes) {
            Locale loc = new Locale("", region);
            String country = loc.getDisplayCountry();
            countryCodes.put(country, phoneUtil.getCountryCodeForRegion(region));
            countryList.add(country);
        }
        Collections.sort(countryList, new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                return s.compareToIgnoreCase(t1);
            }
        });
        return new Pair<>(countryCodes, countryList);
    }

    /**
     * Sizes one cell of a four-column grid: the width is a quarter of the screen and the height
     * keeps the thumbnail aspect ratio, so a 1080 px screen with 300x400 thumbnails gives 270x360.
     */
    public static Point getNotificationGridDims() {
        Point dims = new Point();
        double ratio = CalculatedConstants.getInstance().getThumbnail_height() /
                (double) CalculatedConstants.getInstance().getThumbnail_width();
        dims.x = deviceDimensions().x / 4;
        dims.y = (int) (ratio * dims.x);
        return dims;
    }

    /**
     * Resolves the theme's selectableItemBackground through the given context; the TypedArray is
     * recycled once the drawable has been read, as the platform requires.
     */
    public static Drawable getListItemBackground(Context context) {
        int[] attrs = new int[]{android.R.attr.selectableItemBackground};
        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable drawableFromTheme = ta.getDrawable(0);
        ta.recycle();
        return drawableFromTheme;
    }

    /**
     * Requests System.gc only when explicit GC mode is on and more than 50,000,000 ns (50 ms) have
     * passed since the last request; the method is synchronized so two threads cannot both pass
     * the time check.
     */
    public static synchronized void collectGarbage() {
        if (Constants.MODE_EXPLICIT_GC) {
            long now = System.nanoTime();
            if (now - lastGC.get() > 50000000) {
                System.gc();
                lastGC.set(now);
            }
        }
    }

    /**
     * Routes cancellation to the dismiss listener too, so back-press and outside-touch cancels run
     * the same code. Because a cancelled dialog is also dismissed, such a cancel reaches the
     * listener through both callbacks.
     */
    public static void setOnDismissListener(Dialog dialog, final DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onDismiss(dialog);
            }
        });
    }

    /**
     * True when both are null or when a.equals(b); false when exactly one is null. Equality is
     * decided by a's equals method.
     */
    public static Boolean safeEquals(Object a, Object b) {
        return !(a == null && b != null) && !(a != null && b == null) && !(a != null && !a.equals(b));
    }

    /**
     * Returns the line number reported by the SIM and its upper-cased ISO country code, or two
     * empty strings without phone permission. The number itself may be null or empty when the SIM
     * does not provide one.
     */
    public static Pair<String, String> getPhoneNumber() {
        if (PermissionUtil.isPermissionsGranted(CustomApplication.getContext(), PermissionUtil.getPermissionsPhone())) {
            TelephonyManager tMgr = (TelephonyManager) CustomApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = tMgr.getSimCountryIso();
            if (countryCode != null) {
                countryCode = countryCode.toUpperCase(Locale.US);
            }
            return new Pair<>(tMgr.getLine1Number(), countryCode);
        } else {
            return new Pair<>("", "");
        }
    }

    /**
     * Get the phone profile or name from the direct public API call to get the phone username
     *
     * @return the phone username
     */
    public static String getUsername() {
        // Scans the data rows of the device owner's profile and keeps the last non-null value with
        // no '@' and no digits. Without contact permission, with a null cursor or with no matching
        // row, the result is an empty string.
        String username = "";
        if (PermissionUtil.isPermissionsGranted(CustomApplication.getContext(), PermissionUtil.getPermissionsContact())) {
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.DATA};

            Uri profileUri = Uri.withAppendedPath(
                    ContactsContract.Profile.CONTENT_URI,
                    ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
            ContentResolver cr = CustomApplication.getContext().getContentResolver();
            Cursor c = cr.query(profileUri,
                    projection,
                    null,
                    null,
                    null);

            if (c != null) {
                // If the profile has multiple matching entries, the last one wins
                while (c.moveToNext()) {
                    String profileName = c.getString(0);
                    if (profileName != null && !profileName.contains("@") && !StringUtil.containsNumbers(profileName))
                        username = profileName;
                }

                c.close();
            }
        }
        return username;
    }

    /**
     * Runs the same profile scan as getUsername but keeps the last value that StringUtil.isEmail
     * accepts; the result is empty when nothing matches or permission is missing.
     */
    public static String getEmail() {
        String email = "";
        if (PermissionUtil.isPermissionsGranted(CustomApplication.getContext(), PermissionUtil.getPermissionsContact())) {
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.DATA};

            Uri profileUri = Uri.withAppendedPath(
                    ContactsContract.Profile.CONTENT_URI,
                    ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
            ContentResolver cr = CustomApplication.getContext().getContentResolver();
            Cursor c = cr.query(profileUri,
                    projection,
                    null,
                    null,
                    null);

            if (c != null) {
                // If the profile has multiple matching entries, the last one wins
                while (c.moveToNext()) {
                    String profileName = c.getString(0);
                    if (profileName != null && StringUtil.isEmail(profileName))
                        email = profileName;
                }

                c.close();
            }
        }
        return email;
    }

    /**
     * Shows the dialog at once with the launcher icon. Each button is added only when its listener
     * is non-null, so two nulls give a dialog with no buttons.
     */
    public static void createAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.launcher);

        if (okListener != null) {
            alertDialog.setPositiveButton(R.string.yes, okListener);
        }

        if (cancelListener != null) {
            alertDialog.setNegativeButton(R.string.no, cancelListener);
        }

        alertDialog.show();
    }

    /**
     * Averages positions on a sphere instead of averaging raw degrees: each point becomes a unit
     * 3D vector, the vectors are averaged, and the mean goes back to latitude and longitude. This
     * handles the 180th meridian, for example points at longitude 179 and -179 on the equator
     * average to 180 rather than 0. Null entries are skipped; with no non-null entries count stays
     * 0 and the divisions give NaN coordinates.
     */
    public static Location getAverageLocation(List<Location> locations) {
        double x = 0;
        double y = 0;
        double z = 0;
        int count = 0;
        for (Location loc : locations) {
            if (loc != null) {
                double lat = loc.getLatitude() * Math.PI / 180;
                double lon = loc.getLongitude() * Math.PI / 180;

                x += Math.cos(lat) * Math.cos(lon);
                y += Math.cos(lat) * Math.sin(lon);
                z += Math.sin(lat);
                count++;
            }
        }

        x = x / count;
        y = y / count;
        z = z / count;

        double centralLongitude = Math.atan2(y, x);
        double centralSquareRoot = Math.sqrt(x * x + y * y);
        double centralLatitude = Math.atan2(z, centralSquareRoot);

        // The returned Location has an empty provider name and only latitude and longitude set.
        Location location = new Location("");
        location.setLatitude(centralLatitude * 180 / Math.PI);
        location.setLongitude(centralLongitude * 180 / Math.PI);
        return location;
    }

    /**
     * Resolves once the app's external Pictures directory, falling back to internal files storage
     * when external storage is unavailable. It creates the directory if missing and caches its
     * absolute path. getResizedVideoPath does the same with the Movies directory.
     */
    public static String getResizedImagePath() {
        if (resizedImagePath == null) {
            File sourceDir = CustomApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (sourceDir == null) {
                sourceDir = CustomApplication.getContext().getFilesDir();
            }
            if (sourceDir != null) {
                if (!sourceDir.exists()) {
                    sourceDir.mkdirs();
                }
                resizedImagePath = sourceDir.getAbsolutePath();
            }
        }
        return resizedImagePath;
    }

    public static String getResizedVideoPath() {
        if (resizedVideoPath == null) {
            File sourceDir = CustomApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (sourceDir == null) {
                sourceDir = CustomApplication.getContext().getFilesDir();
            }
            if (sourceDir != null) {
                if (!sourceDir.exists()) {
                    sourceDir.mkdirs();
                }
                resizedVideoPath = sourceDir.getAbsolutePath();
            }
        }
        return resizedVideoPath;
    }

    /**
     * Builds a count label from resource words: for (3, 1) it yields '3 ' plus the plural photos
     * string, ' & ', then '1 ' plus the singular video string. A count of exactly 1 takes the
     * singular, larger counts the plural, zero counts are left out, and two zeros give an empty
     * string. getAssetsText_C uses the _c variants; getAssetsName leaves out the numbers.
     */
    public static String getAssetsText(int mNumPictures, int mNumVideos) {
        String assetText = null;
        String photoText = null;
        String videoText = null;
        if (mNumPictures > 0) {
            photoText = mNumPictures + " " + Util.getString(mNumPictures > 1 ? R.string.photos : R.string.photo);
        }
        if (mNumVideos > 0) {
            videoText = mNumVideos + " " + Util.getString(mNumVideos > 1 ? R.string.videos : R.string.video);
        }

        if (photoText != null && videoText != null) {
            assetText = photoText + " & " + videoText;
        } else if (photoText != null) {
            assetText = photoText;
        } else if (videoText != null) {
            assetText = videoText;
        } else {
            assetText = "";
        }

        return assetText;
    }

    public static String getAssetsText_C(int mNumPictures, int mNumVideos) {
        String assetText = null;
        String photoText = null;
        String videoText = null;
        if (mNumPictures > 0) {
            photoText = mNumPictures + " " + Util.getString(mNumPictures > 1 ? R.string.photos_c : R.string.photo_c);
        }
        if (mNumVideos > 0) {
            videoText = mNumVideos + " " + Util.getString(mNumVideos > 1 ? R.string.videos_c : R.string.video_c);
        }

        if (photoText != null && videoText != null) {
            assetText = photoText + " & " + videoText;
        } else if (photoText != null) {
            assetText = photoText;
        } else if (videoText != null) {
            assetText = videoText;
        } else {
            assetText = "";
        }

        return assetText;
    }

    public static String getAssetsName(int mNumPictures, int mNumVideos) {
        String assetText = null;
        String photoText = null;
        String videoText = null;
        if (mNumPictures > 0) {
            photoText = Util.getString(mNumPictures > 1 ? R.string.photos : R.string.photo);
        }
        if (mNumVideos > 0) {
            videoText = Util.getString(mNumVideos > 1 ? R.string.videos : R.string.video);
        }

        if (photoText != null && videoText != null) {
            assetText = photoText + " & " + videoText;
        } else if (photoText != null) {
            assetText = photoText;
        } else if (videoText != null) {
            assetText = videoText;
        } else {
            assetText = "";
        }

        return assetText;
    }

    /**
     * Unlike getAssetsText, only exactly 1 takes the singular, so 0 takes the plural:
     * getPluralPhotos(0) gives '0 ' plus the photos string. The other getPlural helpers follow the
     * same rule.
     */
    public static String getPluralPhotos(int n) {
        return "" + n + " " + (n == 1 ? getString(R.string.photo) : getString(R.string.photos));
    }

    public static String getPluralVideos(int n) {
        return "" + n + " " + (n == 1 ? getString(R.string.video) : getString(R.string.videos));
    }

    public static String getPluralFriends(int n) {
        return "" + n + " " + (n == 1 ? getString(R.string.friend_s) : getString(R.string.friends_s));
    }

    public static String getPluralLikes(int n) {
        return "" + n + " " + (n == 1 ? getString(R.string.photo_like) : getString(R.string.photo_likes));
    }

    public static String getPluralComments(int n) {
        return "" + n + " " + (n == 1 ? getString(R.string.photo_comment) : getString(R.string.photo_comments));
    }

    /**
     * Puts the dot resource between the two strings with one space on each side.
     */
    public static String getDotSplitString(String s1, String s2) {
        return "" + s1 + " " + getString(R.string.dot) + " " + s2;
    }

    /**
     * Starts with ' & ' so it can be appended straight after a name: n = 2 gives ' & 2 ' plus the
     * plural others string.
     */
    public static String getPluralOthers(int n) {
        return "" + " & " + n + " " + (n == 1 ? getString(R.string.other_small) : getString(R.string.others_small));
    }

    public static String getPluralAlbums(int n) {
        return "" + n + " " + (n == 1 ? getString(R.string.album_c) : getString(R.string.albums_c));
    }

    /**
     * Same wording as getAssetsText_C, but the photo and video parts go on separate lines instead
     * of being joined with ' & '.
     */
    public static String getAssetsTextCapsSplit(int mNumPictures, int mNumVideos) {
        String assetText = null;
        String photoText = null;
        String videoText = null;
        if (mNumPictures > 0) {
            photoText = mNumPictures + " " + Util.getString(mNumPictures > 1 ? R.string.photos_c : R.string.photo_c);
        }
        if (mNumVideos > 0) {
            videoText = mNumVideos + " " + Util.getString(mNumVideos > 1 ? R.string.videos_c : R.string.video_c);
        }

        if (photoText != null && videoText != null) {
            assetText = photoText + "\n" + videoText;
        } else if (photoText != null) {
            assetText = photoText;
        } else if (videoText != null) {
            assetText = videoText;
        } else {
            assetText = "";
        }
        return assetText;
    }

    /**
     * Assigns each photo id one of 30 bundled blur images and returns the same asset URI on later
     * calls. It redraws while the index is already taken, at most 31 times (i runs from -1 to 29),
     * so once all 30 are used a photo can share an index. Indices are never released.
     */
    public static String getBlurredImageUri(String photoId) {
        if (!blurredPhotosUriMap.containsKey(photoId)) {
            int index = new Random().nextInt(30) + 1;
            int i = -1;
            while (blurredPhotosUsedIndices.contains(index) && i++ < 30) {
                index = new Random().nextInt(30) + 1;
            }
            blurredPhotosUsedIndices.add(index);
            String path = "asset:///blur/blur-image" + index + ".png";
            blurredPhotosUriMap.put(photoId, path);
        }
        return blurredPhotosUriMap.get(photoId);
    }

    /**
     * Picks one of the same 30 images without recording it, so repeated calls can repeat and
     * getBlurredImageUri's bookkeeping is left alone.
     */
    public static String getRandomBlurredImageUri() {
        int index = new Random().nextInt(30) + 1;
        String relPath = "blur/blur-image" + index + ".png";
        return "asset:///" + relPath;
    }

    /**
     * nextInt(6) yields 0..5 and each value has a case, so the blue initial value is returned only
     * through case 1.
     */
    public static int getStripedBgResId() {
        int index = new Random().nextInt(6);
        int resId = R.drawable.shoto_bg_pattern_blue_rep;
        switch (index) {
            case 0:
                resId = R.drawable.shoto_bg_pattern_black_rep;
                break;
            case 1:
                resId = R.drawable.shoto_bg_pattern_blue_rep;
                break;
            case 2:
                resId = R.drawable.shoto_bg_pattern_gray_rep;
                break;
            case 3:
                resId = R.drawable.shoto_bg_pattern_green_rep;
                break;
            case 4:
                resId = R.drawable.shoto_bg_pattern_red_rep;
                break;
            case 5:
                resId = R.drawable.shoto_bg_pattern_yellow_rep;
                break;

        }
        return resId;
    }

    /**
     * Despite the local name, the value stored and returned is a colour from States.avatarColors;
     * the first lookup for a name fixes it until the process ends. getFaceAvatarColor keeps a
     * separate map keyed by face id.
     */
    public static int getContactAvatarColor(String name) {
        int index;
        if (contactAvatarColors.containsKey(name)) {
            index = contactAvatarColors.get(name);
        } else {
            index = getRandomAvatarColor();
            contactAvatarColors.put(name, index);
        }
        return index;
    }

    public static int getFaceAvatarColor(String id) {
        int index;
        if (faceAvatarColors.containsKey(id)) {
            index = faceAvatarColors.get(id);
        } else {
            index = getRandomAvatarColor();
            faceAvatarColors.put(id, index);
        }
        return index;
    }

    /**
     * Uniform random pick over all avatarColors entries.
     */
    public static int getRandomAvatarColor() {
        int index = new Random().nextInt(States.avatarColors.values().length);
        return States.avatarColors.values()[index].color();
    }

    /**
     * Invite links are built on the configured deep link base, while the preview, publish and
     * shipping URLs below pick a fixed host based on debug mode.
     */
    public static String generateInviteUrl(String invite_code) {
        return Constants.getDeepLinkUrl() + "i/" + invite_code;
    }

    public static String generateInvitePreviewUrl(String invite_code) {
        return Constants.MODE_DEBUG ?
                "https://sr.sharing-app.example/i/preview/" + invite_code :
                "https://r.sharing-app.example/i/preview/" + invite_code;
    }

    public static String generatePublishUrl(String publish_id) {
        return Constants.MODE_DEBUG ?
                "https://sr.sharing-app.example/a/" + publish_id :
                "https://r.sharing-app.example/a/" + publish_id;
    }

    /**
     * Carries the device token and user id as query parameters on the host chosen by debug mode.
     */
    public static String generateVDayUrl() {
        String path = "/shipping_details?__device_token=" + Constants.device_token() + "&user_id=" + Constants.user_id();
        return Constants.MODE_DEBUG ? "https://sr.sharing-app.example/" + path : "https://r.sharing-app.example/" + path;
    }

    /**
     * Posts to the UI thread a launch of WebViewActivity that loads the Google Drive authorisation
     * page for the current user, with a user-agent extra, then logs an app event through
     * AppEventsLogger. A failure while logging is reported and does not undo the launch.
     */
    public static void openGDrive(final Context context) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {

                String url = Constants.getDeepLinkUrl() + "users/" +
                        Constants.user_id() + "/social/gdrive/authorize?token=" + Constants.device_token();

                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra(States.extras.url.value(), url);
                intent.putExtra("user-agent", "Mozilla/5.0 Google");
                context.startActivity(intent);

                try {
                    AppEventsLogger logger = AppEventsLogger.newLogger(CustomApplication.getContext());
                    logger.logEvent("Sync with Google drive");
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        });
    }

    /**
     * Turns Drive sync off in preferences before opening the logout page, so the local flag is
     * cleared even if the page never loads.
     */
    public static void logoutGDrive(final Context context) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                //Delete references to gdrive in the preferences
                PreferencesUtil.setDriveSyncActive(false);

                String url = Constants.getDeepLinkUrl() + "users/"
                        + Constants.user_id() + "/social/gdrive/logout?token=" + Constants.device_token();

                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra(States.extras.url.value(), url);
                intent.putExtra("user-agent", "Mozilla/5.0 Google");
                context.startActivity(intent);
            }
        });
    }

    /**
     * Marks Dropbox sync active before the authentication page is opened, then shows it in a
     * Custom Tab styled with the app colours, slide animations, no title and a back icon. The
     * event is logged afterwards, with logging failures reported as in openGDrive.
     */
    public static void openDropbox(final Context context) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                String url = Constants.getDeepLinkUrl() + "users/" +
                        Constants.user_id() + "/social/dropbox/authenticate?token=" + Constants.device_token();

                PreferencesUtil.setDropboxSyncActive(true);

                Uri uri = Uri.parse(url);
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left);
                builder.setExitAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                builder.setToolbarColor(Util.getColor(R.color.colorPrimary));
                builder.setSecondaryToolbarColor(Util.getColor(R.color.colorPrimaryDark));
                builder.setShowTitle(false);
                builder.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.shoto_icon_back_blue_small));
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(context, uri);

                try {
                    AppEventsLogger logger = AppEventsLogger.newLogger(CustomApplication.getContext());
                    logger.logEvent("Sync with Dropbox");
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
            }
        });
    }

    /**
     * Clears the Dropbox flag first, then opens the revoke page in an identically styled Custom
     * Tab; unlike openDropbox it logs nothing.
     */
    public static void logoutDropbox(final Context context) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                //Delete references to dropbox in the preferences
                PreferencesUtil.setDropboxSyncActive(false);

                String url = Constants.getDeepLinkUrl() + "users/"
                        + Constants.user_id() + "/social/dropbox/revoke?token=" + Constants.device_token();

                Uri uri = Uri.parse(url);
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left);
                builder.setExitAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                builder.setToolbarColor(Util.getColor(R.color.colorPrimary));
                builder.setSecondaryToolbarColor(Util.getColor(R.color.colorPrimaryDark));
                builder.setShowTitle(false);
                builder.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.shoto_icon_back_blue_small));
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(context, uri);
            }
        });
    }

    /**
     * Does nothing unless showRewards allows it; otherwise opens RewardsActivity on the UI thread
     * with the rewards URL resolved through SyncAPI.
     */
    public static void openRewards(final Context context) {
        if (showRewards()) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    String url = SyncAPI
                            .getAbsoluteUrl("users/" +
                                    Constants.user_id() + "/rewards?token=" + Constants.device_token());

                    Intent intent = new Intent(context, RewardsActivity.class);
                    intent.putExtra(States.extras.url.value(), url);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * The analytics events are recorded first, so they are sent even when no messaging client is
     * available and nothing is shown.
     */
    public static void openIntercom() {
        AnalyticsLib.track("Live Help");
        AnalyticsLib.openedSupport();
        Intercom intercom = AnalyticsLib.getIntercom();
        if (intercom != null) {
            intercom.displayConversationsList();
        }
    }

    /**
     * Opens this app's store listing as a new task; if no app handles the market URI, the
     * exception is reported instead of thrown.
     */
    public static void openPlayStore(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Asks for the hidden-photos PIN or pattern when that protection type is selected and its
     * stored value is non-empty; with no usable protection it opens HiddenPhotosActivity directly
     * with authenticated set. While GlobalCache says a verification is already showing, the call
     * does nothing. The callback and video flag are handed to the dialog.
     */
    public static void openHidden(Context context, HiddenPhotosVerificationCallback callback, boolean isVideoVerification) {
        try {
            if (!GlobalCache.getInstance().getIsShowingHiddenVerification()) {

                // 1 = PIN protection, 2 = pattern protection
                if (PreferencesUtil.getHiddenProtectedType() == 1 &&
                        !TextUtils.isEmpty(PreferencesUtil.getHidePhotosEncryptedPin())) {
                    VerifyHiddenPinDialog dialog = new VerifyHiddenPinDialog(context, callback, isVideoVerification);
                    dialog.slideUp();
                } else if (PreferencesUtil.getHiddenProtectedType() == 2 &&
                        !TextUtils.isEmpty(PreferencesUtil.getHidePhotosEncryptedPattern())) {
                    VerifyHiddenPatternDialog dialog = new VerifyHiddenPatternDialog(context, callback, isVideoVerification);
                    dialog.slideUp();
                } else {
                    Intent intent = new Intent(context, HiddenPhotosActivity.class);
                    intent.putExtra("authenticated", true);
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Uses 15dp on screens below density 2 and 7.5dp otherwise, then truncates: at density 3, 7.5
     * * 3 = 22.5 becomes 22 px.
     */
    public static int getCellPadding() {
        return (int) dpToPx(getDensity() < 2 ? 15 : 7.5f);
    }

    public static int getGridLeftMargin() {
        return dpToPx(15);
    }

    public static int getGridRightMargin() {
        return dpToPx(15);
    }

    /**
     * Fixed at three; the thumbnail width helpers divide by it and count one gap fewer than
     * columns.
     */
    public static int getNumberOfGridColumns() {
        return 3;
    }

    /**
     * Calculate distance between two lat-lon coordinates in meters *
     */
    public static double getDistanceBwLocations(double lat1, double lng1, double lat2,
                                                double lng2) {
        // Returns metres as computed by Location.distanceTo, widened from float to double.
        Location l1 = new Location("locationA");
        l1.setLatitude(lat1);
        l1.setLongitude(lng1);
        Location l2 = new Location("locationB");
        l2.setLatitude(lat2);
        l2.setLongitude(lng2);
        return l1.distanceTo(l2);
    }

    /**
     * Probes the package manager for the given package name; a missing package is also reported
     * through ExceptionHandler before giving false.
     */
    public static boolean appInstalled(String uri) {
        PackageManager pm = CustomApplication.getContext().getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionHandler.sendException(e);
            installed = false;
        }
        return installed;
    }

    /**
     * Abbreviates with one decimal in US format: 1500 gives '1.5K', 2345678 gives '2.3M', and
     * values under 1000, negatives included, print in full.
     */
    public static String getFormattedCount(int n) {
        String num;
        if (n >= MILLION) {
            float quotient = n / (float) MILLION;
            num = String.format(Locale.US, "%.1f", quotient) + "M";
        } else if (n >= THOUSAND) {
            float quotient = n / (float) THOUSAND;
            num = String.format(Locale.US, "%.1f", quotient) + "K";
        } else {
            num = Integer.toString(n);
        }
        return num;
    }

    /**
     * Prefixes the count text with the date as day and short month; the dot separator is added
     * only when there is count text, so zero photos and videos leave just the date.
     */
    public static String getAssetCountsTextWithDate(String dateString, int numPictures, int numVideos) {
        String dateTop = TimeUtil.formatDate(TimeUtil.stringToDate(dateString), "dd MMM");

        String assetText = getAssetCountsText(numPictures, numVideos);
        if (!TextUtils.isEmpty(assetText)) {
            dateTop += (" " + Util.getString(R.string.dot) + " ");
            dateTop += assetText;
        }
        return dateTop;
    }

    /**
     * Single-type counts read like getAssetsText_C. When both are present the sentence comes from
     * a resource template filled through DynamicLabel, with the photo part under the key photos
     * and the video part under videos.
     */
    public static String getAssetCountsText(int numPictures, int numVideos) {
        String assetText = null;
        String photoText = null;
        String videoText = null;
        if (numPictures > 0) {
            photoText = numPictures + " " + Util.getString(numPictures > 1 ? R.string.photos_c : R.string.photo_c);
        }
        if (numVideos > 0) {
            videoText = numVideos + " " + Util.getString(numVideos > 1 ? R.string.videos_c : R.string.video_c);
        }
        if (photoText != null && videoText != null) {
            String template = Util.getString(R.string.album_match_cover_details_description_assets_count);
            DynamicLabel label = new DynamicLabel(
                    "label:album_match:cover:description:assets:count:text",
                    template, new DynamicLabel.Context(
                    "photos", photoText,
                    "videos", videoText));
            assetText = label.getBody();
        } else if (photoText != null) {
            assetText = photoText;
        } else if (videoText != null) {
            assetText = videoText;
        } else {
            assetText = "";
        }
        return assetText;
    }

    /**
     * Uses the default locale's grouping, so separators differ by device; getFormattedNumber fixes
     * the US locale, giving 1234567 as '1,234,567'.
     */
    public static String formatNumber(int number) {
        return NumberFormat.getIntegerInstance().format(number);
    }

    /**
     * Shows a long snackbar with one action button whose listener runs when tapped; the
     * WithCallback variant also registers a callback for show and dismiss events.
     */
    public static void showInfoSnackbar(View view, int text, int buttonText, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
                .setAction(buttonText, listener);
        snackbar.show();
    }

    public static void showInfoSnackbar(View view, String text, int buttonText, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
                .setAction(buttonText, listener);
        snackbar.show();
    }

    public static void showInfoSnackbarWithCallback(View view, String text, int buttonText,
                                                    View.OnClickListener listener,
                                                    BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
                .setAction(buttonText, listener)
                .addCallback(callback);
        snackbar.show();
    }

    /**
     * Blocks the calling thread until a background task has opened the image at path and decoded
     * its size into dimens. The semaphore starts with one permit that the caller takes at once, so
     * the second acquire waits until the task releases it, which happens both on success and on
     * any exception.
     */
    public static void getNetworkPhotoDimensions(String path, Point dimens) {
        final Semaphore semaphore = new Semaphore(1);
        semaphore.acquireUninterruptibly();

        new VoidTask() {
            Pair<Integer, Integer> dimen = null;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    URL url = new URL(path);
                    try (InputStream stream = url.openStream()) {
                        dimen = BitmapUtil.decodeDimensions(stream);
                    }
                    // When decoding returns null, the caller's Point keeps its previous values.
                    if (dimen != null) {
                        dimens.x = dimen.first;
                        dimens.y = dimen.second;
                    }
                    semaphore.release();
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                    semaphore.release();
                }
                return null;
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());

        semaphore.acquireUninterruptibly();
    }

    /**
     * HTTP and HTTPS paths are measured over the network, other paths are parsed as a URI and read
     * from the local file. A zero or missing size falls back to FileUtil.getBitmapDimensions, and
     * on any exception the result stays 0x0.
     */
    public static Point getPhotoDimensions(String path) {
        Point dims = new Point(0, 0);
        try {
            Pair<Integer, Integer> wh;
            // The network branch blocks here until the background fetch finishes.
            if (URLUtil.isHttpUrl(path) || URLUtil.isHttpsUrl(path)) {
                getNetworkPhotoDimensions(path, dims);
                wh = new Pair<>(dims.x, dims.y);
            } else {
                Uri fileUri = Uri.parse(path);
                File imageFile = new File(fileUri.getPath());
                try (InputStream stream = new FileInputStream(imageFile)) {
                    wh = BitmapUtil.decodeDimensions(stream);
                }
            }

            if (wh != null && wh.first > 0 && wh.second > 0) {
                dims = new Point(wh.first, wh.second);
            } else {
                dims = FileUtil.getBitmapDimensions(path);
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }

        return dims;
    }

    /**
     * Divides the screen width, minus two cell gaps and a fixed 10dp, by three columns: a 1080 px
     * screen at density 3 gives (1080 - 2 * 22 - 30) / 3 = 335 px. The overload also subtracts the
     * given margins, in pixels.
     */
    public static int getPhotoThumbWidth() {
        return (Util.deviceDimensions().x - (getCellPadding() * (getNumberOfGridColumns() - 1)) - Util.dpToPx(10)) / getNumberOfGridColumns();
    }

    public static int getPhotoThumbWidth(int margins) {
        return (Util.deviceDimensions().x - (getCellPadding() * (getNumberOfGridColumns() - 1)) - Util.dpToPx(10) - margins) / getNumberOfGridColumns();
    }

    // Gets the trip for either an album or a trip group decorator
    public static Trip getTrip(AlbumInterface albumInterface) {
        if (albumInterface == null) return null;
        Trip trip = null;
        // An album's trip is looked up in the global cache by album id, while a trip group
        // decorator holds its own; any other implementation gives null.
        if (albumInterface instanceof Album) {
            trip = GlobalCache.getInstance().getTripForAlbum(((Album) albumInterface).albumId);
        } else if (albumInterface instanceof TripGroupDecorator) {
            trip = ((TripGroupDecorator) albumInterface).getTrip();
        }
        return trip;
    }

    /**
     * Hides the keyboard for the window the view belongs to, so the view needs a valid window
     * token.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows rewards only when the stored phone number starts with +91 and the Split variable
     * number:show_rewards equals 1, with the configured default used when the variable is absent.
     * A null phone is treated as empty and so fails the check.
     */
    public static boolean showRewards() {
        String currentPhone = PreferencesUtil.getPhone();
        if (currentPhone == null) currentPhone = "";
        boolean isValidNumber = currentPhone.startsWith("+91");
        return Split.getInstance().getVariable("number:show_rewards", Integer.valueOf(Constants.SHOW_REWARDS_DEFAULT_VALUE)).intValue() == 1 &&
                isValidNumber;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent Pixels equivalent to dp according to device
     */
    public static float convertDpToPixel(float dp, Context context) {
        // densityDpi / 160 is the density scale, so 480 dpi turns 10dp into 30 px; unlike dpToPx,
        // it uses the resources of whichever context is passed.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it; any failure, including a missing
     * input service, is reported and swallowed.
     */
    public static void showKeyboard(View forView) {
        try {
            InputMethodManager imm = (InputMethodManager) forView.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(forView, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    public static boolean isNumeric(String str) {
        // Accepts an optional sign, optional digits, an optional dot and at least one trailing
        // digit: '-3.5' and '.5' match, while '5.', '1e3' and '' do not.
        return str != null && str.matches("[-+]?\\d*\\.?\\d+");  //match a number with optional '-' and decimal.
    }

    /**
     * Prepares and starts a sharing job for the selected people. Assets are grouped by album id
     * and people deduplicated into a set before going to MultiAlbumShareController, configured as
     * a direct single-photo share. Card types 7, 8 and 6 attach a notification card name and
     * override photosOnly to false; other types keep photosOnly as given. The trip flag depends
     * only on the first album. The task runs on the share executor, so this returns immediately.
     */
    public static void shareAssetsToPeople(Context context,
                                           List<AssetInterface> selectedAssets,
                                           List<AlbumInterface> albums,
                                           List<Model> selectedPeople,
                                           boolean photosOnly,
                                           int cardType,
                                           HashMap<SmartShareSettings, Boolean> smartShareSettingsMap) {
        Set<Model> model_set = new HashSet<>(selectedPeople);
        HashArrayList<String, AssetInterface> assetsHash = new HashArrayList<>();
        // Assets with the same album id are collected under one key in assetsHash.
        if (selectedAssets != null && selectedAssets.size() > 0) {
            for (AssetInterface asset : selectedAssets) {
                assetsHash.put(asset.getAlbumId(), asset);
            }
        }

        MultiAlbumShareController controller = new MultiAlbumShareController();
        controller.setAlbums(albums);
        controller.setSelectedAssets(selectedAssets);
        controller.setAssetsHash(assetsHash);
        controller.setSelectedPeople(model_set);

        controller.setFromRequest(false);
        controller.setSinglePhotoSharing(true);
        controller.setPhotosOnly(photosOnly);
        controller.setSmartShareSettings(smartShareSettingsMap);
        String cardName = "";
        if (cardType == 7) {
            cardName = States.notificationType.photosMemory.value();
        } else if (cardType == 8) {
            cardName = States.notificationType.genericCard.value();
        } else if (cardType == 6) {
            cardName = States.notificationType.journal.value();
        }
        if (!cardName.isEmpty()) {
            controller.setCardName(cardName);
            controller.setPhotosOnly(false);
        }
        if (albums != null && !albums.isEmpty() && Util.getTrip(albums.get(0)) != null) {
            controller.setTrip(true);
        }

        new MultiAlbumSharingTask(context, controller)
                .executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
    }

    /**
     * Requires non-empty text that fully matches the platform email pattern.
     */
    public static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Uploads one contact as a single-item array with short keys n (type), v (value) and optional
     * p (name) and e (email), waits for the reply, and returns the id of the first entry in the
     * response's contacts array. It returns null when the request fails or the reply cannot be
     * parsed as JSON.
     */
    public static String sendContactToServer(String type, String value, String name, String email) {
        JSONArray data = new JSONArray();
        try {

            JSONObject item = new JSONObject();
            item.put("n", type);
            item.put("v", value);
            if (name != null) {
                item.put("p", name);
            }
            if (email != null) {
                item.put("e", email);
            }
            data.put(item);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }

        String id = null;
        String url = SyncAPI.getUserUrlV2("/data/contacts");
        SyncAPI api = SyncAPI.getInstance();
        RequestParams params = new RequestParams();
        params.put("contacts", data);
        // The reply is expected to hold a contacts array whose first object carries the new id;
        // optString gives an empty string when that id is absent.
        String resultString = api.post(new Request(url, "data/contacts"), params);
        if (api.getSuccess()) {
            try {

                JSONObject jsonResult = new JSONObject(resultString);
                JSONArray results = jsonResult.optJSONArray("contacts");
                id = results.getJSONObject(0).optString("id");

            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }
        return id;
    }

    /**
     * Builds an identifier from the share target and today's ISO date. Card type 0 appends
     * '_id_date' for each album (an empty id for other album types), type 1 the first album's id
     * and date, type 2 the first trip's id and date. If people is non-empty, the first person the
     * set yields appends '_id_date'. Type 1 with album a1 and friend f2 gives 'a1_DATE_f2_DATE'.
     * Types 1 and 2 cast albums.get(0), so the list must be non-empty and of that type.
     */
    public static String getShareTargetId(int cardType, List<AlbumInterface> albums, Set<Model> people) {
        String cardName = "";
        if (cardType == 0) {
            if (albums != null) {
                for (AlbumInterface albumInterface : albums) {
                    cardName += "_";
                    cardName += albumInterface instanceof Album ? ((Album) albumInterface).albumId :
                            albumInterface instanceof TripGroupDecorator ? ((TripGroupDecorator) albumInterface).getTripId() : "";
                    cardName += "_";
                    cardName += TimeUtil.getISODate();
                }
            }
        } else if (cardType == 1) {
            cardName += ((Album) albums.get(0)).albumId;
            cardName += "_";
            cardName += TimeUtil.getISODate();
        } else if (cardType == 2) {
            cardName += ((TripGroupDecorator) albums.get(0)).getTripId();
            cardName += "_";
            cardName += TimeUtil.getISODate();
        }
        if (people != null && !people.isEmpty()) {
            Model model = people.iterator().next();
            if (model instanceof Contact) {
                cardName += "_" + ((Contact) model).contactId + "_" + TimeUtil.getISODate();
            } else if (model instanceof Friend) {
                cardName += "_" + ((Friend) model).otherId + "_" + TimeUtil.getISODate();
            }
        }
        return cardName;
    }

    /**
     * First name for friends and contacts; any other model gives an empty string, which is what
     * the sort in getModelSingleNameList then compares.
     */
    public static String getModelName(Model model) {
        if (model instanceof Friend) {
            return ((Friend) model).getFirstName();
        } else if (model instanceof Contact) {
            return ((Contact) model).getFirstName();
        }
        return "";
    }

    /**
     * Builds a short participant label and sorts the caller's list in place, descending by first
     * name. With hasMySelf the label starts with the you string and every entry counts as another
     * person; otherwise the first sorted name leads. One remaining entry is appended as ' & name',
     * more as the and_n_other string with their count: people A, B, C without self give 'C' plus
     * that string for 2. An empty list gives an empty string.
     */
    public static String getModelSingleNameList(List<Model> list, Boolean hasMySelf) {
        String modelNameList = "";

        Collections.sort(list, new Comparator<Model>() {
            @Override
            public int compare(Model model, Model t1) {
                String name = getModelName(model);
                String name_t1 = getModelName(t1);
                return name_t1.compareTo(name);
            }
        });

        if (!list.isEmpty()) {
            int start = 0;
            if (hasMySelf) {
                modelNameList += Util.getString(R.string.you);
            } else {
                modelNameList += getModelName(list.get(0));
                start = 1;
            }

            if (list.size() > start) {
                if (list.size() == start + 1) {
                    modelNameList += " & " + getModelName(list.get(start));
                } else {
                    modelNameList += " " + Util.getString(R.string.and_n_other, (list.size() - start) + "");
                }
            }
        }

        return modelNameList;
    }

    /**
     * Cuts a newWidth x newHeight region centred along the longer side: landscape or square images
     * are cropped horizontally from the top edge, portrait ones vertically from the left edge. A
     * 400x300 bitmap cropped to 300x300 starts at x = 50. Negative offsets are clamped to 0, but
     * the requested size must still fit inside the bitmap or createBitmap throws.
     */
    public static Bitmap centreCropBitmap(Bitmap original, int newWidth, int newHeight) {

        int left = (original.getWidth() - newWidth) / 2;
        int top = (original.getHeight() - newHeight) / 2;
        if (left < 0) left = 0;
        if (top < 0) top = 0;

        if (original.getWidth() >= original.getHeight()) {

            return Bitmap.createBitmap(
                    original,
                    left,
                    0,
                    newWidth,
                    newHeight
            );
        } else {
            return Bitmap.createBitmap(
                    original,
                    0,
                    top,
                    newWidth,
                    newHeight
            );
        }
    }

    /**
     * Builds a 'column NOT IN (...)' clause with the ids passed through ModelUtil.makeSafeQuery;
     * the column name is inserted as given.
     */
    public static String getNotInString(String coloumnName, List<String> ids) {
        return coloumnName + " NOT IN (" + ModelUtil.makeSafeQuery(ids.toArray(new String[ids.size()])) + ")";
    }

    public static String getFormattedNumber(int number) {
        return NumberFormat.getIntegerInstance(Locale.US).format(number);
    }

    /**
     * Copies the strings in the set's iteration order.
     */
    public static JSONArray setToJsonArray(Set<String> stringSet) {
        JSONArray array = new JSONArray();
        for (String item : stringSet) {
            array.put(item);
        }
        return array;
    }

    /**
     * Finds each case-insensitive occurrence of keyword in a copy of the text with accents
     * stripped, so 'cafe' also finds 'café', and calls setSpan with every non-null style over that
     * range of a new SpannableString. Positions found in the stripped copy are applied to the
     * original text, clamped to its length. The search resumes at the end of each match, so
     * matches never overlap; with no match the input is returned unchanged.
     */
    public static Spannable decorateText(Spannable text, String keyword, Object... styles) {
        String content = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        int i = content.toLowerCase().indexOf(keyword.toLowerCase()); // Part of the word match

        // The empty-keyword check is needed even though indexOf found a position: an empty keyword
        // matches everywhere, end would equal the start and the loop would never advance.
        if (i < 0 || TextUtils.isEmpty(keyword)) {
            return text; // No Match
        }

        Spannable spannable = new SpannableString(text);

        while (i >= 0) {
            int start = Math.min(i, text.length());
            int end = Math.min(i + keyword.length(), text.length());

            if (styles != null) {
                for (Object style : styles) {
                    if (style != null) {
                        spannable.setSpan(style, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            i = content.toLowerCase().indexOf(keyword.toLowerCase(), end); // Find the next match
        }
        return spannable;
    }


    /**
     * Returns the distance in pixels from the top of the visible display frame to the top of the
     * content view; both values are only meaningful once the window has been laid out.
     */
    public static int getStatusBarHeigth(Activity activity) {
        Rect rect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        int contentViewTop =
                window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        return contentViewTop - statusBarHeight;
    }

    // Generic Methods

    public static boolean isInstance(Object obj, Class<?> clazz) {
        // Null-safe form of Class.isInstance.
        return obj != null && clazz.isInstance(obj);
    }

    /**
     * Applies consumer to each element and keeps only non-null results, so a mapping can also drop
     * items; a null list or consumer gives an empty list. The enum-array overload behaves the
     * same.
     */
    public static <T, E> List<E> map(List<T> list, Consumer<T, E> consumer) {
        List<E> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (T t : list) {
            if (consumer != null) {
                E e = consumer.apply(t);
                if (e != null) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    public static <T extends Enum, E> List<E> map(T[] array, Consumer<T, E> consumer) {
        List<E> result = new ArrayList<>();
        if (array == null) {
            return result;
        }
        for (T t : array) {
            if (consumer != null) {
                E e = consumer.apply(t);
                if (e != null) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    /**
     * Keeps the elements the predicate accepts, in their original order; a null list or predicate
     * gives an empty list.
     */
    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (T t : list) {
            if (predicate != null) {
                boolean keep = predicate.apply(t);
                if (keep) {
                    result.add(t);
                }
            }
        }
        return result;
    }


    /**
     * Keeps elements that are instances of clazz and casts them unchecked to E, so E must match
     * clazz at the caller's use site.
     */
    public static <T, E> List<E> filter(List<T> list, Class<?> clazz) {
        return Util.<T, E>map(list, obj -> isInstance(obj, clazz) ? (E) obj : null);
    }

    /**
     * These isEmpty overloads treat null and empty alike.
     */
    public static <T> boolean isEmpty(Set<T> set) {
        return set == null || set.isEmpty();
    }

    public static <T> boolean isEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }

    public static <T, E> boolean isEmpty(Map<T, E> map) {
        return map == null || map.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Runs consumer on t only when both are non-null and returns t either way, so calls can be
     * chained.
     */
    public static <T> T let(T t, Consumer1<T> consumer) {
        if (t != null && consumer != null) {
            consumer.apply(t);
        }
        return t;
    }

    /**
     * Parses each string and puts 0 for anything unparsable or null: {'4', 'x', null} becomes {4,
     * 0, 0}. The array itself must not be null.
     */
    public static Integer[] toInt(String[] array) {
        Integer[] intArray = new Integer[array.length];
        for (int i = 0; i < array.length; i++) {
            try {
                intArray[i] = Integer.parseInt(array[i]);
            } catch (Exception e) {
                intArray[i] = 0;
            }
        }
        return intArray;
    }

    /**
     * Reveals a hidden view by growing its height from 1 px to a target and then switching to
     * WRAP_CONTENT, so later content changes can still resize it. The target is the minimum height
     * left by collapse when one is set, otherwise the freshly measured height; clearing the
     * minimum height first lets the animation start small. A view that is already visible is left
     * alone.
     */
    public static void expand(final View view) {
        if (view.getVisibility() == View.VISIBLE) return;
        measure(view);

        final int targetHeight = view.getMinimumHeight() == 0 ? view.getMeasuredHeight() : view.getMinimumHeight();

        view.setMinimumHeight(0);
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);

        // Each frame sets the height in proportion to progress; with the duration set below to
        // height divided by density, 300 px at density 3 takes 100 ms.
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // 1dp/ms
        a.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /**
     * Shrinks a view from its measured height to nothing and hides it on the last frame. The
     * starting height is stored as the minimum height, which expand later reuses as its target.
     * Timing follows the same rule as expand.
     */
    public static void collapse(final View view) {
        final int initialHeight = view.getMeasuredHeight();

        view.setMinimumHeight(initialHeight);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the view becomes GONE instead of getting height 0; its layout
                // height keeps the last partial value until expand resets it.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /**
     * Measures view outside a layout pass, deriving specs from its own layout params. MATCH_PARENT
     * takes the parent's measured size with EXACTLY, minus the two margins on that axis when the
     * parent is a LinearLayout oriented the other way. WRAP_CONTENT becomes UNSPECIFIED with size
     * 0, and a fixed size is used exactly. The parent must already be measured, and the margin
     * branch needs MarginLayoutParams.
     */
    public static void measure(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int widthSpec = 0;
        int heightSpec = 0;
        int width = 0;
        int height = 0;

        switch (lp.width) {
            case ViewGroup.LayoutParams.MATCH_PARENT:
                if (view.getParent() instanceof LinearLayout && ((LinearLayout) view.getParent()).getOrientation() == LinearLayout.VERTICAL) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    width = (((View) view.getParent()).getMeasuredWidth() - marginLayoutParams.leftMargin - marginLayoutParams.rightMargin);
                } else {
                    width = ((View) view.getParent()).getMeasuredWidth();
                }
                widthSpec = View.MeasureSpec.EXACTLY;
                break;
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                widthSpec = View.MeasureSpec.UNSPECIFIED;
                break;
            default:
                widthSpec = View.MeasureSpec.EXACTLY;
                width = lp.width;
                break;
        }

        switch (lp.height) {
            case ViewGroup.LayoutParams.MATCH_PARENT:
                if (view.getParent() instanceof LinearLayout && ((LinearLayout) view.getParent()).getOrientation() == LinearLayout.HORIZONTAL) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    height = (((View) view.getParent()).getMeasuredHeight() - marginLayoutParams.topMargin - marginLayoutParams.bottomMargin);
                } else {
                    height = ((View) view.getParent()).getMeasuredHeight();
                }
                heightSpec = View.MeasureSpec.EXACTLY;
                break;
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                heightSpec = View.MeasureSpec.UNSPECIFIED;
                break;
            default:
                heightSpec = View.MeasureSpec.EXACTLY;
                height = lp.height;
                break;
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthSpec), View.MeasureSpec.makeMeasureSpec(height, heightSpec));
    }

    /**
     * Takes a zero-based month as used by Calendar: 0 gives 'Jan' and 11 gives 'Dec'; anything
     * outside 0..11 gives an empty string.
     */
    public static String getMonthFromInt(int month) {
        String date = "";
        switch (month + 1) {
            case 1:
                date = "Jan";
                break;
            case 2:
                date = "Feb";
                break;
            case 3:
                date = "Mar";
                break;
            case 4:
                date = "Apr";
                break;
            case 5:
                date = "May";
                break;
            case 6:
                date = "Jun";
                break;
            case 7:
                date = "Jul";
                break;
            case 8:
                date = "Aug";
                break;
            case 9:
                date = "Sep";
                break;
            case 10:
                date = "Oct";
                break;
            case 11:
                date = "Nov";
                break;
            case 12:
                date = "Dec";
                break;
        }
        return date;
    }

    /**
     * English ordinal suffix for a day of the month: 1, 21 and 31 give 'st', 2 and 22 'nd', 3 and
     * 23 'rd', and every other value, including 11 to 13, 'th'.
     */
    public static String getSuffixForDate(int day) {
        String suffix;
        switch (day) {
            case 1:
            case 21:
            case 31:
                suffix = "st";
                break;
            case 2:
            case 22:
                suffix = "nd";
                break;
            case 3:
            case 23:
                suffix = "rd";
                break;
            default:
                suffix = "th";
                break;
        }
        return suffix;
    }

    /**
     * Callback shapes for the generic helpers: Consumer maps one value to another, Consumer1
     * receives a value, Consumer0 takes none, and Predicate tests a value.
     */
    public interface Consumer<T, E> {
        E apply(T t);
    }

    public interface Consumer0 {
        void apply();
    }

    public interface Consumer1<T> {
        void apply(T t);
    }

    public interface Predicate<T> {
        boolean apply(T t);
    }

    /**
     * Wraps an id with an additional photo count.
     **/
    public static class ExpandFilterWrapper {
        /**
         * The constructor replaces both defaults; the id is held as a plain Object so any key type
         * can travel with its photo count.
         */
        private int photoCount = 0;
        private Object id = "";

        public ExpandFilterWrapper(int photoCount, Object id) {
            this.photoCount = photoCount;
            this.id = id;
        }

        public int getPhotoCount() {
            return photoCount;
        }

        public Object getId() {
            return id;
        }
    }
}
