/*
 * Prefills the user's name and email from the device. When account permissions are granted,
 * fetchOwnerInfo reads the profile display name and then calls getPossibleEmails. That method
 * takes the first Google account name shaped like an email. Each value found is saved to
 * preferences and sets a static flag, and an analytics event is tracked when either flag is set.
 * Exceptions are reported and otherwise ignored.
 */
package com.brivora.shoto.lib.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import com.brivora.shoto.lib.analytics.AnalyticsLib;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class FetchUserDetailsFromDeviceUtil {

    public static void getPossibleEmails(Context context) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        List<String> possibleEmails = new LinkedList<>();

        // Only Google-type accounts are read; names that don't match Patterns.EMAIL_ADDRESS are
        // skipped.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (Account account : accounts) {
            LogUtil.controlledLog("ZEUS", "Got account : " + account.name);
            if (emailPattern.matcher(account.name).matches()) {
                possibleEmails.add(account.name);
            }
        }
        if (!possibleEmails.isEmpty()) {
            if (!TextUtils.isEmpty(possibleEmails.get(0))) {
                gotEmail = true;
                // Only the first matching account is used, e.g. of two matching accounts the first
                // listed wins.
                PreferencesUtil.updateEmail(possibleEmails.get(0));
            }
        }
        // When called from fetchOwnerInfo, gotName is already set by then, so a found name alone
        // still triggers the event.
        if (gotName || gotEmail) {
            AnalyticsLib.track("Gmail details autofilled");
        }
    }

    private static boolean gotEmail;
    private static boolean gotName;

    public static void fetchOwnerInfo(Context context) {
        try {
            if (PermissionUtil.isPermissionsGranted(context, PermissionUtil.getPermissionsAccount())) {
                String[] projection = new String[]{
                        ContactsContract.Profile.DISPLAY_NAME};
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = contentResolver
                        .query(ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
                try {
                // Only the first profile row is read, and only its display-name column.
                cursor.moveToFirst();

                String name = cursor.getString(0);
                if (!TextUtils.isEmpty(name)) {
                    gotName = true;
                    PreferencesUtil.updateName(name);
                }
                getPossibleEmails(context);
                } finally {
                    // Closed in finally so the cursor is released even if reading it or fetching
                    // emails throws.
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }
}
