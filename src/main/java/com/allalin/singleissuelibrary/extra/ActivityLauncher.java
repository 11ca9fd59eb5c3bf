/*
 * Starts the reader screen or shows a blocking error. Both reader paths share launchReader, which
 * sets the assets flag and finishes the calling activity so Back skips it.
 */
package com.allalin.singleissuelibrary.extra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;

public class ActivityLauncher {

    /**
     * Opens the reader on the unpacked publication.
     */
    public static void launchSingleIssue(Activity activity) {
        launchReader(activity, false);
    }

    /**
     * Opens the reader on the publication bundled in assets/magazine.
     */
    public static void launchMagazineIssue(Activity activity) {
        launchReader(activity, true);
    }

    private static void launchReader(Activity activity, boolean fromAssets) {
        Intent intent = new Intent(activity, TwixlReaderAndroidActivity.class);
        // True makes the reader read from assets/magazine instead of the unpacked folder.
        intent.putExtra(TwixlReaderAndroidActivity.EXTRA_MAGAZINE, fromAssets);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void launchError(final Activity activity, String message) {
        // The dialog can't be cancelled by Back or an outside touch, so OK, which finishes the
        // activity, is the only way out.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
