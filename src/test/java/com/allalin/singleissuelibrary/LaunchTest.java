/*
 * Robolectric tests of app start-up: the launcher hands on to the landing screen, which unpacks
 * the newest OBB of this package into the publication folder and opens the reader, or shows an
 * error when there is none. OBB files are built as small zips in the classic OBB folder. The only
 * .version file left in the publication folder names the unpacked OBB's version, and a later
 * launch skips unpacking until a newer OBB appears.
 */
package com.allalin.singleissuelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the manifest's launcher activity and the LandingActivity that it hands on to. */
    static Activity launchApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity kiosk = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The launcher must finish itself right after handing on.
        assertTrue(kiosk.isFinishing());
        return start(nextStarted(kiosk));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        // The component's class name picks the activity class to build; setup runs it through
        // create, start and resume.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the activity starts another one, as background work finishes. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        // Polls up to 400 times with 25 ms sleeps, about ten seconds, giving the unzip thread time
        // to finish and post back.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(25);
        }
        throw new AssertionError("Nothing was started by " + activity);
    }

    private void writeObb(String name, String articleName) throws Exception {
        File obb = new File(FileLocator.getObbDir(app), name);
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // Three entries, the XML, a folder and an empty image file, which is why the copybar
            // ends at 3 of 3.
            zip.putNextEntry(new ZipEntry("publication.xml"));
            // The article name tells which OBB the reader ended up reading.
            zip.write(("<publication><article name='" + articleName + "'/></publication>").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("images/"));
            zip.putNextEntry(new ZipEntry("images/page.png"));
        }
    }

    /** Unpacks, shows the unpacked publication and gives the reader's first article name. */
    private String unpackAndRead(String marker) throws Exception {
        Activity landing = launchApp();
        ProgressBar copybar = (ProgressBar) landing.findViewById(R.id.copybar);
        Intent reader = nextStarted(landing);
        assertEquals(3, copybar.getMax());
        assertEquals(3, copybar.getProgress());
        File publication = FileLocator.getPublicationpath(app);
        assertTrue(new File(publication, "images/page.png").exists());
        // Exactly one .version file, named after the unpacked OBB's version number, must be left.
        assertArrayEquals(new String[] {marker}, publication.list((dir, name) -> name.endsWith(".version")));
        // The copy state recorded in the global preferences must read FINISHED after unpacking.
        assertEquals("FINISHED", ReaderApplication.globalprefs.getString(ReaderApplication.COPYSTATUS, ""));
        TwixlReaderAndroidActivity readerActivity = start(reader);
        return readerActivity.articles.get(0).getName();
    }

    @Test
    public void unpacksNewestObbThenRelaunchesAndUnpacksNewerOne() throws Exception {
        String packageName = app.getPackageName();
        writeObb("main.1." + packageName + ".obb", "one");
        writeObb("main.2." + packageName + ".obb", "two");
        // Version 2 must win: version 3 belongs to another package and x is not a number.
        writeObb("main.3.com.other.app.obb", "other");
        writeObb("main.x." + packageName + ".obb", "x");
        assertEquals("two", unpackAndRead("2.version"));
        // Start-up must also have set up Sentry.
        assertNotNull(Sentry.getStoredClient());

        Activity relaunched = launchApp();
        // The second launch finds the publication already unpacked, so no progress layout is shown
        // and it goes straight to the reader.
        assertNull(relaunched.findViewById(R.id.copybar));
        assertTrue(relaunched.isFinishing());
        assertEquals(TwixlReaderAndroidActivity.class.getName(), nextStarted(relaunched).getComponent().getClassName());

        writeObb("main.5." + packageName + ".obb", "five");
        assertEquals("five", unpackAndRead("5.version"));
    }

    @Test
    public void withoutObbShowsErrorWhoseOkClosesTheScreen() throws Exception {
        Activity landing = launchApp();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please restart your device and relaunch the app.", shadowOf(dialog).getMessage());
        // The error dialog leaves the landing screen open until OK is pressed.
        assertFalse(landing.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(landing.isFinishing());
    }
}
