/*
 * Robolectric tests of MyWebViewClient through a launched MainActivity. They cover which URLs stay
 * in the WebView (upgraded to https and loaded with extra headers), which are blocked with a
 * toast, and which go to other apps by intent. They also cover the vendor path rules, the CSRF
 * hand-off to AndroidBridge, and SSL and load errors. Each test launches a fresh activity and
 * takes the client from the WebView's shadow.
 */
package com.lorbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void startApp() {
        activity = MainActivityTest.launch().get();
        webView = activity.findViewById(R.id.activity_main_webview);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    @Test
    public void navigationKeepsVendorPagesInAppAndSendsTheRestOut() {
        // The http URL is taken over (true) and loaded again as https with the app's headers.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8443/admin/orders"));
        assertEquals("https://localhost:8443/admin/orders", shadowWebView.getLastLoadedUrl());
        assertTrue(shadowWebView.getLastAdditionalHttpHeaders().containsKey("X-Mobile-Agent"));
        client.shouldOverrideUrlLoading(webView, "https://localhost:8443/login");
        assertEquals("https://localhost:8443/login", shadowWebView.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "https://localhost:8443/livewire/update");
        assertEquals("https://localhost:8443/livewire/update", shadowWebView.getLastLoadedUrl());

        // A storefront path also returns true, but nothing is loaded: the last URL stays the
        // livewire one and a toast explains.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://localhost:8443/products/1"));
        assertEquals("https://localhost:8443/livewire/update", shadowWebView.getLastLoadedUrl());
        assertEquals("Storefront pages are not available in this app.", ShadowToast.getTextOfLatestToast());

        ShadowActivity started = shadowOf(activity);
        // tel: and foreign hosts go out as ACTION_VIEW, while mailto: uses ACTION_SENDTO.
        client.shouldOverrideUrlLoading(webView, "tel:+5215550001");
        assertStarted(started.getNextStartedActivity(), Intent.ACTION_VIEW, "tel:+5215550001");
        client.shouldOverrideUrlLoading(webView, "mailto:help@localhost");
        assertStarted(started.getNextStartedActivity(), Intent.ACTION_SENDTO, "mailto:help@localhost");
        client.shouldOverrideUrlLoading(webView, "https://maps.localhost.test/place");
        assertStarted(started.getNextStartedActivity(), Intent.ACTION_VIEW, "https://maps.localhost.test/place");

        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // resolves, so the client must catch it and show a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "tel:+5215550001");
        assertEquals("No phone app found", ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(webView, "https://maps.localhost.test/place");
        assertEquals("No browser found to open link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vendorPathRules() {
        String domain = activity.getString(R.string.app_domain);
        // The host alone is not enough. The admin, reset-password (with token and query) and
        // logout paths pass, while register-shop and the bare root fail on the same host.
        assertTrue(MyWebViewClient.isAllowedVendorUrl("https://localhost:8443/lorbemex-admin/shops", domain));
        assertTrue(MyWebViewClient.isAllowedVendorUrl("https://localhost:8443/reset-password/t1?email=a%40b.mx", domain));
        assertTrue(MyWebViewClient.isAllowedVendorUrl("https://localhost:8443/logout", domain));
        assertFalse(MyWebViewClient.isAllowedVendorUrl("https://localhost:8443/register-shop", domain));
        assertFalse(MyWebViewClient.isAllowedVendorUrl("https://localhost:8443/", domain));
    }

    @Test
    public void finishedPageHandsItsCsrfTokenToTheBridge() {
        client.onPageFinished(webView, "https://localhost:8443/admin");
        // Robolectric does not run page scripts, so the test only checks the script text and then
        // calls the bridge itself.
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("AndroidBridge.storeCsrfToken(csrfMeta.content)"));

        ((AndroidBridge) shadowWebView.getJavascriptInterface("AndroidBridge")).storeCsrfToken("csrf-1");
        assertEquals("csrf-1", activity.getSharedPreferences("csrf_token", Context.MODE_PRIVATE).getString("csrf_token", null));
    }

    @Test
    public void failuresCancelAndTellTheUser() {
        // newInstanceOf builds a handler without a real constructor; the SslError is passed as
        // null, which the client must tolerate.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(webView, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals("Connection security error. Please try again.", ShadowToast.getTextOfLatestToast());

        WebResourceError hostLookup = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client.onReceivedError(webView, frame(false), hostLookup);
        // A sub-frame error adds no toast: the count stays at the one from the SSL error.
        assertEquals(1, ShadowToast.shownToastCount());
        client.onReceivedError(webView, frame(true), hostLookup);
        assertEquals("Connection error. Please check your internet.", ShadowToast.getTextOfLatestToast());
    }

    /** A request that answers only what the client and WebViewClient ask: its URL and isForMainFrame. */
    private static WebResourceRequest frame(boolean main) {
        // Every method other than getUrl returns the boolean main, so only callers of boolean
        // methods such as isForMainFrame get a usable answer.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://localhost:8443/admin") : main);
    }

    private static void assertStarted(Intent intent, String action, String data) {
        assertEquals(action, intent.getAction());
        // getDataString compares the URI exactly as the client built it.
        assertEquals(data, intent.getDataString());
    }
}
