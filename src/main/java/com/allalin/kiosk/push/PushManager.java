/*
 * Manages the device's GCM push token, which is cached in private SharedPreferences together with
 * the app versionCode and an expiry time. initPush reuses a cached token that is still valid;
 * otherwise a background task registers with GCM and stores the new token. Once a token exists, it
 * is sent to the server through RegisterDeviceTask and, when a Localytics key is set, to
 * Localytics. The static gcm and mDeviceUUID fields are shared between initPush and that
 * background task.
 */
package com.allalin.kiosk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.localytics.android.Localytics;
import com.allalin.kiosk.IAP.tasks.RegisterDeviceTask;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;

import java.io.IOException;

public class PushManager {
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "onServerExpirationTimeMs";
    /**
     * Seven days in milliseconds: 604,800,000, which still fits in an int, so the int arithmetic
     * does not overflow.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    private static GoogleCloudMessaging gcm;
    /**
     * Set by initPush and read later by the background task's onPostExecute when it registers the
     * device.
     */
    public static String mDeviceUUID;

    public static void initPush(final Context context, String deviceUUID) {
        // Without an app key, push setup stops here: no token is loaded, no registration happens,
        // and nothing is reported to Localytics.
        if(PlistProperties.getAppKey() == null || PlistProperties.getAppKey().equalsIgnoreCase("")){
            TMLog.e(PushManager.class, "No app key was found, don't enable push.");
            return;
        }
        PushManager.mDeviceUUID = deviceUUID;
        // The stored token, or "" when it is missing, stale or expired, becomes the current push
        // token.
        PlistProperties.setPushToken(getRegistrationId(context));
        if (PlistProperties.getPushToken().length() == 0) {
            // The background task reports the device itself once registration ends, so the check
            // below only handles a token already cached.
            registerBackground(context);
        }
        gcm = GoogleCloudMessaging.getInstance(context);

        if (!PlistProperties.getPushToken().equals("")) {
            new RegisterDeviceTask(PlistProperties.getPushToken(), deviceUUID, KioskUtil.getInstallDate(context), context, false).execute();
        }
        if (!PlistProperties.getLocalyticsKey().isEmpty()) {
            Localytics.registerPush(PlistProperties.getProjectId());
            Localytics.setPushRegistrationId(getRegistrationId(context));
        }
    }

    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            return "";
        }

        // The MIN_VALUE default never equals a real versionCode, so a token saved without a
        // version is treated as stale.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // Example: a token saved at versionCode 12 is rejected after an update to 13, which
        // triggers a new registration.
        if (registeredVersion != currentVersion) {
            return "";
        } else if (isRegistrationExpired(context)) {
            return "";
        }
        return registrationId;
    }

    private static void registerBackground(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    // Only register when a project id is configured
                    if (!PlistProperties.getProjectId().isEmpty()) {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(context);
                        }
                        PlistProperties
                                .setPushToken(gcm.register(PlistProperties.getProjectId()));
                        // The token is written to preferences only after GCM returns it; an
                        // IOException leaves the preferences unchanged.
                        setRegistrationId(context, PlistProperties.getPushToken());
                    }
                } catch (IOException ex) {
                    TMLog.e(this.getClass(), "Failed to register for push notifications",
                            ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (!PlistProperties.getPushToken().equals("")) {
                    new RegisterDeviceTask(PlistProperties.getPushToken(), mDeviceUUID, KioskUtil.getInstallDate(context), context, false).execute();
                }
                if (!PlistProperties.getLocalyticsKey().isEmpty()) {
                    Localytics.registerPush(PlistProperties.getProjectId());
                    Localytics.setPushRegistrationId(getRegistrationId(context));
                }
            }
        }.execute();
    }

    private static void setRegistrationId(Context context, String regId) {
        TMLog.i(PushManager.class, "Saving Push token");
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // Expiry is set seven days from the moment of saving; after that getRegistrationId returns
        // "" and forces a new registration.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        // apply writes asynchronously; the in-memory preferences show the new values at once.
        editor.apply();
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static boolean isRegistrationExpired(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // A missing expiry reads as -1, which the current time always exceeds, so the registration
        // counts as expired.
        long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        return System.currentTimeMillis() > expirationTime;
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        // Preferences file named after this class, so all three stored values share one file.
        return context.getSharedPreferences(PushManager.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
