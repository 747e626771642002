/*
 * Steers navigation inside the app's WebView. Each link is sorted in turn: http links on the app
 * domain are reloaded over https, and mail, phone, sms, map and store links go to other apps.
 * App-domain links load in place only if their path is on the vendor allowlist, and anything else
 * goes to an external app. In-app loads go through loadUrlWithHeaders, which adds a device header
 * and, when stored, the FCM token headers. After each page finishes, a script passes its CSRF meta
 * token to an AndroidBridge object if present, and renderer loss goes to an optional listener
 * instead of closing the app.
 */
package com.lorbemex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class MyWebViewClient extends WebViewClient {

    /**
     * Receives the last page URL, which may be null, and whether the renderer crashed or was
     * killed by the system.
     */
    interface RendererGoneListener {
        void onWebViewRendererGone(String url, boolean didCrash);
    }

    private final RendererGoneListener rendererGoneListener;

    MyWebViewClient() {
        // The no-argument constructor leaves the listener null, so renderer loss is only logged.
        this(null);
    }

    MyWebViewClient(RendererGoneListener rendererGoneListener) {
        this.rendererGoneListener = rendererGoneListener;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Null detail or view fall back to false and a null URL, so logging and the listener still
        // run.
        boolean didCrash = detail != null && detail.didCrash();
        String url = view != null ? view.getUrl() : null;
        Log.e("WebViewClient", "Renderer process gone (didCrash=" + didCrash + ") url=" + url);
        if (rendererGoneListener != null) {
            rendererGoneListener.onWebViewRendererGone(url, didCrash);
        }
        // Returning true stops the default behaviour of closing the WebView/app.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Extract CSRF token from page
        extractCsrfToken(view);
    }

    /**
     * Runs after every page load with the result discarded. A token is passed only when the page
     * has a non-empty csrf-token meta tag and AndroidBridge exposes storeCsrfToken; a throwing
     * call is logged to the page console.
     */
    private void extractCsrfToken(WebView view) {
        // Extract CSRF token from meta tag
        view.evaluateJavascript(
            "(function() { " +
            "  const csrfMeta = document.querySelector('meta[name=\"csrf-token\"]');" +
            "  if (csrfMeta && csrfMeta.content) {" +
            "    try {" +
            "      if (typeof AndroidBridge !== 'undefined' && AndroidBridge.storeCsrfToken) {" +
            "        AndroidBridge.storeCsrfToken(csrfMeta.content);" +
            "        return 'stored';" +
            "      }" +
            "    } catch(e) {" +
            "      console.error('Failed to store CSRF token:', e);" +
            "    }" +
            "  }" +
            "  return 'not_found';" +
            "})()", null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads share the string version's rules.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String appDomain = view.getContext().getResources().getString(R.string.app_domain);
        String urlLower = url.toLowerCase(Locale.ROOT);

        // Host matching ignores the scheme, so http and https forms of the domain both count.
        boolean onAppDomain = isAppDomainHost(url, appDomain);

        // Upgrade HTTP to HTTPS for our domain
        if (url.startsWith("http://") && onAppDomain) {
            // The upgraded URL is loaded with the extra headers, and returning true stops the
            // WebView loading the http original.
            String httpsUrl = url.replaceFirst("http://", "https://");
            loadUrlWithHeaders(view, httpsUrl);
            return true;
        }

        // Handle mailto, tel, sms, geo and market links
        if (handleSpecialSchemes(view, url, urlLower)) {
            return true;
        }

        // Vendor shell: only open admin, vendor, auth and Livewire paths in-app.
        // Storefront pages never load inside this app.
        if (onAppDomain) {
            if (isAllowedVendorUrl(url, appDomain)) {
                loadUrlWithHeaders(view, url);
            } else {
                Toast.makeText(
                        view.getContext(),
                        "Storefront pages are not available in this app.",
                        Toast.LENGTH_SHORT
                ).show();
                Log.d("WebViewClient", "Blocked non-vendor URL: " + url);
            }
            return true;
        }

        // Handle external URLs (outside our domain)
        return handleExternalUrl(view, url);
    }

    /**
     * Allowlist of paths the vendor Android shell may load in-app.
     */
    static boolean isAllowedVendorUrl(String url, String appDomain) {
        String path = extractPath(url);
        if (path == null) {
            return false;
        }

        String pathLower = path.toLowerCase(Locale.ROOT);

        // Admin panel and all sub-routes
        if (pathLower.startsWith("/admin")) {
            return true;
        }
        // Custom vendor routes
        if (pathLower.startsWith("/lorbemex-admin")) {
            return true;
        }
        // Authentication
        if (pathLower.equals("/login") || pathLower.startsWith("/login?")
                || pathLower.equals("/register") || pathLower.startsWith("/register?")
                || pathLower.equals("/forgot-password") || pathLower.startsWith("/forgot-password?")
                || pathLower.startsWith("/reset-password")
                || pathLower.startsWith("/email/") || pathLower.startsWith("/verify-email")
                || pathLower.equals("/logout")) {
            return true;
        }
        // Livewire endpoints on the same domain
        if (pathLower.startsWith("/livewire/")) {
            return true;
        }

        return false;
    }

    /**
     * Matches the host exactly or as a subdomain, ignoring case and any port in the configured
     * domain. Example: with example.com:8443 configured, the domain becomes example.com, so
     * shop.example.com and example.com match. badexample.com does not match, because the suffix
     * test includes the dot.
     */
    private static boolean isAppDomainHost(String url, String appDomain) {
        try {
            String host = Uri.parse(url).getHost();
            if (host == null || appDomain == null || appDomain.isEmpty()) {
                return false;
            }
            String hostLower = host.toLowerCase(Locale.ROOT);
            String domainLower = appDomain.toLowerCase(Locale.ROOT);
            int colon = domainLower.indexOf(':');
            if (colon >= 0) {
                domainLower = domainLower.substring(0, colon);
            }
            return hostLower.equals(domainLower) || hostLower.endsWith("." + domainLower);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String extractPath(String url) {
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (path == null || path.isEmpty()) {
                return "/";
            }
            return path;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns true for these schemes even when no app can handle them, so the WebView never tries
     * to load them itself.
     */
    private boolean handleSpecialSchemes(WebView view, String url, String urlLower) {
        if (!(urlLower.startsWith("mailto:") || urlLower.startsWith("tel:") ||
              urlLower.startsWith("sms:") || urlLower.startsWith("geo:") ||
              urlLower.startsWith("market:"))) {
            return false;
        }

        try {
            Intent intent;
            if (urlLower.startsWith("mailto:")) {
                // For mailto, use ACTION_SENDTO to ensure it opens in email app
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            } else {
                // For tel, sms, geo, market, use ACTION_VIEW
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showAppNotFoundMessage(view, urlLower);
        }
        return true;
    }

    private void showAppNotFoundMessage(WebView view, String urlLower) {
        String message;
        if (urlLower.startsWith("mailto:")) {
            message = "No email app found";
        } else if (urlLower.startsWith("tel:")) {
            message = "No phone app found";
        } else {
            message = "No app found to handle this link";
        }
        Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Always returns true, so external links never load inside the WebView, even when no browser
     * is found.
     */
    private boolean handleExternalUrl(WebView view, String url) {
        try {
            // Create a browser intent for the external URL
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(view.getContext(), "No browser found to open link", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private void loadUrlWithHeaders(WebView view, String url) {
        // Reads from a preferences file named fcm_token; without a stored token, neither mobile-id
        // header is sent.
        SharedPreferences preferences = view.getContext().getSharedPreferences("fcm_token", Context.MODE_PRIVATE);
        String fcmToken = preferences.getString("fcm_token", null);

        // Ensure HTTPS is used
        if (url.startsWith("http://")) {
            url = url.replaceFirst("http://", "https://");
        }

		Map<String, String> additionalHeaders = new HashMap<>();
		// Uses the same device-description format as the update checker's header.
		additionalHeaders.put("X-Mobile-Agent", String.format("%s on OS v%s and API v%s App v%s", Build.DEVICE, Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT, getAppVersion(view.getContext())));
        if (fcmToken != null) {
            additionalHeaders.put("X-Mobile-ID", fcmToken);

            // Add token timestamp if available
            String tokenTimestamp = preferences.getString("fcm_token_timestamp", null);
            // The timestamp header is sent only together with a token.
            if (tokenTimestamp != null) {
                additionalHeaders.put("X-Mobile-Token-Date", tokenTimestamp);
            }
        }
        view.loadUrl(url, additionalHeaders);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel(); // Cancel for security (default behavior)

        // Show user-friendly message
        Toast.makeText(view.getContext(), "Connection security error. Please try again.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        // Handle specific error cases
        if (request.isForMainFrame()) {
            int errorCode = error.getErrorCode();
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                errorCode == WebViewClient.ERROR_TIMEOUT ||
                errorCode == WebViewClient.ERROR_CONNECT) {
                Toast.makeText(view.getContext(), "Connection error. Please check your internet.", Toast.LENGTH_LONG).show();
            }
        }
    }

	/**
	 * Falls back to 6.4.0 if the package lookup fails; a null versionName appears as "null" in the
	 * formatted header.
	 */
	private String getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
			return "6.4.0";
		}
	}

}
