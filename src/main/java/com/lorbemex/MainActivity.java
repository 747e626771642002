package com.lorbemex;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public final class MainActivity extends Activity implements MyWebViewClient.RendererGoneListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.activity_main_webview);
        webView.setWebViewClient(new MyWebViewClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getString(R.string.app_url));

        AppUpdateWorker.ensureScheduled(this);
    }

    @Override
    public void onWebViewRendererGone(String url, boolean didCrash) {
        // Rebuild the page instead of letting the app close.
        recreate();
    }
}
