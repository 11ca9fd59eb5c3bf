/*
 * Reads the app's first install time from the package manager.
 */
package com.allalin.kiosk.IAP.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.allalin.singleissuelibrary.extra.TMLog;

public class KioskUtil {

    /**
     * The package's first install time, in milliseconds since the epoch.
     */
    public static long getInstallDate(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException exception) {
            TMLog.e(KioskUtil.class, exception);
            // Zero stands for an unknown install time when the package info can't be found.
            return 0;
        }
    }
}
