/*
 * Sends one GET request to the entitlements server's register_device action with the push token, a
 * device id, the install date and a flag, all fixed into the URL when the task is built. The reply
 * is logged with its status code; an I/O failure is logged with the URL instead.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.allalin.kiosk.entitlements.EntitlementsUtil;
import com.allalin.singleissuelibrary.extra.TMLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reports the push token of this device to the entitlements server.
 */
public class RegisterDeviceTask extends AsyncTask<Void, Void, Void> {
    private final String url;

    public RegisterDeviceTask(String token, String deviceUUID, long installDate, Context context, boolean flag) {
        url = EntitlementsUtil.urlForAction("register_device", "token", token, context)
                + "&device_uuid=" + Uri.encode(deviceUUID) + "&install_date=" + installDate + "&flag=" + flag;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The \\A delimiter makes the whole body one token; an empty body has no token, so an
            // empty string is logged.
            try (Scanner answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                TMLog.i(getClass(), "Device registered (" + connection.getResponseCode() + "): "
                        + (answer.hasNext() ? answer.next() : ""));
            }
        } catch (IOException exception) {
            TMLog.e(getClass(), "Could not register the device at " + url, exception);
        }
        return null;
    }
}
