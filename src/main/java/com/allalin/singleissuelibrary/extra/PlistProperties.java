/*
 * Parses assets/settings.plist at application start into the static values map, pairing each key
 * element with the string element that follows; other value types are skipped. The named getters
 * read from that map and turn an absent setting into an empty string. The push token is held in
 * memory here as well.
 */
package com.allalin.singleissuelibrary.extra;

import android.content.Context;
import android.util.Xml;

import com.allalin.singleissuelibrary.util.VersionUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings: the key/string pairs of the plist dict in assets/settings.plist.
 */
public class PlistProperties {
    public static final String SETTINGS_FILE = "settings.plist";
    /**
     * Public and mutable, so tests can put settings straight in; a later load adds to or
     * overwrites entries and does not clear them.
     */
    public static final Map<String, String> values = new HashMap<String, String>();
    private static String pushToken = "";

    public static void load(Context context) {
        try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                if (parser.getName().equals("key"))
                    key = parser.nextText();
                else if (parser.getName().equals("string") && key != null)
                    values.put(key, parser.nextText());
            }
        } catch (IOException | XmlPullParserException exception) {
            TMLog.e(PlistProperties.class, "Could not read " + SETTINGS_FILE, exception);
        }
    }

    private static String get(String key) {
        String value = values.get(key);
        // Absent keys give an empty string, never null.
        return value == null ? "" : value;
    }

    public static String getEntitlementsUrl() {
        return get("EntitlementsURL");
    }

    public static String getEntitlementsUrlStyle() {
        return get("EntitlementsURLStyle");
    }

    public static String getNavigationBarBackgroundColor() {
        return get("NavigationBarBackgroundColor");
    }

    public static String getAppVersion() {
        return get("AppVersion");
    }

    public static String getAppKey() {
        return get("AppKey");
    }

    public static String getLocalyticsKey() {
        return get("LocalyticsKey");
    }

    public static String getProjectId() {
        return get("ProjectId");
    }

    /**
     * The digits of the library's version read as one number: "1.2.0" gives 120.
     */
    public static int twixlVersionAsInt() {
        // Non-digits are dropped, so "1.0.0" gives 100; a version with no digits would throw
        // NumberFormatException.
        return Integer.parseInt(VersionUtil.getTwixlPublisherVersion().replaceAll("\\D", ""));
    }

    public static String getPushToken() {
        return pushToken;
    }

    public static void setPushToken(String token) {
        pushToken = token;
    }
}
