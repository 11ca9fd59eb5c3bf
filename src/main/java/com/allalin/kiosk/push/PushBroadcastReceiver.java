/*
 * Handles an incoming push broadcast: when the intent's extras hold an "alert" string, it posts a
 * notification that reopens KioskActivity in a fresh task. The broadcast result code is set to OK
 * whether or not a notification was shown.
 */
package com.allalin.kiosk.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.allalin.singleissuelibrary.extra.TMLog;

public class PushBroadcastReceiver extends BroadcastReceiver {
    static final String TAG = PushBroadcastReceiver.class.getCanonicalName();
    /**
     * Both fields are replaced on every notification, so they hold only the most recent builder
     * and manager.
     */
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;
    Context ctx;

    @Override
    public void onReceive(Context context, Intent intent){
        TMLog.i(getClass(), "onReceive message " );
        // A missing "alert" extra yields null, and in that case no notification is posted.
        String alert = intent.getExtras().getString("alert");
        if (alert != null)
            showNotification(context, alert);
        setResultCode(Activity.RESULT_OK);
    }

    private void showNotification(Context context, String message) {
        Intent notificationIntent = new Intent(context, KioskActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TASK removes
        // any existing activities in that task, so KioskActivity becomes its root.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 0 and flags 0 mean the same PendingIntent is returned for every
        // notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        mBuilder = new NotificationCompat.Builder(context);
        mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.app_icon);
        mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        // An empty alert still produces a notification, showing only the app name as its title.
        if (!TextUtils.isEmpty(message)) {
            mBuilder.setContentText(message);
        }
        mBuilder.setSubText("");
        // The fixed id 0 makes each new alert replace the previous notification instead of
        // stacking.
        mNotificationManager.notify(0, mBuilder.build());
    }
}
