/*
 * Gives a per-install random id that stays the same across calls, and the device model name.
 */
package com.allalin.singleissuelibrary.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class DeviceUtil {
    private static final String UUID_KEY = "device_uuid";

    /**
     * A random id made on first use and kept in the app's preferences.
     */
    public static String getUUID(Context context) {
        // Stored in its own preferences file named after this class, so clearing app data makes a
        // new id.
        SharedPreferences prefs = context.getSharedPreferences(DeviceUtil.class.getSimpleName(), Context.MODE_PRIVATE);
        String uuid = prefs.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(UUID_KEY, uuid).apply();
        }
        return uuid;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
