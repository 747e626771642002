/*
 * Reacts to DownloadManager's download-complete broadcast, but only when the finished download's
 * id matches the one stored in AppUpdatePrefs. It then reads that download's status: anything
 * other than successful clears the pending record, while a successful download posts the
 * install-ready notification. That notification uses the version and APK filename recorded when
 * the download was enqueued.
 */
package com.lorbemex;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public final class ApkDownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        long pending = AppUpdatePrefs.prefs(context).getLong(AppUpdatePrefs.KEY_DOWNLOAD_ID, -1L);
        // The -1 default means nothing is pending, and any other id belongs to an unrelated
        // download, so both cases are ignored.
        if (id < 0 || id != pending) return;
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return;
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
            if (c == null || !c.moveToFirst()) return;
            int statusCol = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (statusCol < 0) return;
            int status = c.getInt(statusCol);
            // Any status other than successful, including running or paused, wipes the pending
            // record. That removes the stored id, so the checker's duplicate test no longer
            // matches and its next run enqueues a fresh download.
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                AppUpdatePrefs.clearPending(context);
                return;
            }
        }
        // Falls back to "update" as the title text if no version was stored.
        String version = AppUpdatePrefs.prefs(context).getString(AppUpdatePrefs.KEY_SERVER_VERSION, "update");
        String filename = AppUpdatePrefs.prefs(context).getString(AppUpdatePrefs.KEY_APK_FILENAME, "");
        // An empty filename means no APK was recorded, so no notification is posted.
        if (filename == null || filename.isEmpty()) return;
        AppUpdateNotifier.showInstallReady(context, version, filename);
    }
}
