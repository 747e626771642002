/*
 * Sets up the one WebView that shows the app URL. It wires MyWebViewClient for navigation and
 * renderer loss, adds AndroidBridge as the page's script object, and schedules update checks. At
 * each start it also settles the update recorded in AppUpdatePrefs: a matching installed version
 * clears the record and posts an "updated" notice, otherwise a downloaded APK for that version, if
 * one is found, is opened in the installer.
 */
package com.lorbemex;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

public final class MainActivity extends Activity implements MyWebViewClient.RendererGoneListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.activity_main_webview);
        webView.setWebViewClient(new MyWebViewClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        // Added before loadUrl because a WebView injects a JavaScript interface only into pages
        // loaded after the call.
        webView.addJavascriptInterface(new AndroidBridge(this), "AndroidBridge");
        webView.loadUrl(getString(R.string.app_url));

        AppUpdateWorker.ensureScheduled(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        String pendingVersion = AppUpdatePrefs.prefs(this).getString(AppUpdatePrefs.KEY_SERVER_VERSION, "");
        // Example: installed 6.4.0 with 6.5.0 recorded takes the else branch; once 6.5.0 is
        // installed, the next start matches, clears and notifies.
        if (BuildConfig.VERSION_NAME.equals(pendingVersion)) {
            AppUpdatePrefs.clearPending(this);
            AppUpdateNotifier.showUpdated(this);
        } else {
            File apk = AppUpdateNotifier.pendingApkFile(this, pendingVersion);
            if (apk != null) AppUpdateNotifier.openInstaller(this, apk);
        }
    }

    @Override
    public void onWebViewRendererGone(String url, boolean didCrash) {
        // Rebuild the page instead of letting the app close.
        recreate();
    }
}
