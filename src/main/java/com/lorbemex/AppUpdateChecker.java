/*
 * Asks the app's server whether a newer build exists and, if so, hands the APK download to the
 * system DownloadManager. The request sends the installed version name in headers. A 200 reply
 * with success true and needs_update or force_update set leads to an enqueue, unless the same
 * server version already has a stored download id. Enqueuing records the download id, version and
 * file name in AppUpdatePrefs, which the completion receiver and notifier later read to match the
 * broadcast and find the file.
 */
package com.lorbemex;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class AppUpdateChecker {
    private AppUpdateChecker() {}

    /** @return true if an update is available and its download was enqueued or is already pending. */
    static boolean checkAndEnqueueDownload(Context appContext) {
        Context ctx = appContext.getApplicationContext();
        String domain = ctx.getString(R.string.app_domain);
        // The version endpoint and the later download URL are both built from the app_domain
        // string resource.
        String urlString = "https://" + domain + "/api/app/version";
        String appVersion = currentVersionName(ctx);
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Five-second connect and read timeouts; a timeout throws and ends in the catch,
            // returning false.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestProperty("X-App-Version", appVersion);
            urlConnection.setRequestProperty(
                    "X-Mobile-Agent",
                    String.format(
                            "%s on OS v%s and API v%s App v%s",
                            Build.DEVICE, Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT, appVersion));

            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200 returns false without reading the body.
            if (responseCode != HttpURLConnection.HTTP_OK) return false;

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) response.append(line);
            reader.close();

            // Body lines are joined without separators, which JSON parsing tolerates. A malformed
            // body or a missing data object throws and returns false through the catch.
            JSONObject jsonResponse = new JSONObject(response.toString());
            if (!jsonResponse.optBoolean("success", false)) return false;

            JSONObject data = jsonResponse.getJSONObject("data");
            boolean needsUpdate = data.optBoolean("needs_update", false);
            boolean forceUpdate = data.optBoolean("force_update", false);
            // force_update is handled the same as needs_update; either flag alone triggers a
            // download.
            if (!needsUpdate && !forceUpdate) return false;

            String serverVersion = data.optString("server_version", "unknown");
            String pendingVersion = AppUpdatePrefs.prefs(ctx).getString(AppUpdatePrefs.KEY_SERVER_VERSION, "");
            long pendingId = AppUpdatePrefs.prefs(ctx).getLong(AppUpdatePrefs.KEY_DOWNLOAD_ID, -1L);
            // Avoids a second download of the same version: if the server version equals the
            // queued one and a download id is stored, true is returned with nothing enqueued.
            // Example: stored 6.4.2 with id 57 and the server reports 6.4.2, so the method returns
            // true at once. A cleared record has id -1 and fails this test.
            if (serverVersion.equals(pendingVersion) && pendingId > 0) return true;

            String downloadUrl = "https://" + domain + "/mobile-app/android";
            enqueueDownload(ctx, downloadUrl, serverVersion);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Saves to the public Downloads folder under a version-derived name; for example, server
     * version 6.4.2 gives LorbeMex-Vendor-6.4.2.apk. AppUpdateNotifier falls back to the same
     * naming pattern.
     */
    private static void enqueueDownload(Context ctx, String url, String serverVersion) {
        String apkName = "LorbeMex-Vendor-" + serverVersion + ".apk";
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        req.setMimeType("application/vnd.android.package-archive");
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // Mobile data is allowed, but the download does not proceed while the device is roaming.
        req.setAllowedOverRoaming(false);
        req.setTitle("LorbeMex Vendor Update");
        req.setDescription("Downloading version " + serverVersion);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);

        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without a DownloadManager nothing is enqueued or stored, yet the caller still returns
        // true.
        if (dm == null) return;
        long downloadId = dm.enqueue(req);
        // The id, version and filename are written in one edit. The receiver matches the id, this
        // class's duplicate test reads the id and version, and the notifier reads the version and
        // filename.
        AppUpdatePrefs.prefs(ctx)
                .edit()
                .putLong(AppUpdatePrefs.KEY_DOWNLOAD_ID, downloadId)
                .putString(AppUpdatePrefs.KEY_SERVER_VERSION, serverVersion)
                .putString(AppUpdatePrefs.KEY_APK_FILENAME, apkName)
                .apply();
    }

    /**
     * Falls back to 0.0.0 when the version name is null or the package lookup fails; the value is
     * used only in the request headers.
     */
    private static String currentVersionName(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "0.0.0";
        } catch (PackageManager.NameNotFoundException e) {
            return "0.0.0";
        }
    }
}
