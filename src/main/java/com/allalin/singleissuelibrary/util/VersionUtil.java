/*
 * Gives the fixed library version string that PlistProperties turns into a number.
 */
package com.allalin.singleissuelibrary.util;

public class VersionUtil {
    private static final String TWIXL_PUBLISHER_VERSION = "1.0.0";

    public static String getTwixlPublisherVersion() {
        return TWIXL_PUBLISHER_VERSION;
    }
}
