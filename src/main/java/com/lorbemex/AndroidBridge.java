package com.lorbemex;

import android.content.Context;
import android.webkit.JavascriptInterface;

/** The page's side of the WebView: MyWebViewClient's script hands it the CSRF token after each page. */
public final class AndroidBridge {
    private final Context context;

    AndroidBridge(Context context) {
        this.context = context.getApplicationContext();
    }

    @JavascriptInterface
    public void storeCsrfToken(String token) {
        context.getSharedPreferences("csrf_token", Context.MODE_PRIVATE)
                .edit()
                .putString("csrf_token", token)
                .apply();
    }
}
