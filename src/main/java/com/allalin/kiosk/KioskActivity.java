/*
 * Launcher screen that starts push registration with the stored device id, opens LandingActivity
 * and finishes itself so Back does not return to it.
 */
package com.allalin.kiosk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.allalin.kiosk.push.PushManager;
import com.allalin.singleissuelibrary.LandingActivity;
import com.allalin.singleissuelibrary.util.DeviceUtil;

/**
 * The launcher: starts push, then hands on to LandingActivity.
 */
public class KioskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushManager.initPush(this, DeviceUtil.getUUID(this));
        startActivity(new Intent(this, LandingActivity.class));
        finish();
    }
}
