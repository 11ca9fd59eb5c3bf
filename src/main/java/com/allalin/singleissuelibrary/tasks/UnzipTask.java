/*
 * Extracts every entry of the OBB zip into the destination folder on a new thread, advancing the
 * copybar by one per entry, directories included. When all entries are written it marks itself
 * changed and notifies observers on the UI thread. On an I/O error it only logs, so observers are
 * never told. Observers must be added before unzip, and the activity must have a copybar.
 */
package com.allalin.singleissuelibrary.tasks;

import android.widget.ProgressBar;

import com.allalin.singleissuelibrary.LandingActivity;
import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.extra.TMLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks the OBB (a zip file) into the publication folder off the UI thread, showing its progress
 * on the landing layout's copybar. Observers are notified on the UI thread once it is done.
 */
public class UnzipTask extends Observable {
    private final File obbfile;
    private final File destdir;
    private final LandingActivity activity;

    public UnzipTask(String obbfilename, File obbdir, File destdir, LandingActivity activity) {
        this.obbfile = new File(obbdir, obbfilename);
        this.destdir = destdir;
        this.activity = activity;
    }

    public void unzip() {
        final ProgressBar progress = activity.findViewById(R.id.copybar);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (ZipFile zip = new ZipFile(obbfile)) {
                    // The max counts all entries, so a zip with one file, one folder and one file
                    // inside it ends at 3 of 3.
                    progress.setMax(zip.size());
                    int done = 0;
                    for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                        ZipEntry entry = entries.nextElement();
                        // Entry names are joined to the destination as they stand, keeping the
                        // zip's folder layout.
                        File target = new File(destdir, entry.getName());
                        if (entry.isDirectory()) {
                            target.mkdirs();
                        } else {
                            // Creates parent folders too, for zips that list a file before, or
                            // without, its folder.
                            target.getParentFile().mkdirs();
                            copy(zip.getInputStream(entry), target);
                        }
                        progress.setProgress(++done);
                    }
                } catch (IOException exception) {
                    TMLog.e(UnzipTask.class, "Could not unzip " + obbfile, exception);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // setChanged is needed first; without it notifyObservers does nothing.
                        setChanged();
                        notifyObservers();
                    }
                });
            }
        }).start();
    }

    private static void copy(InputStream in, File target) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // Reading stops at end of stream; both streams, including the entry's, are closed by
            // try-with-resources even when a write fails.
            for (int read; (read = input.read(buffer)) > 0; )
                out.write(buffer, 0, read);
        }
    }
}
