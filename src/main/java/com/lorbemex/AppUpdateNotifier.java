/*
 * Posts the update notifications and builds the intent that opens the system package installer for
 * a downloaded APK. Both notification methods register the channel first, then post under fixed
 * ids, so a repeat post replaces the earlier notification. The APK is located in the public
 * Downloads folder using the filename stored in AppUpdatePrefs. The installer intent exposes the
 * file through a FileProvider whose authority is the package name plus .fileprovider.
 */
package com.lorbemex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import java.io.File;

final class AppUpdateNotifier {
    static final String CHANNEL_ID = "lorbemex_app_updates";
    /**
     * Fixed notification ids; the install-ready id is also used as the PendingIntent request code.
     */
    private static final int NOTIFY_INSTALL_READY = 18001;
    private static final int NOTIFY_UPDATED = 18002;

    private AppUpdateNotifier() {}

    /**
     * Creating a channel with an existing id leaves it in place, so this is called before every
     * post.
     */
    static void ensureChannel(Context ctx) {
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "LorbeMex updates",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("When a new LorbeMex Vendor APK is ready to install");
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    /** APK already downloaded by our background job — path only, no network. */
    static File pendingApkFile(Context ctx, String serverVersion) {
        // A null, empty or "unknown" version yields null because no file name can be derived from
        // it.
        if (serverVersion == null || serverVersion.isEmpty() || "unknown".equals(serverVersion)) return null;
        String filename = AppUpdatePrefs.prefs(ctx).getString(AppUpdatePrefs.KEY_APK_FILENAME, null);
        String queuedVer = AppUpdatePrefs.prefs(ctx).getString(AppUpdatePrefs.KEY_SERVER_VERSION, "");
        // The stored filename is used only when it was queued for this same version; otherwise the
        // name is rebuilt with the checker's pattern. For example, version 6.4.2 becomes
        // LorbeMex-Vendor-6.4.2.apk.
        if (filename == null || filename.isEmpty() || !serverVersion.equals(queuedVer)) {
            filename = "LorbeMex-Vendor-" + serverVersion + ".apk";
        }
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
        // Only an existing, non-empty regular file is returned; a missing or zero-byte file gives
        // null.
        if (f.isFile() && f.length() > 0) return f;
        return null;
    }

    /**
     * Returns false instead of throwing if starting the installer fails, including when no
     * activity handles the intent or getUriForFile rejects the file.
     */
    static boolean openInstaller(Context ctx, File apkFile) {
        try {
            ctx.startActivity(installIntent(ctx, apkFile));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void showInstallReady(Context ctx, String version, String apkFilename) {
        ensureChannel(ctx);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkFilename);
        // No notification is posted when the APK is missing or empty.
        if (!file.isFile() || file.length() <= 0) return;

        // Tapping launches the installer intent built below; FLAG_IMMUTABLE keeps whoever fires
        // the PendingIntent from altering it.
        PendingIntent openInstaller = PendingIntent.getActivity(
                ctx,
                NOTIFY_INSTALL_READY,
                installIntent(ctx, file),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b =
                new NotificationCompat.Builder(ctx, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle("LorbeMex Vendor " + version + " is ready")
                        .setContentText("Tap to install — one confirmation from Android")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("The update finished downloading in the background. Tap to open the installer."))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setContentIntent(openInstaller);

        try {
            // A SecurityException from posting is swallowed, so the notification is simply not
            // shown and the caller carries on.
            NotificationManagerCompat.from(ctx).notify(NOTIFY_INSTALL_READY, b.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Reports the running version; the name falls back to "unknown" if it cannot be read.
     */
    static void showUpdated(Context ctx) {
        ensureChannel(ctx);
        String current = currentVersionName(ctx);
        NotificationCompat.Builder b =
                new NotificationCompat.Builder(ctx, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle("You're up to date")
                        .setContentText("Running LorbeMex Vendor " + current)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true);
        try {
            NotificationManagerCompat.from(ctx).notify(NOTIFY_UPDATED, b.build());
        } catch (SecurityException ignored) {
        }
    }

    private static Intent installIntent(Context ctx, File file) {
        // The authority must match the app's declared FileProvider, and its paths must cover the
        // Downloads folder, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets the intent start from a non-activity context; the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static String currentVersionName(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "unknown";
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }
}
