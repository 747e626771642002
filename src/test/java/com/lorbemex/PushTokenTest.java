/*
 * Checks that a push token stored by the messaging service reaches the X-Mobile-ID header that
 * MyWebViewClient sends with an in-app vendor load.
 */
package com.lorbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    @Test
    public void vendorLoadsCarryThePushToken() {
        // The push service's part: it hands the app a new token.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-1");

        WebView webView = MainActivityTest.launch().get().findViewById(R.id.activity_main_webview);
        // A vendor path makes the client load the URL itself with extra headers, which the shadow
        // records.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost:8443/admin/orders");

        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        assertEquals("push-token-1", headers.get("X-Mobile-ID"));
        // The date header holds the stored millisecond time, so only its presence is checked.
        assertTrue(headers.containsKey("X-Mobile-Token-Date"));
    }
}
