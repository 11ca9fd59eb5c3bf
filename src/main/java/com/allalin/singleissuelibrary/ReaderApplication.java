/*
 * Holds process-wide state: on start it opens the shared preferences and loads the plist settings,
 * so both are ready before any activity runs; setWidthHeight caches the screen size.
 */
package com.allalin.singleissuelibrary;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.allalin.singleissuelibrary.extra.PlistProperties;

public class ReaderApplication extends Application {
    public static final String COPYSTATUS = "copystatus";
    public static SharedPreferences globalprefs;
    public static AsyncTask<LandingActivity, Void, Void> initTask;
    /**
     * Set by setWidthHeight; both are zero until an activity calls it.
     */
    static int width;
    static int height;

    public enum CopyState {
        BUSY, FINISHED
    }

    @Override
    public void onCreate() {
        super.onCreate();
        globalprefs = getSharedPreferences("globalprefs", MODE_PRIVATE);
        PlistProperties.load(this);
    }

    public static void setWidthHeight(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }
}
