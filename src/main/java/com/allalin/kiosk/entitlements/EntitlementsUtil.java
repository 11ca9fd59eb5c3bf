/*
 * Builds the request URL for an entitlements server action from the configured base URL. With URL
 * style "path" the action is appended as a path segment; with any other style it becomes a "do"
 * query parameter. An optional key/value pair follows, then a fixed set of device and app query
 * parameters, each joined with "?" or "&" depending on whether a query string has started.
 */
package com.allalin.kiosk.entitlements;

import android.content.Context;

import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.util.DeviceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class EntitlementsUtil {

    /**
     * Passes empty key and value, so the optional key/value pair is skipped and only the action
     * and the fixed parameters are added.
     */
    public static String urlForAction(String action, Context c) {
        return urlForAction(action, "", "", c);
    }

    public static String urlForAction(String action, String keyName, String keyValue, Context c) {
        String url = PlistProperties.getEntitlementsUrl();
        // Path style example: base "api" with action "login" becomes "api/login"; the action is
        // not URL-encoded in this branch.
        if (PlistProperties.getEntitlementsUrlStyle().equals("path")) {
            if (!url.endsWith("/"))
                url += "/";
            url += action;
        } else { // request param style
            // A base that already carries a query, such as "api?x=1", gets "&do=login"; a plain
            // "api" gets "?do=login".
            url += (url.contains("?")) ? "&" : "?";
            url += "do=";
            url += urlencode(action);
        }

        // Both key and value must be non-empty; if either is "", no pair is added.
        if (!keyName.equalsIgnoreCase("") && !keyValue.equalsIgnoreCase("")) {
            url += (url.contains("?")) ? "&" : "?";
            url += urlencode(keyName) + "=" + urlencode(keyValue);
        }
        // always add the device uuid
        url += (url.contains("?")) ? "&" : "?";
        url += urlencode("uuid") + "=" + urlencode(DeviceUtil.getUUID(c));
        // From here the URL always contains "?", so every later separator evaluates to "&".
        url += (url.contains("?")) ? "&" : "?";
        url += urlencode("device_model") + "=" + urlencode(DeviceUtil.getDeviceModel());
        url += (url.contains("?")) ? "&" : "?";
        // always add the color
        url += urlencode("color") + "=" + urlencode(PlistProperties.getNavigationBarBackgroundColor());
        url += (url.contains("?")) ? "&" : "?";
        // always add the app id
        url += urlencode("app_id") + "=" + urlencode(c.getApplicationContext().getPackageName());
        url += (url.contains("?")) ? "&" : "?";
        url += urlencode("app_version") + "=" + urlencode(PlistProperties.getAppVersion());
        url += (url.contains("?")) ? "&" : "?";
        // The version is an integer, so its digits are appended without encoding.
        url += urlencode("twixl_version") + "=" + Integer.toString(PlistProperties.twixlVersionAsInt());
        url += (url.contains("?")) ? "&" : "?";
        url += urlencode("language") + "=" + urlencode(Locale.getDefault().getLanguage());
        url += (url.contains("?")) ? "&" : "?";
        // Timestamp in whole seconds since the epoch; the integer division drops the milliseconds.
        url += urlencode("ts") + "=" + System.currentTimeMillis() / 1000;
        url += (url.contains("?")) ? "&" : "?";
        url += urlencode("platform") + "=" + urlencode("android");

        return url;
    }

    private static String urlencode(String str) {
        try {
            // Every Java platform must support UTF-8, so the empty-string fallback below is not
            // reached in practice.
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
