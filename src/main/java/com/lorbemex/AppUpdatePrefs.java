/*
 * Holds the single pending-update record shared by the checker, the completion receiver and the
 * notifier. The record is a DownloadManager id, the server version and the APK filename, kept in
 * one private SharedPreferences file reached through the application context.
 */
package com.lorbemex;

import android.content.Context;
import android.content.SharedPreferences;

final class AppUpdatePrefs {
    static final String PREFS = "lorbemex_app_update";
    static final String KEY_DOWNLOAD_ID = "pending_download_id";
    static final String KEY_SERVER_VERSION = "pending_server_version";
    static final String KEY_APK_FILENAME = "pending_apk_filename";

    private AppUpdatePrefs() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Removes all three keys in one edit, so the id, version and filename are cleared together.
     */
    static void clearPending(Context ctx) {
        prefs(ctx).edit()
                .remove(KEY_DOWNLOAD_ID)
                .remove(KEY_SERVER_VERSION)
                .remove(KEY_APK_FILENAME)
                .apply();
    }
}
