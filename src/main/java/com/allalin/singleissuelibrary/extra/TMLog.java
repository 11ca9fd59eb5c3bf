package com.allalin.singleissuelibrary.extra;

import android.util.Log;

/**
 * Logs through android.util.Log with the calling class's name as the tag.
 */
public class TMLog {

    public static void i(Class<?> caller, String message) {
        Log.i(caller.getName(), message);
    }

    public static void e(Class<?> caller, String message) {
        Log.e(caller.getName(), message);
    }

    public static void e(Class<?> caller, String message, Throwable throwable) {
        Log.e(caller.getName(), message, throwable);
    }

    public static void e(Class<?> caller, Throwable throwable) {
        Log.e(caller.getName(), String.valueOf(throwable.getMessage()), throwable);
    }

    /**
     * Debug line on entering a method.
     */
    public static void ed(Class<?> caller, String method) {
        Log.d(caller.getName(), "enter " + method);
    }
}
