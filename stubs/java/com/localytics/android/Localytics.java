/*
 * Stand-in for the Localytics analytics client (com.localytics.android), which no registry here
 * serves. It sends nothing: it keeps and logs what the app gives it. Only the members the app
 * calls are here.
 */
package com.localytics.android;

import android.util.Log;

public class Localytics {
    private static final String TAG = "Localytics";
    private static String pushSenderId;
    private static String pushRegistrationId;

    public static void registerPush(String senderId) {
        pushSenderId = senderId;
        Log.i(TAG, "registerPush " + senderId);
    }

    public static void setPushRegistrationId(String registrationId) {
        pushRegistrationId = registrationId;
        Log.i(TAG, "setPushRegistrationId " + registrationId);
    }
}
