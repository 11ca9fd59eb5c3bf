/*
 * Entry activity that decides how to open the publication. checkIfDownloadIsNeeded returns a
 * status, and onCreate then launches a combined build found in the assets, or the already unzipped
 * publication, or shows the copy layout. When unzipping is needed, createUnzipTask stores a task
 * in ReaderApplication.initTask. When that task runs, it unzips the newest valid OBB file. Once
 * the unzip is done, the copy status is marked finished, a "<version>.version" marker is written
 * and the single issue is launched. The copy status kept in the global preferences stops a second
 * unzip from starting while one is marked busy.
 */
package com.allalin.singleissuelibrary;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;

import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.tasks.UnzipTask;
import com.allalin.singleissuelibrary.topbar.BookmarkHandler;
import com.allalin.singleissuelibrary.util.VersionUtil;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class LandingActivity extends Activity {
	private UnzipTask unzipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Error reporting with Sentry is set up only when no debugger is attached or awaited.
		if (!Debug.isDebuggerConnected() && !Debug.waitingForDebugger()) {
			String dsn = "https" + "://" + "YOUR_SENTRY_KEY" + "@" + "sentry.io"
					+ "/" + "YOUR_SENTRY_PROJECT_ID";
			Sentry.init(dsn, new AndroidSentryClientFactory(this));
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				// Attaches the publisher version and package name to every report sent afterwards.
				Sentry.getContext().addExtra("twixlVersion", VersionUtil.getTwixlPublisherVersion());
				Sentry.getContext().addExtra("applicationId", info.packageName);
			} catch (PackageManager.NameNotFoundException nameNotFoundException) {
				TMLog.e(getClass(), nameNotFoundException);
			}
		}

		TMLog.ed(getClass(), "onCreate");

		ReaderApplication.setWidthHeight(this);

		PublicationStatus state = checkIfDownloadIsNeeded();
		TMLog.i(this.getClass(), "Publication status: " + state);

		if (state == PublicationStatus.doLoad) {
			ActivityLauncher.launchSingleIssue(this);
		} else if (state == PublicationStatus.doLoadCombinedBuild) {
			ActivityLauncher.launchMagazineIssue(this);
		} else {
			// Reached for doUnzip, obbNotFound and doNothing; doNothing creates the task below,
			// but the existing finish file keeps it from running.
			showCopyLayout();
			if (state == PublicationStatus.obbNotFound) {
				ActivityLauncher.launchError(this,
						"Please restart your device and relaunch the app."
				);
			} else {
				BookmarkHandler.update_found = true;
				createUnzipTask();
				File finishFile = FileLocator.getPathForUrl("finishfile", this, 0, 0, 0, false);
				// createUnzipTask has just replaced initTask with a new task, which is still
				// pending here. It is run only if it is not already running and the finish file
				// does not exist.
				if (ReaderApplication.initTask != null &&
						ReaderApplication.initTask.getStatus() != AsyncTask.Status.RUNNING &&
						!finishFile.exists())
					ReaderApplication.initTask.execute(this);
			}
		}
	}

	private void showCopyLayout() {
		TMLog.ed(getClass(), "showCopyLayout");
		setContentView(R.layout.landinglayout);
	}

	enum PublicationStatus {
		doUnzip, obbNotFound, doLoad, doNothing, doLoadCombinedBuild
	}

	private PublicationStatus checkIfDownloadIsNeeded() {
		TMLog.ed(getClass(), "checkIfDownloadIsNeeded");

		boolean isCombined = false;
		try {
			// An asset entry named "magazine", in any letter case, marks a combined build, and
			// this check takes priority over every OBB check.
			for (String file : getResources().getAssets().list("")) {
				if (file.equalsIgnoreCase("magazine")) {
					isCombined = true;
				}
			}
		} catch (IOException exception) {
			TMLog.e(getClass(), exception);
		}

		if (isCombined) {
			TMLog.i(this.getClass(), "Found magazine folder in assets, loading test/amazon build");
			return PublicationStatus.doLoadCombinedBuild;
		}

		TMLog.i(this.getClass(), "No magazine in assets folder, checking OBB files");
		String filename = getObbFilenameByList();
		File obbfile = new File(FileLocator.getObbDir(this), filename);
		File finishFile = FileLocator.getPathForUrl("finishfile", this, 0, 0, 0, false);
		TMLog.i(this.getClass(), "Checking for finish file: " + finishFile);
		// The finish file ends the decision before publication files or OBB versions are examined.
		if (finishFile != null && finishFile.exists()) {
			TMLog.i(this.getClass(), "Found finish file, returning doNothing");
			return PublicationStatus.doNothing;
		}

		if (publicationNotFound()) {
			// With no valid OBB, filename is "", and new File(dir, "") points to the OBB directory
			// itself, which may exist. The empty-name check keeps that case from counting as a
			// found file.
			if (obbfile.exists() && !filename.equalsIgnoreCase("")) {
				TMLog.i(this.getClass(), "Unzip OBB file");
				return PublicationStatus.doUnzip;
			} else {
				TMLog.i(this.getClass(), "OBB file not found");
				return PublicationStatus.obbNotFound;
			}
		} else if (updatedObbFile(filename)) {
			TMLog.i(this.getClass(), "Unzip updated OBB file");
			return PublicationStatus.doUnzip;
		}

		TMLog.i(this.getClass(), "Load the publication");
		return PublicationStatus.doLoad;
	}

	private boolean publicationNotFound() {
		TMLog.ed(getClass(), "publicationNotFound");

		List<File> publicationFiles = new ArrayList<File>();
		// The publication counts as present if any one of the listed XML files exists.
		for (String xml : Constants.publicationXmls) {
			publicationFiles.add(FileLocator.getPathForUrl(xml, this, 0, 0, 0, false));
		}
		for (File publicationFile : publicationFiles) {
			if (publicationFile != null && publicationFile.exists())
				return false;
		}
		return true;
	}

	private boolean updatedObbFile(String obbfile) {
		TMLog.ed(getClass(), "updatedObbFile");

		String[] fn = obbfile.split("\\.");
		if (obbfile.equals("") || fn.length < 2)
			return false;
		// Example: "main.7.<package>.obb" splits to fn[1] = "7"; if the marker file is
		// "6.version", 7 > 6 and the OBB is unzipped. With no marker, -1 makes any OBB count as
		// newer.
		return Integer.parseInt(fn[1]) > getUnzippedVersion(false);
	}

	private void createUnzipTask() {
		TMLog.ed(getClass(), "createUnzipTask");

		// doInBackground only captures the activity; all of the unzip setup runs in onPostExecute
		// on the main thread.
		ReaderApplication.initTask = new AsyncTask<LandingActivity, Void, Void>() {
			LandingActivity activity;

			@Override
			protected Void doInBackground(LandingActivity... params) {
				activity = params[0];
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				String obbfilename = getObbFilenameByList();
				File obbdir = FileLocator.getObbDir(activity);
				File destdir = FileLocator.getRootPathForSaving(activity);
				unzipObbFile(obbfilename, obbdir, destdir, activity);
			}
		};
	}

	private void unzipObbFile(final String obbfilename, File obbdir, final File destdir,
							  final LandingActivity context) {
		TMLog.ed(getClass(), "unzipObbFile");

		unzipper = new UnzipTask(obbfilename, obbdir, destdir, context);
		unzipper.addObserver(new Observer() {

			// Runs when UnzipTask notifies its observers. It records the finished state, replaces
			// the version marker and opens the issue.
			public void update(Observable o, Object arg) {
				unzipper = null;

				SharedPreferences.Editor prefseditor = ReaderApplication.globalprefs.edit();
				prefseditor.putString(ReaderApplication.COPYSTATUS, ReaderApplication.CopyState.FINISHED.toString());
				// commit writes synchronously, so the FINISHED status is stored before the issue
				// is launched.
				prefseditor.commit();

				removeVersionsAndSaveLatest(obbfilename, destdir);
				ActivityLauncher.launchSingleIssue(context);
			}
		});

		SharedPreferences prefs = ReaderApplication.globalprefs;
		SharedPreferences.Editor prefseditor = prefs.edit();
		String copyStatus = prefs.getString(ReaderApplication.COPYSTATUS, "");

		// A BUSY status already stored prevents a second unzip from starting; otherwise the status
		// is committed as BUSY before unzipping begins.
		if (!copyStatus.equals(ReaderApplication.CopyState.BUSY.toString())) {
			prefseditor.putString(ReaderApplication.COPYSTATUS, ReaderApplication.CopyState.BUSY.toString());
			prefseditor.commit();
			unzipper.unzip();
		}
	}

	private void removeVersionsAndSaveLatest(String obbfilename, File destdir) {
		TMLog.ed(getClass(), "removeVersionsAndSaveLatest");

		// Called with removeOnly true, so it deletes every existing ".version" marker and ignores
		// the returned -1.
		getUnzippedVersion(true);
		String[] fn = obbfilename.split("\\.");

		// A valid OBB name splits into at least four parts, so fn[1] holds its version number, as
		// in "5.version".
		if (fn.length > 2) {
			File versionfile = new File(destdir, fn[1] + ".version");
			try {
				versionfile.createNewFile();
			} catch (IOException exception) {
				// the version marker is optional
			}
		}
	}

	public int getUnzippedVersion(boolean removeOnly) {
		TMLog.ed(getClass(), "getUnzippedVersion");

		File destdir = FileLocator.getPublicationpath(this);
		String[] files = destdir.list();
		// Returns the number from the first marker named like "12.version", which splits into two
		// parts. A name that is not a number gives -1 at once, and names with other part counts
		// are skipped.
		for (String file : files) {
			if (file.endsWith(".version"))
				if (removeOnly)
					new File(destdir, file).delete();
				else
					try {
						String[] fn = file.split("\\.");
						if (fn.length == 2)
							return Integer.parseInt(fn[0]);
					} catch (NumberFormatException exception) {
						return -1;
					}
		}
		return -1;
	}

	/*
	 * Generate OBB filename, by listing all OBB files, finding the latest one using simple math
	 */
	private String getObbFilenameByList() {
		// Example: "main.3.<package>.obb" and "main.5.<package>.obb" give maxVersion 5, so the
		// rebuilt name is "main.5.<package>.obb".
		TMLog.ed(getClass(), "getObbFilenameByList");

		String res = "";
		File obbDirectory = FileLocator.getObbDir(this);

		TMLog.i(this.getClass(), "OBB root folder: " + obbDirectory);

		if (!obbDirectory.exists()) {
			TMLog.i(this.getClass(), "OBB folder doesn't exist");
			return res;
		}

		TMLog.i(this.getClass(), "Listing OBB files in: " + obbDirectory);
		File[] files = obbDirectory.listFiles();

		if (files == null || files.length == 0) {
			TMLog.i(this.getClass(), "No OBB files were found in: " + obbDirectory);
			return res;
		}

		int maxVersion = -1;
		for (File obbFile : files) {
			TMLog.i(this.getClass(), "Checking OBB file: " + obbFile);

			String[] fn = obbFile.getName().split("\\.");
			if (isValidObbFile(fn)) {
				TMLog.i(this.getClass(), "OBB version: " + fn[1]);

				int currentVersion = Integer.parseInt(fn[1]);
				if (currentVersion > maxVersion) {
					maxVersion = currentVersion;
				}
			}
		}

		// maxVersion stays -1 when no file passes isValidObbFile, and the method then returns "".
		if (maxVersion != -1) {
			res = "main." + maxVersion + "." + getPackageName() + ".obb";
			TMLog.i(this.getClass(), "Found OBB file: " + res);
		}

		return res;
	}

	/*
	 * Check if current OBB file is supported (main.[integer].[bundleidentifier].obb)
	 */
	private boolean isValidObbFile(String[] fn) {
		TMLog.ed(getClass(), "isValidObbFile");

		if (fn.length < 4) {
			return false;
		}

		if (!fn[0].equals("main")) {
			return false;
		}

		if (!isInteger(fn[1])) {
			return false;
		}

		String bundleIdentifier = "";
		// Joins the parts between the version and the extension with dots. For
		// "main.5.com.ex.app.obb" that gives "com.ex.app", so a package name that contains dots
		// can still be matched.
		for (int i = 2; i < (fn.length - 1); i++) {
			bundleIdentifier += (i == fn.length - 2 ? fn[i] : (fn[i] + "."));
		}

		if (!getPackageName().equals(bundleIdentifier)) {
			return false;
		}

		if (!fn[fn.length - 1].equals("obb")) {
			return false;
		}

		return true;
	}

	public static boolean isInteger(String str) {
		try {
			Integer.parseInt(str);
			return true;
		}
		catch (NumberFormatException nfe) {
			return false;
		}
	}
}
