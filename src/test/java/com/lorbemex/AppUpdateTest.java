/*
 * Robolectric tests of the update flow. AppUpdateChecker asks the VendorServer stub on port 8443,
 * enqueues the APK with DownloadManager and records the download id, server version and file name
 * in AppUpdatePrefs. A download-complete broadcast then posts a "ready" notification or clears the
 * record, and MainActivity at start opens the installer or reports being up to date. Each test
 * gets a fresh Downloads root and a cleared FileProvider cache, and has one unrelated download
 * already queued; any server a test started is stopped after it.
 */
package com.lorbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.lorbemex.stubs.VendorServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The tests need this to be above BuildConfig.VERSION_NAME so that the stub answers
     * needs_update true.
     */
    private static final String NEWER = "6.5.0";
    /**
     * The file name expected for NEWER, checked in the prefs, the download destination and the
     * installer's content URI.
     */
    private static final String APK = "LorbeMex-Vendor-6.5.0.apk";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppUpdatePrefs.prefs(app);
    private final DownloadManager downloadManager = app.getSystemService(DownloadManager.class);
    /**
     * Its request count includes otherDownload, so every count below is one more than the app's
     * own requests.
     */
    private final ShadowDownloadManager downloads = shadowOf(downloadManager);
    /**
     * Lets the tests check that the completion receiver ignores downloads whose id is not the one
     * stored in the prefs.
     */
    private long otherDownload;
    private File downloadsDir;
    private HttpsServer server;

    @Before
    public void deviceSetUp() throws Exception {
        // On a device the public Downloads folder lies below the external storage root; FileProvider
        // keeps the roots of the first test that asks, so each test starts it afresh.
        downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloadsDir.getParentFile().toPath());
        // get(null) works because sCache is a static field; clearing it makes FileProvider rebuild
        // its roots from the storage root set above.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Robolectric numbers downloads from 0, a device from 1: another app's download takes 0.
        otherDownload = downloadManager.enqueue(new DownloadManager.Request(Uri.parse("https://localhost/other.zip")));
    }

    @After
    public void stopServer() {
        // The server is null in tests that never start one; stop(0) frees port 8443 at once for
        // the next test.
        if (server != null) server.stop(0);
    }

    @Test
    public void checkEnqueuesTheNewerApkOnce() throws Exception {
        // With minimum and apk null, the stub reports force_update false and would answer the APK
        // path with 404. The shadow DownloadManager only records requests, so that answer is never
        // fetched.
        server = VendorServer.start(8443, NEWER, null, null);

        assertTrue(AppUpdateChecker.checkAndEnqueueDownload(app));
        // The second check still returns true but must not enqueue again: the count of 2 is
        // otherDownload plus one app request.
        assertTrue(AppUpdateChecker.checkAndEnqueueDownload(app));

        assertEquals(2, downloads.getRequestCount());
        long id = prefs.getLong(AppUpdatePrefs.KEY_DOWNLOAD_ID, -1L);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(id));
        // The download is taken from the stub's /mobile-app/android path on the same host and
        // port.
        assertEquals("https://localhost:8443/mobile-app/android", request.getUri().toString());
        assertEquals(new File(downloadsDir, APK).getPath(), request.getDestination().getPath());
        assertEquals(NEWER, prefs.getString(AppUpdatePrefs.KEY_SERVER_VERSION, null));
        assertEquals(APK, prefs.getString(AppUpdatePrefs.KEY_APK_FILENAME, null));
    }

    @Test
    public void checkWithoutUpdateOrServerEnqueuesNothing() throws Exception {
        // No server is listening yet, so the failed connection has to end in false rather than an
        // exception.
        assertFalse(AppUpdateChecker.checkAndEnqueueDownload(app));
        // A server reporting the installed version gives needs_update false.
        server = VendorServer.start(8443, BuildConfig.VERSION_NAME, null, null);
        assertFalse(AppUpdateChecker.checkAndEnqueueDownload(app));
        // Only otherDownload remains queued.
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void workerRunsTheCheck() throws Exception {
        server = VendorServer.start(8443, NEWER, null, null);
        // The Runnable::run executor runs work on the calling thread; doWork is then called
        // directly.
        AppUpdateWorker worker = TestWorkerBuilder.from(app, AppUpdateWorker.class, Runnable::run).build();

        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertEquals(2, downloads.getRequestCount());
    }

    @Test
    public void finishedDownloadNotifiesThatTheInstallerIsReady() throws Exception {
        long id = downloadPending(DownloadManager.STATUS_SUCCESSFUL);

        // This id differs from the stored one, so the broadcast must post nothing.
        broadcastDownloadComplete(otherDownload);
        assertEquals(0, notifications().size());
        broadcastDownloadComplete(id);

        // This is the ready notification's id, distinct from the 18002 used for "You're up to
        // date".
        Notification ready = notifications().getNotification(18001);
        assertEquals("LorbeMex Vendor 6.5.0 is ready", ready.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must launch the installer intent that the content intent wraps.
        assertInstallerIntent(shadowOf(ready.contentIntent).getSavedIntent());
    }

    @Test
    public void failedDownloadClearsThePendingUpdate() throws Exception {
        // The APK file is still written, but the failed status must win: the version record goes
        // and no notification is posted.
        long id = downloadPending(DownloadManager.STATUS_FAILED);
        broadcastDownloadComplete(id);

        assertFalse(prefs.contains(AppUpdatePrefs.KEY_SERVER_VERSION));
        assertEquals(0, notifications().size());
    }

    @Test
    public void startOpensTheInstallerOfADownloadedUpdate() throws Exception {
        downloadPending(DownloadManager.STATUS_SUCCESSFUL);
        // NEWER is recorded and differs from VERSION_NAME, so MainActivity takes the branch that
        // opens the downloaded APK.
        MainActivityTest.launch();
        assertInstallerIntent(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startOnThePendingVersionSaysUpToDate() {
        // A recorded version equal to the installed one marks an update as done. commit writes
        // synchronously before the launch reads it.
        prefs.edit().putString(AppUpdatePrefs.KEY_SERVER_VERSION, BuildConfig.VERSION_NAME).commit();
        MainActivityTest.launch();

        assertFalse(prefs.contains(AppUpdatePrefs.KEY_SERVER_VERSION));
        assertEquals("You're up to date",
                notifications().getNotification(18002).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Checks against the stub, then does the device's part: the download ends with the status, its APK saved. */
    private long downloadPending(int status) throws Exception {
        server = VendorServer.start(8443, NEWER, null, null);
        assertTrue(AppUpdateChecker.checkAndEnqueueDownload(app));
        long id = prefs.getLong(AppUpdatePrefs.KEY_DOWNLOAD_ID, -1L);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(id));
        // The status set on the shadow request is what a DownloadManager query reports to the
        // completion receiver.
        request.setStatus(status);
        // The shadow never writes a file, so the test puts a two-byte one where the download would
        // land.
        Files.write(new File(downloadsDir, APK).toPath(), new byte[] {'P', 'K'});
        return id;
    }

    private void broadcastDownloadComplete(long id) {
        // setPackage limits the broadcast to the app's own receivers.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
                .setPackage(app.getPackageName()));
        // Runs the queued receivers on the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static void assertInstallerIntent(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The authority and the "downloads" segment come from the app's FileProvider setup, so
        // this pins both.
        assertEquals("content://com.lorbemex.fileprovider/downloads/" + APK, intent.getData().toString());
    }
}
