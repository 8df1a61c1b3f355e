package com.brivora.shoto.lib.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.PermissionsAlertActionCallback;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.Util;

/**
 * Static helpers that check and request runtime permissions and show a settings dialog when a
 * rationale is due. One static callback is shared by every dialog.
 */
public class PermissionUtil {
    /**
     * Each request code is a distinct single bit. showInfoSnackbar matches codes by equality, so
     * each code maps to exactly one request.
     */
    public static final int REQUEST_CONTACT = 0x02;
    public static final int REQUEST_LOCATION = 0x04;
    public static final int REQUEST_STORAGE = 0x08;
    public static final int REQUEST_PHONE = 0x10;
    public static final int REQUEST_ACCOUNTS = 0x20;
    public static final int REQUEST_ALL = 0x40;
    public static final int REQUEST_CAMERA = 0x80;

    private static final String[] PERMISSIONS_CONTACT = {Manifest.permission.READ_CONTACTS};
    private static final String[] PERMISSIONS_SMS = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE};
    private static final String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] PERMISSIONS_ACCOUNT = {Manifest.permission.GET_ACCOUNTS};
    private static final String[] PERMISSIONS_PHONE = {Manifest.permission.READ_PHONE_STATE};
    private static final String[] PERMISSIONS_ALL = {Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA};

    /**
     * The last callback set receives the button presses of every dialog shown after it, until it
     * is replaced. When it is null, presses notify nobody.
     */
    private static PermissionsAlertActionCallback callback;

    /**
     * The getters return the shared array itself, not a copy. Writing into it changes every later
     * request that uses it.
     */
    public static String[] getPermissionsContact() {
        return PERMISSIONS_CONTACT;
    }

    public static String[] getPermissionsSms() {
        return PERMISSIONS_SMS;
    }

    public static String[] getPermissionsLocation() {
        return PERMISSIONS_LOCATION;
    }

    public static String[] getPermissionsStorage() {
        return PERMISSIONS_STORAGE;
    }

    public static String[] getPermissionsAccount() {
        return PERMISSIONS_ACCOUNT;
    }

    public static String[] getPermissionsPhone() {
        return PERMISSIONS_PHONE;
    }

    public static String[] getPermissionsAll() {
        return PERMISSIONS_ALL;
    }

    public static String[] getPermissionsCamera() {
        return PERMISSIONS_CAMERA;
    }

    /**
     * Check if a set of permissions is granted.
     * <p>
     * Returns true if all {@link PackageManager#PERMISSION_GRANTED} are in the result or false if any item have {@link PackageManager#PERMISSION_DENIED}.
     *
     * @param grantResults a set of permission results.
     * @return true if all permissions are granted, false otherwise.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty array counts as not granted. The system delivers one when the request is
        // interrupted, and a vacuous true would read as a grant.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks all given permissions have been granted.
     *
     * @param context
     * @param permissions a {@link String} array of permissions to check.
     * @return true if all permissions have been granted, false if at least one permission is denied.
     */
    public static boolean isPermissionsGranted(Context context, String[] permissions) {
        // For each permission check if the permission is granted (true) or denied (false).
        if (permissions != null && permissions.length != 0) {
            for (String permission : permissions) {
                if (!isPermissionGranted(context, permission)) {
                    return false;
                }
            }
        } else {
            // A null or empty list yields false rather than a vacuous true.
            return false;
        }
        return true;
    }

    /**
     * Checks a permission has been granted.
     *
     * @param permission the permission string.
     * @return true if the permission has been granted, false if the permission is denied.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        // The argument is replaced by the application context, so the passed context is ignored
        // and may be null.
        context = CustomApplication.getContext();

        // Both checks must report granted for the permission to count.
        return PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Requests the contacts permissions. When a rationale has to be shown, a dialog
     * pointing to the app settings is shown instead of the system request.
     */
    public static void requestContactsPermissions(Activity activity, int requestCode) {
        requestPermission(activity, requestCode, PERMISSIONS_CONTACT);
    }

    public static void requestPhonePermissions(Activity activity, int requestCode) {
        requestPermission(activity, requestCode, PERMISSIONS_PHONE);
    }

    public static void requestSMSPermissions(Activity activity, int requestCode) {
        requestPermission(activity, requestCode, PERMISSIONS_SMS);
    }

    public static void requestAccountsPermissions(Activity activity, int requestCode) {
        requestPermission(activity, requestCode, PERMISSIONS_ACCOUNT);
    }

    public static void requestLocationPermissions(Activity activity, int requestCode) {
        requestPermission(activity, requestCode, PERMISSIONS_LOCATION);
    }

    public static void requestStoragePermissions(Activity activity, int requestCode) {
        requestPermission(activity, requestCode, PERMISSIONS_STORAGE);
    }

    public static void requestAllPermissions(Activity activity, int requestCode) {
        requestPermission(activity, requestCode, PERMISSIONS_ALL);
    }

    public static void requestCameraPermissions(Activity activity, int requestCode) {
        requestPermission(activity, requestCode, PERMISSIONS_CAMERA);
    }

    public static void setCallback(PermissionsAlertActionCallback callback) {
        PermissionUtil.callback = callback;
    }

    /**
     * The system request runs directly only when no rationale is due. Otherwise the rationale
     * dialog has already been shown, and only a camera, phone, SMS or accounts set is requested anyway. In that branch the
     * array must not be empty.
     */
    public static void requestPermission(Activity activity, int requestCode, String[] permissions) {
        if (!shouldShowRequestPermissionRationale(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {
            // Only the first entry is compared, so a permission without a rationale dialog
            // (camera, phone, SMS, accounts) must come first in the array to be re-requested here.
            if (permissions[0].equals(Manifest.permission.CAMERA)
                    || permissions[0].equals(Manifest.permission.READ_PHONE_STATE)
                    || permissions[0].equals(Manifest.permission.RECEIVE_SMS)
                    || permissions[0].equals(Manifest.permission.GET_ACCOUNTS)) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }
    }

    /**
     * This call has a side effect: when it returns true it has already shown the dialog. The scan
     * stops at the first permission that needs a rationale, and that permission picks the message.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        String permission = null;
        boolean shouldShow = false;

        for(String per : permissions){
            permission = per;
            shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, per);
            if(shouldShow) break; //Show a dialog with rationale if at least one permission need an explanation
        }

        if (shouldShow) {
            showRequestPermissionRationale(activity, permission);
        }

        return shouldShow;
    }

    public static void showRequestPermissionRationale(Context context,String permission) {

        // Permissions not listed below (camera, SMS, phone, accounts) leave -1, so no dialog
        // appears for them. The string switch requires a non-null permission.
        int caseValue = -1;

        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
                caseValue = 0;
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                caseValue = 3;
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                caseValue = 1;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                caseValue = 2;
                break;
        }

        switch (caseValue) {
            case 0:
                showPermissionsAlertDialog(context,Util.getString(R.string.permission_contact_denied_message));
                break;
            case 1:
            case 2:
                showPermissionsAlertDialog(context,Util.getString(R.string.permission_storage_denied_message));
                break;
            case 3:
                showPermissionsAlertDialog(context,Util.getString(R.string.permission_location_denied_message));
                break;

        }
    }

    /**
     * setCancelable(false) means back presses and outside taps don't dismiss the dialog. The
     * context must be able to host a dialog.
     */
    public static void showPermissionsAlertDialog(final Context context, String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(Util.getString(R.string.shoto));
        alertDialogBuilder.setIcon(R.drawable.launcher);

        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(Util.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // App settings open first. The callback runs after the dialog is
                        // cancelled.
                        openAppSettings(context);
                        dialog.cancel();
                        if (callback != null) {
                            callback.onPositiveAction();
                        }
                    }
                }).setNegativeButton(Util.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (callback != null) {
                    callback.onNegativeAction();
                }

            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        // A context that is not an Activity can start an activity only with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Tapping the action reacts only to the storage, contact and location codes. Any other code
     * does nothing.
     */
    public static void showInfoSnackbar(final Activity activity, View view, int message, final int requestCode) {

        Util.showInfoSnackbar(view, message, R.string.request, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requestCode == REQUEST_STORAGE) {
                    PermissionUtil.requestStoragePermissions(activity, requestCode);

                } else if (requestCode == REQUEST_CONTACT) {
                    PermissionUtil.requestContactsPermissions(activity, requestCode);

                } else if (requestCode == REQUEST_LOCATION) {
                    PermissionUtil.requestLocationPermissions(activity, requestCode);
                }
            }
        });
    }
}
